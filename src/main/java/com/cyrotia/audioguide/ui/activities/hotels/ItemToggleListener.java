/*
 * Toggles one choice inside a filter popup menu and keeps the menu's clear button in line with
 * whether any choice under parentItem is still selected.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;

import java.util.ArrayList;
import java.util.Iterator;

public final class ItemToggleListener implements FilterPopupMenu.ItemSelectListener {
    public final FilterItem parentItem;
    public final FilterPopupMenu popupMenu;

    public ItemToggleListener(FilterItem filterItem, FilterPopupMenu filterPopupMenu) {
        this.parentItem = filterItem;
        this.popupMenu = filterPopupMenu;
    }

    @Override // app.hotels.filter.FilterPopupMenu.ItemSelectListener
    public final void onItemSelected(FilterItem filterItem) {
        // Deselecting has to scan all siblings, because the button may only be hidden when none of
        // them stays selected.
        if (filterItem.selected) {
            filterItem.selected = false;
            // The clear button stays visible while any item is still selected
            boolean anySelected = false;
            Iterator iterator = ((ArrayList) this.parentItem.getChildren()).iterator();
            while (iterator.hasNext()) {
                if (((FilterItem) iterator.next()).selected) {
                    anySelected = true;
                    break;
                }
            }
            if (anySelected) {
                this.popupMenu.clearButton.setVisibility(0);
            } else {
                this.popupMenu.clearButton.setVisibility(8);
            }
        } else {
            // Selecting needs no scan: at least this item is selected, so the button is shown (0
            // is View.VISIBLE).
            filterItem.selected = true;
            this.popupMenu.clearButton.setVisibility(0);
        }
        // Refreshes the rows so the checked state shows in both branches.
        this.popupMenu.adapter.notifyDataSetChanged();
    }
}
