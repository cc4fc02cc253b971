package app.ui.support;

/**
 * A boolean the callee can set for the caller, e.g. whether only a low-resolution image was
 * available.
 */
public final class BooleanHolder {
    public boolean value;
}
