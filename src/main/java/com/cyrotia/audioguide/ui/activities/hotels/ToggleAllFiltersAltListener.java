/*
 * Toggles a whole filter group on click. If every child is selected, all are cleared and the clear
 * button is hidden; otherwise all are selected and the button is shown. The list then redraws.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;

public final class ToggleAllFiltersAltListener implements View.OnClickListener {
    public final FilterItem filterItem;
    public final FilterPopupMenu filterDialog;

    @Override
    public final void onClick(View v) {
        // An empty group counts as all selected, so the click only hides the button. For example,
        // two of three selected gives false and selects all three.
        boolean allSet = true;
        for (FilterItem f : filterItem.getChildren()) {
            if (!f.selected) {
                allSet = false;
                break;
            }
        }

        for (FilterItem f : filterItem.getChildren()) {
            if (allSet) {
                f.selected = false;
            } else {
                f.selected = true;
            }
        }

        if (!allSet) {
            filterDialog.clearButton.setVisibility(View.VISIBLE);
        } else {
            filterDialog.clearButton.setVisibility(View.GONE);
        }

        filterDialog.adapter.notifyDataSetChanged();
        filterDialog.listView.setAdapter(filterDialog.adapter);
    }

    public ToggleAllFiltersAltListener(FilterItem filterItem, FilterPopupMenu filterDialog) {
        this.filterItem = filterItem;
        this.filterDialog = filterDialog;
    }
}
