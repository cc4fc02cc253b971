/*
 * Handles a tap on a row of a HotelFilterPopup's list. It measures the tapped row's bounds on
 * screen and passes the matching FilterItem with those bounds to the popup's listener. It then
 * shows the popup's price title only while its filterMap holds entries.
 */
package app.hotels.filter;

import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;

public final class AnchoredItemClickListener implements AdapterView.OnItemClickListener {

    public final HotelFilterPopup owner;

    public AnchoredItemClickListener(HotelFilterPopup owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        // The rectangle is in screen coordinates; for example, a row at (10, 200) sized 300x48
        // gives (10, 200, 310, 248).
        Rect anchoredRect = new Rect(
            location[0],
            location[1],
            location[0] + view.getWidth(),
            location[1] + view.getHeight());
        if (owner.listener != null) {
            owner.listener.onItemSelected(
                (FilterItem) owner.items.get(
                    index),
                anchoredRect);
        }
        if(owner.filterMap.size()>0){
            owner.priceTitleView.setVisibility(View.VISIBLE);
        }else{
            owner.priceTitleView.setVisibility(View.GONE);
        }
    }
}
