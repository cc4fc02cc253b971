/*
 * Handles a pick in the language popup: it updates the picked item, redraws the popup grid and
 * closes the popup. It then either shows a toast when nothing would change or asks for
 * confirmation through LanguageChangeDialogListener.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.dialog.AlertDialogBuilder;
import app.hotels.filter.MenuItemData;
import app.hotels.filter.ToolbarPopupMenu;
import app.settings.AppPreferences;
import app.tasks2.TaskClosePopup;

import java.util.List;

public class LanguageMenuItemClickListener implements ToolbarPopupMenu.OnMenuItemClickListener {
    private final AGActionBarActivity activity;
    private final List languages;

    public LanguageMenuItemClickListener(AGActionBarActivity activity, List languages) {
        this.activity = activity;
        this.languages = languages;
    }

    @Override
    public boolean onMenuItemClick(MenuItemData menuItem, View view) {
        // The adapter is notified and then reattached, so the grid redraws with the changed item.
        menuItem.gravity = R.color.color_very_light_gray;
        activity.progressDialog.adapter.notifyDataSetChanged();
        activity.progressDialog.gridView.setAdapter(activity.progressDialog.adapter);
        new TaskClosePopup(activity.progressDialog).execute(new ToolbarPopupMenu[0]);
        String currentLang = AppPreferences.instance.getCurrentLanguage();
        // menuItem.order is used as the index into languages, so the menu items must follow the
        // order of that list.
        String newLang = ((CharSequence) languages.get(menuItem.order)).toString();
        // Only a full match counts as no change: with current "en", hotel "en" and destination
        // "de", picking "en" still opens the dialog.
        if (newLang.equals(currentLang) && AppPreferences.instance.getHotelLanguage().equals(newLang) && AppPreferences.instance.getDestinationLanguage().equals(newLang)) {
            AGActionBarActivity.showToast(this.activity.getResources().getString(R.string.you_chosen_current_lang));
            return false;
        } else {
            AlertDialogBuilder.instance.buildFromResources(activity, R.string.attention, R.string.change_language_text, R.string.answer_yes, R.string.answer_no, new LanguageChangeDialogListener(activity, newLang), null).show();
        }
        return true;
    }
}
