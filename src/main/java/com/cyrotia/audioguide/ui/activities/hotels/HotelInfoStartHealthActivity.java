/*
 * Builds a one-column screen of health links and, when cached or fetchable service data exists,
 * attaches a retained services list fragment below it. onCreate fills a list of HealthItem rows
 * for the adapter and an itemsByKey map for lookup. HealthItemAdapter binds those rows into a
 * header plus tappable cards whose view tag is the item key. A tap goes from
 * ItemViewHolder.onClick through a shared two-second debounce to onViewTextChosen, which turns the
 * key into a browser intent or an in-app activity. Back first closes a visible services list
 * before leaving the screen.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;

import logging.Logger2;
import app.settings.AppPreferences;
import app.state.AppState;
import utils.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HotelInfoStartHealthActivity extends AGActionBarActivity implements ViewTextCallback {

    /**
     * Holds every HealthItem created in onCreate by its key, the header under "header", including
     * mytrace, which is not in the displayed list. The map is raw, so values must be cast to
     * HealthItem when read.
     */
    public HashMap itemsByKey = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned to the displayMetrics field from AGActionBarActivity, the same field
        // ScrollLeftClickListener and ScrollRightClickListener read statically to size their
        // scroll steps.
        displayMetrics = getResources().getDisplayMetrics();
        setContentView(R.layout.activity_hotel_start_health);

        // A fresh start creates the fragment. After recreation the retained instance already
        // exists and is only re-linked in the else branch, so adding it again here would duplicate
        // it.
        if (savedInstanceState == null) {
            File servicesCacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            // The services list is attached only when servicesCacheFile exists and is non-empty,
            // or when the connection is usable. Otherwise isCallEnabled is cleared and no fragment
            // is added.
            if ((servicesCacheFile.exists() && servicesCacheFile.length() != 0) || AppState.isConnectionUsable()) {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                // Retaining the instance keeps the fragment alive across configuration changes,
                // which is why the recreation branch can find it by tag instead of rebuilding it.
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = servicesCacheFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Tag "777" must match the lookup in the recreation branch.
                transaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                transaction.commit();
            } else {
                isCallEnabled = false;
            }
        } else {
            try {
                // The retained fragment still points at the destroyed activity, so its activity
                // reference is re-pointed to this instance. If no fragment carries the tag, the
                // null result makes the assignment throw, the exception is swallowed and
                // serviceListFragment stays null.
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception e) {
            }
        }

        setupToolbar(getResources().getString(R.string.protect_your_health));
        // The order of adds sets the row order: header at position 0, then site, mysafety and
        // covid. mytrace goes only into itemsByKey.
        List items = new ArrayList();

        HealthItem header = new HealthItem();
        // 1 equals HealthItem.TYPE_HEADER, which makes the adapter inflate the header layout for
        // this row.
        header.type = 1;
        itemsByKey.put("header", header);
        items.add(header);

        HealthItem info = new HealthItem();
        info.key = "site";
        info.title = getResources().getString(R.string.your_body);
        itemsByKey.put("site", info);
        items.add(info);

        // registered for lookup only, not shown in the list
        info = new HealthItem();
        info.key = "mytrace";
        info.title = getResources().getString(R.string.my_trace);
        itemsByKey.put("mytrace", info);

        info = new HealthItem();
        info.key = "mysafety";
        info.title = getResources().getString(R.string.my_safety);
        itemsByKey.put("mysafety", info);
        items.add(info);

        info = new HealthItem();
        info.key = "covid";
        // The title is a fixed string, not a resource, so it reads the same in every language.
        info.title = "COVID-19";
        itemsByKey.put("covid", info);
        items.add(info);

        // bottomBarLayoutMode, headerHeightDp and density fill the column count, available width
        // and horizontal padding parameters in that order, so they drive cell gaps and arrow size
        // in onBindViewHolder.
        HealthItemAdapter adapter = new HealthItemAdapter(this, items, bottomBarLayoutMode, headerHeightDp, density);

        // A single-span GridLayoutManager lays the items out in one column.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        mLayoutManager.setSmoothScrollbarEnabled(false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Records this screen's page id in AppPreferences on every destroy, which includes
        // recreation after a configuration change.
        AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoStartHealthActivity");
    }

    @Override
    public void onBackPressed() {
        FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
        // Back closes the services list first when its view exists and is VISIBLE and the
        // container is in the layout. Only when the list is not showing does back leave the screen
        // with the reverse slide animation.
        if (serviceListFragment != null && serviceListFragment.getView() != null &&
                serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {
            hideServiceList();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }

    /**
     * Plain data row for the adapter: type picks the header or card layout, key routes taps in
     * onViewTextChosen and title is the card text.
     */
    public static final class HealthItem {
        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_HEADER = 1;
        public int type = TYPE_NORMAL;
        public String key, title;
    }

    /**
     * Adapter for the list of health items
     */
    public static final class HealthItemAdapter extends RecyclerView.Adapter {
        public List<HealthItem> items;
        public Integer layoutResId;
        /**
         * Time in ms of the last accepted tap. It is shared by every holder of this adapter, so
         * the two-second debounce spans all cards, not each card separately.
         */
        public long lastClickTime;
        public Activity activity;

        public DisplayMetrics displayMetrics;
        /**
         * The column count picks the gap below each card (only 0, 1 and 2 have set values) and,
         * when above zero, turns on arrow resizing.
         */
        public int columns;
        public float availableWidth;
        public float horizontalPadding;

        public HealthItemAdapter(Activity context, List<HealthItem> items,
                                 int theColumnCount, float availableWidthDp,
                                 float theHorizontalPaddingDp) {
            this.activity = context;
            this.items = items;
            layoutResId = R.layout.item_self_protection;
            displayMetrics = activity.getResources().getDisplayMetrics();
            int dWidth = displayMetrics.widthPixels;
            columns = theColumnCount;

            availableWidth = availableWidthDp;
            horizontalPadding = theHorizontalPaddingDp;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The item's type field is the view type, so only TYPE_NORMAL and TYPE_HEADER reach
            // onCreateViewHolder.
            return items.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View itemView;
            // Header rows and card rows use separate layouts. viewType is passed on so the holder
            // looks up only the views that layout has.
            if (viewType == HealthItem.TYPE_HEADER)
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_city_load_partner_header, viewGroup, false);
            else
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);

            return new ItemViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // Any exception while binding is logged and swallowed, leaving the row partly bound
            // instead of stopping the list.
            try {
                HealthItem item = items.get(position);
                if (item.type == HealthItem.TYPE_HEADER) {
                    // The header's select prompt is hidden and its container's top margin is
                    // zeroed, so the header adds no prompt space above the first card.
                    LinearLayout pleaseSele = (LinearLayout) holder.itemView.findViewById(R.id.pleaseSelectText_LL);

                    ViewGroup.MarginLayoutParams llsel = (ViewGroup.MarginLayoutParams) pleaseSele.getLayoutParams();
                    holder.pleaseSelectText.setVisibility(View.GONE);
                    llsel.topMargin = 0;
                } else {
                    // The key stored as the cell's tag is what onClick later reads and hands to
                    // onViewTextChosen. The cell itself is the click target.
                    holder.cell.setTag(item.key);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.cell.getLayoutParams();
                    // Reset first because holders are recycled: a reused cell must not keep the
                    // margin of its previous position.
                    params.bottomMargin = 0;

                    // gaps between the cells
                    if (position > 0) {
                        // The gap in dp depends on columns and is converted to px by density. For
                        // example, columns 1 at density 2.0 gives 28 × 2.0 = 56 px. Any other
                        // column value leaves the gap at 0. Position 0 is the header, so every
                        // card, including the first at position 1, gets the gap.
                        int cellMargin = 0;
                        if (columns == 1) {
                            float margin = 28.0f;
                            cellMargin = (int) (margin * displayMetrics.density);
                        } else if (columns == 2) {
                            float margin = 34.0f;
                            cellMargin = (int) (margin * displayMetrics.density);
                        } else if (columns == 0) {
                            float margin = 18.0f;
                            cellMargin = (int) (margin * displayMetrics.density);
                        }
                        params.bottomMargin = cellMargin;
                    }

                    // The margins were changed in place on the existing params, so a layout pass
                    // is requested to apply them.
                    holder.cell.requestLayout();

                    holder.itemTitle.setText(item.title);

                    holder.arrowLayout.setVisibility(View.VISIBLE);
                    holder.cell.setOnClickListener(holder);

                    // Date and description exist in the card layout but are hidden here, leaving
                    // only the title and arrow.
                    holder.itemDate.setVisibility(View.GONE);
                    holder.itemDescription.setVisibility(View.GONE);

                    if (columns > 0) {
                        float someMagicNumber = 1.75f;
                        // The arrow's height is the available width minus padding on both sides,
                        // in px, and its width is that divided by 1.75. For example, width 360,
                        // padding 16 and density 2.0 give (360 − 32) × 2.0 = 656 px high and 656 /
                        // 1.75 truncated to 374 px wide.
                        float width = (availableWidth - horizontalPadding * 2.0f) * displayMetrics.density;
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (width / someMagicNumber), (int) width);
                        holder.arrow.setLayoutParams(layoutParams);
                    }
                }
            } catch (Exception e) {
                Logger2.error("HotelInfoStartHealthActivity", "Exception!!!", e);
            }
        }

        /**
         * Holds the views of one row and also acts as the click listener for its cell.
         */
        public final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView arrow;
            public TextView itemTitle, itemDescription, itemDate;
            public CardView cell;
            public LinearLayout arrowLayout;
            public TextView pleaseSelectText;

            @Override
            public void onClick(View v) {
                // Taps on views without a tag are ignored. A tap less than 2000 ms after the last
                // accepted one is dropped without updating lastClickTime: after an accepted tap at
                // 1000, a tap at 2500 is dropped and one at 3000 is accepted.
                if (v != null && v.getTag() != null) {
                    long now = System.currentTimeMillis();
                    if (now - lastClickTime < 2000) return;
                    lastClickTime = now;

                    Context context = v.getContext();
                    // The key is delivered only when the view's context is this activity. With any
                    // other context the tap does nothing, though lastClickTime has already been
                    // updated.
                    if (context instanceof HotelInfoStartHealthActivity) {
                        ((HotelInfoStartHealthActivity) context).onViewTextChosen(v, (String) v.getTag());
                    }
                }
            }

            public ItemViewHolder(View itemView, int viewType) {
                super(itemView);

                // Header holders get only pleaseSelectText and all card fields stay null, which is
                // why onBindViewHolder touches the card fields only for non-header items.
                if (viewType == HealthItem.TYPE_HEADER) {
                    pleaseSelectText = (TextView) itemView.findViewById(R.id.pleaseSelectText);
                } else {
                    pleaseSelectText = null;
                    cell = (CardView) itemView.findViewById(R.id.cell);
                    arrow = (ImageView) itemView.findViewById(R.id.arrow);
                    itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);

                    itemDate = (TextView) itemView.findViewById(R.id.itemDate);
                    itemDescription = (TextView) itemView.findViewById(R.id.itemDescription);

                    arrowLayout = (LinearLayout) itemView.findViewById(R.id.arrow_LL);
                    LinearLayout left_LL = (LinearLayout) itemView.findViewById(R.id.left_LL);

                    LinearLayout cell_ll = (LinearLayout) itemView.findViewById(R.id.cell_LL);
                }
            }
        }
    }

    /* ViewTextCallback delegate method */
    @Override
    public final void onViewTextChosen(View v, String key) {
        // Routes a chosen key: site and covid open a web page through an ACTION_VIEW intent with a
        // slide transition, and mysafety and myfootprint start in-app activities without it.
        // mytrace, any other key or a null argument does nothing.
        if (v == null || key == null) return;
        if (key.equals("mytrace")) {
            return;
        }
        Intent newScreen = null;
        if (key.equals("site")) {
            // The page path ends in the current language code from AppPreferences.
            String urlString = "https://www.surgery-clinic.example/" + AppPreferences.instance.getCurrentLanguage();
            newScreen = new Intent("android.intent.action.VIEW", UriHelper.toUri(urlString));
        } else if (key.equals("mysafety")) {
            newScreen = new Intent(HotelInfoStartHealthActivity.this, HotelInfoSelfProtectionMainActivity.class);
            startActivity(newScreen);
            // Returning here skips the overridePendingTransition below, so these screens open with
            // the default animation.
            return;
        } else if (key.equals("myfootprint")) {
            newScreen = new Intent(HotelInfoStartHealthActivity.this, MyFootprintActivity.class);
            startActivity(newScreen);
            return;
        } else if (key.equals("covid")) {
            String urlString = "https://www.health-news.example/covid-19-analysis/covid-19-english-version";

            // The English page is the default. de and ru each swap in their own page.
            if(AppPreferences.instance.getCurrentLanguage().equals("de"))
                urlString =  "https://www.health-news.example/covid-19-analysis/covid-19-update/";
            if(AppPreferences.instance.getCurrentLanguage().equals("ru"))
                urlString =  "https://newtimes.ru/articles/detail/193555";
            newScreen = new Intent("android.intent.action.VIEW", UriHelper.toUri(urlString));
        } else {
            return;
        }
        if (newScreen != null) {
            startActivity( newScreen );
            overridePendingTransition(R.anim.move_in, R.anim.move_out);
        }
    }

}
