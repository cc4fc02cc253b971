/*
 * On each click, builds a popup menu from note_popup_menu anchored to the clicked view, with the
 * day holder handling item selections. Before the menu is shown, reflection looks up PopupMenu's
 * mPopup field and calls setForceShowIcon(true) on that object. Any exception there is printed and
 * the menu is shown anyway.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;


import com.cyrotia.audioguide.london.R;

import java.lang.reflect.Field;

public final class PopupMenuClickListener implements View.OnClickListener {
    public final DayPlanAdapter.DayViewHolder holder;

    @Override
    public final void onClick(View view) {
        DayPlanAdapter.DayViewHolder dayViewHolder = holder;
        Context context = view.getContext();
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.note_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(dayViewHolder);
        try {
            // force the popup to show menu icons
            Field[] fields = PopupMenu.class.getDeclaredFields();
            int length = fields.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                Field field = fields[i];
                // The loop stops at the first field named mPopup. If no field matches, nothing is
                // changed.
                if (field.getName().equals("mPopup")) {
                    field.setAccessible(true);
                    Object obj = field.get(popupMenu);
                    // getMethod finds only public methods, looked up on the runtime class of the
                    // field's value.
                    Class.forName(obj.getClass().getName()).getMethod("setForceShowIcon", new Class[]{Boolean.TYPE}).invoke(obj, new Object[]{true});
                    break;
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.show();
    }

    public PopupMenuClickListener(DayPlanAdapter.DayViewHolder dayViewHolder) {
        holder = dayViewHolder;
    }
}
