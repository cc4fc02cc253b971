/*
 * Callback that reports a chosen text together with the view it came from.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

public interface ViewTextCallback {
    void onViewTextChosen(View view, String text);
}
