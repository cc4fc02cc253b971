/*
 * Gives a click listener that does nothing, for slots that need a listener.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener{

    @Override
    public final void onClick(View v) {
    }
}
