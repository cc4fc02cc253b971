/*
 * Shows one navigation arrow from an inflated layout as a StatefulArrowView. setState stores the
 * direction, shows the panel and picks the matching drawable, while the hidden state collapses the
 * panel with GONE. The image view is only looked up outside edit mode, so in a layout preview
 * setState does nothing.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.components.ArrowPanel.ArrowDirection;
import com.cyrotia.audioguide.ui.components.StatefulArrowView;

public class ArrowPanel extends RelativeLayout implements StatefulArrowView {

    /**
     * Starts as hidden; only setState changes it, and only once the arrow image exists.
     */
    public ArrowDirection state = ArrowDirection.hidden;

    public ImageView arrowImage;

    public ArrowPanel(Context context, AttributeSet attrs) {
        super(context, attrs );
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.arrow_panel_hotels, this);

        if (isInEditMode()) {
            return;
        }

        arrowImage = (ImageView) findViewById(R.id.arrow_image);

    }

    private void setVisibile(boolean v) {
        // Skips the call when the view already has the requested visibility; an INVISIBLE panel
        // asked to hide still becomes GONE.
        if (v && getVisibility()==View.VISIBLE || !v && getVisibility()==View.GONE) {
            return;
        }
        setVisibility(v ? View.VISIBLE : View.GONE);
    }

    @Override
    public ArrowDirection getState() {
        return state;
    }

    @Override
    public MarginLayoutParams getLayoutParams() {
        return (MarginLayoutParams) super.getLayoutParams();
    }

    @Override
    public void setState(ArrowDirection state) {
        if (arrowImage == null) {
            return;
        }
        this.state = state;
        // Shown first for every state; the hidden case below turns it back to GONE.
        setVisibile(true);

        // Fallback for any state the switch does not name, and also kept for hidden, so a hidden
        // panel still holds the forward image.
        int arrow = R.drawable.ic_arrow_forward;

        switch (state) {
            case hidden:
                setVisibile(false);
                break;
            case right:
                arrow = R.drawable.ic_arrow_right;
                break;
            case back:
                arrow = R.drawable.ic_arrow_back;
                break;
            case slight_right:
                arrow = R.drawable.ic_arrow_slight_right;
                break;
            case hard_right:
                arrow = R.drawable.ic_arrow_hard_right;
                break;
            case left:
                arrow = R.drawable.ic_arrow_left;
                break;
            case slight_left:
                arrow = R.drawable.ic_arrow_slight_left;
                break;
            case hard_left:
                arrow = R.drawable.ic_arrow_hard_left;
                break;
        }

        arrowImage.setImageResource(arrow);

    }
}
