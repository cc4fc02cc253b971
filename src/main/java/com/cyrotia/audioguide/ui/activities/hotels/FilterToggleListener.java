/*
 * Flips the selected flag of a tapped filter entry and keeps the menu's clear button in step with
 * it. The button is visible while any child of the parent group stays selected and hidden
 * otherwise.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;

public final class FilterToggleListener implements FilterPopupMenu.ItemSelectListener {
    public final FilterItem filterItem;
    public final FilterPopupMenu filterDialog;

    @Override
    public final void onItemSelected(FilterItem item) {
        // On deselect the flag is cleared before the scan, so the tapped entry no longer counts.
        // For example, with only A selected, tapping A finds nothing selected and hides the
        // button.
        if (item.selected) {
            item.selected = false;
            boolean toShowClearButton = false;
            for (FilterItem f : filterItem.getChildren()) {
                if (f.selected) {
                    toShowClearButton = true;
                    break;
                }
            }
            if (!toShowClearButton) {
                filterDialog.clearButton.setVisibility(View.GONE);
            } else {
                filterDialog.clearButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Selecting always leaves at least one entry selected, so the button is shown without
            // a scan.
            filterDialog.clearButton.setVisibility(View.VISIBLE);
            item.selected = true;
        }

        filterDialog.adapter.notifyDataSetChanged();
        filterDialog.listView.setAdapter(filterDialog.adapter);
    }

    public FilterToggleListener(FilterItem filterItem, FilterPopupMenu filterDialog) {
        this.filterItem = filterItem;
        this.filterDialog = filterDialog;
    }
}
