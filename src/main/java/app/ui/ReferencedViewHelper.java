/*
 * Extends ConstraintLayout's helper so that, when visibility or elevation is declared in XML, it
 * pushes its own visibility and elevation onto each view it references. init records which of the
 * two attributes were set, and onAttachedToWindow applies them through the parent
 * ConstraintLayout. The setters re-apply layout features after changing the helper itself, and
 * subclasses go through the protected constructor, which passes a null context to the superclass.
 */
package app.ui;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;

import attrs.Styleables;

public abstract class ReferencedViewHelper extends ConstraintHelper {
    /**
     * Set only when the visibility attribute appears in the helper's XML attributes, and decides
     * whether referenced views copy the helper's visibility.
     */
    public boolean applyVisibility;

    /**
     * Set only when the elevation attribute appears, and decides whether the helper's elevation is
     * added to referenced views' translationZ.
     */
    public boolean applyElevation;

    @Override
    public final void init(final AttributeSet set) {
        super.init(set);
        // A null attribute set leaves both flags false.
        if (set != null) {
            final TypedArray array = this.getContext().obtainStyledAttributes(set, Styleables.LAYOUT);
            for (int indexCount = array.getIndexCount(), i = 0; i < indexCount; ++i) {
                final int index = array.getIndex(i);
                // index 6: visibility, index 13: elevation
                if (index == 6) {
                    this.applyVisibility = true;
                } else if (index == 13) {
                    this.applyElevation = true;
                }
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.applyVisibility || this.applyElevation) {
            final ViewParent parent = this.getParent();
            // Referenced ids are resolved through the parent, so a helper outside a
            // ConstraintLayout changes nothing, and ids with no matching view are skipped.
            if (parent != null && parent instanceof ConstraintLayout) {
                final ConstraintLayout constraintLayout = (ConstraintLayout)parent;
                final int visibility = this.getVisibility();
                final float elevation = this.getElevation();
                for (int i = 0; i < this.mCount; ++i) {
                    final View viewById = constraintLayout.getViewById(this.mIds[i]);
                    if (viewById != null) {
                        if (this.applyVisibility) {
                            viewById.setVisibility(visibility);
                        }
                        // Elevation is added to the view's existing translationZ instead of
                        // replacing it, and zero or negative elevation is ignored. For example,
                        // translationZ 2 with helper elevation 4 gives 6.
                        if (this.applyElevation && elevation > 0.0f) {
                            viewById.setTranslationZ(viewById.getTranslationZ() + elevation);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setElevation(final float elevation) {
        super.setElevation(elevation);
        // Runs the ConstraintHelper hook only after the superclass has stored the new value, so
        // that value is the one applied.
        this.applyLayoutFeatures();
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        this.applyLayoutFeatures();
    }

    protected ReferencedViewHelper() {
        super(null);
    }
}
