package attrs;

/**
 * Attribute sets read by the app's own views from layout XML.
 */
public final class Styleables {
    /** ConstraintLayout's layout attributes, as read by ConstraintHelper subclasses. */
    public static final int[] LAYOUT = androidx.constraintlayout.widget.R.styleable.ConstraintLayout_Layout;

    private Styleables() {
    }
}
