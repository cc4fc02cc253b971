package http;

/**
 * A prepared request that can be run once.
 */
public interface Call {
}
