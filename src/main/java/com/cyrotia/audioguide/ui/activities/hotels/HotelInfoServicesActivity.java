/*
 * Shows one node of the guide's content tree, such as a hotel page, a destination page or a
 * category, as a grid of child items with an optional HTML description, a search bar, a map
 * button, a push-subscription prompt and location checks. onCreate resolves the node from the
 * intent or from the hotel's root, sizes the grid, builds the adapter over the shared items list
 * and decides which controls and dialogs appear. onStart then runs the visitor-location check and,
 * unless a visitor dialog is showing, starts background loaders on HandlerThreads.
 * buildServiceItems fills items from the node's children, dropping duplicates and applying
 * visibility and unlock conditions that read the static locationState. Clicks go through openNode,
 * which debounces, routes to ads, offers, custom pages or openNode(Node), and sets isBusy so the
 * next onPause leaves background music alone.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.audioguide.ui.activities.green.GreenDialogClickListener;
import com.cyrotia.audioguide.ui.components.hotels.TopOffersView;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.Location;
import com.cyrotia.mtg.model.misc.NodeIndex;
import com.cyrotia.mtg.model.misc.RegionLocation;
import com.cyrotia.mtg.model.mobile.LatLng;

import com.cyrotia.audioguide.london.R;

import app.ui.adapter.HotelServicesAdapter;
import app.ads.AdsBanner;
import app.ads.AdsManager;
import app.callbacks.IconProvider;
import callbacks.LocationDialogClickListener;
import app.callbacks.MapShowListener;
import app.dialog.AlertDialogBuilder;
import events2.TextResult;
import app.imageloader.BitmapDecoder;
import logging.Logger2;
import player.PlaybackController;
import player.PlayerQueue;
import player.PoiPlayer;
import app.poi.GeoPoint2;
import app.poi.PoiItem;
import app.player.RouteController;
import app.settings.AppPreferences;
import app.state.AppState;
import app.tts.SpeechSynthesizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as IconProvider by supplying the page background from getIcon, and as MapShowListener
 * through showOnMap.
 */
public class HotelInfoServicesActivity extends AGActionBarActivity implements IconProvider, MapShowListener {
	/**
	 * One grid entry: either a real child node, or a synthetic Node whose type alone marks it as a
	 * header, no-network, more-info or filler row.
	 */
	public static final class ListItem {
		/**
		 * The no-argument form creates an empty Node, so callers such as buildServiceItems and
		 * insertNoNetworkItem can set only its type.
		 */
		public ListItem() {
			node = new Node();
			locked = false;
		}

		public ListItem(Node node) {
			this.node = node;
			locked = false;
		}

		public Node node;
		/* set when the unlock conditions of the node are not met */
		public boolean locked;
	}

	/**
	 * Only INSIDE_BY_USER_ANSWER satisfies a location condition in buildServiceItems; every other
	 * state, including STILL_NOT_KNOW, satisfies outsidelocation.
	 */
	public enum LocationState {
		STILL_NOT_KNOW,                // not determined yet
		OUTSIDE_BY_CODE_DECISION,    // considered outside by code
		OUTSIDE_BY_USER_ANSWER,        // user answered outside
		INSIDE_BY_USER_ANSWER        // user answered inside
	}

	/**
	 * Static, so the answer outlives a single instance of this page; volatile, so a write from one
	 * thread is seen by the others. onStart rechecks while it is STILL_NOT_KNOW or
	 * OUTSIDE_BY_CODE_DECISION, and 30 minutes after OUTSIDE_BY_USER_ANSWER.
	 */
	public static volatile LocationState locationState = LocationState.STILL_NOT_KNOW;
	/**
	 * Compared in onStart with System.currentTimeMillis, so it must hold epoch milliseconds.
	 */
	public static long lastGpsPromptTime;

	/* Hotel node of this page */
	public Node hotelNode;
	/* If this is the hotel page */
	public boolean isHotelNode = false;

	/**
	 * Handed to the adapter's constructor in onCreate; buildServiceItems and insertNoNetworkItem
	 * both change this same list instead of assigning a new one.
	 */
	public ArrayList<ListItem> items;
	public RecyclerView recyclerView;
	public HotelServicesAdapter adapter;
	public GridLayoutManager layoutManager;
	public boolean isRootNode = false;

	public EditText searchEditText;

	/**
	 * Capped at counter at the end of buildServiceItems.
	 */
	public int titleSize = 12;
	/**
	 * Filled in onCreate with the column count and, for gridType 0 or above 1, the column width;
	 * the layout manager's span count is taken from it.
	 */
	public GridMetrics grid_metrics;
	/**
	 * These defaults stay in place whenever getIcon cannot parse a configured color.
	 */
	public int bgColor = 0xffe0e0e0;
	public int gradientColor = 0xff616261;
	public int fontColor = 0xffffffff;

	public boolean isSpecialSearch = false;

	public WebView description_wv;
	public boolean startedBySearch = false;

	public boolean gpsDialogShown;

	public String extraValue;

	// OffersView
	public TopOffersView offersView;
	/**
	 * Saved from the first visible item in onStop and applied with scrollToPosition in onCreate.
	 */
	public int scrollPosition;
	/**
	 * 0 for the default layout, 1 to 4 for GRID1 to GRID4; it selects the map button style, column
	 * rules, padding and the item layout.
	 */
	public int gridType;
	/**
	 * Hidden in onCreate; shown by startBackgroundLoads when online and by the location settings
	 * result; hidden again through hideSpinner.
	 */
	public RelativeLayout spinnerLayout;
	public volatile int loadCounter = 0;
	/**
	 * The region last passed to showGpsOffDialog.
	 */
	public RegionLocation gpsRegion;

	/**
	 * Set to this at the very start of onCreate, before the superclass runs.
	 */
	public HotelInfoServicesActivity activeInstance = null;
	/**
	 * Builds the page in one pass, and the order matters: gridType drives the map button and the
	 * grid, isRootNode feeds isHotelNode, and isHotelNode decides the service list, push prompts,
	 * background shading and the GPS dialog.
	 */
	@SuppressLint("NewApi")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		activeInstance = this;
		super.onCreate(savedInstanceState);

		// With extras, the node id comes from the nodeId extra and is kept in currentLanguage,
		// which the custom-node redirect below compares; without extras, the hotel's root node is
		// shown.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			startedBySearch = extras.getBoolean("startedBySearch");
			currentLanguage = extras.getString("nodeId", null);
			if (currentLanguage != null) {
				hotelNode = AppData.getInstance().getNodeById(currentLanguage);
			}
		} else {
			if (AppData.getInstance().getHotelInfo() != null) {
				hotelNode = AppData.getInstance().getNodeById(AppData.getInstance().getHotelInfo().getRootNodeId());
			}
		}

		// Returns before setContentView, so no views, adapter or dialogs are set up when the node
		// cannot be found.
		if (hotelNode == null) {
			Logger2.error("HotelInfoServicesActivity", "Node IS NULL!");
			return;
		}

		// if root custom node - open custom node
		if (AppPreferences.instance.hasHotel() && AppData.getInstance().getHotelInfo() != null) {
			// When the requested node is the hotel's root custom page, the HTML activity takes
			// over and finishAffinity closes this activity with those below it in the task, so the
			// grid is never built.
			String rootPageCustomNodeId = AppData.getInstance().getHotelInfo().getRootPageCustomNodeId();
			if (rootPageCustomNodeId != null && rootPageCustomNodeId.equals(currentLanguage)) {
				final Intent intent = new Intent(this, WebActivityForHtmlCustomNode.class);
				intent.putExtra("nodeId", currentLanguage);
				startActivity(intent);
				finishAffinity();
				return;
			}
		}

		// Example: a subtype of GRID3 gives gridType 3, while null or any other text keeps 0.
		gridType = 0;
		if (hotelNode.getLviewSubType() != null) {
			switch (hotelNode.getLviewSubType()) {
				case "GRID1":
					gridType = 1;
					break;
				case "GRID2":
					gridType = 2;
					break;
				case "GRID3":
					gridType = 3;
					break;
				case "GRID4":
					gridType = 4;
					break;
				default:
					break;
			}
		}
		setContentView(R.layout.activity_hotel_info_services_first_page);

		spinnerLayout = (RelativeLayout)findViewById(R.id.spinnerRL);
		spinnerLayout.setVisibility(View.GONE);
		ProgressBar spinnerProgress = (ProgressBar) findViewById(R.id.spinnerPB);
		// The spinner grows to 150 dp on class 1 screens and 200 dp on class 2 screens; class 0
		// keeps the size from the layout.
		if (screenSizeClass == 1) {
			spinnerProgress.getLayoutParams().height = (int) (150 * displayMetrics.density);
			spinnerProgress.getLayoutParams().width = (int) (150 * displayMetrics.density);
		} else if (screenSizeClass == 2) {
			spinnerProgress.getLayoutParams().height = (int) (200 * displayMetrics.density);
			spinnerProgress.getLayoutParams().width = (int) (200 * displayMetrics.density);
		}

		checkAppUpdate();

		isCity = AppData.getInstance().isCityNode(hotelNode.getId());
		if (!AppPreferences.instance.getDestinationId().equals(hotelNode.getId()) && !hotelNode.getId().equals(AppData.getInstance().getOffersRootNodeId())) {
			hotelNode.getId().startsWith("offers_");
		}

		// Show on Map
		CardView leftView = (CardView) findViewById(R.id.buttonShowOnMapCV);
		if (leftView != null) {
			// gridType 0 defers to adjustMapButton; the grid styles set a 60 dp height and larger
			// text on bigger screens, 26 sp, or 24 sp on class 1.
			if (gridType == 0) {
				adjustMapButton();
			} else {
				if (screenSizeClass > 0) {
					leftView.getLayoutParams().height = (int)(60.0f * displayMetrics.density);
					TextView buttonText = (TextView)findViewById(R.id.buttonShowOnMapTV);
					buttonText.setTextSize(26.0f);
					if (screenSizeClass == 1) {
						buttonText.setTextSize(24.0f);
					}
				}

				// GRID1 draws the button edge to edge with square corners and a 2 dp top gap; the
				// other grid styles round the corners by 16 dp and inset it by twice counter on
				// the left, top and right.
				if (gridType == 1) {
					leftView.setRadius(0.0f);
					ViewGroup.LayoutParams params = leftView.getLayoutParams();
					if(params instanceof ViewGroup.MarginLayoutParams) {
						final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
						marginParams.leftMargin = 0;
						marginParams.topMargin = (int)(2.0f * displayMetrics.density);
						marginParams.rightMargin = 0;
						marginParams.bottomMargin = 0;
					}
				} else {
					leftView.setRadius(16 * displayMetrics.density);
					final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) leftView.getLayoutParams();
					marginParams.leftMargin = counter * 2;
					marginParams.topMargin = counter * 2;
					marginParams.rightMargin = counter * 2;
					marginParams.bottomMargin = 0;
				}
			}
		}

		// GALLERY list view switches getIcon from its first branch to the gallery and fallback
		// branches.
		if ("GALLERY".equals(hotelNode.getLview())) {
			isGalleryMode = true;
		} else {
			"OFFERS_CATEGORY".equals(hotelNode.getLview());
		}

		searchEditText = (EditText)findViewById(R.id.simpleSearchView);
		searchEditText.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							searchPois(v);
							return true;
						}
						return false;
					}
				});

		// isRootNode is true only when a hotel is stored and its root node id equals this node's
		// id.
		if (AppPreferences.instance.hasHotel() && AppData.getInstance().getHotelInfo() != null) {
			isRootNode = hotelNode.getId().equals(AppData.getInstance().getHotelInfo().getRootNodeId());
		}

		// Если сущность HTL
		if (hotelNode.getOwnerType() != null && hotelNode.getOwnerType().equals("HTL")) {

			// Узанем есть ли POI с аудиозаписью
			PoiItem poi = AppData.getInstance().getPoiById("poi");
			// When the item with id poi has audio, the page is marked as having a recording and
			// play is shown. On the root page, background music starts unless the user stopped it
			// by hand; otherwise only the play button is refreshed. Both branches of the
			// savedInstanceState check do the same.
			if (poi != null && !poi.getAudioFiles().isEmpty()) {
				isRecording = true;
				AppData.getInstance().setShowPlay(true);

				if (isRootNode) {
					boolean stoppedByFinger = AppData.getInstance().isStoppedByFinger();
					if (savedInstanceState != null) {
						if(!stoppedByFinger){
							playBackgroundMusic();
						} else {
							updatePlayButton();
						}
					} else {
						if (!stoppedByFinger) {
							playBackgroundMusic();
						} else {
							updatePlayButton();
						}
					}
				}
			}

		}

		// Root pages always count as hotel pages; other pages count only when owned by HTL while a
		// hotel id is stored, and any exception leaves the flag false.
		if(isRootNode) {
			isHotelNode = true;
		} else {
			try{
				if(hotelNode.getOwnerType() != null && hotelNode.getOwnerType().equals("HTL") && AppPreferences.instance.getHotelId() != null) {
					isHotelNode = true;
				}
			} catch (Exception e) {
				isHotelNode = false;
			}
		}

		// Non-hotel pages get the services list fragment. After recreation, the fragment tagged
		// 777 is looked up again and re-linked to this activity, since it was added with
		// setRetainInstance; a failed lookup is ignored.
		if(!isHotelNode) {
			if(savedInstanceState != null) {
				try {
					serviceListFragment = (ServicesListFragment)getSupportFragmentManager().findFragmentByTag("777");
					serviceListFragment.activity = this;
				} catch (Exception ignored) {
				}
			} else {
				// Если кэш сервисов скачан или есть интернет, то загружаем
				File serviceCacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
				// By precedence this reads as a cache file that exists and is non-empty, or a
				// usable connection; with neither, isCallEnabled is cleared and no fragment is
				// added.
				if (serviceCacheFile.exists() && serviceCacheFile.length() != 0 || AppState.isConnectionUsable()) {
					ServicesListFragment servicesListFragment = new ServicesListFragment();
					serviceListFragment = servicesListFragment;
					servicesListFragment.activity = this;
					servicesListFragment.setRetainInstance(true);
					serviceListFragment.cacheFile = serviceCacheFile;
					FragmentManager fm = getSupportFragmentManager();
					androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.serviceListContainer, serviceListFragment, "777");
					ft.commit();
				} else {
					isCallEnabled = false;
				}
			}
		} else {
			isCallEnabled = false;
		}

		parentActivity = this;

		/*
		 * Top layout.
		 */

		String topLabel = null;
		// The destination node is titled with the real destination name, then the destination's
		// own name, then the generic city string; any other node uses its own name.
		if(AppPreferences.instance.getDestinationId().equals(hotelNode.getId())) {
			// Destination node
			if(AppPreferences.instance.getRealDestinationName() != null) {
				topLabel = AppPreferences.instance.getRealDestinationName();
			} else if(AppData.getInstance().getDestination() != null) {
				topLabel = AppData.getInstance().getDestination().getName();
			} else {
				topLabel = getResources().getString(R.string.city);
			}
		} else {
			// Child node page
			topLabel = hotelNode.getName();
		}

		setupToolbar(topLabel);

		// Description subView
		if(!isEnabled || !isRootNode) {
		    // The description WebView is built unless the page is both root and isEnabled. Opening
		    // a node that lists the current subdestination among its children clears that
		    // subdestination.
		    if(AppData.getInstance().getCurrentSubdestinationId() != null && hotelNode.getChildNodeIds().contains(AppData.getInstance().getCurrentSubdestinationId())) {
				AppData.getInstance().setCurrentSubdestinationId(null);
			}
			if(hotelNode.getDescription() != null && !hotelNode.getDescription().trim().isEmpty()) {

				description_wv = new WebView(this);

				// Links in the description never load inside the WebView: http links that AppData
				// routes to the embedded browser open WebActivity, everything else goes to an
				// ACTION_VIEW intent, and returning true cancels the WebView's own navigation.
				WebViewClient WC = new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Intent intent;
						if (url.startsWith("http") && AppData.useEmbededBrowser(url)) {
							intent = new Intent(HotelInfoServicesActivity.this, WebActivity.class);
							intent.putExtra("key_url", url);
						} else {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						}
						startActivity(intent);
						return true;
					}
				};
				description_wv.setWebViewClient(WC);
				description_wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Caching, DOM and database storage, geolocation, form saving and JavaScript are
				// all off, so the description renders as static HTML.
				WebSettings wSet = description_wv.getSettings();
				wSet.setAppCacheEnabled(false);
				wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
				wSet.setDatabaseEnabled(false);
				wSet.setDomStorageEnabled(false);
				wSet.setGeolocationEnabled(false);
				wSet.setSaveFormData(false);
				wSet.setJavaScriptEnabled(false);
				wSet.setLoadWithOverviewMode(false);
				wSet.setUseWideViewPort(false);
				description_wv.setBackgroundColor(0);
				// The base font is 16, raised to 18 on class 1 and 22 on class 2 screens.
				wSet.setDefaultFontSize(16);

				if (AGActionBarActivity.screenSizeClass == 1) {
					wSet.setDefaultFontSize(18);
				}
				if (AGActionBarActivity.screenSizeClass == 2) {
					wSet.setDefaultFontSize(22);
				}

				// The description is wrapped with a transparent background and white text so it
				// sits over the page background, and it is passed as UTF-8 HTML.
				String htmlData = "<html><body style='margin:0;padding:0;background-color:transparent;color:white;' >" + hotelNode.getDescription() + "</body></html>";
				description_wv.loadData(
						htmlData,
						"text/html; charset=utf-8", "utf-8");
			}
		}

		// The adapter is created over this list while it is empty; buildServiceItems later refills
		// the same list.
		if(null == items ) {
			items = new ArrayList<>();
		}
		items.clear();

		offersView = (TopOffersView)findViewById(R.id.servicesTopOffersView);

		recyclerView = (RecyclerView) findViewById(R.id.hotelInfoGridView);
		// Touching the grid hides the top offers view and the keyboard and drops search focus;
		// returning false still lets the RecyclerView scroll.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				offersView.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				searchEditText.clearFocus();
				return false;
			}
		});

		// Example for gridType 0: portrait with widthPixels 1080 and counter 20 gives 2 columns of
		// (1080 - 20) / 2 - 20 = 510 pixels.
		if (gridType == 0) {
			displayMetrics = getResources().getDisplayMetrics();
			grid_metrics = new GridMetrics();
			int columnCount;
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				columnCount = 2;
			} else {
				columnCount = 3;
			}
			grid_metrics.columnCount = columnCount;
			grid_metrics.columnWidth = (displayMetrics.widthPixels - (float) counter) / columnCount - counter;
		} else {
			displayMetrics = getResources().getDisplayMetrics();
			grid_metrics = new GridMetrics();

			// The grid styles pick columns by orientation and screen class: portrait gives 2 on
			// class 0 and 3 otherwise, landscape gives 3, 4 or 5 for classes 0, 1 and 2.
			int orientation = this.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (screenSizeClass == 0) grid_metrics.columnCount = 2;
				else grid_metrics.columnCount =  3;
			} else {
				if (screenSizeClass == 0) grid_metrics.columnCount = 3;
				else if (screenSizeClass == 1) grid_metrics.columnCount = 4;
				else grid_metrics.columnCount = 5;
			}

			// GRID2 overrides this with one column, or two in landscape.
			if (gridType == 2) {
				grid_metrics.columnCount = 1;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					grid_metrics.columnCount = 2;
				}
			}

			// GRID1 leaves the column width unset here. Example for GRID2 portrait with
			// widthPixels 1080 and counter 20: (1080 - 40) / 1 - 40 = 1000 pixels.
			if (gridType > 1) {
				grid_metrics.columnWidth = (displayMetrics.widthPixels - (2 * (float) counter)) / grid_metrics.columnCount - (2 * counter);
			}
		}

		// The default side padding is half of counter; GRID1 uses a negative 3 dp right padding
		// and the other grid styles a full counter.
		recyclerView.setPadding(counter / 2,0,counter / 2,0);
		if (gridType == 1) {
			recyclerView.setPadding(0, 0, -(int)(3 * displayMetrics.density), 0);
		} else if (gridType > 1) {
			recyclerView.setPadding(counter,0,counter,0);
		}

		setActivityBackground();

		// A loaded background image is shown fully opaque, and on hotel pages the shadow strip
		// takes bgColor. Without an image, the image view is made transparent and its container is
		// filled with bgColor. isEnabled forces the image opaque in either case.
		LinearLayout backgroundImageLL = (LinearLayout)findViewById(R.id.backgroundImageLL);
		ImageView backgroundImageIV = (ImageView)findViewById(R.id.activityBackground);
		if(backgroundImageLL != null && backgroundImageIV != null) {

			if (backgroundImageIV.getDrawable() != null) {
				backgroundImageIV.setAlpha(1f);
				if (isHotelNode) {
					LinearLayout shadowLL = (LinearLayout) findViewById(R.id.shadow_not_root_node);
					if (shadowLL != null) {
						shadowLL.setBackgroundColor(bgColor);
					}
				}
			} else {
				backgroundImageIV.setAlpha(0f);
				backgroundImageLL.setBackgroundColor(bgColor);
			}

			if (isEnabled) {
				backgroundImageIV.setAlpha(1f);
			}
		}

		// Created only once per instance, with one span per grid column, or a single span without
		// metrics.
		if(layoutManager == null) {
			int spanCount = (grid_metrics != null ? grid_metrics.columnCount : 1);
			layoutManager = new GridLayoutManager(this, spanCount);
		}

		layoutManager.setSpanSizeLookup(new HotelServicesSpanSizeLookup(this));

		// The item layout follows gridType; 0 uses the default first-page cell.
		int itemLayout = R.layout.grid_item_first_page;
		if (gridType > 0) {
			if (gridType == 1) itemLayout = R.layout.grid_item_first_page_p_1;
			else if (gridType == 2) itemLayout = R.layout.grid_item_first_page_p_2;
			else if (gridType == 3) itemLayout = R.layout.grid_item_first_page_p_3;
			else if (gridType == 4) itemLayout = R.layout.grid_item_first_page_p_4;
		}

		adapter = new HotelServicesAdapter(this, items, description_wv, grid_metrics, itemLayout, screenSizeClass, hotelNode.getMoreInfoLinkTitle(), gradientColor, fontColor, hotelNode.isHasChildConditions(), isHotelNode);
		recyclerView.setAdapter(adapter);

		layoutManager.setSmoothScrollbarEnabled(true);
		recyclerView.setLayoutManager(layoutManager);
		layoutManager.scrollToPosition(scrollPosition);

		// Queued on the RecyclerView, so ServicesReadyRunnable runs on the main thread only after
		// onCreate has returned.
		recyclerView.post(new ServicesReadyRunnable(this));

		// Если отрисовываем ветку новостей
		if (isNewsNode(hotelNode)) {
			// Если узел есть и подключен интернет
			if (hotelNode != null) {
				// For news nodes, the hotel is subscribed silently when online, when notifications
				// are allowed, and when the hotel is in the must-be-push list but in neither the
				// disabled nor the enabled list. This branch only runs for news nodes, so the
				// else-if and its inner check both hold, and the subscribe prompt is shown
				// whenever the silent subscription is not made.
				if (AppState.isConnectionUsable()
						&& AGActionBarActivity.areNotificationsAllowed(this, AGApplication.context.getString(R.string.app_name_any))
						&& AppPreferences.instance.getMustBePushOwners().contains(AppPreferences.instance.getHotelId())
						&& !AppPreferences.instance.getDisPushOwners().contains(AppPreferences.instance.getHotelId())
						&& !AppPreferences.instance.getEnPushOwners().contains(AppPreferences.instance.getHotelId())) {
					FirebaseService.subscribe();
				} else if (isNewsNode(hotelNode) || (hotelNode.getId().equals(AppPreferences.instance.getHotelId()) && AppData.getInstance().getHotelInfo().isPushEnabled())) {
					if (isNewsNode(hotelNode) || !(AppPreferences.instance.getEnPushOwners().contains(AppPreferences.instance.getHotelId()) || AppPreferences.instance.getDisPushOwners().contains(AppPreferences.instance.getHotelId()))) {

						showSubscribePrompt();

						// Class 2 screens enlarge the prompt: 24 sp text, 20 dp padding, and 200
						// by 60 dp buttons spaced by counter.
						if (AGActionBarActivity.screenSizeClass == 2) {
							TextView info_text = (TextView) findViewById(R.id.info_text);
							info_text.setTextSize(24.0f);
							info_text.setPadding((int)(20 * displayMetrics.density), (int)(20 * displayMetrics.density), (int)(20 * displayMetrics.density), (int)(20 * displayMetrics.density));

							TextView yes = (TextView) findViewById(R.id.yes_buttonTV);
							TextView no = (TextView) findViewById(R.id.no_buttonTV);
							yes.setTextSize(24.0f);
							no.setTextSize(24.0f);

							CardView yes_bt = (CardView) findViewById(R.id.yes_buttonCV);
							CardView no_bt = (CardView) findViewById(R.id.no_buttonCV);

							LinearLayout.LayoutParams yes_params = new LinearLayout.LayoutParams((int)(200 * displayMetrics.density), (int)(60 * displayMetrics.density));
							LinearLayout.LayoutParams no_params = new LinearLayout.LayoutParams((int)(200 * displayMetrics.density), (int)(60 * displayMetrics.density));

							yes_params.setMargins(0, 0, counter, counter);
							no_params.setMargins(counter, 0, 0, counter);

							yes_bt.setLayoutParams(yes_params);
							no_bt.setLayoutParams(no_params);
						}
					}
				}
			}
		} else if (AppPreferences.instance.getHotelId() != null && AppData.getInstance().getHotelInfo() != null && AppData.getInstance().getHotelInfo().isPushEnabled() && isHotelNode) {
			String hotelId = AppPreferences.instance.getHotelId();
			if (!AppPreferences.instance.getDisPushOwners().contains(hotelId) && !AppPreferences.instance.getEnPushOwners().contains(hotelId)) {
				if (AppState.isConnectionUsable()) {
					if (AppPreferences.instance.getMustBePushOwners().contains(hotelId)) {
						FirebaseService.subscribe();
					} else {
						String title2 = getString(R.string.receive_notifications_question) + " " + AppPreferences.instance.getHotelName();
						Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "", title2,
								getString(R.string.answer_yes), getString(R.string.answer_no),
								new ServicesPushDialogListener(this),
								new ServicesUnsubscribeListener(this), R.layout.alert_dialog_3);
						dialog.show();
					}
				}
			}
		}

		/* Map button */
		View linlay = leftView;

		boolean isCurrentSub = hotelNode.getId().equals(AppData.getInstance().getCurrentSubdestinationId());
		boolean isCity = hotelNode.getId().equals(AppPreferences.instance.getDestinationId());

		// The map button shows for the current subdestination and for the destination. On the
		// hotel page it shows only when the hotel POI has a position, and is relabelled for
		// partners; any other node needs a non-zero latitude and longitude.
		if (isCurrentSub) {
			//show
			if (linlay != null) linlay.setVisibility(View.VISIBLE);
		} else if (isCity) {
			//show
			if (linlay != null) linlay.setVisibility(View.VISIBLE);
		} else if (AppPreferences.instance.getHotelId() != null && hotelNode.getId().equals(AppPreferences.instance.getHotelId()) && AppPreferences.instance.getHotelCityId() != null) {
			// if hotel node
			boolean noPoi = true;

			// A POI within 0.0001 degrees of 0,0 on both axes counts as missing, as does any
			// exception while building it. Example: lat 0.00005 and lng 0.00002 leave noPoi true.
			try {
				GeoPoint2 poi = new PoiItem(AppData.getInstance().getHotelPoi());
				double lat = poi.latLng.getLat();
				double lng = poi.latLng.getLng();
				if (!((Math.abs(lat - 0.0) < 0.0001) && (Math.abs(lng - 0.0) < 0.0001))) {
					noPoi = false;
				}
			} catch (Exception e) {
				// no Poi for hotel
			}

			if(!noPoi){
				if (linlay != null) {
					linlay.setVisibility(View.VISIBLE);
					TextView mapButtonText = (TextView)findViewById(R.id.buttonShowOnMapTV);
					if (mapButtonText != null) {
						mapButtonText.setText(getResources().getString(R.string.partner_on_map_2));
					}
				}
			}
		} else {
			if (hotelNode.getLat() != 0 && hotelNode.getLng() != 0 && linlay != null) {
				linlay.setVisibility(View.VISIBLE);
			}
		}

		RelativeLayout simpleSearchViewRL = (RelativeLayout)findViewById(R.id.simpleSearchViewRL);

		// Search ids come from the node index entry only when it is searchable; new ArrayList
		// copies are taken from its lists.
		if(AppData.getInstance().getContainer() != null && AppData.getInstance().getContainer().nodeIndexDoc != null && AppData.getInstance().getContainer().nodeIndexDoc.nodeIndex != null) {
			NodeIndex nodeIndex = AppData.getInstance().getContainer().nodeIndexDoc.nodeIndex.get(hotelNode.getId());
			if(nodeIndex != null) {
				if (nodeIndex.isSearchable()) {
					if (nodeIndex.getPoiIds() != null) {
						poiIds = new ArrayList<>(nodeIndex.getPoiIds());
					}
					if (nodeIndex.getSpeIds() != null) {
						speIds = new ArrayList<>(nodeIndex.getSpeIds());
					}
				}
			}
		}

		// A link param type of SPE marks the page as an ad search, which keeps the POI search bar
		// hidden.
		if (hotelNode.getLink() != null && hotelNode.getLink().getParams() != null && !hotelNode.getLink().getParams().isEmpty() &&
				"SPE".equals(hotelNode.getLink().getParams().get("type"))) {
			isSpecialSearch = true;
		}

		// The POI search bar shows only on non-SPE pages with at least one POI id, and is 40 dp
		// tall on small devices.
		simpleSearchViewRL.setVisibility(View.GONE);

		if (!isSpecialSearch) {
			if (poiIds != null && !poiIds.isEmpty()) {
				simpleSearchViewRL.setVisibility(View.VISIBLE);
				if (AppData.getInstance().isSmallDevice()) {
					simpleSearchViewRL.getLayoutParams().height = (int)(40 * displayMetrics.density);
				}

				final EditText simpleSearchView = (EditText)findViewById(R.id.simpleSearchView);

				simpleSearchView.setOnFocusChangeListener(new ClearOnFocusListener(simpleSearchView));

				simpleSearchView.setOnEditorActionListener(new SearchEditorActionListener(this));

				simpleSearchView.addTextChangedListener(new SearchTextWatcher(this, simpleSearchView));

				// A pending clear-search request empties the field once and resets the flag.
				if (AppData.getInstance().isClearSearch()) {
					simpleSearchView.setText("");
					AppData.getInstance().setClearSearch(false);
				}
			}
		}

		// GPS Dialog
		if (isHotelNode) {
			// Hotel pages that define a region warn when location is off, unless hideGPSDialog has
			// been stored as the string true by GpsDialogDismissListener.
			AppDataContainer appDataContainer = AppData.getInstance().getContainer();
			if (appDataContainer != null) {
				if (appDataContainer.hotelInfoDoc != null && appDataContainer.hotelInfoDoc.region != null) {
					if (!AppState.instance.isLocationEnabled()) {
						if (!"true".equals(AppPreferences.instance.getStringPreference("hideGPSDialog"))) {
							Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "", getString(R.string.gps_off_notification_2), getString(R.string.menu_action_settings), getString(R.string.cancel),
									new LocationSettingsClickListener(this),
									new NoOpDialogClickListener2(), R.layout.alert_dialog_checkbox);
							dialog.setOnDismissListener(new GpsDialogDismissListener(dialog));
							dialog.show();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the page background and, as a side effect, updates bgColor, fontColor and
	 * gradientColor. Outside gallery mode, only top-level nodes get an image. Gallery mode with
	 * isEnabled tries logos and the hotel image first. Every remaining case searches the node and
	 * up to eleven ancestors, then falls back to a bgColor ColorDrawable.
	 */
	@Override
	public final Drawable getIcon()
	{
		Drawable background = null;

		if (!isGalleryMode) {
			// Any node whose parent is not the destination returns null here, so only the
			// destination, its direct children and parentless nodes reach the image lookups.
			if (hotelNode != null && hotelNode.getParentId() != null && !hotelNode.getParentId().equals(AppPreferences.instance.getDestinationId())) {
				return null;
			}

			// When the destination shows a background and the destination's getLogo() has more than two entries, index
			// 2 becomes both its horizontal and vertical background.
			if (hotelNode != null && hotelNode.getId().equals(AppPreferences.instance.getDestinationId()) && hotelNode.isShowBackground()
					&& AppData.getInstance().getDestination().getLogo() != null && AppData.getInstance().getDestination().getLogo().length > 2) {
				String[] backgrounds = {AppData.getInstance().getDestination().getLogo()[2]};
				hotelNode.setBgHorizontal(backgrounds);
				hotelNode.setBgVertical(backgrounds);

				backgroundNodeId = hotelNode.getId();
			}

			// Landscape prefers the horizontal image; the vertical image is the fallback in both
			// orientations.
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && hasHorizontalBackground(hotelNode)) {
				background = AppData.getInstance().getImageByName(hotelNode.getBgHorizontal()[0]);
				return background;
			} else if (hasVerticalBackground(hotelNode)) {
				background = AppData.getInstance().getImageByName(hotelNode.getBgVertical()[0]);
				return background;
			}

			// Without its own image, the node borrows the image of the node named by
			// backgroundNodeId, which the destination branch above sets.
			if(backgroundNodeId != null) {
				Node backgroundNode = AppData.getInstance().getNodeById(backgroundNodeId);
				if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && hasHorizontalBackground(backgroundNode)) {
					background = AppData.getInstance().getImageByName(backgroundNode.getBgHorizontal()[0]);
				} else if (hasVerticalBackground(backgroundNode)){
					background = AppData.getInstance().getImageByName(backgroundNode.getBgVertical()[0]);
				}
			}
			return background;
		}

		if (isEnabled) {
			if(hotelNode != null) {

				// Each color falls back to the page-level getter when the node has no gallery
				// value; a string that Color.parseColor rejects leaves the previous field value.
				String selGalBGColorText = hotelNode.getGalleryBGColor() != null ? hotelNode.getGalleryBGColor() : getBackgroundColor();
				String selGalTTFColorText = hotelNode.getGalleryFontColor() != null ? hotelNode.getGalleryFontColor() : getFontColor();
				String selGalGradientBGColorText = hotelNode.getGalleryGradientBGColor() != null ? hotelNode.getGalleryGradientBGColor() : getGradientBackgroundColor();

				try {
					bgColor = Color.parseColor(selGalBGColorText);
				} catch (Exception e) {
				}
				try {
					fontColor = Color.parseColor(selGalTTFColorText);
				} catch (Exception ignored) {
				}
				try {
					gradientColor = Color.parseColor(selGalGradientBGColorText);
				} catch (Exception ignored) {
				}

				// On non-hotel pages, the stored destination overwrite colors replace the gradient
				// and font colors, but only when both are present.
				if (!isHotelNode) {
					if (AppPreferences.instance.getOverwriteDestColorText() != null && AppPreferences.instance.getOverwriteDestColor() != null) {
						gradientColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColor());
						fontColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColorText());
					}
				}

				Drawable bman = null;

				// Non-hotel pages try the tablet logo first, then the first destination logo entry
				// or the stored destination image, with mobile replaced by tablet; the literal
				// text null counts as no image.
				if (!isHotelNode) {
					// try destination tablet logo texture
					bman = loadTabletLogo();
					if (bman != null) return bman;

					String retina;
					// try destination background
					if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
						String[] bgs = AppData.getInstance().getDestination().getLogo();
						if (bgs != null && bgs.length > 0) {
							retina = bgs[0];
						} else {
							retina = null;
						}
					} else {
						retina = AppPreferences.instance.getDestinationImage();
					}

					if (retina != null && !retina.isEmpty() && !retina.equals("null")) {
						retina = retina.replace("mobile", "tablet");
						bman = AppData.getInstance().getBackgroundImageByName(retina, null, null, true, true, true, false);
					}

					if (bman != null) return bman;

				} else {
					// Hotel pages first look for the hotel image in the hotel_<id> folder under
					// storage, named by the part of the URL after its last slash. Example: a URL
					// ending in /mobile/bg.jpg becomes /tablet/bg.jpg and is read from
					// hotel_<id>/bg.jpg. Any exception leaves no drawable.
					try {

						// try hotel logo from db folder
						if (AppPreferences.instance.hasHotel()) {
							String hotelstor = AppState.getStoragePath() + File.separator + "hotel_" + AppPreferences.instance.getHotelId();
							if (new File(hotelstor).exists()) {

								String url = AppPreferences.instance.getHotelImage();
								if (url != null && !url.isEmpty()) {
									url = url.replace("mobile", "tablet");
									String imgname = url;
									int index = imgname.lastIndexOf("/");
									if (index > 0) {
										imgname = imgname.substring(index + 1);
									}
									imgname = hotelstor + File.separator + imgname;
									File imgfile = new File(imgname);
									if (imgfile.exists()) {
										if (!imgfile.isDirectory()) {
											if (imgfile.canRead()) {
												InputStream optinstr = new FileInputStream(imgfile);
												bman = BitmapDecoder.decode("", optinstr, 0, 0);
											}
										}
									}
								}
							}
						}

					} catch (Exception ignore) {
						bman = null;
					}

					// try hotel background
					if (bman != null) return bman;

					// Otherwise the hotel image is requested through Glide into the background
					// view. When a drawable comes back, the shadow strip is tinted and null is
					// returned; when none does, a bgColor fill is returned.
					ImageView backgroundRL = (ImageView) findViewById(R.id.activityBackground);

					if (backgroundRL != null) {
						String hotelBackgroundUrl = AppPreferences.instance.getHotelImage().replace("mobile", "tablet");
						background = ResourceProvider.getInstance().getDrawableWithGlide(this, hotelBackgroundUrl, backgroundRL);
						isBackgroundLoaded = true;
						if (background != null) {
							if (isHotelNode) {
								LinearLayout shadowLL = (LinearLayout) findViewById(R.id.shadow_not_root_node);
								if (shadowLL != null) {
									shadowLL.setBackgroundColor(bgColor);
								}
							}
							return null;
						} else {
							background = new ColorDrawable(bgColor);
							return background;
						}
					}
				}
			}
		}

		// Shared fallback for every case not returned above, including gallery pages without
		// isEnabled.
		if(hotelNode != null) {

			String selGalBGColorText = hotelNode.getGalleryBGColor() != null ? hotelNode.getGalleryBGColor() : getBackgroundColor();
			String selGalTTFColorText = hotelNode.getGalleryFontColor() != null ? hotelNode.getGalleryFontColor() : getFontColor();
			String selGalGradientBGColorText = hotelNode.getGalleryGradientBGColor() != null ? hotelNode.getGalleryGradientBGColor() : getGradientBackgroundColor();

            try {
                bgColor = Color.parseColor(selGalBGColorText);
            } catch (Exception e) {
            }
            try {
                fontColor = Color.parseColor(selGalTTFColorText);
            } catch (Exception ignored) {
            }
            try {
                gradientColor = Color.parseColor(selGalGradientBGColorText );
            } catch (Exception ignored) {
            }


			if (!isHotelNode) {
				if (AppPreferences.instance.getOverwriteDestColorText() != null && AppPreferences.instance.getOverwriteDestColor() != null) {
					gradientColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColor());
					fontColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColorText());
				}
			}

			int orientation = this.getResources().getConfiguration().orientation;

			if(orientation == Configuration.ORIENTATION_LANDSCAPE && hasHorizontalBackground(hotelNode)) {
				background = AppData.getInstance().getImageByName(hotelNode.getBgHorizontal()[0]);
				return background;
			} else if (hasVerticalBackground(hotelNode)) {
				background = AppData.getInstance().getImageByName(hotelNode.getBgVertical()[0]);
				return background;
			}

			// walk up to 11 parent levels looking for a background
			Node bindingNode = null;
			// This local counter shadows the inherited field. The first pass starts from this node
			// and reads its parent, so each pass examines one ancestor; the walk stops after 11
			// ancestors, or at a missing parent id or unknown parent.
			int counter = 0;
			while (true) {
				if (counter == 0) {
					bindingNode = hotelNode;
				} else if (bindingNode == null) {
					break;
				}

				String parentNodeId = bindingNode.getParentId();
				if(parentNodeId == null) {
					break;
				}

				bindingNode = AppData.getInstance().getNodeById(parentNodeId);
				if(bindingNode == null) {
					break;
				}

				if(orientation == Configuration.ORIENTATION_LANDSCAPE && hasHorizontalBackground(bindingNode)) {
					background = AppData.getInstance().getImageByName(bindingNode.getBgHorizontal()[0]);
					return background;
				} else if (hasVerticalBackground(bindingNode)){
					background = AppData.getInstance().getImageByName(bindingNode.getBgVertical()[0]);
					return background;
				}

				if (++counter > 10) {
					break;
				}
			}
		}

		return new ColorDrawable(bgColor);
	}

	/**
	 * Records node:<id> as the last page after the superclass finishes, for every destroyed
	 * instance that has a node.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (hotelNode != null) {
			AppPreferences.instance.setLastPageId("node:" + hotelNode.getId());
		}
	}

	/**
	 * A configuration change returns early, so music keeps playing through a rotation. Otherwise
	 * isBusy, set when this page opened another one, is consumed once and the music is left alone.
	 * Leaving in any other way toggles off the hotel background music when both it and the player
	 * are playing.
	 */
	@Override
	public final void onPause() {
		super.onPause();

		if (isChangingConfigurations()) {
			return;
		}

		if(isBusy) {
			isBusy = false;
		} else {
			if (AppData.getInstance().isBackroundMusicPlaying() && PoiPlayer.instance.isPlaying()) {
				if(AppPreferences.instance.hasHotel() && AppData.getInstance().getHotelInfo() != null) {
					PoiItem poi = AppData.getInstance().getPoiById("poi");
					if (poi != null && !poi.getAudioFiles().isEmpty()) {
						toggleBackgroundMusic();
					}
				}
			}
		}
	}

	/**
	 * Resets gpsDialogShown, runs the visitor check on hotel pages, and then starts background
	 * loads only if that check did not show a dialog.
	 */
	@Override
	public final void onStart() {
		super.onStart();

		gpsDialogShown = false;

		// First check if it is a visitor (if GPS enabled)
		if (isHotelNode) {
			// The check needs location on and a hotel region in the loaded container.
			if (AppState.instance.isLocationEnabled()) {
				RegionLocation checkForLoc = null;
				AppDataContainer appDataContainer = AppData.getInstance().getContainer();
				if (appDataContainer != null) {
					if (appDataContainer.hotelInfoDoc != null && appDataContainer.hotelInfoDoc.region != null) {
						checkForLoc = appDataContainer.hotelInfoDoc.region;
					}
				}
				if (checkForLoc != null) {
					// A time_count above 30 downgrades the state to OUTSIDE_BY_CODE_DECISION and
					// resets the count, forcing a new check below.
					int onServiceTime = AppPreferences.instance.prefs.getInt("time_count", 0);
					if (onServiceTime > 30) {
						locationState = LocationState.OUTSIDE_BY_CODE_DECISION;
						AppPreferences.instance.setTimeCount(0);
					}
					long now = System.currentTimeMillis();
					// Example: after OUTSIDE_BY_USER_ANSWER, the check repeats only when more than
					// 1,800,000 ms (30 minutes) have passed since lastGpsPromptTime;
					// INSIDE_BY_USER_ANSWER never rechecks here.
					if (locationState == LocationState.STILL_NOT_KNOW || locationState == LocationState.OUTSIDE_BY_CODE_DECISION ||
							(locationState == LocationState.OUTSIDE_BY_USER_ANSWER && now - lastGpsPromptTime > 1000 * 60 * 30)) {
						// With both location permissions granted, location off and the dialog not
						// hidden, the settings prompt is shown; otherwise the last known location
						// is tested against the region.
						if (hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
								&& !AppState.instance.isLocationEnabled() && AppPreferences.instance.getStringPreference("hideGPSDialog") == null) {
							showGpsOffDialog(checkForLoc);
						} else {
							checkVisitorLocation(checkForLoc);
						}
					}
				}
			}
		}

		// Load node data if we don't have a GPS prompt.
		if (hotelNode != null && !gpsDialogShown) {
			startBackgroundLoads();
		}
	}

	/**
	 * Starts one HandlerThread with a random name prefix and posts ContextValuesLoader to it,
	 * passing the online flag and the thread; the spinner appears only when online. Hotel pages
	 * with conditional children also clear wasStopped and start a second thread for
	 * CacheSyncRunnable, storing its prefix in AppData.
	 */
	public final void startBackgroundLoads() {
		isRefreshing = false;
		boolean connectionUsable = AppState.isConnectionUsable();
		if (connectionUsable) {
			spinnerLayout.setVisibility(View.VISIBLE);
		}
		String threadPrefix = AppData.getInstance().getRandomString();
		HandlerThread thread = new HandlerThread(threadPrefix + "_HotelInfoServices");
		thread.start();
		new Handler(thread.getLooper()).post(new ContextValuesLoader(this, connectionUsable, thread));

		if (AppPreferences.instance.getHotelId() != null && hotelNode.isHasChildConditions() && AppPreferences.instance.getHotelId() != null) {
			wasStopped = false;
			Map<String, String> subscribedPartners = AppPreferences.instance.getJsonMap("partnersSubscribedOnSystemMessages");
			String hotelId = AppPreferences.instance.getHotelId();
			// The hotel counts as subscribed when partnersSubscribedOnSystemMessages holds any
			// entry for its id.
			boolean isSubscribed = subscribedPartners.get(hotelId) != null;
			String newInfoThreadPrefix = AppData.getInstance().getRandomString();
			AppData.getInstance().setLastThreadName_1(newInfoThreadPrefix);
			HandlerThread newInfoThread = new HandlerThread(newInfoThreadPrefix + "_getNewInfoFromServer");
			newInfoThread.start();
			new Handler(newInfoThread.getLooper()).post(new CacheSyncRunnable(this, newInfoThread, isSubscribed));
		}
	}

	/**
	 * Saves the first visible position for the next scrollToPosition and sets wasStopped, so
	 * running work can tell that a pause happened.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		if (null != layoutManager) {
			scrollPosition = layoutManager.findFirstVisibleItemPosition();
		}
		wasStopped = true;
	}

	public ArrayList<String> poiIds;
	public ArrayList<String> speIds;
	public HashMap<String, String> searchCache;
	/**
	 * Does nothing without POI ids, and needs at least three characters after trimming. Titles are
	 * looked up once per id and cached in searchCache, and each is tested for the query as a
	 * case-insensitive substring. Example: mus matches City Museum. The word is saved in the
	 * node's FilterWrapper before the results open HotelInfoPOIStaticGridActivity.
	 */
	public void searchPois(View view) {
		if (null == poiIds) {
			return;
		}

		EditText searchView = (EditText) findViewById(R.id.simpleSearchView);
		final String search = searchView.getText().toString().trim();
		if (search.length() < 3) {
			AGActionBarActivity.showToast(getString(R.string.search_too_short));
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		searchView.clearFocus();
		ArrayList<String> results = new ArrayList<String>();
		if (null == searchCache) {
			searchCache = new HashMap<String, String>();
		}
		for (String poiId : poiIds) {
			String txt = searchCache.get(poiId);
			if (null == txt) {
				txt = AppData.getInstance().getDestinationPoiTitleById(poiId);
				searchCache.put(poiId, txt);
			}

			// The title is lower-cased with the configuration locale and the query with the
			// default locale.
			if (search.isEmpty() || (txt != null && txt.toLowerCase(getResources().getConfiguration().locale).contains(search.toLowerCase()))) {
				results.add(poiId);
			}
		}

		// The filter map and this node's entry are created on demand, so the search word is always
		// stored under the node id.
		if(AppData.getInstance().getMapOfNodeFilters() == null){
			AppData.getInstance().setMapOfNodeFilters(new HashMap<String, FilterWrapper>());
		}
		if(AppData.getInstance().getMapOfNodeFilters().get(hotelNode.getId()) == null){
			AppData.getInstance().getMapOfNodeFilters().put(hotelNode.getId(), new FilterWrapper());
		}

		if(AppData.getInstance().getMapOfNodeFilters().get(hotelNode.getId()).getSearchWord() == null){
			AppData.getInstance().getMapOfNodeFilters().get(hotelNode.getId()).setSearchWord("");
		}
		AppData.getInstance().getMapOfNodeFilters().get(hotelNode.getId()).setSearchWord(search);

		if (results.isEmpty()) {
			AGActionBarActivity.showToast(getResources().getString(R.string.search_no_results));
		} else {
			Intent hotelPoiStaticGridIntent = new Intent(this, HotelInfoPOIStaticGridActivity.class);
			Bundle extras = new Bundle();
			extras.putStringArrayList("poiList", results);
			extras.putString("nodeId", hotelNode.getId());
			extras.putString("activityTitle", hotelNode.getName());
			extras.putBoolean("startedBySearch", true);
			hotelPoiStaticGridIntent.putExtras(extras);
			startActivity(hotelPoiStaticGridIntent);
		}
	}

	/**
	 * Unlike searchPois, accepts any length, and an empty query returns every SPE id. For a
	 * non-empty query, the location names of listed SPE banners are gathered first, ids still
	 * missing are asked from AdsManager directly, and only matching names are cached.
	 */
	public void searchAds(View view) {
		if(null == speIds) {
			return;
		}

		EditText searchView = (EditText) findViewById(R.id.simpleSearchAdsET);
		final String search = searchView.getText().toString().trim();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		searchView.clearFocus();
		ArrayList<String> results = new ArrayList<String>();

		Map<String, String> comp = null;
		if(!search.isEmpty()){
			List<AdsBanner> banners = AdsManager.getInstance().getSpeAds();
			comp = new HashMap<>();
			if (speIds != null) {
				for (AdsBanner banner : banners) {
					if (speIds.contains(banner.getId())) {
						comp.put(banner.getId(), AdsManager.getInstance().getAdLocationNames(banner.getId()));
					}
				}
			}
		}

		if(null == searchCache) {
			searchCache = new HashMap<>();
		}
		for(String speId : speIds) {
			if (search.isEmpty()) {
				results.add(speId);
			}else {
				String locNames = searchCache.get(speId);
				if (locNames == null) {
					locNames = comp.get(speId);
					if (locNames == null) {
						locNames = AdsManager.getInstance().getAdLocationNames(speId);
					}
				}

				if (locNames != null && locNames.toLowerCase(getResources().getConfiguration().locale).contains(search.toLowerCase())) {
					results.add(speId);
					searchCache.put(speId, locNames);
				}
			}
		}
		// Save to storage

		if(AppData.getInstance().getMapOfNodeFilters() == null){
			AppData.getInstance().setMapOfNodeFilters(new HashMap<String, FilterWrapper>());
		}
		if(AppData.getInstance().getMapOfNodeFilters().get(hotelNode.getId()) == null){
			AppData.getInstance().getMapOfNodeFilters().put(hotelNode.getId(), new FilterWrapper());
		}

		if(AppData.getInstance().getMapOfNodeFilters().get(hotelNode.getId()).getSearchWord() == null){
			AppData.getInstance().getMapOfNodeFilters().get(hotelNode.getId()).setSearchWord("");
		}
		AppData.getInstance().getMapOfNodeFilters().get(hotelNode.getId()).setSearchWord(search);

		// No results show a centered custom toast; otherwise the matches open
		// HotelInfoAdvertisementsGridActivity with the node's list view type.
		if (results.isEmpty()) {
			Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.search_no_results), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.toast_1, null);
			TextView text = (TextView) layout.findViewById(R.id.toast1);
			text.setText(getResources().getString(R.string.search_no_results));
			toast.setView(layout);
			toast.show();
		} else {
			Intent hotelAdvGridIntent = new Intent(this, HotelInfoAdvertisementsGridActivity.class);
			Bundle extras = new Bundle();
			extras.putStringArrayList("advList", results);
			extras.putString("nodeId", hotelNode.getId());
			extras.putString("activityTitle", hotelNode.getName());
			extras.putString("listViewType", hotelNode.getLview());
			extras.putBoolean("startedBySearch", true);
			hotelAdvGridIntent.putExtras(extras);
			startActivity(hotelAdvGridIntent);
		}
	}

	/*
	 * LV Callbacks.
	 */

	public void noAction(View view) {}

	/**
	 * Offline, shows a toast; with system notifications blocked, opens a dialog pointing to
	 * settings. Otherwise the hotel moves from the disabled to the enabled list before
	 * subscribing, and the prompt is redrawn on news nodes or hidden elsewhere.
	 */
	public void onClickNotifyYes(View v) {
		if (!AppState.isConnectionUsable()) {
			String txt = getResources().getString(R.string.network_unavailable);
			AGActionBarActivity.showToast(txt);
			return;
		}

		if (!AGActionBarActivity.areNotificationsAllowed(this, AGApplication.context.getString(R.string.app_name_any))) {
			Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "", getString(R.string.allow_push), getString(R.string.go_to_settings), getString(R.string.text_button_cancel), new ServicesUnsubscribeListener2(this), null, R.layout.alert_dialog_white);
			dialog.show();
			return;
		}

		AppPreferences.instance.addEnPushOwner(AppPreferences.instance.getHotelId());
		AppPreferences.instance.removeDisPushOwner(AppPreferences.instance.getHotelId());
		FirebaseService.subscribe();
		View subscribeLayout = findViewById(R.id.subscribe_layout);
		if (null != subscribeLayout) {
			if (isNewsNode(hotelNode)) {
				showSubscribePrompt();
			} else {
				subscribeLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Offline, only shows a toast. News nodes confirm with a dialog before disabling; other nodes
	 * disable at once.
	 */
	public void onClickNotifyNo(final View v) {
		if (!AppState.isConnectionUsable()) {
			String txt = getResources().getString(R.string.network_unavailable);
			AGActionBarActivity.showToast(txt);
			return;
		}

		if (isNewsNode(hotelNode)) {
			String title = getResources().getString(R.string.latest_news_and_special_offers_tip) + " " + AppPreferences.instance.getHotelName();
			Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(v.getContext(), "", title, v.getContext().getString(R.string.going_on), v.getContext().getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disableNotifications();
				}
			}, null, R.layout.alert_dialog_white);
			dialog.show();
		} else {
			disableNotifications();
		}
	}

	/**
	 * Moves the hotel into the disabled list and out of the enabled and must-be lists, so onCreate
	 * neither subscribes silently nor asks again; it then clears the pending unsubscribe owner and
	 * unsubscribes.
	 */
	public final void disableNotifications() {
		AppPreferences.instance.addDisPushOwner(AppPreferences.instance.getHotelId());
		AppPreferences.instance.removeEnPushOwner(AppPreferences.instance.getHotelId());
		AppPreferences.instance.removeMustBePushOwner(AppPreferences.instance.getHotelId());
		AppPreferences.instance.setOwnerIdToUnsubscribe(null);
		View subscribeLayout = findViewById(R.id.subscribe_layout);
		if (null != subscribeLayout) {
			if (isNewsNode(hotelNode)) {
				showSubscribePrompt();
			} else {
				subscribeLayout.setVisibility(View.GONE);
			}
		}
		FirebaseService.unsubscribe();
	}

	/* next level */
	public void goToChild(View view)
	{
		// Finds the first ImageView whose toString text contains rightIV and opens the node named
		// by the part of its tag before the first underscore. Example: the tag spa_2 opens node
		// spa. The search stops at that first match even when its tag has no underscore.
		if(null == view) {
			return;
		}

		for (View subView : flattenViews(view)) {
			if (subView instanceof ImageView && subView.toString().contains("rightIV")) {
				ImageView iv = (ImageView) subView;
				String cd = (String) iv.getTag();
				if (cd != null && cd.contains("_")) {
					String nodeName = cd.split("_")[0];
					openNode(iv, nodeName, null);
				}
				break;
			}
		}
	}

	@Override
	public void showOnMap(View view)
	{
		showOnMapOrAnimation(view);
	}

	public boolean isGalleryMode;

	/**
	 * Checks in order: an empty id, a one-second click debounce, CUSTOM pages, the news more-info
	 * link, ads, the offers root, and finally real nodes.
	 */
	public final void openNode(View v, final String nodeId, final String type) {
		if (null == nodeId || nodeId.isEmpty()) return;

		// ignore repeated clicks within a second
		long now = SystemClock.elapsedRealtime();
		// Example: clicks at elapsed 5000 ms and 5800 ms differ by 800, so the second is dropped;
		// lastActionTime only moves for accepted clicks.
		long diffClick = now - lastActionTime;
		if (diffClick <= 1000) return;
		lastActionTime = now;

		if (type != null && type.equals("CUSTOM")) {
			// show web page from Node content
			final Intent intent = new Intent(this, WebActivityForHtmlCustomNode.class);
			intent.putExtra("nodeId", nodeId);
			startActivity(intent);
			return;
		}

		// Falls through to the checks below when the node has no more-info link.
		if (nodeId.equals("hotelNewsMoreInfoLink")) {
			if (hotelNode.getMoreInfoLink() != null && !hotelNode.getMoreInfoLink().isEmpty()) {
				String url = hotelNode.getMoreInfoLink();
				Intent wv2Intent = new Intent(this, WebActivity2.class);
				wv2Intent.putExtra("key_url", url);
				wv2Intent.putExtra("title", hotelNode.getMoreInfoLinkTitle());

				startActivity(wv2Intent);
				return;
			}
		}

		if(AdsManager.getInstance().findAdById(nodeId) != null){
			openAdDetails(nodeId);
			return;
		}

		if(nodeId.equals(AppData.getInstance().getOffersRootNodeId())){
			showOffers();
			return;
		}

		Node sub = AppData.getInstance().getNodeById(nodeId);

		// An unknown id may be a generated offers child, so the offers node is built from the
		// offers root and the lookup retried once.
		if(sub == null) {
			AdsManager.getInstance().createOffersNode(AppData.getInstance().getNodeById(AppData.getInstance().getOffersRootNodeId()));
			sub = AppData.getInstance().getNodeById(nodeId);
		}
		if(sub == null) return;

		// A node with a location becomes the current subdestination, which onCreate and
		// buildServiceItems read on the next page.
		if(sub.getLocation() != null){
			AppData.getInstance().setCurrentSubdestinationId(nodeId);
		}

		// If it's a special node, open it in special way
		if (sub.getActivityClassName() != null && sub.getActivityClassName().equals(".FastMapActivity")) {
			// FastMapActivity nodes offer to install the Google TTS engine when none is ready and
			// a connection exists. They then clear the player queue, skip the current item, open
			// the node and dispatch a TextResult to the route controller.
			boolean needTtsEngine = !SpeechSynthesizer.InstanceHolder.instance.isReady() && !AppState.instance.hasTtsEngine();
			if (needTtsEngine && AppState.isConnectionUsable()) {
				DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent installIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.google.android.tts"));
							startActivityForResult(installIntent, 103);
						} catch (ActivityNotFoundException e) {
							Logger2.exception("HotelInfoServicesActivity", "Failed ti install Google TTS from Google Play", e);
						}
					}
				};
				AlertDialogBuilder.instance.buildFromResources(this, R.string.attention,
						R.string.tts_install_text, R.string.dialog_ok, android.R.string.no, positiveButtonListener, null).show();
			}

			// Set before leaving, so the onPause that follows leaves background music playing.
			isBusy = true;
			PlayerQueue.getInstance().clearEntries();
			PlaybackController.getInstance().skipCurrent();

			openNode(sub);

			RouteController.getInstance().dispatchEvent(new TextResult());

			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();

		HashMap<String, Object> nodeParams = new HashMap<String, Object>();
		// Children without params get an empty map, so putting isShowHeaderText below cannot hit
		// null.
		if(sub.getParams() == null) sub.setParams(nodeParams);

		// The parent's speType param is stored in AppData as a string.
		if(hotelNode.getParams() != null){
			if(hotelNode.getParams().get("speType") != null) {
				AppData.getInstance().setCurrentSpeType("" + hotelNode.getParams().get("speType"));
			}
		}

		// INFO nodes from attachments open HotelInfoInformationActivity at document 0; all other
		// nodes go through openNode(Node).
		if (IHotelNode.NODE_TYPE.INFO.name().equals(sub.getType()) && sub.isFromAttachment()) {
			params.put("nodeId", sub.getId());
			params.put("documentNumber", "0");
			params.put("activityTitle", sub.getName());
			openActivityNode(".hotels.HotelInfoInformationActivity", params);
		} else {
			setBackgroundNodeId(sub);

			if(sub.getId().equals(AppData.getInstance().getOffersRootNodeId()) && AppData.getInstance().getCurrentSubdestinationId() != null) {
				if(!AppData.getInstance().getCurrentSubdestinationId().equals(nodeId)){
					sub = AdsManager.getInstance().createOffersNode(sub);
				}
			}

			// The journal node is opened with its header text shown.
			if(nodeId.equals("city_services_jourlal")){
				sub.getParams().put("isShowHeaderText", true);
			}

			isBusy = true;
			openNode(sub);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Clears the search field when a page opened from here set the clear flag before
		// returning.
		if(AppData.getInstance().isClearSearch()) {
			EditText text = ((EditText)findViewById(R.id.simpleSearchView));
			text.setText("");
			AppData.getInstance().setClearSearch(false);
		}
	}

	/**
	 * A visible services list is closed first and the page stays. Otherwise the page closes, and
	 * non-root pages set isBusy so the following onPause leaves music alone.
	 */
	@Override
	public final void onBackPressed() {
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.serviceListContainer);
		if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE) {
			if (null != frameLayout) {
				hideServiceList();
				return;
			}
		}
		super.onBackPressed();

		if (!isRootNode) {
			isBusy = true;
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Needs a destination id. Offline, it proceeds only when citiesViewMode stores 100 for the
	 * destination. The hotel page shows the partner on the map; a node with coordinates opens
	 * FastMapActivity with those children that have coordinates, except under one fixed
	 * destination id; anything else opens mobile_guide.
	 */
	public void showOnMapOrAnimation(View view) {
		String isCity = AppPreferences.instance.getDestinationIdOrNull();
		if(isCity == null) {
			return;
		}

		if(view != null) {
			// The click animation runs only before Android M.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				view.startAnimation(alphaAnimation);
			}
		}

		String hotelId = AppPreferences.instance.getHotelId();
		AppPreferences.instance.getHotelCityId();

		if (!AppState.isConnectionUsable()) {
			Map<String, String> realMap = AppPreferences.instance.getJsonMap("citiesViewMode");
			if((realMap.get(isCity)) != null) {
				String val = realMap.get(isCity);
				if (val != null) {
					if (!val.equals("100")) {
						Resources res = getResources();
						String txt = res.getString(R.string.network_unavailable);
						showToast(txt);
						return;
					}
				}
			} else {
				Resources res = getResources();
				String txt = res.getString(R.string.network_unavailable);
				showToast(txt);
				return;
			}
		}

		if (null != hotelId && hotelNode.getId().equals(hotelId)) {
			showPartnerOnMap(null);
		} else if(hotelNode.getLat() != 0 && hotelNode.getLng() != 0 && !isCity.equals("6013cb190c0ab3a3829adfdc")){
			if(hotelNode == null) {
				return;
			}

			List<ListItem> nodes = items;
			ArrayList<String> nodeIdsList = new ArrayList<>();

			// Example: children at (48.1, 11.5) and (0, 11.5) yield only the first id, since both
			// coordinates must be non-zero.
			for (ListItem node : nodes) {
				if(node.node.getLat() != 0 && node.node.getLng() != 0) {
					nodeIdsList.add(node.node.getId());
				}
			}

			HashMap<String, Object> params = new HashMap<>();
			params.put("nodeList", nodeIdsList);
			params.put("key_route_id", 0);
			openActivityNode(".FastMapActivity", params);
		} else {
			this.openNode(view, "mobile_guide", null);
		}
	}

	/**
	 * Depth-first list of a view and its descendants. A ViewGroup is added once before each
	 * child's subtree, so a group with three children appears three times, and a group with no
	 * children yields an empty list.
	 */
	public final ArrayList<View> flattenViews(View view) {
		ArrayList<View> viewList = new ArrayList<View>();
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				ArrayList<View> views = new ArrayList<View>();
				views.add(view);
				views.addAll(flattenViews(v));
				viewList.addAll(views);
			}
		} else {
			viewList.add(view);
		}
		return viewList;
	}

	/**
	 * Rebuilds items in display order: header on top, a no-network row when offline content is
	 * missing, the filtered children with the journal after them, the header at the bottom when
	 * the text goes under the children, then the news more-info link or a filler row. nodePassed
	 * is first filled with node_<id>_passed keys from question answers, then read by the condition
	 * checks. The adapter is not notified here.
	 */
	public final void buildServiceItems(Map<String, Boolean> nodePassed)
	{
		if(null == items) {
			items = new ArrayList<>();
		}

		items.clear();

		// Show Description
		if(!hotelNode.isTextUnderChildren() && hotelNode.getDescription() != null && !hotelNode.getDescription().trim().isEmpty()) {
			ListItem headerItem = new ListItem();
			headerItem.node.setType("header");
			items.add(headerItem);
		}

		// Offline, hotel pages with conditional children always get the row; other hotel pages get
		// it unless hotelsLoad stores 100 for the hotel id. City pages get it unless
		// citiesViewMode stores 100 for the destination.
		if(!AppState.isConnectionUsable()) {
			// Way 1: Hotel page
			if (isHotelNode) {
				if (hotelNode.isHasChildConditions()) {
					// lets show no network item
					ListItem item = new ListItem();
					item.node.setType("noNetworkItem");
				    items.add(item);
				} else {
					Map<String, String> hotelsLoad = AppPreferences.instance.getJsonMap("hotelsLoad");
					String hoCode = AppPreferences.instance.getHotelId();
					String val = (String) hotelsLoad.get(hoCode);
					if (val == null || !val.equals("100")) {
						// lets show no network item
						ListItem item = new ListItem();
						item.node.setType("noNetworkItem");
						items.add(item);
					}
				}
			} else {
				// way 2 - city page
				String isCity = AppPreferences.instance.getDestinationId();
				Map<String, String> realMap = AppPreferences.instance.getJsonMap("citiesViewMode");
				boolean offline = true;
				if ((realMap.get(isCity)) != null) {
					String val = realMap.get(isCity);
					if (val != null) {
						if (val.equals("100")) {
							offline = false;
						}
					}
				}
				if (offline) {
					// lets show no network item
					ListItem item = new ListItem();
					item.node.setType("noNetworkItem");
					items.add(item);
				}
			}
		}

		boolean isCurrentSub = hotelNode.getId().equals(AppData.getInstance().getCurrentSubdestinationId());
		// The current subdestination gets an empty child list, so the child-id checks below find a
		// list instead of null.
		if(isCurrentSub &&  hotelNode.getChildNodeIds() == null) {
			hotelNode.setChildNodeIds(new ArrayList<String>());
		}

		// A news root is an HTL node with slug actual-news; only it can get the more-info row.
		boolean isNewsRoot = false;
		if (hotelNode.getOwnerType() != null && hotelNode.getOwnerType().equals("HTL")) {
			if (hotelNode.getSlug() != null && hotelNode.getSlug().equals("actual-news")) {
				isNewsRoot = true;
			}
		}

		// Load children
		Map<String, Node> nodeMap = new HashMap<String, Node>();

		if(hotelNode.getChildNodeIds() != null) {
			nodeMap = AppData.getInstance().getDestination().getNodes(hotelNode.getChildNodeIds());
		}

		// If node is on hotel page
		if (isHotelNode) {
			// look up for child nodes with conditions
			if (hotelNode.getChildNodeIds() != null && hotelNode.isHasChildConditions()) {
				// A child counts as passed when its skipped or answered value starts with passed,
				// and skipped is checked first. Example: an answered value of passed_yes for child
				// abc puts node_abc_passed = true.
				Map<String, String> skippedQuestions = QuestionsHelper.getSkipped();
				Map<String, String> completedQuestions = QuestionsHelper.getAnswered();

				// if there are passed conditions
				if (skippedQuestions.isEmpty() && completedQuestions.isEmpty()) {
					// nothing to do
				} else {
					for (String chId : hotelNode.getChildNodeIds()) {
						Node child = nodeMap.get(chId);
						if (child == null) {
							continue;
						}

						String markPassed = null;
						String val = skippedQuestions.get(child.getId());
						if (val != null) {
							if (val.startsWith("passed")) {
								markPassed = "node_" + child.getId() + "_passed";
							}
						}

						if (markPassed == null) {
							val = completedQuestions.get(child.getId());
							if (val != null) {
								if (val.startsWith("passed")) {
									markPassed = "node_" + child.getId() + "_passed";
								}
							}
						}

						if (markPassed != null) {
							nodePassed.put(markPassed, true);
						}
					}
				}
			}
		}

		ListItem specialMenHandler = null;

		// Filter duplicates
		if(hotelNode.getChildNodeIds() != null) {

			boolean isInAppReviewsAdded = false;
			boolean isJursnalAdded = false;

			for (String nodeId : hotelNode.getChildNodeIds()) {

				Node node = nodeMap.get(nodeId);
				// By precedence, the filter keeps a child when it is owned by HTL, or when it is
				// not my_points and its slug mentions neither weather nor emergency.
				if (null != node) {

					// Убираем все элементы Мои Погода и Экстренные службы
					if(node.getOwnerType() != null && node.getOwnerType().equals("HTL") || !node.getId().equals("my_points") && (node.getSlug() == null || !node.getSlug().contains("weather")) && (node.getSlug() == null || !node.getSlug().contains("emergency"))) {
						// Only the first mobile_guide and the first city_services_jourlal are
						// kept; the journal is held back and appended after all other children.
						if (node.getId().equals("mobile_guide") && isInAppReviewsAdded) {
							continue;
						}
						if (node.getId().equals("mobile_guide")) {
							isInAppReviewsAdded = true;
						}
						if (node.getId().equals("city_services_jourlal") && isJursnalAdded) {
							continue;
						}
						if (node.getId().equals("city_services_jourlal")) {
							isJursnalAdded = true;
						}

						if (node.getId().equals("city_services_jourlal")) {
							specialMenHandler = new ListItem(node);
							continue;
						}

						ListItem item = new ListItem(node);
						// Если это сущность HTL
						if (isHotelNode) {
							if (hotelNode.isHasChildConditions()) {
								boolean hideNode = false;
								// An exception in this block drops the child, because items.add is
								// only reached at its end.
								try {

									// Visibility conditions are comma-separated and all must pass:
									// location needs INSIDE_BY_USER_ANSWER, outsidelocation needs
									// any other state, and any other token must be true in
									// nodePassed. The first failing condition drops the child.
									if (node.getVisibleConditions() != null && !node.getVisibleConditions().isEmpty()) {

										for (String visCond : node.getVisibleConditions().split(",")) {
											boolean conditionPassed = false;
											if (visCond.equals("location")) {
												conditionPassed = locationState == LocationState.INSIDE_BY_USER_ANSWER;
											} else if (visCond.equals("outsidelocation")) {
												conditionPassed = locationState != LocationState.INSIDE_BY_USER_ANSWER;
											} else if (!nodePassed.isEmpty()) {
												Boolean passed = nodePassed.get(visCond);
												if (passed != null && passed) {
													conditionPassed = true;
												}
											}

											if (!conditionPassed) {
												hideNode = true;
												break;
											}
										}
									}

									if (!hideNode) {
										// Unlock conditions use the same rules but only set
										// locked, so the child stays listed. Example: an unlock
										// condition of node_x_passed that nodePassed lacks gives a
										// locked item.
										if (node.getUnlockConditions() != null && !node.getUnlockConditions().isEmpty()) {
											for (String visCond : node.getUnlockConditions().split(",")) {
												boolean conditionPassed = false;
												if (visCond.equals("location")) {
													conditionPassed = locationState == LocationState.INSIDE_BY_USER_ANSWER;
												} else if (visCond.equals("outsidelocation")) {
													conditionPassed = locationState != LocationState.INSIDE_BY_USER_ANSWER;
												} else if (!nodePassed.isEmpty()) {
													Boolean passed = nodePassed.get(visCond);
													if (passed != null && passed) {
														conditionPassed = true;
													}
												}

												if (!conditionPassed) {
													item.locked = true;
													break;
												}
											}
										}
										items.add(item);
									}
								} catch (Exception e) {
								}
							} else {
								items.add(item);
							}
						} else {
							items.add(item);
						}
					}
				}
			}
			if (specialMenHandler != null) {
				items.add(specialMenHandler);
			}
		}


		// With the text placed under the children, the header row follows them instead of leading.
		if(hotelNode.isTextUnderChildren() && hotelNode.getDescription() != null && !hotelNode.getDescription().trim().isEmpty()) {
			Node node = new Node();
			node.setType("header");
			ListItem item = new ListItem(node);
			items.add(item);
		}

		boolean contentFound2 = false;

		// The more-info row needs both a link and a title; without it, an emptyAuxiliaryItem
		// closes the list instead.
		if(isNewsRoot && hotelNode.getMoreInfoLink() != null && !hotelNode.getMoreInfoLink().isEmpty() &&
		hotelNode.getMoreInfoLinkTitle() != null && !hotelNode.getMoreInfoLinkTitle().isEmpty()) {
			Node node = new Node();
			node.setId("hotelNewsMoreInfoLink");
			node.setType("hotelNewsMoreInfoLink");
			ListItem item = new ListItem(node);
			items.add(item);
			contentFound2 = true;
		}

		if (!contentFound2) {
			Node node = new Node();
			node.setId("emptyAuxiliaryItem");
			node.setType("emptyAuxiliaryItem");
			ListItem item = new ListItem(node);
			items.add(item);
		}

		// After a build, titleSize never exceeds counter.
		if(titleSize > counter) {
			titleSize = counter;
		}
	}

	/**
	 * Cleared at the start of startBackgroundLoads.
	 */
	public volatile boolean isRefreshing;
	// the services are loaded (ChatRunnable); ContextValuesLoader waits for it
	public volatile boolean ready;
	// the context values failed to load
	public volatile boolean loadError;
	// Flag helping to know if there was a pause
	public volatile boolean wasStopped;
	public volatile boolean isBackgrounded;

	/**
	 * Static, so runnables holding the instance can call it; it changes a view, so it must run on
	 * the main thread.
	 */
	public static void hideSpinner(HotelInfoServicesActivity instance){
		instance.spinnerLayout.setVisibility(View.GONE);
	}

	/**
	 * Adds a no-network row when none is among the first two items, placing it after a header
	 * found there. It then notifies the adapter of that one insertion and scrolls to the top.
	 * Example: [header, child] inserts at 1, while [child, noNetworkItem] inserts nothing.
	 * Exceptions are only logged.
	 */
	public static void insertNoNetworkItem(HotelInfoServicesActivity instance) {

		try {
			int count = 0;
			boolean shouldInsert = true;
			int insertPos = 0;
			// only the first two items are checked
			for (ListItem listItem : instance.items) {
				if (++count > 2) {
					break;
				}

				if (listItem.node.getType().equals("header")) {
					insertPos = 1;
				}

				if (listItem.node.getType().equals("noNetworkItem")) {
					shouldInsert = false;
					break;
				}
			}

			if(shouldInsert) {
				ListItem item = new ListItem();
				item.node.setType("noNetworkItem");
				instance.items.add(insertPos, item);
				instance.adapter.notifyItemInserted(insertPos);
				instance.layoutManager.scrollToPosition(0);
			}
		} catch (Exception e) {
			Logger2.exception("HotelInfoServicesActivity", "Exception!!!", e);
		}
	}

	/**
	 * Unregisters only when both the manager and the listener are set.
	 */
	public final void unregisterInstallStateUpdListener() {
		if (appUpdateManager != null && installStateListener != null) {
			appUpdateManager.unregisterListener(installStateListener);
		}
	}
	public AppUpdateManager appUpdateManager;
	public InstallStateListener2 installStateListener;
	/**
	 * Registered in a field initializer, which runs before the activity is created, as
	 * registerForActivityResult requires. Coming back from location settings shows the spinner on
	 * hotel pages once location is on.
	 */
	public ActivityResultLauncher<Intent> locationSettingsLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> {
				if (isHotelNode && AppState.instance.isLocationEnabled()) {
					spinnerLayout.setVisibility(View.VISIBLE);
				}
			});

	/**
	 * Without a last known location, nothing changes. A position inside the region shows the
	 * visitor dialog and sets gpsDialogShown, so onStart skips its loads; a position outside sets
	 * OUTSIDE_BY_CODE_DECISION. Any exception resets the state to STILL_NOT_KNOW.
	 */
	public final void checkVisitorLocation(RegionLocation checkForLoc) {

		try {
			LatLng lastLoc = AppState.instance.getLastLocation();
			if (lastLoc != null) {
				if (checkForLoc.pointLiesIn(new Location(lastLoc.getLat(), lastLoc.getLng()))) {
					// The vertical dialog layout is used only on class 0 screens in portrait.
					int id = AGActionBarActivity.screenSizeClass == 0 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.alert_dialog_vertical_2 : R.layout.alert_dialog;
					Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "", getString(R.string.you_are_visitor), getString(R.string.yes_correct), getString(R.string.not_visitor),
							new GreenDialogClickListener(this, 1),
							new HotelServicesDialogClickListener(this), id);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

					gpsDialogShown = true;
				} else {
					locationState = LocationState.OUTSIDE_BY_CODE_DECISION;
				}
			}
		} catch (Exception e) {
			Logger2.exception("HotelInfoServicesActivity", "Exception!!!", e);
			locationState = LocationState.STILL_NOT_KNOW;
		}
	}

	/**
	 * Empties the field and sets the clear flag for the page that resumes next. When this page was
	 * opened from a search it goes back; otherwise it reruns searchPois, which with empty text
	 * shows the too-short toast.
	 */
	public void clearSearch(View view) {
		EditText text = ((EditText)findViewById(R.id.simpleSearchView));
		text.setText("");
		AppData.getInstance().setClearSearch(true);

		if(startedBySearch) {
			onBackPressed();
		} else {
			searchPois(view);
		}
	}

	/**
	 * Same as clearSearch for the ad field, except that searchAds with empty text lists every SPE
	 * id.
	 */
	public void clearAds(View view) {

		EditText text = ((EditText)findViewById(R.id.simpleSearchAdsET));
		text.setText("");
		AppData.getInstance().setClearSearch(true);

		if(startedBySearch) {
			onBackPressed();
		} else {
			searchAds(view);
		}
	}

	/**
	 * True only when the link params hold a news entry; the value is cast to Boolean, so it must
	 * be stored as one.
	 */
	public final boolean isNewsNode(Node node) {
		if (node.getLink() == null || node.getLink().getParams() == null || node.getLink().getParams().get("news") == null) {
			return false;
		} else {
			return (Boolean) node.getLink().getParams().get("news");
		}
	}

	/**
	 * Shows the prompt with the hotel name appended. News nodes show a single button with a
	 * matching title: unsubscribe when the hotel is in the enabled list, subscribe otherwise.
	 */
	public final void showSubscribePrompt() {
		View subscribeLayout = findViewById(R.id.subscribe_layout);
		subscribeLayout.setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.id.info_text);

		textView.setText(getString(R.string.receive_notifications_question) + " " + AppPreferences.instance.getHotelName());

		if (isNewsNode(hotelNode)) {
			// Надписи для ноды новостей
			CardView btnYesCV = (CardView) findViewById(R.id.yes_buttonCV);
			CardView btnNoCV = (CardView) findViewById(R.id.no_buttonCV);
			TextView btnYesTV = (TextView) findViewById(R.id.yes_buttonTV);
			TextView btnNoTV = (TextView) findViewById(R.id.no_buttonTV);

			// Если пользователь уже подписался, то покаываем только кнопку отписаться
			if (AppPreferences.instance.getEnPushOwners().contains(AppPreferences.instance.getHotelId())) {
				textView.setText(getString(R.string.receive_title) + " " + AppPreferences.instance.getHotelName());
				btnYesCV.setVisibility(View.GONE);
				btnNoCV.setVisibility(View.VISIBLE);
				btnNoTV.setText(R.string.unsubscribe);
			} else {
				textView.setText(getString(R.string.dont_receive_title) + " " + AppPreferences.instance.getHotelName());
				btnNoCV.setVisibility(View.GONE);
				btnYesCV.setVisibility(View.VISIBLE);
				btnYesTV.setText(getString(R.string.subscribe));
			}

		}
	}

	/**
	 * Runs on any dismissal, by a button or otherwise, and stores hideGPSDialog as true when the
	 * dialog's checkbox is ticked; onCreate and onStart then skip their GPS prompts.
	 */
	public static final class GpsDialogDismissListener implements DialogInterface.OnDismissListener {
		public final Dialog dialog;

		public GpsDialogDismissListener(final Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public final void onDismiss(DialogInterface dialogInterface) {
			CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.dialog_check_box);
			if (checkBox != null && checkBox.isChecked()) {
				AppPreferences.instance.setString("hideGPSDialog", "true");
			}
		}
	}

	/**
	 * Touching outside does not cancel it; gps_popup_shown is recorded as yes as soon as it is
	 * shown.
	 */
	public final void showGpsPermissionDialog(RegionLocation region) {
		Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "GPS", getString(R.string.permissions_request_gps_comments), getString(R.string.going_on), getString(android.R.string.cancel),
				new ServicesRegionDialogClickListener(this, region),
				new LocationDialogClickListener(this, region, 1), R.layout.alert_dialog_3);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		AppPreferences.instance.setString("gps_popup_shown", "yes");
	}

	/**
	 * Settings opens through locationSettingsLauncher, so its result can show the spinner; cancel
	 * falls back to checking the last known location against the region.
	 */
	public final void showGpsOffDialog(RegionLocation region) {
		gpsRegion = region;

		Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "", getString(R.string.gps_off_notification_2), getString(R.string.menu_action_settings), getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						locationSettingsLauncher.launch(intent);
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkVisitorLocation(region);
					}
				}, R.layout.alert_dialog_checkbox);
		dialog.setOnDismissListener(new GpsDialogDismissListener(dialog));
		dialog.show();
	}

	/**
	 * Above API 26, the app notification settings screen gets the package extra and
	 * FLAG_ACTIVITY_NEW_TASK; API 26 gets the same without the flag; older versions pass
	 * app_package and app_uid. A failed launch is logged.
	 */
	public final void openNotificationSettings(final Context _context) {
		String narmePackage = _context.getPackageName();
		try {
			Intent localIntent = new Intent();
			if (Build.VERSION.SDK_INT > 26) {
				localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				localIntent.putExtra("android.provider.extra.APP_PACKAGE", narmePackage);
				localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (Build.VERSION.SDK_INT == 26) {
				localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				localIntent.putExtra("android.provider.extra.APP_PACKAGE", narmePackage);
			} else {
				localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				localIntent.putExtra("app_package", narmePackage);
				localIntent.putExtra("app_uid", _context.getApplicationInfo().uid);
			}
			startActivity(localIntent);
		} catch (Exception ex) {
			Logger2.exception("HotelInfoServicesActivity", "Exception!!!", ex);
		}
	}
}
