/*
 * Clears every child selection of one filter group in a popup filter menu when clicked. It then
 * hides the menu's clear button and makes the list redraw.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;

public final class ClearAllFiltersListener implements View.OnClickListener {
    public final FilterItem filterItem;
    public final FilterPopupMenu filterDialog;

    @Override
    public final void onClick(View v) {
        for (FilterItem f : filterItem.getChildren()) {
            f.selected = false;
        }

        filterDialog.clearButton.setVisibility(View.GONE);

        // Notifying the adapter and then setting it on the list again forces the list to rebind
        // its rows with the new flags.
        filterDialog.adapter.notifyDataSetChanged();
        filterDialog.listView.setAdapter(filterDialog.adapter);
    }

    public ClearAllFiltersListener(FilterItem filterItem, FilterPopupMenu filterDialog) {
        this.filterItem = filterItem;
        this.filterDialog = filterDialog;
    }
}
