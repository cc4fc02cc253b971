/*
 * Forwards a click on one LabelledImageAdapter cell to that adapter's activity, which must
 * implement HotelSelectionListener or the cast throws. The listener passes on the id of the item
 * the holder shows at the moment of the click.
 */
package app.ui.adapter;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.hotels.HotelSelectionListener;

/**
 * Listens for clicks on one cell.
 */
public final 
    class 
        PoiClickListener 
        implements 
            View
                .OnClickListener {
    public final LabelledImageAdapter
        .LabelledImageHolder 
            holder;
    
    public PoiClickListener(final LabelledImageAdapter.LabelledImageHolder holder) {
        this.holder = holder;
    }
    
    @Override
    public void onClick(View v) {
        HotelSelectionListener listener = (HotelSelectionListener)holder.adapter.activity;
        listener.selectHotel(this.holder.item.getId());
    }
}
