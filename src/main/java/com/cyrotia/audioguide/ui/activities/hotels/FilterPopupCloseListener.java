/*
 * Closes the popup of a filter menu when the view it is attached to is clicked; it keeps the menu
 * only to reach that popup.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterPopupMenu;

public final class FilterPopupCloseListener implements View.OnClickListener {
    public final FilterPopupMenu filterDialog;

    public FilterPopupCloseListener(FilterPopupMenu filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override
    public final void onClick(View v) {
        filterDialog.popup.dismiss();
    }
}
