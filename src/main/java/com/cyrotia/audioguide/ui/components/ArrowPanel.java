/*
 * Shows one turn-arrow image whose drawable follows an ArrowDirection value, and hides the whole
 * panel for the hidden direction. The constructor inflates the panel layout into itself and looks
 * up the image. setState then stores the direction, makes the panel visible, picks a drawable in a
 * switch and loads it into the image. getState returns the last value stored by setState.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.london.R;

public class ArrowPanel
        extends RelativeLayout
        implements StatefulArrowView
{
    public ImageView   arrowImage;
    /**
     * Starts as hidden, but the panel's real visibility is not touched until setState is first
     * called.
     */
    public ArrowDirection state = ArrowDirection.hidden;

    public ArrowPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.arrow_panel, this);

        // In a layout editor preview the image lookup is skipped, so arrowImage stays null and
        // every later setState call is ignored.
        if (isInEditMode()) {
            return;
        }

        arrowImage = (ImageView) findViewById(R.id.arrow_image);
    }

    /**
     * Changes visibility only when it differs, and maps false to GONE so the panel takes no layout
     * space. INVISIBLE counts as not visible, so a true request still switches it to VISIBLE.
     */
    private void setVisibile(boolean visible) {
        if (visible && (getVisibility() == VISIBLE)) {
            return;
        }
        if (!visible && (getVisibility() == GONE)) {
            return;
        }
        setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public MarginLayoutParams getLayoutParams() {
        // The cast requires a parent whose layout params support margins; otherwise it throws
        // ClassCastException.
        return (MarginLayoutParams) super.getLayoutParams();
    }

    @Override
    public ArrowDirection getState() {
        return state;
    }

    @Override
    public void setState(ArrowDirection state) {
        // While the image is missing, as in edit mode, the call returns before state is updated,
        // so getState keeps the old value.
        if (arrowImage == null) {
            return;
        }

        this.state = state;

        // Shown first so that every non-hidden direction ends up visible; the hidden case below
        // undoes it.
        this.setVisibile(true);

        // Forward is the default drawable. It is also loaded for hidden, where the image is still
        // set though the panel is gone.
        int drawableId = com.cyrotia.audioguide.london.R.drawable.ic_arrow_forward;
        switch (state) {
            case hidden:
                this.setVisibile(false);
                break;
            case back:
                drawableId = com.cyrotia.audioguide.london.R.drawable.ic_arrow_back;
                break;
            case right:
                drawableId = com.cyrotia.audioguide.london.R.drawable.ic_arrow_right;
                break;
            case slight_right:
                drawableId = com.cyrotia.audioguide.london.R.drawable.ic_arrow_slight_right;
                break;
            case hard_right:
                drawableId = com.cyrotia.audioguide.london.R.drawable.ic_arrow_hard_right;
                break;
            case left:
                drawableId = com.cyrotia.audioguide.london.R.drawable.ic_arrow_left;
                break;
            case slight_left:
                drawableId = com.cyrotia.audioguide.london.R.drawable.ic_arrow_slight_left;
                break;
            case hard_left:
                drawableId = com.cyrotia.audioguide.london.R.drawable.ic_arrow_hard_left;
                break;
        }

        arrowImage.setImageResource(drawableId);
    }

    public enum ArrowDirection {
        hidden,
        forward,
        back,
        right,
        slight_right,
        hard_right,
        left,
        slight_left,
        hard_left
    }
}
