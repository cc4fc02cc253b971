/*
 * Passes a tap on a FilterPopupMenu row to the menu's ItemSelectListener along with the FilterItem
 * at that position.
 */
package app.hotels.filter;

import android.view.View;
import android.widget.AdapterView;

public final class PopupItemClickListener implements AdapterView.OnItemClickListener {

    public final FilterPopupMenu menu;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        if (menu.listener != null) {
            // index matches items because showAtAnchor builds the adapter from this same list.
            FilterItem sel = (FilterItem) menu.items.get(index);
            menu.listener.onItemSelected(sel);
        }
    }

    public PopupItemClickListener(FilterPopupMenu menu) {
        this.menu = menu;
    }
}
