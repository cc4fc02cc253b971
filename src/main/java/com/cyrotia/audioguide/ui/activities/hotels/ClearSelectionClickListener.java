/*
 * Clears every choice under one filter group in a popup menu, hides the menu's clear button and
 * redraws the list.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;

import java.util.ArrayList;
import java.util.Iterator;

public final class ClearSelectionClickListener implements View.OnClickListener {
    public final FilterItem filterItem;
    public final FilterPopupMenu popupMenu;

    public ClearSelectionClickListener(FilterItem filterItem, FilterPopupMenu filterPopupMenu) {
        this.filterItem = filterItem;
        this.popupMenu = filterPopupMenu;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Iterator iterator = ((ArrayList) this.filterItem.getChildren()).iterator();
        while (iterator.hasNext()) {
            ((FilterItem) iterator.next()).selected = false;
        }
        // 8 is View.GONE; with nothing selected the clear button is not needed.
        this.popupMenu.clearButton.setVisibility(8);
        this.popupMenu.adapter.notifyDataSetChanged();
        FilterPopupMenu popupMenu = this.popupMenu;
        // Re-setting the same adapter rebuilds the list rows in addition to the
        // notifyDataSetChanged call above.
        popupMenu.listView.setAdapter(popupMenu.adapter);
    }
}
