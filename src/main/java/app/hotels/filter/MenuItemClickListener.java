/*
 * Forwards a grid item click to the owning menu's item listener, passing the MenuItemData at that
 * position; it does nothing when no listener is set.
 */
package app.hotels.filter;

import android.view.View;
import android.widget.AdapterView;

public final class MenuItemClickListener implements AdapterView.OnItemClickListener {
    public final ToolbarPopupMenu menu;

    @Override
    public final void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        ToolbarPopupMenu.OnMenuItemClickListener onMenuItemClickListener;
        onMenuItemClickListener = this.menu.itemClickListener;
        if (onMenuItemClickListener != null) {
            // The grid position indexes menu.items directly; this holds because showAtBottom
            // builds the grid's adapter over that same list.
            onMenuItemClickListener.onMenuItemClick((MenuItemData) this.menu.items.get(position), view);
        }
    }

    public MenuItemClickListener(ToolbarPopupMenu menu) {
        this.menu = menu;
    }

}
