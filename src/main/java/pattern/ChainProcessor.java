package pattern;

import core.LoggingContext;

/**
 * Adjusts a converter chain after it has been built from a layout pattern.
 */
public interface ChainProcessor {
    void attachToChain(LoggingContext context, Converter head);
}
