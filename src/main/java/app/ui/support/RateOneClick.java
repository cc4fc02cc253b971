/*
 * Click listener that sets the wrapped RateView's rating to 1 whenever the view it is attached to
 * is clicked.
 */
package app.ui.support;

import android.view.View;

import com.cyrotia.audioguide.ui.components.RateView;

public final class RateOneClick implements View.OnClickListener {

    public final RateView rateView;

    public RateOneClick(RateView parent) {
        rateView = parent;
    }

    @Override
    public final void onClick(View view) {
        rateView.setRating(1);
    }
}
