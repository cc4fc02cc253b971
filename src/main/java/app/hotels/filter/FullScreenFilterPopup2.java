/*
 * Builds a full-screen filter popup by inflating a layout into a PopupWindow and keeping its child
 * views in public fields for other code to fill in. The constructor reads the default display's
 * metrics, giving pixel density and the screen width in dp. removeFilter works on a
 * FilterListAdapter held in filterState, which the constructor never assigns, so callers must set
 * filterState before calling it.
 */
package app.hotels.filter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.adapter.FilterListAdapter;

public final class FullScreenFilterPopup2 {
    public Activity activity;
	public Context context;
	public LayoutInflater inflater;
	public WindowManager windowManager;
	public PopupWindow popupWindow;
	public ArrayList items;
	public View contentView;
	public EditText searchField;
	public TextView countView;
	public DisplayMetrics metrics;
	public float density;
	public LinearLayout selectedPanel;
    public RelativeLayout latchLayout;
    public LinearLayout shade;
    public HorizontalScrollView selectedScroll;
    public TextView intersectLabel;
    public TextView unionLabel;
    public ImageView intersectOrUnionIcon;
    public FilterListAdapter filterState;
    public LinearLayout clearIcon;
    public GridLayoutManager gridLayout;
    public RecyclerView filterList;
    public int screenWidthDp;

	public FullScreenFilterPopup2(Activity activity, Context context) {

		this.activity = activity;
		this.context = context;

		inflater = (LayoutInflater)this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		
		metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		// Dividing pixels by density gives dp, and the cast truncates: for example, 1080 px at
		// density 2.625 is 411.4, stored as 411.
		screenWidthDp = (int) (metrics.widthPixels / density);

		items = new ArrayList<FilterOption>();
		new HashMap<>();
		new ArrayList<>();

		popupWindow = new PopupWindow(context);
		contentView = inflater.inflate(R.layout.map_hotels_filters_full_screen, null);
		// Only the content is set here; the popup's width, height, background and focus are left
		// at the PopupWindow defaults.
		popupWindow.setContentView(contentView);

		 TextView titleView = (TextView)contentView.findViewById(R.id.filterTitle);

		searchField = (EditText) contentView.findViewById(R.id.searchWordText);
		 
		countView = (TextView)contentView.findViewById(R.id.poiFiltered);

		ImageView clearWordIcon = (ImageView)contentView.findViewById(R.id.clear_word_icon_img);

		selectedPanel = (LinearLayout)contentView.findViewById(R.id.selectedItemsLLPanel);
        latchLayout = (RelativeLayout)contentView.findViewById(R.id.latchRL);
        shade = (LinearLayout)contentView.findViewById(R.id.shade);
        selectedScroll = (HorizontalScrollView)contentView.findViewById(R.id.horScrollView);
        intersectLabel = (TextView)contentView.findViewById(R.id.latchIntersectTV);
        unionLabel = (TextView)contentView.findViewById(R.id.latchUnionTV);
        intersectOrUnionIcon = (ImageView)contentView.findViewById(R.id.intersectOrUnionLatchIV);
        
        clearIcon = (LinearLayout)contentView.findViewById(R.id.clear_icon);
        // The clear and magnify containers get the same ripple drawable as their background, so
        // both show touch feedback.
        clearIcon.setBackgroundResource(R.drawable.ripple_effect_6);
        
        LinearLayout magnifyIcon = (LinearLayout)contentView.findViewById(R.id.magnify_icon);
        magnifyIcon.setBackgroundResource(R.drawable.ripple_effect_6);
	}
	
	/**
	 * Un-highlights one key, then rebuilds visibleKeys from scratch in the order of
	 * filterState.items, so every item whose key is not highlighted becomes visible again. An id
	 * that is not highlighted leaves highlightedKeys unchanged, but the visible list is still
	 * rebuilt.
	 */
	public final void removeFilter(String id){
	    filterState.highlightedKeys.remove(id);
	    filterState.visibleKeys.clear();
	    for (FilterOption item:filterState.items) {
	        // The copied String is equal to item.key, so contains, which compares with equals,
	        // gives the same result as it would for the key itself.
	        String key = new String(item.key);
	        if (!filterState.highlightedKeys.contains(key))
	            filterState.visibleKeys.add(key);
        }
    }
}
