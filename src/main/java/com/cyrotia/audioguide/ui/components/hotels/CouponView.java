/*
 * Shows a group of coupon entries as a one-column list inside this layout. The constructor
 * inflates the layout and attaches an adapter to the shared `items` list. `setCoupons` refills
 * that list with wrapped actions, then builds a fresh adapter and layout manager and makes the
 * coupon section visible. A null or empty argument changes nothing.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.json.ActionWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.model.ads.AdsAction;

import app.ui.adapter.LabelledImageAdapter;

import java.util.ArrayList;
import java.util.List;

public class CouponView extends LinearLayout {

	/**
	 * Raw list shared by reference with each adapter; after `setCoupons` it holds one
	 * `ActionWrapper` per action, refilled in place rather than replaced.
	 */
	public ArrayList items = new ArrayList();

    public GridLayoutManager gridLayoutManager;
	public RecyclerView couponGridView;

	public LinearLayout couponLayout;

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflate the layout into this viewgroup.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_coupon_view, this);

        // In the layout editor preview the view lookups and adapter setup are skipped, so every
        // field except `items` stays null there.
        if (isInEditMode()) {
            return;
        }

        couponLayout = (LinearLayout)findViewById(R.id.couponLayout);
        TextView title = (TextView)findViewById(R.id.couponTitle);

        couponGridView = (RecyclerView)findViewById(R.id.couponGridView);
        // A span count of 1 makes the grid a single column.
        gridLayoutManager = new GridLayoutManager(this.getContext(), 1);
        // The context must be an `Activity`, otherwise this cast throws.
        LabelledImageAdapter adapter = new LabelledImageAdapter((Activity) context, items);
        couponGridView.setAdapter(adapter);
        couponGridView.setLayoutManager(gridLayoutManager);
    }

	public void setCoupons(List<AdsAction> coupons) {
		// Old items and the current visibility are kept when the new list is null or empty.
		if (coupons != null && !coupons.isEmpty()) {
			items.clear();
            for (AdsAction p : coupons) {
                items.add(new ActionWrapper(p));
            }
			couponGridView = (RecyclerView) findViewById(R.id.couponGridView);

            gridLayoutManager = new GridLayoutManager(this.getContext(), 1);
            LabelledImageAdapter adapter = new LabelledImageAdapter((Activity) this.getContext(), items);
            couponGridView.setAdapter(adapter);
            couponGridView.setLayoutManager(gridLayoutManager);

            // The coupon section is only ever made visible, here, and never hidden by this class.
            couponLayout.setVisibility(View.VISIBLE);
        }
	}
	
}
