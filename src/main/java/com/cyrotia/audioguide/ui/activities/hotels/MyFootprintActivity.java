/*
 * Shows a single-column menu of three footprint actions and sends each tap to the matching screen.
 * onCreate first sets up the services list fragment from a cached JSON file when a usable cache or
 * connection exists. It then builds MenuItem2 entries that are both keyed in menuItems and listed
 * in display order for MenuAdapter. Each MenuViewHolder tags its card with the item key. A click
 * travels from the holder's onClick to the activity's onViewTextChosen, which picks the Intent by
 * that key, and one lastClickTime on the adapter throttles clicks across all rows.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;

import app.state.AppState;
import util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyFootprintActivity extends AGActionBarActivity implements ViewTextCallback {

    /**
     * Maps each menu key to its MenuItem2; a repeated key would replace the earlier entry here
     * while the ordered list keeps both.
     */
    public HashMap menuItems;

    public MyFootprintActivity() {
        this.menuItems = new HashMap();
    }

    public void showHelp(View v) {

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        displayMetrics = this.getResources().getDisplayMetrics();

        setContentView(R.layout.activity_hotel_self_protection_main);

        // A null bundle means a fresh start, so a new fragment is added; after recreation the
        // retained fragment is looked up by its tag instead of adding a second one.
        if (savedInstanceState == null) {
            // Create the service list fragment
            File cacheFile = new File(PathUtils.concat(new StringBuilder().append(AppState.getStoragePath()), File.separator, "servicesCache.json"));
            // The fragment is skipped only when the cache is missing or zero bytes and no
            // connection is usable; then isCallEnabled is cleared and nothing is added.
            if ((!cacheFile.exists() || cacheFile.length() == 0) && !AppState.isConnectionUsable())
                isCallEnabled = false;
            else {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;

                FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                // The tag 777 is what the restore branch searches for, so both places must use the
                // same value.
                ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                ft.commit();
            }
        } else try {
            // Reassign current activity reference in the fragments
            serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
            // If no fragment was added on the first run, the lookup yields null, this assignment
            // throws, and the empty catch lets onCreate continue.
            serviceListFragment.activity = this;
        } catch (Exception e) {}

        setupToolbar("myfootprint.city");

        // Insertion order here is the on-screen order, and each key set below is the value later
        // passed to onViewTextChosen.
        ArrayList items = new ArrayList();
        MenuItem2 menuItem;

        menuItem = new MenuItem2();
        menuItem.key = "register_visit";
        menuItem.title = getResources().getString(R.string.register_visit);
        menuItems.put(menuItem.key, menuItem);
        items.add(menuItem);

        menuItem = new MenuItem2();
        menuItem.key = "my_visitors";
        menuItem.title = getResources().getString(R.string.my_visitors);
        menuItems.put(menuItem.key, menuItem);
        items.add(menuItem);

        menuItem = new MenuItem2();
        menuItem.key = "my_visits";
        menuItem.title = getResources().getString(R.string.my_visits);
        menuItems.put(menuItem.key, menuItem);
        items.add(menuItem);

        // headerHeightDp and density fill the adapter's screenWidth and vPadding parameters, and
        // bottomBarLayoutMode becomes its sizeMode.
        MenuAdapter adapter = new MenuAdapter(this, items, bottomBarLayoutMode, headerHeightDp, density);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        layoutManager.setSmoothScrollbarEnabled(false);
        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewTextChosen(View view, String itemName) {
        if (view == null || itemName == null) return;

        // Keys must match those assigned in onCreate; an unknown key falls through every branch
        // and does nothing.
        if(itemName.equals("register_visit")){
            openMyVisitors();

        } else if(itemName.equals("my_visitors")){
            Intent myVisitorsIntent = new Intent(this, MyVisitorsActivity.class);
            Bundle b = new Bundle();
            // Passing true makes MyVisitorsActivity hide its select-all row and register card.
            b.putBoolean("edit_mode_key", true);
            myVisitorsIntent.putExtras(b);
            startActivity(myVisitorsIntent);

        } else if(itemName.equals("my_visits")){
            Intent myVisitsIntent = new Intent(this, MyVisitsActivity.class);
            startActivity(myVisitsIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible service list; only when no fragment view is showing does it
        // leave the screen with the reverse slide animation.
        FrameLayout list = (FrameLayout) findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && list != null) {
            hideServiceList();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }

    public static final class MenuItem2 {
        public String key;
        public String title;
    }

    /**
     * Binds MenuItem2 rows into item_self_protection cards, with sizeMode controlling row spacing
     * and arrow size.
     */
    public static final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        public List<MenuItem2> items;
        public Integer layoutId;
        /**
         * Shared by every view holder, so the two-second click guard spans all rows, not just the
         * one tapped.
         */
        public long lastClickTime;
        public DisplayMetrics metrics;
        public int sizeMode;
        public float screenWidth;
        public float horizontalPadding;

        /**
         * Creates the adapter for the given menu items.
         */
        public MenuAdapter(Activity context, List<MenuItem2> items, int sizeMode, float screenWidth, float vPadding) {
            this.items = items;

            this.layoutId = R.layout.item_self_protection;

            Resources res = context.getResources();
            this.metrics = res.getDisplayMetrics();
            int screenWidthPx = metrics.widthPixels;

            this.sizeMode = sizeMode;
            this.screenWidth = screenWidth;

            this.horizontalPadding = vPadding;
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Inflate the layout defined in xml file
            View view = inflater.inflate(layoutId, parent, false);

            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            holder.bindMenuItem(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            MenuItem2 item = items.get(position);
            // Every position reports type 0, so one layout and one holder type serve all rows.
            int viewType = 0;
            return viewType;
        }

        public final class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView titleView;
            public TextView dateView;
            public TextView descriptionView;
            public CardView cell;
            public ImageView arrow;
            public LinearLayout arrowLayout;

            public MenuViewHolder(View itemView) {
                super(itemView);

                cell = (CardView) itemView.findViewById(R.id.cell);
                arrow = (ImageView) itemView.findViewById(R.id.arrow);
                titleView = (TextView) itemView.findViewById(R.id.itemTitle);
                dateView = (TextView) itemView.findViewById(R.id.itemDate);
                descriptionView = (TextView) itemView.findViewById(R.id.itemDescription);
                arrowLayout = (LinearLayout) itemView.findViewById(R.id.arrow_LL);
                LinearLayout leftLayout = (LinearLayout) itemView.findViewById(R.id.left_LL);
            }

            /**
             * Sets each property again on every bind because holders are reused between positions;
             * any exception is logged and leaves the row partly bound.
             */
            public void bindMenuItem(int position) {
                try {
                    MenuItem2 item = items.get(position);

                    // The tag carries the menu key to onClick, which ignores views without a tag.
                    cell.setTag(item.key);

                    ViewGroup.LayoutParams lp = cell.getLayoutParams();
                    ((ViewGroup.MarginLayoutParams) lp).bottomMargin = 0;
                    int interItemMargin = 0;
                    // Spacing in dp is scaled to pixels: at density 2.0, sizeMode 2 gives (int)(34
                    // * 2.0) = 68 px, sizeMode 0 gives 36 px, and any other mode leaves the margin
                    // at 0.
                    if(sizeMode == 2) interItemMargin = (int)(34 * metrics.density);
                    else if(sizeMode == 1) interItemMargin = (int)(28 * metrics.density);
                    else if(sizeMode == 0) interItemMargin = (int)(18 * metrics.density);
                    ((ViewGroup.MarginLayoutParams) lp).bottomMargin = interItemMargin;

                    // Only the first row gets the same gap as a top margin, above the list.
                    if(position == 0) ((ViewGroup.MarginLayoutParams)lp).topMargin = interItemMargin;
                    // Changes to existing LayoutParams take effect only after a new layout pass,
                    // hence the request.
                    cell.requestLayout();

                    titleView.setText(item.title);

                    arrowLayout.setVisibility(View.VISIBLE);

                    cell.setOnClickListener(this);

                    // Menu rows show only a title and arrow; the date and description fields of
                    // the shared layout stay hidden.
                    dateView.setVisibility(View.GONE);
                    descriptionView.setVisibility(View.GONE);

                    if (sizeMode > 0) {

                        // Example: screenWidth 360, horizontalPadding 16 and density 2.0 give (360
                        // - 32) * 2.0 = 656 px; 656 / 1.75 ≈ 374.9, so the arrow becomes 374 px
                        // wide and 656 px tall after the int casts. Mode 0 keeps the layout's own
                        // arrow size.
                        float contentWidth = (screenWidth - horizontalPadding * 2) * metrics.density;
                        float itemWidth = contentWidth / 1.75f;
                        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams((int) itemWidth, (int) contentWidth);
                        arrow.setLayoutParams(lp3);
                    }

                } catch(Exception e) {
                    logging.Logger2.error("MyFootprintActivity", "Exception!!!", e);
                }
            }

            @Override
            public void onClick(View view) {
                if (view != null && view.getTag() != null) {
                    long now = System.currentTimeMillis();
                    // ignore repeated clicks within two seconds
                    if (now - lastClickTime < 2000) return;
                    lastClickTime = now;
                    Context context = view.getContext();
                    // The click is forwarded only when the view's context is this activity;
                    // otherwise nothing happens, though lastClickTime has already been updated.
                    if (context instanceof MyFootprintActivity) ((MyFootprintActivity) context).onViewTextChosen(view, (String) view.getTag());
                }
            }
        }
    }
}
