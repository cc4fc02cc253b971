/*
 * Shows a popup of filter items as a grid, or as a single-column list, above a second grid of
 * price categories, each of which holds its own nested grid of options. The constructor inflates
 * the layout and calls bindContentView to size the grids from style, displayMode and columnLimit.
 * Callers then add main-grid items with addItem and price categories with putItem. showAtAnchor
 * builds fresh adapters over that data, wires the click handlers and places the popup near the
 * anchor view. Taps reach the optional FilterListener: onItemSelected for a main-grid cell and
 * onFilterChanged after a price option is toggled.
 */
package app.hotels.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.components.hotels.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class HotelFilterPopup {
    public Context context;
    public LayoutInflater inflater;
    public WindowManager windowManager;
    public PopupWindow popupWindow;
    /**
     * FilterItem entries for the main grid, appended by addItem; showAtAnchor wraps this same list
     * in a new FilterItemAdapter.
     */
    public ArrayList items;
    public HashMap<String, FilterItem> filterMap;
    /**
     * Keys in the order putItem added them. A price row's position is mapped to its key through
     * this list, while the row count comes from filterMap, so a key added twice gives two entries
     * here but only one in the map.
     */
    public ArrayList filterKeys;
    public ExpandableHeightGridView itemsGrid;
    public ExpandableHeightGridView priceGrid;
    public FilterItemAdapter itemAdapter;
    public PriceCategoryAdapter priceAdapter;
    /**
     * Cell width in dp, set by bindContentView to 50, or 70 when style > 0. addItem turns it into
     * pixels for each item's icon size.
     */
    public int itemWidth = 0;
    public View contentView;
    public TextView titleView;
    public EditText searchField;
    public TextView countView;
    public TextView priceTitleView;
    public ImageView clearButton;
    /**
     * Text size in sp for the header views and the adapter titles. It becomes 19 when style > 0 in
     * the constructor, or when showAtAnchor gets n > 0.
     */
    public float textSize = 17;
    public float density;
    public int style = 0;
    /**
     * Caps the column count in bindContentView, which keeps the smaller of this value and the
     * style's default, so a limit of 0 gives a grid with 0 columns.
     */
    public int columnLimit = 0;
    public FilterListener listener;
    /**
     * Nested option grid and its adapter for each price category, keyed by category key and
     * replaced every time that category's row is bound.
     */
    public HashMap<String, GridView> priceGridMap;
    public HashMap<String, FilterItemAdapter> priceAdapterMap;
    public TextView searchLabelView;
    /**
     * 0 selects the blue translucent popup background in showAtAnchor, and any other value selects
     * the light gray one; the constructor resets it to 0.
     */
    public int themeIndex = 0;
    /**
     * "list" picks the list cell layout and a single column. Any other value is laid out as a
     * grid, though the switch button icon is chosen by comparing with "grid".
     */
    public String displayMode = "grid";
    public ImageView switchButton;
    
    /**
     * onItemSelected gets the tapped main-grid item with its screen rectangle; onFilterChanged
     * fires after a price option's selected flag flips.
     */
    public interface FilterListener {
        void onItemSelected(FilterItem item, Rect rect);
        void onFilterChanged();
    }

    /**
     * One row per price category, ordered by filterKeys; each row hosts a five-column GridView of
     * the category's parents items.
     */
    public final class PriceCategoryAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            return filterMap.size();
        }

        @Override
        public final Object getItem(int position) {
            return filterMap.get(filterKeys.get(position));
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // The position is resolved to a key through filterKeys and then to the item through
            // filterMap.
            FilterItem item = filterMap.get(filterKeys.get(position));
            ItemViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.map_hotels_filters_popup_menu_item_for_price, null);
                holder = new ItemViewHolder();
                
                holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.item);
                holder.titleView = (TextView)convertView.findViewById(R.id.itemTitle);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }
            // Every bind makes a new FilterItemAdapter over item.parents and overwrites both map
            // entries for this key, so the maps always point at the row view bound last.
            priceGridMap.put(item.key, (GridView)convertView.findViewById(R.id.priceItems));
            priceAdapterMap.put(item.key, new FilterItemAdapter(context, item.parents));
            priceGridMap.get(item.key).setNumColumns(5);
            priceGridMap.get(item.key).setAdapter(priceAdapterMap.get(item.key));
            priceGridMap.get(item.key).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Reads the tapped cell's holder, which FilterItemAdapter tagged with a
                    // filterId. It looks that id up in filterMap and flips the selected flag of
                    // the parents entry at the clicked position.
                    ItemViewHolder holder1 = (ItemViewHolder)view.getTag(); 
                    int[] anchor = new int[2];
                    view.getLocationOnScreen(anchor);
                    if (filterMap.get(holder1.filterId).parents.get(position).selected) {
                        filterMap.get(holder1.filterId).parents.get(position).selected = false; 
                    } else {
                        filterMap.get(holder1.filterId).parents.get(position).selected = true;
                    }
                    Rect mrect = new Rect(anchor[0], anchor[1],
                            anchor[0] + view.getWidth(), anchor[1]
                                    + view.getHeight());
                    // Rebinding every price row rebuilds each nested adapter, so the check marks
                    // reflect the flipped flag; the listener is told afterwards.
                    priceAdapter.notifyDataSetChanged();
                    priceGrid.setAdapter(priceAdapter);
                    if (listener != null) {
                        listener.onFilterChanged();
                    }
                }
            });
            holder.titleView.setText(item.label);
            holder.titleView.setTextSize(textSize);
            
            // A positive color is used as a background resource id. Otherwise the row gets the
            // blue translucent default.
            if (item.color > 0)
                holder.itemLayout.setBackgroundResource(item.color);
            else
                holder.itemLayout.setBackgroundResource(R.color.color_blue_popup_menu_transparent_2);

            
            return convertView;
        }
        
        
    }
    
    /**
     * Super gets resource 0 because getView always inflates its own cell layout. This adapter
     * serves both the main grid and each nested price grid.
     */
    public final class FilterItemAdapter extends ArrayAdapter<FilterItem> {
        /**
         * One map per adapter instance, handed to every item's loadImage call on each bind.
         */
        public HashMap extraData = new HashMap();
        public FilterItemAdapter(Context context, List<FilterItem> items) {
            super(context, 0, items);
        }

        @SuppressLint("NewApi")
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            FilterItem item = getItem(position);
            ItemViewHolder holder;
            if (convertView == null) {
                // The layout is chosen only when a new view is inflated. A recycled view keeps the
                // layout it was created with, which is why showAtAnchor builds a new adapter on
                // each show.
                if (displayMode.equals("list"))
                    convertView = inflater.inflate(R.layout.map_hotels_filters_popup_menu_item_for_list, null);
                else
                    convertView = inflater.inflate(R.layout.map_hotels_filters_popup_menu_item, null);
                holder = new ItemViewHolder();
                holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.item);
                holder.auxLayout = (RelativeLayout)convertView.findViewById(R.id.auxillRL);
                holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
                holder.checkView = (ImageView)convertView.findViewById(R.id.filter_check);
                holder.subListMarker = (ImageView)convertView.findViewById(R.id.filter_sub_list_marker);
                holder.titleView = (TextView)convertView.findViewById(R.id.itemTitle);
                convertView.setTag(holder);
                // Set only when the view is first inflated, so a recycled view keeps the key of
                // the item it was created for.
                holder.filterId = item.key;
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }
            // The title text is set only in list mode; grid cells get no text here.
            if (displayMode.equals("list")) {
                holder.titleView.setText(item.label);
                holder.titleView.setTextSize(textSize);
            }
            if (item.color > 0)
                holder.itemLayout.setBackgroundResource(item.color);
            else
                holder.itemLayout.setBackgroundResource(R.color.color_blue_popup_menu_transparent_2);
            

            // The sub-list marker shows only for items with children. In style 0 it is resized to
            // 20 dp, for example 40 px at density 2.
            if (item.getChildren() == null || item.getChildren().isEmpty()) {
                holder.subListMarker.setVisibility(View.GONE);
            } else {
                holder.subListMarker.setVisibility(View.VISIBLE);
                if (style == 0) {
                    ViewGroup.MarginLayoutParams marginPar = (ViewGroup.MarginLayoutParams)holder.subListMarker.getLayoutParams();
                    marginPar.width = marginPar.height = (int)(density*20);
                    holder.subListMarker.setLayoutParams(marginPar);
                }
            }
            
            // The check starts hidden. It turns yellow when some but not all children are selected
            // and green when all are, or when the item itself is selected. For example, 2 of 3
            // children selected gives yellow, and 3 of 3 gives green.
            holder.checkView.setVisibility(View.GONE);
            boolean needPriceCheck = false;
            
            if (!item.selected) {
                int modeCount = 0;
                for (FilterItem children : item.getChildren()) {
                    if (children.selected) {
                        modeCount++;
                    }
                }
                if (modeCount > 0) {
                    if (item.getChildren().size() != modeCount) {
                    	holder.checkView.setBackground(AGApplication.instance.getResources().getDrawable(R.drawable.ic_background_yellow));
                    } else {
                    	holder.checkView.setBackground(AGApplication.instance.getResources().getDrawable(R.drawable.ic_background_green));
                    }
                    holder.checkView.setVisibility(View.VISIBLE);
                    needPriceCheck = true;
                }
            } else {
                holder.checkView.setBackground(AGApplication.instance.getResources().getDrawable(R.drawable.ic_background_green));
                holder.checkView.setVisibility(View.VISIBLE);
                needPriceCheck = true;
            }
            // In style 0 a visible check is forced to 20 dp square, the same as the sub-list
            // marker.
            if (style == 0 && needPriceCheck) {
                ViewGroup.MarginLayoutParams marginPar = (ViewGroup.MarginLayoutParams) holder.checkView.getLayoutParams();
                marginPar.width = marginPar.height  = (int)(density*20);
                holder.checkView.setLayoutParams(marginPar);
            }
            
            // Icon width comes from item.size and height from item.priority. addItem sets both to
            // itemWidth times density, for example 50 dp at density 2 giving a 100 px square.
            ViewGroup.MarginLayoutParams marginPar = (ViewGroup.MarginLayoutParams)holder.iconView.getLayoutParams();
            marginPar.width = item.size;
            marginPar.height = item.priority;            
            holder.iconView.setLayoutParams(marginPar);

            // If loadImage returns null, a fallback icon is used: the walking-man drawable for the
            // key "userThisDayComments" and the info drawable for every other key.
            Drawable draw = item.loadImage(holder.iconView, extraData);
            if (draw != null) {
                holder.iconView.setImageDrawable(draw);
            } else {
                if (item.key.equals("userThisDayComments"))
                    holder.iconView.setImageResource(R.drawable.walking_man_128_orange);
                else
                    holder.iconView.setImageResource(R.drawable.info_512_orange);
            }
            // The aux container is found only in layouts that have it, and is given the same size
            // as the icon.
            if (holder.auxLayout != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        item.size, item.priority);
                holder.auxLayout.setLayoutParams(params);
            }
            return convertView;
        }
    }
    
	/**
	 * style, columnLimit and displayMode must be stored before bindContentView runs, because it
	 * reads them to size the grids; popupWindow must exist too, because bindContentView sets its
	 * content. When isSearchLine is true the search word row is hidden.
	 */
	public HotelFilterPopup(Context context, int style, int columnLimit, String displayMode, boolean isSearchLine) {
        this.context = context;

        inflater = (LayoutInflater)this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics abstractlMetric = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(abstractlMetric);
        density = abstractlMetric.density;
        this.themeIndex = 0;
        this.displayMode = displayMode;

        this.style = style;
        this.columnLimit = columnLimit;
        
        items = new ArrayList<FilterItem>();
        filterMap = new HashMap<String, FilterItem>();
        filterKeys = new ArrayList<String>();
        
        popupWindow = new PopupWindow(context);
        View view = inflater.inflate(R.layout.map_hotels_filters_popup_menu, null);
        bindContentView(view);

        LinearLayout wordLayout = (LinearLayout)contentView.findViewById(R.id.searchWordLL);
        if (wordLayout != null) {
            if (isSearchLine)
                wordLayout.setVisibility(View.GONE);
            else
                wordLayout.setVisibility(View.VISIBLE);
        }
        
        titleView = (TextView)contentView.findViewById(R.id.filterTitle);
        searchLabelView = (TextView)contentView.findViewById(R.id.searchWordTitle);
        searchField = (EditText)contentView.findViewById(R.id.searchWordText);
        countView = (TextView)contentView.findViewById(R.id.poiFiltered);
        priceTitleView = (TextView)contentView.findViewById(R.id.priceCategoryTitle);
        clearButton = (ImageView)contentView.findViewById(R.id.clearFilterButton);
        switchButton = (ImageView)contentView.findViewById(R.id.switchGridListButton);
        // The button shows the other mode: the grid mode shows the list symbol, and any other mode
        // shows the grid symbol.
        if (this.displayMode.equals("grid"))
        	switchButton.setImageResource(R.drawable.list_128_symbol);
        else
        	switchButton.setImageResource(R.drawable.grid_128_symbol);
        
        // When style > 0, text grows to 19 sp, and the main layout gets 15 dp margins on every
        // side, for example 45 px at density 3. The search label also gets 15 dp on its right.
        if (style > 0) {
            textSize = 19;
            LinearLayout mainL = (LinearLayout)contentView.findViewById(R.id.filterMainLayout);
            ViewGroup.MarginLayoutParams marginInfo = (ViewGroup.MarginLayoutParams) mainL.getLayoutParams();
            int param = (int)(15*density);
            marginInfo.setMargins(param, param, param, param);
            marginInfo = (ViewGroup.MarginLayoutParams) searchLabelView.getLayoutParams();
            marginInfo.setMargins(0, 0, param, 0);
        }
        titleView.setTextSize(textSize);
        searchLabelView.setTextSize(textSize);
        searchField.setTextSize(textSize);
        countView.setTextSize(textSize);
        priceTitleView.setTextSize(textSize);
        
        // These maps are created last. PriceCategoryAdapter only touches them once showAtAnchor
        // has set it on the grid.
        priceGridMap = new HashMap<String, GridView>();
        priceAdapterMap = new HashMap<String, HotelFilterPopup.FilterItemAdapter>();
    }

    /**
     * Public so a new content view can be bound again later. It derives the column count and
     * widths, then makes the view the popup's content.
     */
    public final void bindContentView(View view) {
        contentView = view;

        // set the item width;
        itemWidth = 50;
        if (style > 0)
            itemWidth = 70;

        // Columns are 4 in style 0, 5 when style > 0 and 1 in list mode, then capped by
        // columnLimit.
        int columns = 4;
        if (style > 0)
            columns = 5;
        if (this.displayMode.equals("list"))
        	columns = 1;
        
        if (columnLimit < columns)
            columns = columnLimit;
        itemsGrid = (ExpandableHeightGridView) contentView
                .findViewById(R.id.items);
        itemsGrid.setExpanded(true);
        itemsGrid.setNumColumns(columns);
        priceGrid = (ExpandableHeightGridView) contentView
                .findViewById(R.id.priceCategoties);
        priceGrid.setNumColumns(1);
        priceGrid.setExpanded(true);

        // Each column is itemWidth + 8 dp plus a 10 dp gap between columns. For example, style 0
        // with 4 columns at density 2 gives 116*4 + 60 = 524 px, which beats the 400 px minimum.
        // In list mode, 1 column is only 116 px, so both grids take the 400 px width instead.
        int mainWidth = (int) ((itemWidth + 8) * density) * columns + (int) (density
                * 10 * (columns - 1));
        RelativeLayout titleLayout = (RelativeLayout) contentView
                .findViewById(R.id.filterTitleLayout);
        int minWidth = (style > 0 ? 350 : 200);
        int width = (int)(minWidth*density);
        if (mainWidth > width)
            width = mainWidth;
        ViewGroup.MarginLayoutParams marginInfo = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
        marginInfo.width = width;
        titleLayout.setLayoutParams(marginInfo);
        marginInfo = (ViewGroup.MarginLayoutParams) itemsGrid.getLayoutParams();
        marginInfo.width = (this.displayMode.equals("list") ? width : mainWidth);
        itemsGrid.setLayoutParams(marginInfo);
        marginInfo = (ViewGroup.MarginLayoutParams) priceGrid.getLayoutParams();
        marginInfo.width = (this.displayMode.equals("list") ? width : mainWidth);
        priceGrid.setLayoutParams(marginInfo);
        
        popupWindow.setContentView(view);
    }

    /**
     * Sets the icon's width (size) and height (priority) from itemWidth in pixels, so
     * bindContentView must already have set itemWidth, as the constructor ensures. It resets color
     * to 0, so main items always get the default background.
     */
    public final void addItem(FilterItem item) {
        item.priority = item.size = (int) (itemWidth * density);
        item.color = 0;
        items.add(item);
    }
    
    /**
     * A repeated key replaces the map entry but still appends another key to filterKeys.
     */
    public final void putItem(FilterItem item) {
        filterMap.put(item.key, item);
        filterKeys.add(item.key);
    }
    
    /**
     * Throws IllegalStateException on a null anchor. The popup's x is the anchor's horizontal
     * centre. It goes above the anchor, 20 px clear, only when the anchor top exceeds the screen
     * height plus the content height; otherwise it is placed at the anchor's bottom. For example,
     * an anchor from 300 to 400 on a 1920 px screen gives y = 400. A zero-height anchor gives top
     * - bottom + 70.
     */
    public final void showAtAnchor(View anchor, int n) {
        if (anchor == null)
            throw new IllegalStateException("anchor view is null!");
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0], y = location[1];
        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView
                .measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The measured height drives the above-or-below choice made just below.
        int contentHeight = contentView.getMeasuredHeight();
        int scrHeight = windowManager.getDefaultDisplay().getHeight();
        x = anchorRect.centerX();
        if (anchorRect.top > scrHeight + contentHeight) {
            y = anchorRect.top - contentHeight - 20;
        } else {
            if (anchorRect.bottom > anchorRect.top)
                y = anchorRect.bottom;
            else
                y = anchorRect.top
                        - anchorRect.bottom + 70;
        }
        // Changing textSize here affects only cells bound afterwards by the new adapters. The
        // header views already got their size in the constructor.
        if (n > 0)
            textSize = 19;
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Translucent);
        if (themeIndex == 0)
            popupWindow
                    .setBackgroundDrawable(context.getResources().getDrawable(
                            R.color.color_blue_popup_menu_transparent_2));
        else
            popupWindow
                    .setBackgroundDrawable(context.getResources().getDrawable(
                            R.color.color_light_gray_3_transparent));

        // Adapters are rebuilt on every show over the current items and filterMap, so anything
        // added since the last show appears.
        itemAdapter = new FilterItemAdapter(context, items);
        priceAdapter = new PriceCategoryAdapter();
        priceGrid.setAdapter(priceAdapter);
        itemsGrid.setAdapter(itemAdapter);
        itemsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                int[] anchor = new int[2];
                view.getLocationOnScreen(anchor);
                Rect mrect = new Rect(anchor[0], anchor[1],
                        anchor[0] + view.getWidth(), anchor[1]
                                + view.getHeight());
                // A tap does nothing without a listener; otherwise it passes the item at that
                // position and the cell's screen rectangle.
                if (listener != null)
                    listener.onItemSelected((FilterItem)items.get(position), mrect);
            }
        });
        // The price section title is shown only when at least one category was added with putItem.
        if (filterMap.size() > 0)
            priceTitleView.setVisibility(View.VISIBLE);
        else
            priceTitleView.setVisibility(View.GONE);
        
        // Any exception from showAtLocation is caught and dropped, so the method returns normally
        // either way.
        try {
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        } catch (Exception e) {
        }
    }

    /**
     * Caches a cell's child views in its tag so they are not looked up again on rebind. Both
     * adapters share it, and only FilterItemAdapter fills in filterId.
     */
    public static final class ItemViewHolder {
        public RelativeLayout itemLayout;
        public RelativeLayout auxLayout;
        public ImageView iconView;
        public ImageView checkView;
        public ImageView subListMarker;
        public TextView titleView;
        public String filterId;
    }
}
