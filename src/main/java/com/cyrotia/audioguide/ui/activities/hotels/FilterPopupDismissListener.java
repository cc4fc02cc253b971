/*
 * Dismisses the filter menu's popup window on click, holding the menu only so it can reach that
 * window; nothing else changes.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterPopupMenu;

public final class FilterPopupDismissListener implements View.OnClickListener {
    public final FilterPopupMenu filterDialog;

    public FilterPopupDismissListener(FilterPopupMenu filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override
    public final void onClick(View v) {
        filterDialog.popup.dismiss();
    }
}
