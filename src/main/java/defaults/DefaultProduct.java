package defaults;

import products.Product;

/**
 * The product built when nothing more specific is asked for.
 */
public final class DefaultProduct implements Product {
}
