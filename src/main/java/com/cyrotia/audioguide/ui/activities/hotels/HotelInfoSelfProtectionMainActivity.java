/*
 * Shows a self-protection menu of three entries (settings, reminders, pills) in a one-column
 * RecyclerView and hosts a retained ServicesListFragment. The first time, with a usable connection
 * and this class name missing from the "intro_health_files_set" preference, it opens the intro
 * activity and finishes instead. Taps reach the adapter's ItemViewHolder, which debounces them and
 * passes the row's key to onViewTextChosen; that method uses itemsByKey to find the title sent to
 * the next screen. Back first closes a visible service list before leaving.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;
import util.PathUtils;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HotelInfoSelfProtectionMainActivity extends AGActionBarActivity implements ViewTextCallback {
	
	/**
	 * Filled in onCreate with the same items as the adapter list, so a key from a tapped row can
	 * be mapped back to its item.
	 */
	public HashMap<String, SelfProtectionItem> itemsByKey = new HashMap<String, SelfProtectionItem>();
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		displayMetrics = getResources().getDisplayMetrics();
		setContentView(R.layout.activity_hotel_self_protection_main);
		
		/*** INTRO ***/
		Set<String> shownCacheFiles = AppPreferences.instance.prefs.getStringSet("intro_health_files_set", new HashSet<>());
		
		// Both conditions are needed; when either fails, the normal screen is built. finish and
		// return stop the rest of onCreate, and the zero transition makes the swap invisible.
		if (AppState.isConnectionUsable() && !shownCacheFiles.contains(".hotels.HotelInfoSelfProtectionMainActivity")) {
			// call intro
			Intent intent = new Intent(this, HotelInfoIntroHealthActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("activityClassName", ".hotels.HotelInfoSelfProtectionMainActivity");
			bundle.putString("url", "http://tours.example/rest/site/onboarding/5ed0c3290c0af6a300f3d4ff/");
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			return;
		}
		
	    // services list
		if (savedInstanceState == null) {
			// On a fresh start the fragment is added only when the cache file is non-empty or the
			// connection is usable; && binds tighter than ||, so either case is enough. Otherwise
			// calls are turned off via isCallEnabled.
			String servicesFileName = PathUtils.concat(new StringBuilder().append(AppState.getStoragePath()), File.separator, "servicesCache.json");
			File servicesCacheFile = new File(servicesFileName); 
			if (servicesCacheFile.exists() && servicesCacheFile.length() != 0 || AppState.isConnectionUsable()) {

				serviceListFragment = new ServicesListFragment();
				serviceListFragment.activity = this;
				serviceListFragment.setRetainInstance(true);
				serviceListFragment.cacheFile = servicesCacheFile;
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				
				// The "777" tag is how the fragment is found again after recreation.
				fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
				fragmentTransaction.commit();
			} else {
				isCallEnabled = false;
			}
		} else {
			// reattach the retained fragment to this instance
			try {
				// The fragment is retained across recreation and still points to the old activity,
				// so its activity is reset here. If no fragment was added, the null dereference is
				// caught and serviceListFragment stays null.
				serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
				serviceListFragment.activity = this;
			} catch (Exception e) {
				
			}
		}
		
		// titles
		setupToolbar("wellbeing.example");
		
		// List order is display order; each key must match what onViewTextChosen and itemsByKey
		// expect.
		List<SelfProtectionItem> items = new ArrayList<>();
		
		SelfProtectionItem item1 = new SelfProtectionItem();
		item1.key = "settings";
		item1.title = getResources().getString(R.string.my_self_settings);
		itemsByKey.put(item1.key, item1);
		items.add(item1);
		
		SelfProtectionItem item2 = new SelfProtectionItem();
		item2.key = "reminders";
		item2.title = getResources().getString(R.string.incoming_reminders);
		itemsByKey.put(item2.key, item2);
		items.add(item2);
		
		SelfProtectionItem item3 = new SelfProtectionItem();
		item3.key = "pills";
		item3.title = getResources().getString(R.string.pills_settings);
		itemsByKey.put(item3.key, item3);
		items.add(item3);
		
		// bottomBarLayoutMode, headerHeightDp and density are inherited fields that drive the row
		// margins and arrow size.
		SelfProtectionAdapter adapter = new SelfProtectionAdapter(this, items, bottomBarLayoutMode, headerHeightDp, density);
		// A GridLayoutManager with one span lays the rows out as a vertical list.
		LinearLayoutManager linearLayoutManager = new GridLayoutManager(this, 1);
		linearLayoutManager.setSmoothScrollbarEnabled(false);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
		
	}
	
	
	@Override
	public final void onViewTextChosen(View view, String key) {
		if (view != null && key != null) {
			// "contacts" is ignored; none of the items built in onCreate use that key.
			if (!key.equals("contacts")) {
				Intent intent;
				if (key.equals("pills")) {
					intent = new Intent(this, HotelInfoSelfProtectionPillsActivity.class);
				} else {
					intent = new Intent(this, HotelInfoSelfProtectionActivity.class);
					
					Bundle bundle = new Bundle();
					bundle.putString("topic", key);
					// Only keys from onCreate reach this point, so each has an entry in
					// itemsByKey.
					SelfProtectionItem selectedItem = itemsByKey.get(key);
					bundle.putString("title", selectedItem.title);
					
					intent.putExtras(bundle);
				}
				
				startActivity(intent);
			}
		}
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Records this screen as the last page when it is destroyed.
		AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoSelfProtectionMainActivity");
	}


	@Override
	public final void onBackPressed() {
		FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
		// Back only hides the service list while its fragment view is visible and the container
		// exists; otherwise the activity closes with the back animation.
		if (serviceListFragment != null && 
			serviceListFragment.getView() != null && 
			serviceListFragment.getView().getVisibility() == View.VISIBLE &&
			serviceListContainer != null) {
			hideServiceList();
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}

	/**
	 * Opens the same intro as onCreate, flagged as a button click and without finishing, so this
	 * screen stays underneath.
	 */
	public void showHelp(View view) {
		Intent intent = new Intent(this, HotelInfoIntroHealthActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("activityClassName", ".hotels.HotelInfoSelfProtectionMainActivity");
		bundle.putBoolean("isFromButtonClick", true);
		bundle.putString("url", "http://tours.example/rest/site/onboarding/5ed0c3290c0af6a300f3d4ff/");
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	
	/**
	 * lastClickTime lives on the adapter, not the holder, so the debounce covers taps on all rows
	 * together.
	 */
	public static final class SelfProtectionAdapter extends RecyclerView.Adapter {
		
		public List<SelfProtectionItem> items;
		public Integer layoutResId;
		public long lastClickTime;
		public DisplayMetrics displayMetrics;
		public int bottomBarLayoutMode;
		public float headerHeightDp;
		public float density;
		
		public SelfProtectionAdapter(
				final Activity activity,
				List<SelfProtectionItem> items, 
				final int bottomBarLayoutMode,
				float headerHeightDp,
				float density
				) {
			this.items = items;
			layoutResId = R.layout.item_self_protection;
			displayMetrics = activity.getResources().getDisplayMetrics();
			this.bottomBarLayoutMode = bottomBarLayoutMode;
			this.headerHeightDp = headerHeightDp;
			this.density = density;
		}
		
		public final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			
			public CardView cell;
			public ImageView arrow; 
			public TextView itemTitle;
			public TextView itemDate;
			public TextView itemDescription;
			public LinearLayout arrowLayout;
			
			public ItemViewHolder(View view) {
				super(view);
				cell = (CardView) view.findViewById(R.id.cell);
				arrow = (ImageView) view.findViewById(R.id.arrow);
				itemTitle = (TextView) view.findViewById(R.id.itemTitle);
				itemDate = (TextView) view.findViewById(R.id.itemDate);
				itemDescription = (TextView) view.findViewById(R.id.itemDescription);
				arrowLayout = (LinearLayout) view.findViewById(R.id.arrow_LL);
				LinearLayout leftLayout = (LinearLayout) view.findViewById(R.id.left_LL);
			}

			@Override
			public final void onClick(View view) {
				if (view != null) {
					String key = (String) view.getTag();
					if (key != null) {
						final long currentTime = System.currentTimeMillis();
						// ignore repeated clicks within two seconds
						if (currentTime - lastClickTime < 2000) {
							return;
						} else {
							lastClickTime = currentTime;
						}
						Context context = view.getContext();
						// The key is passed on only when the row's context is this activity.
						if (context instanceof HotelInfoSelfProtectionMainActivity) {
							((HotelInfoSelfProtectionMainActivity)context).onViewTextChosen(view, key);
						}
					}
				}
			}
		}
		
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
			return new ItemViewHolder(view);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ItemViewHolder viewHolder = (ItemViewHolder) holder;
			try {
				SelfProtectionItem entry = (SelfProtectionItem) this.items.get(position);
				// The tag carries the item key that onClick reads back.
				viewHolder.cell.setTag(entry.key);
				ViewGroup.LayoutParams layoutParams = viewHolder.cell.getLayoutParams();
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 0; 
				// The margin depends on the mode: 0 gives 18dp, 1 gives 28dp, 2 gives 34dp, any
				// other value gives 0. Example: mode 1 at density 2.0 gives 56 px.
				int dp_in_pixels = 0;
				if (bottomBarLayoutMode == 0) {
					dp_in_pixels = (int) (displayMetrics.density * 18);
				} else if (bottomBarLayoutMode == 1) {
					dp_in_pixels = (int) (displayMetrics.density * 28);
				} else if (bottomBarLayoutMode == 2) {
					dp_in_pixels = (int) (displayMetrics.density * 34);
				}
				((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = dp_in_pixels;
				if (position == 0) {
					((ViewGroup.MarginLayoutParams) layoutParams).topMargin = dp_in_pixels;
				}
				viewHolder.cell.requestLayout();
				
				viewHolder.itemTitle.setText(entry.title);
				viewHolder.arrowLayout.setVisibility(View.VISIBLE);
				viewHolder.cell.setOnClickListener(viewHolder);
				
				// Holders are recycled, so visibility is reset to GONE before each optional text
				// is shown again.
				viewHolder.itemDate.setVisibility(View.GONE);
				if (entry.subtitle != null) {
					viewHolder.itemDate.setText(entry.subtitle);
					viewHolder.itemDate.setVisibility(View.VISIBLE);
				}
				viewHolder.itemDescription.setVisibility(View.GONE);
				if (entry.description != null) {
					viewHolder.itemDescription.setText(entry.description);
					viewHolder.itemDescription.setVisibility(View.VISIBLE);
				}
				
				if (bottomBarLayoutMode > 0) {
					// Height is (headerHeightDp - 2*density) scaled by display density, and width
					// is height/1.75. Example: 56dp header, density 2 gives (56-4)*2 = 104 px high
					// and 59 px wide.
					float onePercentHeight = (float)(headerHeightDp - 2 * density)*displayMetrics.density;
					LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int)(onePercentHeight/1.75f), (int)onePercentHeight);
					viewHolder.arrow.setLayoutParams(layoutParams2);
				}
			} catch (final Exception e) {
				// A failure while binding is only logged, so the row may be left partly bound.
				Logger2.logException("HotelInfoSelfProtectionMainActivity", "Exception!!!", e);
			}
		}
		
		@Override
		public final int getItemViewType(int position) {
			SelfProtectionItem entry = (SelfProtectionItem) this.items.get(position);
			// Every row uses the single view type 0.
			return 0;
		}

		@Override
		public final int getItemCount() {
			return items.size();
		}
	}
	
	/**
	 * Plain holder for a menu row; the adapter reads only key, title, subtitle and description.
	 */
	public static final class SelfProtectionItem {
		public String key;
		public String title;
		public String subtitle;
		public String description;
		public String hint;
		public String note;
		public String id;
		public String type;
		public String date;
		public String pillId;
	}
}
