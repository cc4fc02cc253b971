/*
 * Reports a tap by passing the view and its 1-based position as text, so 0 becomes "1", to the
 * view's context, which must implement ViewTextCallback or the cast throws.
 */
package app.ui.adapter;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;

public final class PositionClickListener implements View.OnClickListener {

    public final int position;

    public PositionClickListener(int position) {
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ViewTextCallback listener = (ViewTextCallback)v.getContext();
        listener.onViewTextChosen(v, "" + (position + 1));
    }

}
