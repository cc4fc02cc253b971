package building;

import products.Product;

/**
 * Builds a product.
 */
public interface ProductBuilder {
    Product build();
}
