package com.cyrotia.audioguide.ui.components;

import android.view.ViewGroup;

/**
 * A view showing a direction arrow whose state can be read and set; screens also move it through
 * its margins.
 */
public interface StatefulArrowView {
    ArrowPanel.ArrowDirection getState();

    void setState(ArrowPanel.ArrowDirection state);

    ViewGroup.MarginLayoutParams getLayoutParams();
}
