package products;

/**
 * What a builder produces.
 */
public interface Product {
}
