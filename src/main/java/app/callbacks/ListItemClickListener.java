/*
 * Starts playback of the tapped row: the adapter item at the clicked position is cast to PoiItem,
 * and its id goes to the shared PlayerController.
 */
package app.callbacks;

import android.view.View;
import android.widget.AdapterView;

import app.player.PlayerController;
import app.poi.PoiItem;

/** Обработчик событий нажатия на запись. */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        PoiItem item = (PoiItem) adapterView.getItemAtPosition(position);
        PlayerController.instance.playPoi(item.getId());
    }
}
