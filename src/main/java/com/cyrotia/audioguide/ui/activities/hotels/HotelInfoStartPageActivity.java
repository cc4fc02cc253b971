package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.gson.Gson;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.download.AGDownloadManager;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.download.IDownload;
import com.cyrotia.audioguide.data.download.IDownloadInfo;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.PartnerHistoryData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.BrowserActivity;
import com.cyrotia.audioguide.ui.activities.PermissionsInitActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.components.hotels.ChooseDestinationMapView;
import com.cyrotia.audioguide.url.UrlResolver;
import com.cyrotia.audioguide.url.UrlResolverListener;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.ConfirmDataForm;
import com.cyrotia.mtg.model.hotel.DeviceForm;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.trncic.library.DottedProgressBar;

import app.ads.AdsManager;
import app.ui.adapter.CountryListAdapter;
import builderutil.StringBuilderUtils;
import app.callbacks.MapShowListener;
import app.ui.support.BooleanHolder;
import app.ui.support.CityInfo;
import app.ui.support.CitySelectedListener;
import app.ui.support.Country;
import app.ui.support.CountrySelectedListener;
import app.dialog.AlertDialogBuilder;
import events.Subscribe;
import app.imageloader.BitmapDecoder;
import logging.Logger;
import mainthread.SchedulerFactory;
import util.PathUtils;
import app.poi.PoiItem;
import reactive.ObservableSource;
import schedulers.IoScheduler;
import app.settings.AppPreferences;
import app.state.AppState;
import app.tasks2.ResultMessage;
import app.tasks2.TaskWaitForNetwork;
import util.StringConcat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Start page: the current country and the list of all cities.
 */
public class HotelInfoStartPageActivity extends PermissionsInitActivity<Object, Void, ResponseHolder<Object>> implements ViewTextCallback, MapShowListener
{
	/**
	 * Read by onStart: when set and no destination is stored, the map opens instead of the list.
	 * It is static, so it is shared across instances, and onStart resets it to false after each
	 * start, which makes it a one-shot request.
	 */
	public static boolean showMapOnStart;

	/**
	 * Holds [orientation, wall-clock millis] of the last showCitiesList call that reached the
	 * auto-scroll step. Being static, it outlives an activity that is recreated on rotation, so a
	 * second call in the same orientation within 2000 ms can skip auto-scroll.
	 */
	public static volatile long[] lastLayoutState;

	/**
	 * Set to this in onCreate and used as the Context for the adapter and the grid layout manager
	 * in showCitiesList.
	 */
	public HotelInfoStartPageActivity activityInstance;

	public RecyclerView countriesRecyclerView;

	public CountryListAdapter countriesAdapter;

	/**
	 * Recreated on every list build; expandOrCollapseCountry scrolls through it.
	 */
	public GridLayoutManager gridLayoutManager;

	/**
	 * Destination waiting for confirmation. The G_C callback goes on only when it equals
	 * pendingCityId, and the R_A callback confirms it once the anonymous token is stored.
	 */
	public String pendingDestinationId;

	/**
	 * Set by onClickQrCodeScan before anonymous registration so that the R_A callback opens the
	 * scanner instead of confirming a destination; loadStartPageData clears it before its own
	 * registration.
	 */
	public boolean launchedFromQrScan;

	/**
	 * True while an R_A registration started by goToDestination, loadStartPageData or
	 * onClickQrCodeScan is pending. goToDestination ignores calls while it is set, and the R_A
	 * callback clears it.
	 */
	public boolean requestInProgress;

	/**
	 * Null when the layout has no map view; onClickShowMap checks it before the marker helpers
	 * run, and onClickShowList checks it before clearing markers.
	 */
	public ChooseDestinationMapView destinationMapView;

	/**
	 * Identifies the latest TaskWaitForNetwork started by showWaitForInternet. onAsyncTaskResult
	 * acts only on a completion message whose part after '-' equals it, so results from older
	 * waits are ignored.
	 */
	public String visibleCitiesStamp;

	/**
	 * Flat list of cities in AppData order; expandOrCollapseCountry walks it and uses each index
	 * as the adapter position it notifies.
	 */
	public ArrayList visibleCities;

	/**
	 * Maps a country id to its Country with its cities, in order of first appearance. The key
	 * order is the adapter's row order, so an iteration index n is also the RecyclerView position.
	 * It is created lazily in onPostExecute.
	 */
	public LinkedHashMap<String, Country> countryGroups;

	/**
	 * City to open after a cities download or a confirmation. When it is null, the
	 * PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL callback shows the list instead.
	 */
	public String pendingCityId;

	/**
	 * When set, the cities-download callback opens the partner page for pendingCityId instead of
	 * confirming the city.
	 */
	public String pendingHotelId;

	/**
	 * Created by checkAppUpdate together with installStateListener;
	 * unregisterInstallStateUpdListener detaches the listener only when both exist.
	 */
	public AppUpdateManager appUpdateManager;

	public InstallStateListener installStateListener;

	public boolean isAutoPlay;

	public boolean appUpdateChecked;

	public boolean resetPending;

	public boolean hasSelectedCity;

	// the start page while it asks for a city
	public HotelInfoStartPageActivity citySelectionActivity;

	// Span count of the grid
	public int spanCount = 1;

	/**
	 * Comes from the isFromMenu extra. When true, incoming links and the launch redirects are
	 * skipped, the cached list is loaded directly without the server query, and the go-to-city
	 * panel is shown when a city is selected.
	 */
	public boolean openedFromMenu = false;

	/**
	 * False while the map is shown; onBackPressed uses it to go back from the map to the list
	 * instead of leaving the page.
	 */
	public boolean showingCityList = true;

	// For elimination of multi click on the country widget
	public long lastClickTime = 0L;

	/**
	 * Maps a country id to a LatLng centre and is filled in loadStartPageData; addCountriesToMap
	 * prefers this entry over a city location for the country marker.
	 */
	public final HashMap countryCoordinates = new HashMap<>();

	/**
	 * Maps a two-letter country code to a country id. It is filled in showCitiesList to turn the
	 * geocoded location into the row that auto-scroll starts from.
	 */
	public final HashMap countryDestinationIds = new HashMap<>();

	/**
	 * Keeps the startAutoScroll runnable alive. A user touch, a real country tap, goToCity, the
	 * shift buttons and onStop each set it false, and the runnable then ends at its next tick.
	 */
	public boolean autoScrolling = false;

	/**
	 * Blocks a second goToCity while a city is being opened. It is reset in onStart, in
	 * openMultiCityActivity and on the failure paths.
	 */
	public boolean goToCityInProgress = false;

	/**
	 * Comes from the launch extra. showCitiesList opens the self-protection page once instead of
	 * auto-scrolling and then clears it; it is also forwarded when jumping straight to the enter
	 * activity.
	 */
	public boolean selfProtectionWarningArrived = false;

	public volatile int pendingAsyncCount = 0;

	/**
	 * True after the activity is recreated from saved state; in that case download cleanup and the
	 * background cities refresh are skipped.
	 */
	public boolean wasInstanceSaved = false;

	/**
	 * Set by the auto-scroll runnable before it taps a country row, and cleared after
	 * onViewTextChosen rebuilds the landscape tile strip. The runnable waits in 500 ms steps while
	 * it is set.
	 */
	public AtomicBoolean autoScrollClick = new AtomicBoolean(false);

	/**
	 * Handles a tap on a city tile in the landscape strip. It restyles every tile, highlights the
	 * tapped one, fills the go-to-city panel, shows the city's main image, and then opens the city
	 * unless the tap came from auto-scroll.
	 */
	public View.OnClickListener cityClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View view)
		{
			view.startAnimation(alphaAnimation);

			try
			{
				// Index 0 is the tile text size in sp and index 1 the image height in dp. The
				// width is height / 0.5, so 80 dp at density 2 gives a 320 x 160 px image.
				float[] cityTextSizes = getCityTextSizes();

				// Reset all city tiles to the unselected appearance
				LinearLayout containerLL = (LinearLayout) findViewById(R.id.imagesList);
				if (containerLL != null)
				{
					for (int j = 0; j < containerLL.getChildCount(); j++)
					{
						View childView = containerLL.getChildAt(j);
						ImageView imageView = (ImageView) childView.findViewById(R.id.pictureIV);
						imageView.setLayoutParams(new LinearLayout.LayoutParams((int) (cityTextSizes[1] * displayMetrics.density / 0.5F), (int) (cityTextSizes[1] * displayMetrics.density)));
						imageView.invalidate();

						TextView city_nameTV = (TextView) childView.findViewById(R.id.city_nameTV);
						city_nameTV.setTypeface(null, Typeface.NORMAL);
						city_nameTV.setTextSize(cityTextSizes[0]);
						city_nameTV.invalidate();

						ImageView white_contur_IV = (ImageView) childView.findViewById(R.id.white_contur_IV);
						if (white_contur_IV != null)
						{
							white_contur_IV.setVisibility(View.GONE);
						}
					}
				}

				// The tile tag has the form '<countryId>_<index>' as set in onViewTextChosen; for
				// example, 'C7_2' selects the third city of country C7.
				String[] tagSplit = ((String) view.getTag()).split("_");

				City city = countryGroups.get(tagSplit[0]).cities.get(Integer.parseInt(tagSplit[1]));

				String destinationId = city.getId();
				String cityName = city.getName();

				LinearLayout goToCityLL = (LinearLayout) findViewById(R.id.goToCityLL);
				if (goToCityLL != null)
				{
					// The panel becomes visible only from the menu or on screen type 2. Otherwise
					// it only receives the destination tag that goToCity reads.
					if (openedFromMenu || screenSizeType == 2)
					{
						goToCityLL.setVisibility(View.VISIBLE);
					}
					goToCityLL.setTag(destinationId);

					TextView goToCity_nameTV = (TextView) findViewById(R.id.selected_city_nameTV);
					if (goToCity_nameTV != null)
					{
						goToCity_nameTV.setText(cityName);
						if (screenSizeType == 0)
						{
							// On screen type 0, names over 24 characters drop from 32 to 22 sp. On
							// a landscape screen under 340 dp tall the pair becomes 26 and 20 sp,
							// and the panel loses its bottom margin.
							int nameLength = cityName.length();
							float textSize = 32;
							if (nameLength > 24)
							{
								textSize = 22;
							}

							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								// Reserves 270 dp for the rest of the row: at a width of 1920 px
								// and density 2 the name may use 1920 - 540 = 1380 px.
								goToCity_nameTV.setMaxWidth(displayMetrics.widthPixels - (int) (displayMetrics.density * 40 + (10 * displayMetrics.density + 220 * displayMetrics.density)));
								if (displayMetrics.heightPixels / displayMetrics.density < 340)
								{
									textSize = nameLength > 24 ? 20 : 26;
									if (goToCityLL.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
									{
										((ViewGroup.MarginLayoutParams) goToCityLL.getLayoutParams()).bottomMargin = 0;
									}
								}
							}
							goToCity_nameTV.setTextSize(textSize);
						}
						else if (screenSizeType == 1)
						{
							goToCity_nameTV.setTextSize(cityName.length() > 24 ? 28 : 38);
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								// Same rule for screen type 1 with a 396 dp reserve, for example
								// 1920 - 792 = 1128 px at density 2.
								goToCity_nameTV.setMaxWidth(displayMetrics.widthPixels - (int) (displayMetrics.density * 46 + (10 * displayMetrics.density + displayMetrics.density * 340)));
							}
						}
					}
				}

				loadMainImage(city.getLogo());

				// Screen height in dp; the bold name grows by 2 sp only when this is at least 340.
				float screenDifferenceHeight = displayMetrics.heightPixels / displayMetrics.density;

				// Select the current city and its white frame
				ViewParent pictureIV = view.getParent();
				if (pictureIV != null)
				{
					// The name is searched among the tapped image's parent and its descendants,
					// matched by the resource name that View.toString prints. The white frame is
					// one level higher, in the tile's root, so the second search uses the
					// grandparent.
					for (View child : collectChildViews((View) pictureIV))
					{
						if (child instanceof TextView && child.toString().contains("city_nameTV"))
						{
							TextView selectedItemTV = (TextView) child;
							selectedItemTV.setTypeface(null, Typeface.BOLD);
							if (screenDifferenceHeight >= 340)
							{
								selectedItemTV.setTextSize(cityTextSizes[0] + 2);
							}
							selectedItemTV.invalidate();
							break;
						}
					}

					ViewParent listTile = pictureIV.getParent();
					if (listTile != null)
					{
						for (View child : collectChildViews((View) listTile))
						{
							if (child instanceof ImageView && child.toString().contains("white_contur_IV"))
							{
								ImageView selectedItemChildTV = (ImageView) child;
								selectedItemChildTV.setVisibility(View.VISIBLE);
								selectedItemChildTV.invalidate();
								break;
							}
						}
					}
				}

				// A click emulated by the auto scroll does not open the city
				if (view.getTag(R.integer.aux_image_number) == null)
				{
					// goToCity reads the destination id from the tag of the view it receives and
					// animates that view, so a fresh detached ImageView carries the id here.
					View goToCity_imageButtonView = new ImageView(AGApplication.appContext);
					goToCity_imageButtonView.setTag(destinationId);
					goToCity(goToCity_imageButtonView);
				}
				else
				{
					// Clearing the marker lets the next real tap on this tile open the city.
					view.setTag(R.integer.aux_image_number, null);
				}
			}
			catch (Exception e)
			{
				Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
			}
		}
	};

	/**
	 * Entry point once the base activity is ready. The first matching branch wins: the intro on
	 * first sight, a supported incoming link, a 'p_' partner link, a first-run download of the
	 * city list, a jump into the stored city for a returning user, or else the city list page.
	 * Every branch that hands off to another activity returns right after starting it.
	 */
	@Override
	public final void onSubsystemsReady(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras();

		isAutoPlay = false;

		// Extras sent back by the intro screen: isWrongInIntro stops the intro from being shown
		// again, and dataStringStoredInIntro carries back the link the intro was started with.
		boolean wrongInIntro;
		String dataStringStoredInIntro;
		if (extras != null)
		{
			wrongInIntro = extras.getBoolean("isWrongInIntro", false);
			openedFromMenu = extras.getBoolean("isFromMenu", false);
			extras.getString("cityIdToOpen", null);
			dataStringStoredInIntro = extras.getString("dataStringStoredInIntro", null);
			extras.getString("from", null);
		}
		else
		{
			wrongInIntro = false;
			dataStringStoredInIntro = null;
		}

		// Sampled once. The same value steers the intro, partner-link, first-run and list
		// decisions below, even if connectivity changes in the meantime.
		boolean hasNetworkConnection = AppState.isConnectionUsable();

		// Showing the intro on the first run of the app
		Set<String> introSet = AppPreferences.getInstance().getIntroFiles();

		// The intro runs only when this page is not yet in the intro set, a connection exists and
		// the intro did not report a problem. A matching incoming link is cut at its first '-' and
		// passed along, so it is handled when the intro comes back here.
		if (!"5c7e5bae9008df6139111cb7".toLowerCase().startsWith("my") && !introSet.contains(".hotels.HotelInfoStartPageActivity") && hasNetworkConnection && !wrongInIntro)
		{
			Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoIntroActivity.class);
			Bundle data = new Bundle();
			data.putString("activityClassName", ".hotels.HotelInfoStartPageActivity");
			data.putBoolean("isFromMenu", openedFromMenu);
			if (getIntent() != null && getIntent().getDataString() != null)
			{
				String dataLinkTerm = getIntent().getDataString();
				if ((dataLinkTerm.contains("links-one.example") || dataLinkTerm.contains("links-two.example") || dataLinkTerm.contains("links-three.example")) && dataLinkTerm.contains("app"))
				{
					try
					{
						data.putString("dataStringStoredInIntro", getIntent().getDataString().split("-")[0]);
					}
					catch (Exception e)
					{
					}
				}
			}
			intent.putExtras(data);

			startActivity(intent);
			finish();
			// Called after startActivity and finish to suppress the transition animation.
			overridePendingTransition(0, 0);

			return;
		}

		// Reset on every launch so that a stale in-progress flag or pending ids from an earlier
		// pass cannot block or redirect this one.
		goToCityInProgress = false;
		pendingCityId = null;
		pendingHotelId = null;

		appUpdateChecked = false;
		resetPending = false;

		AppData.getInstance().setForceOnlineMap(true);

		if (savedInstanceState != null)
		{
			wasInstanceSaved = savedInstanceState.getBoolean("wasInstanceSaved", false);
		}

		boolean firstRun = AppPreferences.getInstance().isFirstRun();

		// Re-registers the messaging token only for a returning user who has an anonymous token
		// and user id, whose phone is registered for messages (value 1), and who has a stored
		// token.
		if (!firstRun && !HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty() && AppPreferences.getInstance().getPhoneRegisteredForMessages() == 1)
		{
			String oldToken = AppPreferences.getInstance().getStringPreference("current_firebase_token");
			if (oldToken != null && !oldToken.isEmpty())
			{
				FirebaseService.registerTokenOnServer();
			}
		}

		// Clear unfinished downloads except maps and geo data
		if (!openedFromMenu && !firstRun && !wasInstanceSaved && AppState.getInstance() != null)
		{
			// Runs only on a cold start: not from the menu, not on first run and not after a
			// restore. Every provider download whose string form lacks all three kept markers is
			// removed from the system DownloadManager in one call, and then the app's own download
			// list is cleared.
			List<IDownload> activeDownloads = DMDownloadManager.getInstance().getDownloadsFromProvider();

			DownloadManager androidDownloadManager = AppState.getInstance().getDownloadManager();

			if (activeDownloads.size() > 0)
			{
				ArrayList<Long> removingDownloadList = new ArrayList<>();
				for (IDownloadInfo download : activeDownloads)
				{
					if (download.toString().contains(".mbtiles")
						|| download.toString().contains("CyroTia-")
						|| download.toString().contains("_13-gh.ghz"))
					{
						continue;
					}

					removingDownloadList.add(download.getId());
				}

				if (!removingDownloadList.isEmpty())
				{
					// DownloadManager.remove takes a long array, so the boxed list is copied into
					// one.
					long[] removingDownloadIds = new long[removingDownloadList.size()];

					for (int j = 0; j < removingDownloadList.size(); j++)
					{
						removingDownloadIds[j] = removingDownloadList.get(j);
					}

					androidDownloadManager.remove(removingDownloadIds);
				}
			}

			AGDownloadManager.getInstance().clearAllDownload();
		}

		// The billing workflow status starts at 0 here; the returning-user path sets it to 1
		// before jumping on.
		FirebaseService.newBillingWorkFlowStatus.set(0);

		if (!openedFromMenu)
		{
			downloadOverzoomDescriptor();
		}

		SystemClock.uptimeMillis();

		requestInProgress = false;

		// A link from the intent or from the intro is considered only for normal launches, and
		// only the part before the first '-' is parsed.
		if ((getIntent() != null && getIntent().getDataString() != null || dataStringStoredInIntro != null) && !openedFromMenu)
		{
			if (dataStringStoredInIntro == null)
			{
				try
				{
					dataStringStoredInIntro = getIntent().getDataString().split("-")[0];
					if (!firstRun && dataStringStoredInIntro != null && dataStringStoredInIntro.contains("links-four.example"))
					{
						dataStringStoredInIntro.contains("mpa_");
					}
				}
				catch (Exception e)
				{
					Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
				}
			}

			if (!firstRun && dataStringStoredInIntro != null && dataStringStoredInIntro.contains("links-four.example"))
			{
				dataStringStoredInIntro.contains("mpa_");
			}

			// Links to partners, destinations, nodes and points
			if (dataStringStoredInIntro != null && !dataStringStoredInIntro.contains("p_") && !dataStringStoredInIntro.contains("links-four.example")
				&& (dataStringStoredInIntro.contains("links-one.example")
				|| (dataStringStoredInIntro.contains("links-two.example") || dataStringStoredInIntro.contains("links-three.example")) && dataStringStoredInIntro.contains("ma")
				|| dataStringStoredInIntro.contains("mobileapp")))
			{
				// The part after '?' holds the link type and its ids; a link with no query goes to
				// UrlResolver as a whole.
				try
				{
					String[] queryParts = dataStringStoredInIntro.split("\\?");

					if (queryParts.length <= 1)
					{
						resolveUrlLink(getIntent().getDataString());
						return;
					}

					// Both '_' and an encoded '%7C' become '|' separators, so 'hotel_H1_C1' and
					// 'hotel%7CH1%7CC1' both give ['hotel', 'H1', 'C1'].
					String[] pathSegments = queryParts[1].replace("_", "|").replace("%7C", "|").split("\\|");

					// Node links show the splash layout with a running progress bar while the
					// destination is confirmed in the background.
					if (queryParts[1].contains("destination") && queryParts[1].contains("node"))
					{
						setContentView(R.layout.activity_hotel_info_start_page_city);

						ImageView splash_image = (ImageView) findViewById(R.id.splashImage);
						float imgScale = 0.5f;

						if (screenSizeType == 0)
						{
							imgScale = 0.5f;
						}
						else if (screenSizeType == 1)
						{
							imgScale = 0.4f;
						}
						else if (screenSizeType == 2)
						{
							imgScale = 0.3f;
						}

						// The width in portrait, or the height in landscape, sets the splash size.
						// For example, 1080 px at scale 0.5 gives 540 x 766 px (height x 1.42,
						// truncated); in landscape the height is set equal to the width, so the
						// image is square.
						int w = displayMetrics.widthPixels;
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						{
							w = displayMetrics.heightPixels;
						}

						splash_image.getLayoutParams().width = (int) (w * imgScale);
						splash_image.getLayoutParams().height = (int) (w * imgScale * 1.42f);

						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						{
							splash_image.getLayoutParams().height = splash_image.getLayoutParams().width;
						}

						DottedProgressBar progress = (DottedProgressBar) findViewById(R.id.progress);
						progress.startProgress();

						handleDestinationNodeLink(queryParts[1]);

						return;
					}

					// POI links use the same splash layout as node links.
					if (queryParts[1].contains("destination") && queryParts[1].contains("poi"))
					{
						setContentView(R.layout.activity_hotel_info_start_page_city);

						ImageView splash_image = (ImageView) findViewById(R.id.splashImage);
						float imgScale = 0.5f;

						if (screenSizeType == 0)
						{
							imgScale = 0.5f;
						}
						else if (screenSizeType == 1)
						{
							imgScale = 0.4f;
						}
						else if (screenSizeType == 2)
						{
							imgScale = 0.3f;
						}

						int w = displayMetrics.widthPixels;
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						{
							w = displayMetrics.heightPixels;
						}

						splash_image.getLayoutParams().width = (int) (w * imgScale);
						splash_image.getLayoutParams().height = (int) (w * imgScale * 1.42f);

						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						{
							splash_image.getLayoutParams().height = splash_image.getLayoutParams().width;
						}

						DottedProgressBar progress = (DottedProgressBar) findViewById(R.id.progress);
						progress.startProgress();

						// A 'hotel_location' link takes the second '_' field as the destination
						// and marks the hotel location as the POI to show.
						if (queryParts[1].contains("hotel_location"))
						{
							String destId = queryParts[1].split("_")[1];
							AppData.getInstance().setPoiIdFromLink("hotel_location");

							pendingCityId = destId;
							pendingDestinationId = destId;
							goToDestination(destId);
						}
						else
						{
							handlePoiLink(queryParts[1]);
						}

						return;
					}

					String hotelId;
					String cityId;

					// For a hotel node or POI link where a destination and a hotel are stored: if
					// the link names the current hotel, the app jumps straight into it with the
					// node or POI; if it names another hotel, the method returns without opening
					// anything. Only when nothing is stored, or the query cannot be parsed, does
					// it fall through to the id parsing below.
					if (pathSegments[0].equals("hotel"))
					{
						if (queryParts[1].contains("hotel") && queryParts[1].contains("node"))
						{
							String currentDestinationId = AppPreferences.getInstance().getDestinationIdOrNull();
							// 'dash' in the query is replaced by '-' before it is parsed into
							// key/value pairs.
							Map<String, String> params = BitmapDecoder.parseQuery(queryParts[1].replace("dash", "-"));
							if (params != null && currentDestinationId != null && AppPreferences.getInstance().getHotelId() != null)
							{
								String linkHotelId = params.get("hotel");
								if (AppPreferences.getInstance().getHotelId().equals(linkHotelId))
								{
									// Go to the node of the current hotel
									String nodeId = params.get("node");
									AppData.getInstance().setNodeIdFromLink(nodeId);

									Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoHotelAndCityEnterActivity.class);
									// NEW_TASK together with CLEAR_TASK makes the enter activity
									// the only one in the task.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.putExtra("startGetFullCouchJson", true);
									startActivity(intent);
									finish();
								}
								return;
							}
						}
						else if (queryParts[1].contains("hotel") && queryParts[1].contains("poi"))
						{
							String currentDestinationId = AppPreferences.getInstance().getDestinationIdOrNull();
							Map<String, String> params = BitmapDecoder.parseQuery(queryParts[1].replace("dash", "-"));
							if (params != null && currentDestinationId != null && AppPreferences.getInstance().getHotelId() != null)
							{
								String linkHotelId = params.get("hotel");
								if (AppPreferences.getInstance().getHotelId().equals(linkHotelId))
								{
									// Go to the point of the current hotel
									String poiId = params.get("poi");
									AppData.getInstance().setPoiIdFromLink(poiId);

									Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoHotelAndCityEnterActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.putExtra("startGetFullCouchJson", true);
									startActivity(intent);
									finish();
								}
								return;
							}
						}

						// First segment is the hotel id, second is the city id
						hotelId = null;
						cityId = null;
						// The first non-empty segment after 'hotel' becomes hotelId and the next
						// one cityId, so 'hotel__H1_C1' still yields H1 and C1.
						for (int i = 1; i < pathSegments.length; i++)
						{
							if (hotelId == null && !pathSegments[i].isEmpty())
							{
								hotelId = pathSegments[i];
							}
							else if (cityId == null && !pathSegments[i].isEmpty())
							{
								cityId = pathSegments[i];
							}
						}
					}
					else
					{
						// Other link types: a favorite point, a footprint, or anything else, which
						// is resolved by UrlResolver.
						if (!pathSegments[0].equals("destination"))
						{
							if (queryParts[1].contains("point"))
							{
								showCreateFavoritePointDialog(queryParts[1]);
								return;
							}
							if (queryParts[1].contains("footprint"))
							{
								storeFootprintAndFinish(queryParts[1]);
								return;
							}
							resolveUrlLink(getIntent().getDataString());
							return;
						}

						// For 'destination' links the first non-empty segment after the type is
						// the city.
						cityId = null;
						for (int i = 1; i < pathSegments.length; i++)
						{
							if (cityId == null && !pathSegments[i].isEmpty())
							{
								cityId = pathSegments[i];
							}
						}
						hotelId = null;
					}

					// With both ids the partner page opens; with a city alone it is confirmed
					// through goToDestination; with no city the code falls through to the checks
					// below.
					if (cityId != null)
					{
						if (hotelId != null)
						{
							openPartnerActivity(cityId, hotelId);
						}
						else
						{
							pendingCityId = cityId;
							pendingDestinationId = cityId;
							goToDestination(cityId);
						}
						return;
					}
				}
				catch (Exception e)
				{
					Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
				}
			}
		}

		// Partner links: the text after the first 'p_', up to any later 'p_', is forwarded with
		// the prefix restored. This needs a connection and is skipped from the menu.
		if (getIntent() != null && getIntent().getDataString() != null && !openedFromMenu && getIntent().getDataString().contains("p_") && hasNetworkConnection)
		{
			String unifiedId;
			try
			{
				unifiedId = "p_" + getIntent().getDataString().split("p_")[1];
			}
			catch (Exception e)
			{
				Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
				unifiedId = null;
			}

			if (unifiedId != null)
			{
				Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoStartPageLoadPartnerActivity.class);
				Bundle data = new Bundle();
				data.putInt("heightOfWelcomeLL", 0);
				data.putString("unifiedIdFromWebLink", unifiedId);
				intent.putExtras(data);
				startActivity(intent);

				finish();
				overridePendingTransition(0, 0);
				return;
			}
		}

		// Destination stored by an earlier session, or null.
		String preparedDestinationId = AppPreferences.getInstance().getDestinationIdOrNull();

		// On first run and online, the splash is shown and the city list is downloaded with a
		// fixed city as the one to open. Offline, the first-run flag is set back so the next
		// launch tries again, and the page waits for a connection.
		if (firstRun)
		{
			AppPreferences.getInstance().setFirstRun(false);
			AppPreferences.getInstance().allowMobileConnection();
			AppPreferences.getInstance().markNetworkPopupShown();

			if (hasNetworkConnection)
			{
				setContentView(R.layout.activity_hotel_info_start_page_city);

				ImageView splash_image = (ImageView) findViewById(R.id.splashImage);
				float imgScale = 0.5f;

				if (screenSizeType == 0)
				{
					imgScale = 0.5f;
				}
				else if (screenSizeType == 1)
				{
					imgScale = 0.4f;
				}
				else if (screenSizeType == 2)
				{
					imgScale = 0.3f;
				}

				int w = displayMetrics.widthPixels;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					w = displayMetrics.heightPixels;
				}

				splash_image.getLayoutParams().width = (int) (w * imgScale);
				splash_image.getLayoutParams().height = (int) (w * imgScale * 1.42f);

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					splash_image.getLayoutParams().height = splash_image.getLayoutParams().width;
				}

				DottedProgressBar progress = (DottedProgressBar) findViewById(R.id.progress);
				progress.startProgress();

				// Builds {"withDestinationIds": ["A","B"], "getActive":"true"} from the scanned
				// city ids; when none have been scanned, the fixed id fills the array.
				StringBuilder query = new StringBuilder();
				query.append("{\"withDestinationIds\": [");

				int i = 0;
				for (String cityId : ((HashMap<String, String>) AppPreferences.getInstance().getJsonMap("scannedCities")).keySet())
				{
					if (i > 0)
					{
						query.append(",");
					}
					query.append("\"");
					query.append(cityId);
					query.append("\"");

					i++;
				}
				if (i == 0)
				{
					query.append("\"").append("5c7e5bae9008df6139111cb7").append("\"");
				}
				query.append("], \"getActive\":\"true\"}");

				pendingCityId = "5c7e5bae9008df6139111cb7";

				// The tag routes the reply to the branch that stores the cities and then opens
				// pendingCityId.
				startTaskSafe(new CitiesDownloadTask(), query.toString(), "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL");
			}
			else
			{
				AppPreferences.getInstance().setFirstRun(true);
				setContentView(R.layout.activity_hotel_info_start_page_list_nd);

				((LinearLayout) findViewById(R.id.support_layout)).setVisibility(View.GONE);

				AGActionBarActivity.showToast(getString(R.string.network_unavailable));
				showWaitForInternet();
			}
		}
		else
		{
			AppPreferences.getInstance().setFirstRun(false);

			resetPending = false;

			AGAsyncTask task;

			// A returning user who has a token, a stored destination and a stay id other than '-1'
			// goes straight into the city, unless the app was opened from the store.
			if (!openedFromMenu && !HotelInfoPreferences.getToken().isEmpty() && preparedDestinationId != null && !AppPreferences.getInstance().getStayId().equals("-1"))
			{
				boolean languageIsChanged;
				try
				{
					// citiesData records are joined with '@@' and written in the G_C branch as
					// name@@language@@password@@image@@stayId@@appLanguage. Field 5 is therefore
					// the app language when the city was entered, and a different current language
					// reloads the city.
					String citiesData = (String) ((HashMap) AppPreferences.getInstance().getJsonMap("citiesData")).get(preparedDestinationId);
					languageIsChanged = citiesData != null && !citiesData.split("@@")[5].equals(AppPreferences.getInstance().getCurrentLanguage());
				}
				catch (Exception e)
				{
					languageIsChanged = false;
				}

				if (languageIsChanged)
				{
					Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoStartPageLoadMultiCityActivity.class);
					Bundle data = new Bundle();
					data.putString("cityId", preparedDestinationId);
					intent.putExtras(data);
					startActivity(intent);
					return;
				}

				boolean openedFromStore;
				// getReferrer needs API 22. A referrer containing 'vending' counts as opened from
				// the store, which falls back to the LastMobileAppQueryTask request below.
				if (Build.VERSION.SDK_INT > 21)
				{
					Uri referrerUri = getReferrer();
					openedFromStore = hasNetworkConnection && referrerUri != null && referrerUri.toString().contains("vending");
				}
				else
				{
					openedFromStore = false;
				}

				if (!openedFromStore)
				{
					// Sets status 1 and contextStatus 0 before the jump. contextStatus becomes 1
					// only when the current hotel's alter-mode state is state_0 or state_2, and
					// only then are partner context values requested.
					FirebaseService.newBillingWorkFlowStatus.set(1);
					FirebaseService.synchronizeNotifications(false);
					FirebaseService.contextStatus.set(0);

					if (AppPreferences.getInstance().getHotelId() != null)
					{
						// The map is read and the status set while holding
						// FirebaseService.partnerModeLock, so both happen as one step relative to
						// other holders of that lock.
						synchronized (FirebaseService.partnerModeLock)
						{
							Map<String, String> pushAlterModePartners = AppPreferences.getInstance().getJsonMap("partnersInAlterMode");
							String hotelId = AppPreferences.getInstance().getHotelId();
							String alterPartnerStatus = pushAlterModePartners.get(hotelId);

							if (alterPartnerStatus != null && (alterPartnerStatus.equals("state_0") || alterPartnerStatus.equals("state_2")))
							{
								FirebaseService.contextStatus.set(1);
							}
						}

						if (FirebaseService.contextStatus.get() == 1)
						{
							FirebaseService.requestPartnerContextValues();
						}
					}

					AppData.getInstance().setWasContainerUpdated(false);

					// The start time is recorded, and the data refresh then runs on its own
					// randomly named HandlerThread while the enter activity starts.
					DataRefreshRunnable fillDataTask = new DataRefreshRunnable();

					AppPreferences.getInstance().setLastTimeStartFillAppContainer(System.currentTimeMillis());

					HandlerThread workerThread = new HandlerThread(createRandomSuffix());
					workerThread.start();
					new Handler(workerThread.getLooper()).post(fillDataTask);

					Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoHotelAndCityEnterActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					Bundle data = new Bundle();
					data.putBoolean("startGetFullCouchJson", true);
					data.putBoolean("refreshBasesImmediately", true);
					data.putBoolean("wasSelfProtectionWarningArrived", selfProtectionWarningArrived);
					intent.putExtras(data);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();

					return;
				}

				// Launches from the store run LastMobileAppQueryTask instead, and the C_C_H branch
				// handles its reply.
				task = new LastMobileAppQueryTask();
			}
			else
			{
				setContentView(R.layout.activity_hotel_info_start_page_list_nd);

				// The services fragment is added only on a fresh start, and only if a non-empty
				// servicesCache.json exists or the device is online. On recreation, the retained
				// fragment is found again by tag '777' and attached to this activity.
				if (savedInstanceState == null)
				{
					File serviceCacheFile = new File(PathUtils.join(new StringBuilder().append(AppState.getStoragePath()), File.separator, "servicesCache.json"));
					if (serviceCacheFile.exists() && serviceCacheFile.length() != 0 || hasNetworkConnection)
					{
						ServicesListFragment fragment = new ServicesListFragment();
						serviceListFragment = fragment;
						fragment.activity = this;
						fragment.setRetainInstance(true);
						serviceListFragment.cacheFile = serviceCacheFile;

						androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.add(R.id.serviceListContainer, serviceListFragment, "777");
						transaction.commit();
					}
					else
					{
						isCallEnabled = false;
					}
				}
				else
				{
					try
					{
						ServicesListFragment fragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
						serviceListFragment = fragment;
						fragment.activity = this;
					}
					catch (Exception ignored)
					{
					}
				}

				Resources resources;
				int labelTitleId;
				// When no destination is stored, the title asks the user to select a city and this
				// activity is recorded as the one selecting it.
				if (preparedDestinationId == null)
				{
					hasSelectedCity = false;
					citySelectionActivity = this;
					resources = getResources();
					labelTitleId = R.string.select_city;
				}
				else
				{
					resources = getResources();
					labelTitleId = R.string.cities_list_3;
				}
				setupToolbar(resources.getString(labelTitleId));

				TextView agreeTv = (TextView) findViewById(R.id.agree_conditions);
				if (openedFromMenu && agreeTv != null)
				{
					agreeTv.setVisibility(View.GONE);
				}

				LinearLayout goToCityLL = (LinearLayout) findViewById(R.id.goToCityLL);
				if (goToCityLL != null)
				{
					goToCityLL.setVisibility(View.GONE);
				}

				CardView buttonPleaseScanCV = (CardView) findViewById(R.id.buttonPleaseScanCV);
				CardView buttonShowOnMapCV = (CardView) findViewById(R.id.buttonShowOnMapCV);

				if (buttonPleaseScanCV != null && buttonShowOnMapCV != null)
				{
					if (openedFromMenu)
					{
						buttonPleaseScanCV.setVisibility(View.GONE);
					}
					else
					{
						// Screens narrower or shorter than 340 dp drop the scan button. In
						// landscape the map button goes too; in portrait it takes the full row
						// weight.
						float screenDifferenceWidth = (float) displayMetrics.widthPixels / displayMetrics.density;
						float screenDifferenceHeight = displayMetrics.heightPixels / displayMetrics.density;

						if (screenDifferenceWidth < 340 || screenDifferenceHeight < 340)
						{
							buttonPleaseScanCV.setVisibility(View.GONE);
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								buttonShowOnMapCV.setVisibility(View.GONE);
							}
							else
							{
								((LinearLayout.LayoutParams) buttonShowOnMapCV.getLayoutParams()).weight = 1;
							}
						}
						else
						{
							buttonPleaseScanCV.setVisibility(View.VISIBLE);
						}
					}

					// On small landscape screens, scan titles over 39 characters get 12 sp.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						&& screenSizeType == 0
						&& getResources().getString(R.string.qr_code_scan_title_4).length() > 39)
					{
						TextView buttonPleaseScanTV = (TextView) findViewById(R.id.buttonPleaseScanTV);
						buttonPleaseScanTV.setTextSize(12);
						buttonPleaseScanTV.invalidate();
					}
				}

				// In portrait, on a normal launch, the country list is placed between the button
				// row and the terms text.
				if (!openedFromMenu && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.vertical_list_of_countriesRL);
					if (rl != null)
					{
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

						lp.addRule(RelativeLayout.BELOW, R.id.buttonsLL);
						lp.addRule(RelativeLayout.ABOVE, R.id.agree_conditions);

						rl.setLayoutParams(lp);
					}
				}

				// The map starts paused; onClickShowMap unpauses it and onClickShowList pauses it
				// again.
				destinationMapView = (ChooseDestinationMapView) findViewById(R.id.chooseDestinationMapView);
				if (destinationMapView != null)
				{
					destinationMapView.setPause(true);
					destinationMapView.setActivity(this);
					destinationMapView.setCitySelectedEventListener(new CitySelectionHandler(this));
					destinationMapView.setCountrySelectedEventListener(new CountrySelectionHandler(this));
				}

				countriesRecyclerView = (RecyclerView) findViewById(R.id.startPageCountriesRecyclerView);
				countriesRecyclerView.setNestedScrollingEnabled(false);
				countriesRecyclerView.setFocusable(false);

				// One column; showCitiesList and showCachedCities build the GridLayoutManager with
				// this span.
				spanCount = 1;

				// From the menu or offline, the cached list is shown without the server query.
				// Otherwise LastMobileAppQueryTask runs first, and its C_C_H reply decides between
				// a link and the list.
				if (openedFromMenu || !hasNetworkConnection)
				{
					if (agreeTv != null && !openedFromMenu)
					{
						agreeTv.setVisibility(View.VISIBLE);
					}

					loadStartPageData();
					return;
				}

				task = new LastMobileAppQueryTask();
			}

			// Both remaining paths reach this point with a LastMobileAppQueryTask.
			startTask(task, "", "C_C_H");
		}
	}

	/**
	 * Starts ConfirmDestinationTask under G_C for a destination in the current language.
	 * confirmState is 1 only when the destination is the city of the stored hotel: with hotel city
	 * C1, destination C1 gives 1 and destination C2 gives 0.
	 */
	public final void confirmDestination(String destinationId)
	{
		ConfirmDataForm confirmData = new ConfirmDataForm();
		confirmData.setLanguage(AppPreferences.instance.getCurrentLanguage());
		confirmData.setDestinationId(destinationId);
		confirmData.setConfirmState(AppPreferences.instance.getHotelCityId() != null && AppPreferences.instance.getHotelCityId().equals(destinationId) ? 1 : 0);
		startTask(new ConfirmDestinationTask(), confirmData, "G_C");
	}

	/**
	 * Deletes leftover '.sqlite_' files and then opens the city through openMultiCityActivity.
	 * Offline, it first requires a '.sqlite' file whose name contains the city id and
	 * '_<contentLanguage>_' (for example '_en_'); without one it only shows a network toast.
	 */
	public final void openCityWithCacheCheck(boolean isOnline, String cityId)
	{
		boolean isCityExists = false;
		// Clear old cache
		try
		{
			File[] filesInDir = (new File(AppState.getStoragePath())).listFiles();
			if (filesInDir != null)
			{
				for (File file : filesInDir)
				{
					// A file that cannot be deleted now is scheduled for deletion when the VM
					// exits.
					if (file.getName().endsWith(".sqlite_") && !file.delete())
					{
						file.deleteOnExit();
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		if (!isOnline)
		{
			try
			{
				String localesPart = "_" + AppPreferences.instance.getContentLanguage() + "_";

				File[] filesInDir = new File(AppState.getStoragePath()).listFiles();
				if (filesInDir != null)
				{
					for (File inFile : filesInDir)
					{
						String fileName = inFile.getName();
						// Search the cache for the current locale
						if (fileName.endsWith(".sqlite") && fileName.contains(cityId) && fileName.contains(localesPart))
						{
							isCityExists = true;
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
			}

			if (!isCityExists)
			{
				AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
				return;
			}
		}

		openMultiCityActivity(cityId);
	}

	/**
	 * When a different city is opened, the previously stored city is recorded as the return
	 * target. The selected currency is cleared, and the multi-city loader starts with
	 * showCityInUpperContainer.
	 */
	public final void openMultiCityActivity(String cityId)
	{
		if (AppPreferences.instance.getDestinationIdOrNull() != null && !cityId.equals(AppPreferences.instance.getDestinationId()))
		{
			CityInfo returnToCityInfo = new CityInfo();
			// Store the old city id for "return to city"
			returnToCityInfo.cityId = AppPreferences.instance.getDestinationId();

			AppData.getInstance().setReturnToCityInfo(returnToCityInfo);
		}

		// Released here because the next screen is already being started.
		goToCityInProgress = false;

		AppData.getInstance().setSelectedCurrencyTo(null);
		Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoStartPageLoadMultiCityActivity.class);
		Bundle data = new Bundle();
		data.putString("cityId", cityId);
		data.putBoolean("showCityInUpperContainer", true);
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * Rebuilds countryGroups and the adapter from a downloaded or cached CitiesContainer, stores
	 * the container in AppData with the current language, and shows the list. It then either opens
	 * the self-protection page or auto-scrolls to the current city's country, or to the visitor's
	 * country.
	 */
	public final void showCitiesList(CitiesContainer response)
	{
		countryGroups.clear();

		response.setLanguage(AppPreferences.instance.getCurrentLanguage());
		AppData.getInstance().setCitiesInfo(response);

		String countryId = null;

		for (City city : AppData.getInstance().getCitiesInfo())
		{
			// Union ids are cleared on every city, so for this list expandOrCollapseCountry
			// matches cities by country id only.
			city.setUnionId(null);

			// Cities are grouped by country id in order of first appearance: [a(AT), b(BE), c(AT)]
			// gives AT:[a, c] and BE:[b].
			if (!countryGroups.containsKey(city.getCountryId()))
			{
				Country tmpCountry = new Country();
				tmpCountry.countryId = city.getCountryId();
				tmpCountry.countryName = city.getCountryName();
				if (tmpCountry.cities == null)
				{
					ArrayList<City> cities = new ArrayList<>();
					cities.add(city);
					tmpCountry.cities = cities;
				}
				else
				{
					tmpCountry.cities.add(city);
				}
				countryGroups.put(city.getCountryId(), tmpCountry);
			}
			else
			{
				Country tmpCountry = countryGroups.get(city.getCountryId());

				if (tmpCountry.cities == null)
				{
					ArrayList<City> cities = new ArrayList<>();
					cities.add(city);
					tmpCountry.cities = cities;
				}
				else
				{
					tmpCountry.cities.add(city);
				}
			}
		}

		visibleCities = new ArrayList();
		if (!openedFromMenu)
		{
			visibleCities.addAll(AppData.getInstance().getCitiesInfo());
			countriesAdapter = new CountryListAdapter(activityInstance, countryGroups, screenSizeType);
		}
		else
		{
			visibleCities.addAll(AppData.getInstance().getCitiesInfo());
			countriesAdapter = new CountryListAdapter(activityInstance, countryGroups, screenSizeType);
		}

		// The smooth scrollbar is off here and on in showCachedCities. Change animations are
		// disabled so that notifyItemChanged redraws a row without a cross-fade.
		gridLayoutManager = new GridLayoutManager(activityInstance, spanCount);
		gridLayoutManager.setSmoothScrollbarEnabled(false);
		countriesRecyclerView.setLayoutManager(gridLayoutManager);

		((androidx.recyclerview.widget.SimpleItemAnimator) countriesRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

		countriesRecyclerView.setAdapter(countriesAdapter);

		countriesRecyclerView.setVisibility(View.VISIBLE);
		LinearLayout waitForInternetLL = (LinearLayout) findViewById(R.id.waitForInternetLL);
		if (waitForInternetLL != null)
		{
			waitForInternetLL.setVisibility(View.GONE);
		}

		RelativeLayout mainRL = (RelativeLayout) findViewById(R.id.mainRL);
		if (mainRL != null)
		{
			mainRL.setVisibility(View.VISIBLE);
		}

		if (selfProtectionWarningArrived)
		{
			try
			{
				selfProtectionWarningArrived = false;
				startActivity(new Intent(HotelInfoStartPageActivity.this, HotelInfoSelfProtectionActivity.class));
			}
			catch (Exception e)
			{
				Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
			}
		}
		else
		{
			int currentOrientation = activityInstance.getResources().getConfiguration().orientation;

			// On orientation change this may be called several times, skip repeated calls
			boolean shouldCallScroll = true;
			// Example: a rotation recreates the activity and this runs at 10 000 ms and again at
			// 11 500 ms in the same orientation. The second call is within 2000 ms and skips
			// auto-scroll. The stamp is updated either way.
			if (lastLayoutState != null && lastLayoutState.length == 2)
			{
				long lastLayout = lastLayoutState[0];
				long lastCallInMills = lastLayoutState[1];

				if (lastLayout == currentOrientation && System.currentTimeMillis() < (lastCallInMills + 2000))
				{
					shouldCallScroll = false;
				}
			}
			if (lastLayoutState == null)
			{
				lastLayoutState = new long[]{(long) currentOrientation, System.currentTimeMillis()};
			}
			else
			{
				lastLayoutState[0] = (long) currentOrientation;
				lastLayoutState[1] = System.currentTimeMillis();
			}

			if (shouldCallScroll)
			{
				String currentDestId = AppPreferences.instance.getDestinationIdOrNull();

				// A stored city other than the one fixed excluded id scrolls to its own country.
				// countryPos counts the rows before it and cityNum is the city's index within the
				// country; both go to AutoScrollRunnable after 100 ms.
				if (currentDestId != null && !currentDestId.equals("6013cb190c0ab3a3829adfdc"))
				{
					int cityNum = 0;
					int cityCount = 0;
					int countryPos = 0;

					// Find the country of the current city
					for (String key : countryGroups.keySet())
					{
						Country country = countryGroups.get(key);
						if (country != null && country.cities != null)
						{
							cityNum = 0;
							for (City city : country.cities)
							{
								if (city.getId().equals(currentDestId))
								{
									countryId = country.countryId;
									cityCount = country.cities.size();
									break;
								}
								cityNum++;
							}
						}

						// countryId is set only on a match, so the outer loop stops at that
						// country. If no country holds the city, countryId stays null and
						// auto-scroll starts at row 0.
						if (countryId != null)
						{
							break;
						}

						countryPos++;
					}

					if (countryId != null)
					{
						RecyclerView recyclerView = countriesRecyclerView;
						if (recyclerView != null)
						{
							recyclerView.scrollToPosition(countryPos);

							int screenOrientation = getResources().getConfiguration().orientation;
							Handler handler = new Handler();
							// Wait for the RecyclerView scroll before operating with the view holder
							handler.postDelayed(new AutoScrollRunnable(this, cityNum, countryPos, screenOrientation, cityCount, handler), 100);
						}
						return;
					}

					startAutoScroll(0);
					return;
				}

				// Choose the visitor's country from the last known location
				String cachedCountry = AppPreferences.instance.sharedPreferences.getString("country_at_start", null);

				if (cachedCountry == null)
				{
					try
					{
						LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
						Geocoder gcd = new Geocoder(getApplicationContext());

						// Tries each provider's last known fix and keeps the first one that
						// geocodes to an address. The country code is cached in country_at_start
						// so later launches skip the lookup; a missing permission or a geocoder
						// failure just leaves it null.
						for (String provider : locationManager.getAllProviders())
						{
							Location lastKnownLocation = locationManager.getLastKnownLocation(provider);

							if (lastKnownLocation != null)
							{
								try
								{
									List<Address> addresses = gcd.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);
									if (addresses != null && addresses.size() > 0)
									{
										cachedCountry = addresses.get(0).getCountryCode();
										break;
									}
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					catch (Exception e)
					{
					}

					if (cachedCountry != null)
					{
						AppPreferences.instance.sharedPreferences.edit().putString("country_at_start", cachedCountry).apply();
					}
				}

				if (cachedCountry != null)
				{
					// Maps the geocoded two-letter code to a country id from countryGroups; any
					// code not listed leaves countryId null.
					countryDestinationIds.put("AT", "5819922c45cee35a781ed0c1");
					countryDestinationIds.put("BE", "5d3feab5caa6100a6ca9ceeb");
					countryDestinationIds.put("GB", "5819922c45cee35a781ed0bc");
					countryDestinationIds.put("HU", "5d3feb44caa6100a6ca9ceec");
					countryDestinationIds.put("DE", "5819922c45cee35a781ed0c2");
					countryDestinationIds.put("GR", "5db6b0d09ad890771a2ff5f3");
					countryDestinationIds.put("DK", "5819922c45cee35a781ed0c8");
					countryDestinationIds.put("ES", "5819922c45cee35a781ed0bf");
					countryDestinationIds.put("IT", "5819922c45cee35a781ed0be");
					countryDestinationIds.put("NL", "5819922c45cee35a781ed0c4");
					countryDestinationIds.put("NO", "5819922c45cee35a781ed0c9");
					countryDestinationIds.put("PT", "5819922c45cee35a781ed0c0");
					countryDestinationIds.put("RU", "5819922c45cee35a781ed0c3");
					countryDestinationIds.put("TR", "5819922c45cee35a781ed0ca");
					countryDestinationIds.put("FI", "5819922c45cee35a781ed0c6");
					countryDestinationIds.put("FR", "5819922c45cee35a781ed0bd");
					countryDestinationIds.put("CZ", "5819922c45cee35a781ed0c5");
					countryDestinationIds.put("CH", "58199654b9f86b37c18b5981");
					countryDestinationIds.put("SE", "5819922c45cee35a781ed0c7");

					countryId = (String) countryDestinationIds.get(cachedCountry);
				}

				// i becomes the row of the matching country; both row 0 and no match start
				// auto-scroll at 0.
				boolean countryFound = false;
				int i = 0;
				if (countryId != null)
				{
					for (String key : countryGroups.keySet())
					{
						if (countryId.equals(key))
						{
							countryFound = true;
							break;
						}
						i++;
					}
				}

				if (countryFound && i > 0)
				{
					startAutoScroll(i);
				}
				else
				{
					startAutoScroll(0);
				}
			}
		}
	}

	/**
	 * Show the current cities list from the cache
	 */
	public final void showCachedCities()
	{
		// Fallback for a failed places request. It regroups the cities already in AppData the same
		// way showCitiesList does and shows them with a wrong-response toast; when AppData has no
		// cities, nothing changes.
		List<City> cities = AppData.getInstance().getCitiesInfo();

		if (cities != null && !cities.isEmpty())
		{
			countryGroups.clear();

			for (City city : cities)
			{
				city.setUnionId(null);

				if (!countryGroups.containsKey(city.getCountryId()))
				{
					Country tmpCountry = new Country();
					tmpCountry.countryId = city.getCountryId();
					tmpCountry.countryName = city.getCountryName();
					if (tmpCountry.cities == null)
					{
						ArrayList<City> cities2 = new ArrayList<>();
						cities2.add(city);
						tmpCountry.cities = cities2;
					}
					else
					{
						tmpCountry.cities.add(city);
					}
					countryGroups.put(city.getCountryId(), tmpCountry);
				}
				else
				{
					Country tmpCountry = countryGroups.get(city.getCountryId());

					if (tmpCountry.cities == null)
					{
						ArrayList<City> cities2 = new ArrayList<>();
						cities2.add(city);
						tmpCountry.cities = cities2;
					}
					else
					{
						tmpCountry.cities.add(city);
					}
				}
			}

			visibleCities = new ArrayList();
			visibleCities.addAll(cities);
			countriesAdapter = new CountryListAdapter(this, countryGroups, screenSizeType);

			gridLayoutManager = new GridLayoutManager(this, spanCount);
			gridLayoutManager.setSmoothScrollbarEnabled(true);
			countriesRecyclerView.setLayoutManager(gridLayoutManager);

			((androidx.recyclerview.widget.SimpleItemAnimator) countriesRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

			countriesRecyclerView.setAdapter(countriesAdapter);

			countriesRecyclerView.setVisibility(View.VISIBLE);

			LinearLayout waitForInternetLL = (LinearLayout) findViewById(R.id.waitForInternetLL);
			if (waitForInternetLL != null)
			{
				waitForInternetLL.setVisibility(View.GONE);
			}

			RelativeLayout mainRL = (RelativeLayout) findViewById(R.id.mainRL);
			if (mainRL != null)
			{
				mainRL.setVisibility(View.VISIBLE);
			}

			AGActionBarActivity.showToast(getString(R.string.wrong_response));
		}
	}

	public final Map<String, String> storePartnersFromHolder(QRResponseDataHolder destinationsSearchHolder)
	{
		Map<String, String> partnersData = AGActionBarActivity.collectPartnersData(destinationsSearchHolder);

		String firstPersonalPartnerId = destinationsSearchHolder.getFirstHotelId();
		String firstPersonalPartnerTitle = destinationsSearchHolder.getFirstHotelName();
		String firstPartnerImage = destinationsSearchHolder.getFirstHotelImage();
		String firstPartnerCityId = destinationsSearchHolder.getFirstHotelDestinationId();
		String firstPartnerLanguage = destinationsSearchHolder.getFirstHotelLanguage();
		String firstPartnerLayoutViewType = destinationsSearchHolder.getFirstHotelStartpageViewType();

		if (firstPersonalPartnerId != null && !firstPersonalPartnerId.isEmpty()
			&& firstPersonalPartnerTitle != null && !firstPersonalPartnerTitle.isEmpty()
			&& firstPartnerImage != null && !firstPartnerImage.isEmpty()
			&& firstPartnerLanguage != null && !firstPartnerLanguage.isEmpty()
			&& firstPartnerCityId != null && !firstPartnerCityId.isEmpty())
		{
			if (partnersData.get(firstPersonalPartnerId) == null)
			{
				partnersData.put(firstPersonalPartnerId, StringBuilderUtils.build(firstPersonalPartnerTitle, "@@", firstPartnerLanguage, "@@", "0123456789")
					.append("@@").append(firstPartnerImage).append("@@").append(System.currentTimeMillis()).append("@@")
					.append(firstPartnerCityId).append("@@").append(AppPreferences.instance.getCurrentLanguage()).append("@@")
					.append(firstPartnerLayoutViewType).toString());

				// A newly added partner is taken out of removedPartners so it is shown again.
				Map<String, String> removedPartnersMap = AppPreferences.instance.getJsonMap("removedPartners");
				removedPartnersMap.remove(firstPersonalPartnerId);
				AppPreferences.instance.putJsonMap(removedPartnersMap, "removedPartners");

				AppPreferences.instance.putJsonMap(partnersData, "partnersData");
			}

			// Recorded as the first download partner even when the record already existed.
			AppPreferences.instance.setFirstDownloadPartner(firstPersonalPartnerId);

			String galleryFontColor = destinationsSearchHolder.getFirstHotelGalleryFontColor();
			if (galleryFontColor != null)
			{
				AppPreferences.instance.setFirstDownloadPartnerFontColor(galleryFontColor);
			}

			String galleryGradientBGColor = destinationsSearchHolder.getFirstHotelGradientBGColor();
			if (galleryGradientBGColor != null)
			{
				AppPreferences.instance.setFirstDownloadPartnerBgColor(galleryGradientBGColor);
			}
		}

		return partnersData;
	}

	/**
	 * Server request callback
	 */
	@Override
	@SuppressLint("LongLogTag")
	public final void onPostExecute(ResponseHolder<Object> response, String taskTag)
	{
		// Dispatches every request reply by tag, and also the cached list that loadStartPageData
		// delivers as 'placesRequest'. countryGroups is created on the first callback because
		// showCitiesList and showCachedCities clear it and refill it.
		if (countryGroups == null)
		{
			countryGroups = new LinkedHashMap<>();
		}
		RelativeLayout spinner;

		// A failed places request falls back to the cached cities before the generic error
		// handling below runs.
		if (taskTag.equals("placesRequest") && (response == null || response.getResponseCode() != null || response.getResponse() == null))
		{
			showCachedCities();
			return;
		}

		// For other tags, a null reply, an error code or an empty payload ends with a toast and a
		// hidden spinner; only the error-code case also releases goToCityInProgress.
		if (response == null)
		{
			AGActionBarActivity.showToast(getString(R.string.wrong_response));
			spinner = (RelativeLayout) findViewById(R.id.spinnerRL);
			if (spinner != null)
			{
				spinner.setVisibility(View.GONE);
			}
			return;
		}

		if (response.getResponseCode() != null)
		{
			AGActionBarActivity.showToast(getString(R.string.wrong_response));
			spinner = (RelativeLayout) findViewById(R.id.spinnerRL);
			if (spinner != null)
			{
				spinner.setVisibility(View.GONE);
			}

			goToCityInProgress = false;
			return;
		}

		if (response.getResponse() == null)
		{
			AGActionBarActivity.showToast(getString(R.string.wrong_response));
			spinner = (RelativeLayout) findViewById(R.id.spinnerRL);
			if (spinner != null)
			{
				spinner.setVisibility(View.GONE);
			}
			return;
		}

		if (taskTag.equals("placesRequest"))
		{
			showCitiesList((CitiesContainer) response.getResponse());
			return;
		}

		if (taskTag.equals("G_C"))
		{
			QRResponseDataHolder destinationDataHolder = (QRResponseDataHolder) response.getResponse();
			// The reply is used only while pendingCityId and pendingDestinationId name the same
			// city, so a stale confirmation for another selection is dropped.
			String destinationJustSelected = pendingCityId;
			if (destinationJustSelected != null && destinationJustSelected.equals(pendingDestinationId) && destinationDataHolder != null)
			{
				// Filters, update timers, the subdestination, the last page and the ads of the
				// previous city are reset before the new city is stored.
				AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
				AppData.getInstance().setMapOfNodeFilters(null);
				AppData.getInstance().setMapFilter(null);

				AppData.getInstance().clearAppDataUpdateHandler();

				AppData.getInstance().stopAppDataUpdate();
				AppData.getInstance().setTimeOfLastCall(0);
				AppData.getInstance().setTimeOfLastCheckOfDbTimestamp(0);
				AppData.getInstance().setTimeOfLastCycle(0);

				AppData.getInstance().setCurrentSubdestinationId(null);

				AppPreferences.instance.setLastPageId(null);
				AdsManager.reset();

				// This is the record that onSubsystemsReady reads back, comparing its field 5 with
				// the current language.
				String realParamsOfDestination = destinationDataHolder.getDestinationName()
					+ "@@"
					+ destinationDataHolder.getDestinationLanguage().toString()
					+ "@@"
					+ destinationDataHolder.getDestinationPassword()
					+ "@@"
					+ destinationDataHolder.getDestinationImage()
					+ "@@"
					+ destinationDataHolder.getUserStayId()
					+ "@@"
					+ AppPreferences.instance.getCurrentLanguage();

				Map<String, String> destData = AppPreferences.instance.getJsonMap("citiesData");

				destData.put(destinationDataHolder.getDestinationId(), realParamsOfDestination);
				AppPreferences.instance.putJsonMap(destData, "citiesData");

				AppPreferences.instance.setDestinationId(destinationDataHolder.getDestinationId());

				AppData.cachingFinished = false;

				// Reset the filter in the current session
				AppData.clearFilter();

				AppPreferences.instance.setRealDestinationName(destinationDataHolder.getDestinationName());

				AppPreferences.instance.setDestinationLanguage(destinationDataHolder.getDestinationLanguage().toString());
				AppPreferences.instance.setDestinationPassword(destinationDataHolder.getDestinationPassword());
				AppPreferences.instance.setDestinationImage(destinationDataHolder.getDestinationImage());

				AGActionBarActivity.collectPartnersData(destinationDataHolder);

				String firstPersonalPartnerId = destinationDataHolder.getFirstHotelId();
				String firstPersonalPartnerTitle = destinationDataHolder.getFirstHotelName();
				String firstPartnerImage = destinationDataHolder.getFirstHotelImage();
				String firstPartnerCityId = destinationDataHolder.getFirstHotelDestinationId();
				String firstPartnerLanguage = destinationDataHolder.getFirstHotelLanguage();
				String firstPartnerLayoutViewType = destinationDataHolder.getFirstHotelStartpageViewType();
				String partnerStartpageImageSize = destinationDataHolder.getFirstHotelStartpageImageSize();

				// Same record as in storePartnersFromHolder, with the start-page image size
				// appended as a ninth field.
				if (firstPersonalPartnerId != null && !firstPersonalPartnerId.isEmpty()
					&& firstPersonalPartnerTitle != null && !firstPersonalPartnerTitle.isEmpty()
					&& firstPartnerImage != null && !firstPartnerImage.isEmpty()
					&& firstPartnerLanguage != null && !firstPartnerLanguage.isEmpty()
					&& firstPartnerCityId != null && !firstPartnerCityId.isEmpty())
				{
					// Save the partner history for hotel redirection
					Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
					if (partnersData.get(firstPersonalPartnerId) == null)
					{
						partnersData.put(firstPersonalPartnerId, StringBuilderUtils.build(firstPersonalPartnerTitle, "@@", firstPartnerLanguage, "@@", "0123456789")
							.append("@@").append(firstPartnerImage).append("@@")
							.append(System.currentTimeMillis()).append("@@").append(firstPartnerCityId)
							.append("@@").append(AppPreferences.instance.getCurrentLanguage()).append("@@")
							.append(firstPartnerLayoutViewType).append("@@")
							.append(partnerStartpageImageSize).toString());

						Map<String, String> removedPartnersMap = AppPreferences.instance.getJsonMap("removedPartners");
						removedPartnersMap.remove(firstPersonalPartnerId);
						AppPreferences.instance.putJsonMap(removedPartnersMap, "removedPartners");

						AppPreferences.instance.putJsonMap(partnersData, "partnersData");
					}

					AppPreferences.instance.setFirstDownloadPartner(firstPersonalPartnerId);

					// Font and background color of the gallery
					String galleryFontColor = destinationDataHolder.getFirstHotelGalleryFontColor();
					if (galleryFontColor != null)
					{
						AppPreferences.instance.setFirstDownloadPartnerFontColor(galleryFontColor);
					}

					String galleryGradientBGColor = destinationDataHolder.getFirstHotelGradientBGColor();
					if (galleryGradientBGColor != null)
					{
						AppPreferences.instance.setFirstDownloadPartnerBgColor(galleryGradientBGColor);
					}
				}
				else if (AppPreferences.instance.getFirstDownloadPartner() != null && !AppPreferences.instance.getFirstDownloadPartner().equals("noFDPForever") && (firstPersonalPartnerId == null || firstPersonalPartnerId.isEmpty()))
				{
					// 'noFDPForever' marks that no first download partner applies. After this
					// block and the next one, the stored value is non-null unless a hotel has been
					// entered.
					AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
				}

				// No download partner and no hotel entered
				if (AppPreferences.instance.getFirstDownloadPartner() == null && AppPreferences.instance.getHotelId() == null)
				{
					AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
				}

				AppPreferences.instance.setStayId(destinationDataHolder.getUserStayId());

				AppData.getInstance().setWasContainerUpdated(false);

				// App data is filled on a fresh HandlerThread while the enter activity opens in a
				// cleared task.
				FillAppDataRunnable fillDataTask = new FillAppDataRunnable();
				HandlerThread workerThread = new HandlerThread(createRandomSuffix());

				workerThread.start();
				new Handler(workerThread.getLooper()).post(fillDataTask);

				AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

				Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoHotelAndCityEnterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Bundle data = new Bundle();
				data.putBoolean("startGetFullCouchJson", true);
				intent.putExtras(data);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
			return;
		}

		// Anonymous registration finished. The token and user id are stored and user messages are
		// subscribed. The saved intent then continues with the scanner, the pending destination,
		// or the list with its partner history.
		if (taskTag.equals("R_A"))
		{
			HotelInfoPreferences.storeToken(((TokenHolder) response.getResponse()).getToken());
			HotelInfoPreferences.storeUserId(((TokenHolder) response.getResponse()).getUserId());
			// Subscribing to the personal notifications
			try
			{
				FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
			}
			catch (Exception e)
			{
				e.toString();
			}
			if (launchedFromQrScan)
			{
				startActivity(new Intent(HotelInfoStartPageActivity.this, HotelInfoQRScanActivity.class));
			}
			else if (pendingDestinationId != null && !pendingDestinationId.isEmpty())
			{
				confirmDestination(pendingDestinationId);
			}
			else
			{
				QRResponseDataHolder destinationsSearchHolder = ((TokenHolder) response.getResponse()).getDownloadPartners();
				if (destinationsSearchHolder != null && destinationsSearchHolder.getDownloadPartnerHistory() != null && !destinationsSearchHolder.getDownloadPartnerHistory().isEmpty())
				{
					updateBottomBar(storePartnersFromHolder(destinationsSearchHolder));
				}
				// Now that a token exists, loadStartPageData takes its list path instead of
				// registering again.
				loadStartPageData();
			}

			// Cleared only after the follow-up has started. goToDestination would have ignored
			// calls until now, which is why confirmDestination is called directly above.
			requestInProgress = false;
			return;
		}

		// Partner history reply: the partners are stored and shown in the bottom bar.
		if (taskTag.equals("getLoadDates"))
		{
			updateBottomBar(storePartnersFromHolder((QRResponseDataHolder) response.getResponse()));
			return;
		}

		// Reply of LastMobileAppQueryTask. A remembered query is replayed as a footprint, node,
		// POI or favorite-point link; otherwise a reported destination is opened after the cities
		// are refreshed; with neither, the list is shown.
		if (taskTag.equals("C_C_H"))
		{
			QRResponseDataHolder destinationDataHolder = (QRResponseDataHolder) response.getResponse();
			String hotelId = destinationDataHolder.getHotelId();
			String destinationId = destinationDataHolder.getDestinationId();
			String query = destinationDataHolder.getQuery();

			if (query != null)
			{
				try
				{
					if (query.contains("footprint_"))
					{
						// The activity restarts with the same intent before the footprint is
						// stored and the visitors page opens.
						Intent intent = getIntent();
						finish();
						startActivity(intent);

						FootprintHelper.storeFootprintQR(query);
						openMyVisitors();
						return;
					}

					if (query.contains("destination_") && query.contains("node_"))
					{
						handleDestinationNodeLink(query);
					}
					else if (query.contains("destination_") && query.contains("poi_"))
					{
						handlePoiLink(query);
					}
					else
					{
						// Any other query is treated as a favorite point. The dialog decides what
						// happens next, so there is no restart here.
						showCreateFavoritePointDialog(query);
						return;
					}

					Intent intent = getIntent();
					finish();
					startActivity(intent);
					return;
				}
				catch (Exception e)
				{
					TextView agreeTv = (TextView) findViewById(R.id.agree_conditions);
					if (agreeTv != null && !openedFromMenu)
					{
						agreeTv.setVisibility(View.VISIBLE);
					}
				}
			}
			else if (destinationId == null)
			{
				TextView agreeTv = (TextView) findViewById(R.id.agree_conditions);
				if (agreeTv != null && !openedFromMenu)
				{
					agreeTv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				try
				{
					// Unlike the first-run request, an empty scanned set leaves the id array
					// empty.
					StringBuilder citiesIdList = new StringBuilder();
					citiesIdList.append("{\"withDestinationIds\": [");

					try
					{
						int i = 0;
						for (String cityId : ((HashMap<String, String>) AppPreferences.instance.getJsonMap("scannedCities")).keySet())
						{
							if (i > 0)
							{
								citiesIdList.append(",");
							}
							citiesIdList.append("\"");
							citiesIdList.append(cityId);
							citiesIdList.append("\"");

							i++;
						}
					}
					catch (Exception e)
					{
						// If building the query fails, it starts over with no ids.
						citiesIdList = new StringBuilder();
						citiesIdList.append("{\"withDestinationIds\": [");
					}
					citiesIdList.append("], \"getActive\":\"true\"}");

					pendingCityId = destinationId;
					if (hotelId != null)
					{
						pendingHotelId = hotelId;
					}

					startTaskSafe(new CitiesDownloadTask(), citiesIdList.toString(), "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL");
					return;
				}
				catch (Exception e)
				{
					TextView agreeTv = (TextView) findViewById(R.id.agree_conditions);
					if (agreeTv != null && !openedFromMenu)
					{
						agreeTv.setVisibility(View.VISIBLE);
					}
				}
			}

			loadStartPageData();
			return;
		}

		// Same as the destination path of C_C_H. Without a destination, or on failure, the device
		// registers again under R_A_2.
		if (taskTag.equals("C_C_H_P_G"))
		{
			QRResponseDataHolder destinationDataHolder = (QRResponseDataHolder) response.getResponse();
			String hotelId = destinationDataHolder.getHotelId();
			String destinationId = destinationDataHolder.getDestinationId();

			if (destinationId != null)
			{
				try
				{
					StringBuilder citiesIdList = new StringBuilder();
					citiesIdList.append("{\"withDestinationIds\": [");

					try
					{
						int i = 0;
						for (String cityId : ((HashMap<String, String>) AppPreferences.instance.getJsonMap("scannedCities")).keySet())
						{
							if (i > 0)
							{
								citiesIdList.append(",");
							}
							citiesIdList.append("\"");
							citiesIdList.append(cityId);
							citiesIdList.append("\"");

							i++;
						}
					}
					catch (Exception e)
					{
						citiesIdList = new StringBuilder();
						citiesIdList.append("{\"withDestinationIds\": [");
					}
					citiesIdList.append("], \"getActive\":\"true\"}");

					pendingCityId = destinationId;
					if (hotelId != null)
					{
						pendingHotelId = hotelId;
					}

					startTaskSafe(new CitiesDownloadTask(), citiesIdList.toString(), "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL");
					return;
				}
				catch (Exception e)
				{
					Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
					String deviceId = AppState.getDeviceId();
					if (deviceId == null)
					{
						AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
						return;
					}
					startTask(new RegisterAnonymTask(), new DeviceForm(deviceId), "R_A_2");
					return;
				}
			}

			String deviceId = AppState.getDeviceId();
			if (deviceId != null)
			{
				startTask(new RegisterAnonymTask(), new DeviceForm(deviceId), "R_A_2");
				return;
			}
			AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
			return;
		}

		// Cities downloaded and cached: with a pending hotel the partner page opens, otherwise the
		// pending city is confirmed. With no pending city the list is shown.
		if (taskTag.equals("PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL"))
		{
			if (pendingCityId != null)
			{
				CitiesContainer citiesContainer = (CitiesContainer) response.getResponse();
				citiesContainer.setLanguage(AppPreferences.instance.getCurrentLanguage());
				AppData.getInstance().setCitiesInfo(citiesContainer);

				if (pendingHotelId != null)
				{
					openPartnerActivity(pendingCityId, pendingHotelId);
				}
				else
				{
					pendingDestinationId = pendingCityId;
					goToDestination(pendingCityId);
				}
				return;
			}

			TextView agreeTv = (TextView) findViewById(R.id.agree_conditions);
			if (agreeTv != null && !openedFromMenu)
			{
				agreeTv.setVisibility(View.VISIBLE);
			}

			loadStartPageData();
			return;
		}

		// The background cache refresh from loadStartPageData finished. Only the app update check
		// follows; the list on screen is not rebuilt.
		if (taskTag.equals("PUT_ONLY_IN_CASH"))
		{
			checkAppUpdate();
			return;
		}

		// Reply carrying a destination id and language. The city database 'city_<id>_<language>'
		// (for example 'city_C1_en') is loaded on a new HandlerThread; empty values show not-found
		// and release goToCityInProgress.
		if (taskTag.equals("G_C_2"))
		{
			QRResponseDataHolder destinationDataHolder = (QRResponseDataHolder) response.getResponse();
			String destinationLanguage = destinationDataHolder.getDestinationLanguage().toString();
			String platformsItCatalog = destinationDataHolder.getDestinationId();
			if (!destinationLanguage.isEmpty() && !platformsItCatalog.isEmpty())
			{
				String realCacheFileDbName = "city_" + platformsItCatalog + "_" + destinationLanguage;

				// Load the city database in a separate thread
				HotelLiteDbLoadTask task = new HotelLiteDbLoadTask(HotelInfoStartPageActivity.this, realCacheFileDbName, platformsItCatalog);

				HandlerThread workerThread = new HandlerThread(createRandomSuffix());

				workerThread.start();
				new Handler(workerThread.getLooper()).post(task);
				return;
			}

			AGActionBarActivity.showToast(getString(R.string.object_not_found));
			spinner = (RelativeLayout) findViewById(R.id.spinnerRL);
			if (spinner != null)
			{
				spinner.setVisibility(View.GONE);
				spinner.setAlpha(1);
			}

			goToCityInProgress = false;
			return;
		}

		// Registration followed by opening the most recent partner, or the animated intro when
		// there is no history or opening it fails.
		if (taskTag.equals("R_A_2"))
		{
			HotelInfoPreferences.storeToken(((TokenHolder) response.getResponse()).getToken());
			HotelInfoPreferences.storeUserId(((TokenHolder) response.getResponse()).getUserId());
			// Subscribing to the personal notifications
			try
			{
				FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
			}
			catch (Exception e)
			{
				e.toString();
			}

			QRResponseDataHolder destinationsSearchHolder = ((TokenHolder) response.getResponse()).getDownloadPartners();
			if (destinationsSearchHolder != null && destinationsSearchHolder.getDownloadPartnerHistory() != null && !destinationsSearchHolder.getDownloadPartnerHistory().isEmpty())
			{
				try
				{
					openLatestPartner(storePartnersFromHolder(destinationsSearchHolder));
					return;
				}
				catch (Exception e)
				{
					Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
				}
			}

			openActivityNode(".AnimatedIntroActivity", null);
			overridePendingTransition(0, R.anim.alpha_disappear);
			finish();
			return;
		}

		if (taskTag.equals("R_A_3"))
		{
			// Set first run off, to not go to the anonymous QR scan page after a false network error
			AppPreferences.instance.setFirstRun(false);

			HotelInfoPreferences.storeToken(((TokenHolder) response.getResponse()).getToken());
			HotelInfoPreferences.storeUserId(((TokenHolder) response.getResponse()).getUserId());

			openActivityNode(".green.GreenLaunchPageActivity", null);
			overridePendingTransition(0, R.anim.alpha_disappear);
			finish();
			return;
		}

		// Unknown tags end with the generic error toast.
		AGActionBarActivity.showToast(getString(R.string.wrong_response));
		spinner = (RelativeLayout) findViewById(R.id.spinnerRL);
		if (spinner != null)
		{
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Emits one country marker for each run of consecutive cities with the same country id, so the
	 * list must be grouped by country. Example: [a(AT), b(AT), c(BE)] gives AT with names {a, b}
	 * at i = 2, then BE with {c} at the last index. Without a countryCoordinates entry, the marker
	 * sits at the location of the run's last city.
	 */
	public final void addCountriesToMap()
	{
		List<City> cities = AppData.getInstance().getCitiesInfo();
		HashSet<String> cityNames = new HashSet<>();
		HashSet<LatLng> cityLocations = new HashSet<>();
		String prevCountryId = "";
		for (int i = 0; i < cities.size(); i++)
		{
			try
			{
				City city = cities.get(i);

				if (!city.getCountryId().equals(prevCountryId) && i > 0)
				{
					Country country = new Country();
					country.countryId = prevCountryId;
					City prevCity = cities.get(i - 1);
					country.countryName = prevCity.getCountryName();
					if (countryCoordinates.containsKey(prevCountryId))
					{
						country.latLng = (LatLng) countryCoordinates.get(prevCountryId);
					}
					else
					{
						country.latLng = new LatLng(prevCity.getLocation().getLat(), prevCity.getLocation().getLng());
					}
					// Copies go to the marker because both sets are cleared and reused for the
					// next country.
					HashSet<String> strings = new HashSet<>();
					for (String name : cityNames)
					{
						strings.add(name);
					}
					country.cityNames = strings;
					HashSet<LatLng> latLngs = new HashSet<>();
					for (LatLng coord : cityLocations)
					{
						latLngs.add(coord);
					}
					country.cityLocations = latLngs;
					destinationMapView.addCountryMarker(country);
					cityNames.clear();
					cityNames.add(city.getName());
					cityLocations.clear();
				}
				else
				{
					cityNames.add(city.getName());
				}
				cityLocations.add(city.getLocation());

				prevCountryId = city.getCountryId();

				if (i == cities.size() - 1)
				{
					Country country = new Country();
					country.countryId = prevCountryId;
					country.countryName = city.getCountryName();
					if (countryCoordinates.containsKey(prevCountryId))
					{
						country.latLng = (LatLng) countryCoordinates.get(prevCountryId);
					}
					else
					{
						country.latLng = new LatLng(city.getLocation().getLat(), city.getLocation().getLng());
					}
					HashSet<String> strings = new HashSet<>();
					for (String name : cityNames)
					{
						strings.add(name);
					}
					country.cityNames = strings;
					HashSet<LatLng> latLngs = new HashSet<>();
					for (LatLng coord : cityLocations)
					{
						latLngs.add(coord);
					}
					country.cityLocations = latLngs;
					destinationMapView.addCountryMarker(country);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Confirms a destination when a token and user id exist. Otherwise it registers anonymously
	 * under R_A and stores the id, so the R_A callback confirms it. Calls are ignored while a
	 * registration is pending.
	 */
	public final void goToDestination(String destinationId)
	{
		try
		{
			if (requestInProgress)
			{
				return;
			}
			if (!HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty())
			{
				confirmDestination(destinationId);
			}
			else
			{
				String deviceId = AppState.getDeviceId();
				if (deviceId != null)
				{
					DeviceForm form = new DeviceForm(deviceId);
					requestInProgress = true;
					pendingDestinationId = destinationId;
					startTaskSafe(new RegisterAnonymTask(), form, "R_A");
				}
				else
				{
					AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
				}
			}
		}
		catch (Exception e)
		{
			Logger.error("HotelInfoStartPageActivity", "Exception!!! ", e);
		}
	}

	/**
	 * Parses '<type>_<destId>_<base64 name>_<lat>_<lng>' after turning 'dash' into '-'.
	 * 'underscore' is restored in the name field only after splitting, since a literal '_' there
	 * would split the field. Yes stores a favorite POI and confirms the destination; No finishes
	 * and reopens the start page.
	 */
	public final void showCreateFavoritePointDialog(String query)
	{
		String[] queryParams = query.replace("dash", "-").split("_");
		String destinationId = queryParams[1];
		String customParamsBase64String = queryParams[2].replace("underscore", "_");
		int decoderFlags = BitmapDecoder.decodeFlags;
		byte[] customParams = Base64.decode(customParamsBase64String, Base64.URL_SAFE | Base64.NO_WRAP);
		String pointName = new String(customParams, Charset.forName("UTF-8"));

		// The link puts lat before lng, while createAGPoi takes lng first.
		double lat = Double.parseDouble(queryParams[3]);
		double lng = Double.parseDouble(queryParams[4]);

		AlertDialogBuilder.instance.buildWithTwoButtons(this,
			getString(R.string.create_favorite_point),
			getString(R.string.create_favorite_point) + " " + pointName + "?",
			getString(R.string.answer_yes), getString(R.string.answer_no),
			(dialog, which) -> {
				PoiItem agPoi = FavoritesHelper.createAGPoi(lng, lat, pointName);
				AppData.getInstance().setFavoritePoiFromLink(agPoi);
				pendingCityId = destinationId;
				pendingDestinationId = destinationId;
				goToDestination(destinationId);
			}, (dialog, which) -> {
				finish();
				openActivityNode(".hotels.HotelInfoStartPageActivity", null);
			}, R.layout.alert_dialog).show();
	}

	/**
	 * Parses the node link query into destination, node, lat, lng and zoom. The coordinates are
	 * stored only as a pair, and the zoom plus the raw query only when coordinates are present.
	 * The node id goes to AppData before the destination is confirmed.
	 */
	public final void handleDestinationNodeLink(String query)
	{
		String allQueryParams = query.replace("dash", "-");
		Map<String, String> params = BitmapDecoder.parseQuery(allQueryParams);

		if (params != null)
		{
			String destId = params.get("destination");
			String nodeId = params.get("node");
			String lat = params.get("lat");
			String lng = params.get("lng");
			String zoom = params.get("zoom");

			if (lat != null && lng != null)
			{
				AppPreferences.instance.setStoredLatitude(Float.parseFloat(lat));
				AppPreferences.instance.setStoredLongitude(Float.parseFloat(lng));

				if (zoom != null)
				{
					AppPreferences preferences = AppPreferences.instance;
					int zoomLevel = Integer.parseInt(zoom);
					// commit writes synchronously, so the zoom is on disk before the confirmation
					// starts.
					preferences.sharedPreferences.edit().putInt("stored_zoom", zoomLevel).commit();
					AppPreferences.instance.setString("startedFromLink", allQueryParams);
				}
			}

			AppData.getInstance().setNodeIdFromLink(nodeId);

			pendingCityId = destId;
			pendingDestinationId = destId;
			goToDestination(destId);
		}
	}

	/**
	 * With a stored first download partner, field 5 of its record gives the city; 'noFDPForever',
	 * or any id without a record, yields no city. Otherwise every record becomes a
	 * PartnerHistoryData with its load time (field 4) and city (field 5); they are sorted with
	 * HotelLoadDateComparator and reversed, and the first is taken. Without both ids the animated
	 * intro opens.
	 */
	public final void openLatestPartner(Map<String, String> partnersData)
	{
		String partnerId = AppPreferences.instance.getFirstDownloadPartner();
		String cityId;
		if (partnerId != null)
		{
			String data = partnersData.get(partnerId);
			if (data != null)
			{
				cityId = data.split("@@")[5];
			}
			else
			{
				cityId = null;
			}
		}
		else
		{
			ArrayList<PartnerHistoryData> partners = new ArrayList<>();
			for (String id : partnersData.keySet())
			{
				String data = partnersData.get(id);
				if (data != null)
				{
					String[] dataSplit = data.split("@@");
					PartnerHistoryData historyData = new PartnerHistoryData();
					historyData.setId(id);
					historyData.setHotelLoadDate(Long.parseLong(dataSplit[4]));
					historyData.setCityId(dataSplit[5]);
					partners.add(historyData);
				}
			}
			// Sort partners by load date
			Collections.sort(partners, HotelLoadDateComparator.INSTANCE);

			if (!partners.isEmpty())
			{
				Collections.reverse(partners);
				partnerId = partners.get(0).getId();
				cityId = partners.get(0).getCityId();
			}
			else
			{
				cityId = null;
				partnerId = null;
			}
		}

		if (partnerId != null && cityId != null)
		{
			openPartnerActivity(cityId, partnerId);
		}
		else
		{
			openActivityNode(".AnimatedIntroActivity", null);
			overridePendingTransition(0, R.anim.alpha_disappear);
			finish();
		}
	}

	/**
	 * Shows the city list. With a token and user id, or when offline, it styles the buttons and
	 * then loads placesCache.json into the list and refreshes it in the background, or downloads
	 * the list directly, or waits for a connection. Online without a token, it registers
	 * anonymously under R_A, and that callback calls this method again.
	 */
	public final void loadStartPageData()
	{
		boolean tokenIsEmpty = HotelInfoPreferences.getToken().isEmpty();
		int i = 0;
		if (!tokenIsEmpty && !HotelInfoPreferences.getUserId().isEmpty() || !AppState.isConnectionUsable())
		{
			AppPreferences.instance.sharedPreferences.getBoolean("is_subscribed_on_all_personal_notifications", false);
			AppPreferences.instance.getHotelId();

			try
			{
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					if (openedFromMenu)
					{
						// From the menu in portrait, the map button fills the row, with text of
						// 18, 24 or 26 sp for screen types 0, 1 and 2.
						CardView mapCardView = (CardView) findViewById(R.id.buttonShowOnMapCV);
						if (mapCardView != null)
						{
							((LinearLayout.LayoutParams) mapCardView.getLayoutParams()).weight = 1;

							TextView buttonShowOnMapTV = (TextView) findViewById(R.id.buttonShowOnMapTV);
							if (screenSizeType == 0)
							{
								buttonShowOnMapTV.setTextSize(18);
							}
							if (screenSizeType == 1)
							{
								buttonShowOnMapTV.setTextSize(24);
							}
							if (screenSizeType == 2)
							{
								buttonShowOnMapTV.setTextSize(26);
							}
						}
					}
					else if (screenSizeType == 0)
					{
						if ((CardView) findViewById(R.id.buttonPleaseScanCV) != null)
						{
							TextView buttonPleaseScanTV = (TextView) findViewById(R.id.buttonPleaseScanTV);

							String buttonPleaseScanText = getResources().getString(R.string.qr_code_scan_title_4);

							if (buttonPleaseScanText.length() > 39)
							{
								buttonPleaseScanTV.setTextSize(12);
							}
							buttonPleaseScanTV.setText(buttonPleaseScanText);
							buttonPleaseScanTV.invalidate();
						}
					}
					else if (screenSizeType == 1)
					{
						CardView buttonPleaseScanCV = (CardView) findViewById(R.id.buttonPleaseScanCV);
						if (buttonPleaseScanCV != null)
						{
							((LinearLayout.LayoutParams) buttonPleaseScanCV.getLayoutParams()).weight = 0.66f;

							buttonPleaseScanCV.invalidate();
						}
					}
				}
				else
				{
					CardView buttonShowOnMapCV = (CardView) findViewById(R.id.buttonShowOnMapCV);
					if (openedFromMenu)
					{
						((LinearLayout.LayoutParams) buttonShowOnMapCV.getLayoutParams()).width = displayMetrics.heightPixels / 2;
						if (screenSizeType == 2)
						{
							((LinearLayout.LayoutParams) buttonShowOnMapCV.getLayoutParams()).width = (int) (displayMetrics.heightPixels / 1.5f);
						}
						buttonShowOnMapCV.invalidate();

						TextView buttonShowOnMapTV = (TextView) findViewById(R.id.buttonShowOnMapTV);
						if (screenSizeType == 0)
						{
							buttonShowOnMapTV.setTextSize(16);
						}
						if (screenSizeType == 1)
						{
							buttonShowOnMapTV.setTextSize(22);
						}
						if (screenSizeType == 2)
						{
							buttonShowOnMapTV.setTextSize(26);
						}

						buttonShowOnMapTV.invalidate();
					}
				}
			}
			catch (Exception e)
			{
				Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
			}

			// Country centres for the country markers that addCountriesToMap places, keyed by
			// country id.
			countryCoordinates.put("5819922c45cee35a781ed0bf", new LatLng(39.533641, -4.934691));
			countryCoordinates.put("5819922c45cee35a781ed0c0", new LatLng(40.22565, -8.050795));
			countryCoordinates.put("5819922c45cee35a781ed0be", new LatLng(42.850719, 12.464282));
			countryCoordinates.put("5819922c45cee35a781ed0bd", new LatLng(46.754097, 1.7623046));
			countryCoordinates.put("5819922c45cee35a781ed0ca", new LatLng(39.198165, 34.79707));
			countryCoordinates.put("5819922c45cee35a781ed0c3", new LatLng(55.329144, 37.661132));
			countryCoordinates.put("5819922c45cee35a781ed0c2", new LatLng(51.191875, 10.559257));
			countryCoordinates.put("5819922c45cee35a781ed0c1", new LatLng(47.419324, 13.182861));
			countryCoordinates.put("5819922c45cee35a781ed0c4", new LatLng(52.634938, 5.520168));
			countryCoordinates.put("5819922c45cee35a781ed0c8", new LatLng(55.769042, 10.419892));
			countryCoordinates.put("5819922c45cee35a781ed0c5", new LatLng(49.940166, 15.404958));
			countryCoordinates.put("58199654b9f86b37c18b5981", new LatLng(46.915621, 8.19311));

			String separator = File.separator;
			File realFile = new File(PathUtils.join(new StringBuilder().append(AppState.getStoragePath()), separator, "placesCache.json"));
			if (realFile.exists())
			{
				try
				{
					// The file is read under CITIES_MONITOR, the lock that CitiesDownloadTask
					// holds while rewriting it, and is handed to onPostExecute as a placesRequest
					// reply.
					synchronized (AppData.CITIES_MONITOR)
					{
						FileInputStream stream = new FileInputStream(realFile);

						CitiesContainer citiesContainer = ResourceProvider.getInstance().parseJson(stream, CitiesContainer.class);
						onPostExecute(new ResponseHolder<Object>(citiesContainer), "placesRequest");
					}

					// Refresh the cache in the background
					if (!wasInstanceSaved && AppState.isConnectionUsable())
					{
						// Skipped after a recreation, so a rotation does not start another
						// download. The PUT_ONLY_IN_CASH reply only rewrites the cache and checks
						// for an update.
						StringBuilder query = new StringBuilder();
						query.append("{\"withDestinationIds\": [");

						for (String cityId : ((HashMap<String, String>) AppPreferences.instance.getJsonMap("scannedCities")).keySet())
						{
							if (i > 0)
							{
								query.append(",");
							}
							query.append("\"");
							query.append(cityId);
							query.append("\"");

							i++;
						}
						query.append("], \"getActive\":\"true\"}");

						startTaskSafe(new CitiesDownloadTask(), query.toString(), "PUT_ONLY_IN_CASH");
					}
				}
				catch (FileNotFoundException e)
				{
					Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
				}
			}
			// No cache
			else if (AppState.isConnectionUsable())
			{
				StringBuilder query = new StringBuilder("{\"withDestinationIds\": [");

				for (String cityId : ((HashMap<String, String>) AppPreferences.instance.getJsonMap("scannedCities")).keySet())
				{
					if (i > 0)
					{
						query.append(",");
					}
					query.append("\"");
					query.append(cityId);
					query.append("\"");

					i++;
				}
				query.append("], \"getActive\":\"true\"}");

				// No cache: the same query runs on the IO scheduler, and StartPageCitiesObserver
				// receives the result on the main thread.
				CitiesRequestCallable requestCallable = new CitiesRequestCallable(query);
				new ObservableSource<>(requestCallable)
					.subscribeOn(IoScheduler.INSTANCE)
					.observeOn(SchedulerFactory.mainThread())
					.subscribe(new StartPageCitiesObserver(this));
			}
			// No cache and no network, wait until the network becomes available
			else
			{
				// Checks the cache again under the lock in case a download wrote it in the
				// meantime; only without it does the page wait for a connection.
				synchronized (AppData.CITIES_MONITOR)
				{
					File localCacheFile = new File(AppState.getStoragePath() + separator + "placesCache.json");

					if (localCacheFile.exists())
					{
						try
						{
							AGActionBarActivity.showToast(getString(R.string.network_unavailable));

							FileInputStream stream = new FileInputStream(localCacheFile);

							CitiesContainer citiesContainer = ResourceProvider.getInstance().parseJson(stream, CitiesContainer.class);
							onPostExecute(new ResponseHolder<Object>(citiesContainer), "placesRequest");
						}
						catch (FileNotFoundException e)
						{
							Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
						}

						return;
					}
				}

				showWaitForInternet();
			}
			return;
		}

		// No token yet, so register first. pendingDestinationId and launchedFromQrScan are cleared
		// so the R_A callback falls through to the partner history and this method.
		String deviceId = AppState.getDeviceId();
		if (deviceId != null)
		{
			DeviceForm keyData = new DeviceForm(deviceId);
			requestInProgress = true;
			launchedFromQrScan = false;
			pendingDestinationId = null;
			startTask(new RegisterAnonymTask(), keyData, "R_A");
		}
		else
		{
			AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
		}
	}

	/**
	 * Swaps the list for the waiting panel and starts TaskWaitForNetwork with a fresh stamp;
	 * onAsyncTaskResult resumes loading when that task reports back.
	 */
	public final void showWaitForInternet()
	{
		LinearLayout waitForInternetLL = (LinearLayout) findViewById(R.id.waitForInternetLL);
		if (waitForInternetLL != null)
		{
			waitForInternetLL.setVisibility(View.VISIBLE);
		}

		RelativeLayout mainRL = (RelativeLayout) findViewById(R.id.mainRL);
		if (mainRL != null)
		{
			mainRL.setVisibility(View.GONE);
		}

		// For small screens make the graphic smaller
		if (displayMetrics.widthPixels / displayMetrics.density < 340)
		{
			ImageView splashImage = (ImageView) findViewById(R.id.splashImage);
			if (splashImage != null)
			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (displayMetrics.density * 100), (int) (displayMetrics.density * 100));
				layoutParams.setMargins(0, (int) (24.0f * displayMetrics.density), 0, (int) (displayMetrics.density * 10));
				splashImage.setLayoutParams(layoutParams);
			}
		}

		visibleCitiesStamp = StringConcat.withTimestamp("", SystemClock.uptimeMillis());

		new TaskWaitForNetwork(visibleCitiesStamp).execute(new String[0]);
	}

	/**
	 * Callback for a country row, where text[1] after splitting on '_' is the country id. Each row
	 * is refreshed at its position n in countryGroups order. The chosen country toggles between
	 * collapsed and expanded through its dirty flag, and others that were expanded collapse. In
	 * landscape, expanding also builds the city tile strip and preselects the first city unless
	 * the tap came from auto-scroll.
	 */
	@Override
	public final void onViewTextChosen(View view, String text)
	{
		if (view == null)
		{
			return;
		}

		boolean selectButton;
		String[] tagSplit;
		String chosenCountryId;
		int countryNumber;
		LinearLayout goToCityLL;
		ImageView prevButton;
		ImageView nextButton;
		int currentOrientation;
		float[] cityTextSizes;
		Iterator<Country> iterator;

		try
		{
			// A tap marked by auto-scroll neither stops auto-scroll nor preselects the first city;
			// the marker is cleared here.
			if (view.getTag(R.integer.aux_image_number) == null)
			{
				autoScrolling = false;
				selectButton = true;
			}
			else
			{
				view.setTag(R.integer.aux_image_number, null);
				selectButton = false;
			}

			tagSplit = text.split("_");
			chosenCountryId = tagSplit[1];

			countryNumber = countryGroups.size();

			goToCityLL = (LinearLayout) findViewById(R.id.goToCityLL);
			if (goToCityLL != null)
			{
				goToCityLL.setVisibility(View.GONE);
			}

			prevButton = (ImageView) findViewById(R.id.prevImageButton);
			nextButton = (ImageView) findViewById(R.id.nextImageButton);
			if (prevButton != null && nextButton != null)
			{
				prevButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
			}

			currentOrientation = getResources().getConfiguration().orientation;

			cityTextSizes = getCityTextSizes();

			iterator = countryGroups.values().iterator();
		}
		catch (Exception e)
		{
			Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
			return;
		}

		try
		{
			int n = 0;
			while (iterator.hasNext())
			{
				Country country = iterator.next();

				try
				{
					// Rows of other countries that were expanded are collapsed and redrawn. j runs
					// only once, so the position notified is n.
					if (!country.countryId.equals(chosenCountryId))
					{
						if (country.dirty)
						{
							country.dirty = false;
							for (int j = 0; j < 1; j++)
							{
								countriesAdapter.notifyItemChanged(countryNumber * j + n);
							}
						}
					}
					else
					{
						// A second tap on the expanded country collapses it; in landscape the tile
						// strip is emptied and its drawables are released.
						if (country.dirty)
						{
							if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								LinearLayout containerList = (LinearLayout) findViewById(R.id.imagesList);
								if (containerList != null)
								{
									// Clear old bitmaps
									for (int childNum = 0; childNum < containerList.getChildCount(); childNum++)
									{
										ImageView pictureIV = (ImageView) containerList.getChildAt(childNum).findViewById(R.id.pictureIV);
										pictureIV.setImageDrawable(null);
										pictureIV.destroyDrawingCache();
									}
									containerList.removeAllViews();
								}
							}
							country.dirty = false;
						}
						else
						{
							if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								HorizontalScrollView imagesScrollView = (HorizontalScrollView) findViewById(R.id.imagesScrollView);
								imagesScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);

								LinearLayout containerList = (LinearLayout) findViewById(R.id.imagesList);
								if (containerList != null)
								{
									// Clear old bitmaps
									for (int childNum = 0; childNum < containerList.getChildCount(); childNum++)
									{
										ImageView pictureIV = (ImageView) containerList.getChildAt(childNum).findViewById(R.id.pictureIV);
										pictureIV.setImageDrawable(null);
										pictureIV.destroyDrawingCache();
									}
									containerList.removeAllViews();
								}

								// One tile per city, tagged '<countryId>_<index>' for
								// cityClickListener; the first tile has no padding, so the strip
								// starts flush.
								LayoutInflater inflater = LayoutInflater.from(this);

								for (int j = 0; j < country.cities.size(); j++)
								{
									City city = country.cities.get(j);

									View viewItem = inflater.inflate(R.layout.city_image_list_item, null);

									CardView mainCard = (CardView) viewItem.findViewById(R.id.main_CV);

									if (j == 0)
									{
										((LinearLayout) viewItem.findViewById(R.id.city_containerLL)).setPadding(0, 0, 0, 0);
									}

									TextView cityNameTV = (TextView) viewItem.findViewById(R.id.city_nameTV);
									cityNameTV.setText(city.getName());
									cityNameTV.setTextSize(cityTextSizes[0]);

									ImageView pictureIV = (ImageView) viewItem.findViewById(R.id.pictureIV);
									pictureIV.setOnClickListener(cityClickListener);

									pictureIV.setTag(country.countryId + "_" + j);
									pictureIV.setLayoutParams(new LinearLayout.LayoutParams((int) (cityTextSizes[1] * displayMetrics.density / 0.5F), (int) (displayMetrics.density * cityTextSizes[1])));

									String logo = city.getLogo();
									if (logo != null && !logo.isEmpty())
									{
										BooleanHolder lowResView = new BooleanHolder();
										// A preloaded drawable is shown at once. The load tag
										// records whether it is the low-resolution version, and
										// auto-scroll waits for 'loaded' before tapping a tile.
										Drawable preloadedImg = AppData.getInstance().getBackgroundImageByName2(logo, null, pictureIV, true, true, true, lowResView);
										if (preloadedImg != null)
										{
											pictureIV.setImageDrawable(preloadedImg);
											pictureIV.setTag(R.integer.load_image_number, lowResView.value ? "notLoaded" : "loaded");
										}
									}

									if (containerList != null)
									{
										containerList.addView(viewItem);
									}

									ImageView gradientIV = (ImageView) viewItem.findViewById(R.id.white_contur_IV);

									// The white frame is as wide as the image and taller by the
									// tile_height dimension, for example a 160 px image plus 24 px
									// gives 184 px.
									float bottomFrameMargins = getResources().getDimension(R.dimen.tile_height);

									gradientIV.setLayoutParams(new FrameLayout.LayoutParams((int) (cityTextSizes[1] * displayMetrics.density / 0.5F), (int) (displayMetrics.density * cityTextSizes[1]) + (int) bottomFrameMargins));

									gradientIV.setVisibility(View.GONE);

									// Select the first city
									if (selectButton && j == 0 && goToCityLL != null)
									{
										if (openedFromMenu || screenSizeType == 2)
										{
											goToCityLL.setVisibility(View.VISIBLE);
										}

										cityNameTV.setTypeface(null, Typeface.BOLD);
										cityNameTV.setTextSize(cityTextSizes[0] + 2);
										cityNameTV.invalidate();

										gradientIV.setVisibility(View.VISIBLE);

										loadMainImage(city.getLogo());

										TextView goToCity_nameTV = (TextView) findViewById(R.id.selected_city_nameTV);
										if (goToCity_nameTV != null)
										{
											goToCity_nameTV.setText(city.getName());
											if (screenSizeType == 0)
											{
												int nameLength = city.getName().length();
												float textSize = 32;
												if (nameLength > 24)
												{
													textSize = 22;
												}
												goToCity_nameTV.setMaxWidth(displayMetrics.widthPixels - (int) (displayMetrics.density * 40 + (10 * displayMetrics.density + 220 * displayMetrics.density)));
												if (displayMetrics.heightPixels / displayMetrics.density < 340)
												{
													textSize = nameLength > 24 ? 20 : 26;
													if (goToCityLL.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
													{
														((ViewGroup.MarginLayoutParams) goToCityLL.getLayoutParams()).bottomMargin = 0;
													}
												}
												goToCity_nameTV.setTextSize(textSize);
											}
											else if (screenSizeType == 1)
											{
												int nameLength = city.getName().length();
												float textSize = 38;
												if (nameLength > 24)
												{
													textSize = 28;
												}
												goToCity_nameTV.setTextSize(textSize);
												goToCity_nameTV.setMaxWidth(displayMetrics.widthPixels - (int) (displayMetrics.density * 46 + (10 * displayMetrics.density + 340 * displayMetrics.density)));
											}
										}

										// Tag of the selected city button
										goToCityLL.setTag(city.getId());
									}
								}

								// Show prev/next buttons for more than 2 cities
								if (containerList != null && containerList.getChildCount() > 2 && prevButton != null && nextButton != null)
								{
									prevButton.setVisibility(View.VISIBLE);
									nextButton.setVisibility(View.VISIBLE);

									prevButton.setOnClickListener(new ScrollLeftClickListener(imagesScrollView));
									nextButton.setOnClickListener(new ScrollRightClickListener(imagesScrollView));
								}

								// Tells the waiting auto-scroll runnable that the strip is built
								// and tile tapping can start.
								AtomicBoolean autoScrollClickFlag = autoScrollClick;
								if (autoScrollClickFlag != null)
								{
									autoScrollClickFlag.compareAndSet(true, false);
								}
							}
							else
							{
								try
								{
									Integer.parseInt(tagSplit[0]);
								}
								catch (Exception e)
								{
									Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
								}
							}

							// Marks this country as the expanded one for the next tap.
							country.dirty = true;
						}

						for (int j = 0; j < 1; j++)
						{
							countriesAdapter.notifyItemChanged(countryNumber * j + n);
						}
					}
				}
				catch (Exception e)
				{
					Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
				}

				n++;
			}
		}
		catch (Exception e)
		{
			Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
		}
	}

	/**
	 * Opens the city whose id is the view's tag, one request at a time. From the menu, the current
	 * city just reopens the enter activity; any other city goes through openCityWithCacheCheck; a
	 * missing id shows not-found.
	 */
	public void goToCity(View v)
	{
		if (v == null)
		{
			return;
		}

		// Any go-to-city request stops auto-scroll.
		autoScrolling = false;

		if (!goToCityInProgress)
		{
			goToCityInProgress = true;

			boolean isOnline = AppState.isConnectionUsable();

			v.startAnimation(alphaAnimation);

			String destinationId = (String) v.getTag();

			if (destinationId != null && !destinationId.isEmpty())
			{
				if (openedFromMenu && destinationId.equals(AppPreferences.instance.getDestinationId()))
				{
					goToCityInProgress = false;

					AppPreferences.instance.setLastPageId(null);

					Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoHotelAndCityEnterActivity.class);
					intent.putExtra("showCityInUpperContainer", true);
					overridePendingTransition(0, 0);
					startActivity(intent);
				}
				else
				{
					openCityWithCacheCheck(isOnline, destinationId);
				}
			}
			else
			{
				goToCityInProgress = false;
				AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
			}
		}
	}

	/**
	 * Reacts when TaskWaitForNetwork finishes. If this page has not been in the intro yet, the
	 * intro is shown. Otherwise it continues only for the stamp of the latest wait: on a first run
	 * it downloads the list with the fixed first city, else it loads the list.
	 */
	@Override
	@Subscribe
	public void onAsyncTaskResult(ResultMessage resultMessage)
	{
		super.onAsyncTaskResult(resultMessage);
		if (resultMessage.text.contains("Executed TaskWaitForNetwork"))
		{
			// The intro set is read directly from preferences, with an empty set as the default.
			boolean introIsDisabled = AppPreferences.instance.sharedPreferences.getStringSet("intro_files_set", new HashSet<>()).contains(".hotels.HotelInfoStartPageActivity");
			int i = 0;

			if (!introIsDisabled)
			{
				Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoIntroActivity.class);
				Bundle data = new Bundle();
				data.putString("activityClassName", ".hotels.HotelInfoStartPageActivity");
				data.putBoolean("isFromMenu", openedFromMenu);
				if (getIntent() != null && getIntent().getDataString() != null)
				{
					String dataLinkTerm = getIntent().getDataString();
					if ((dataLinkTerm.contains("links-one.example") || dataLinkTerm.contains("links-two.example")) && dataLinkTerm.contains("app"))
					{
						try
						{
							data.putString("dataStringStoredInIntro", getIntent().getDataString().split("-")[0]);
						}
						catch (Exception e)
						{
						}
					}
				}

				intent.putExtras(data);

				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
			else
			{
				String[] textParts = resultMessage.text.split("-");
				if (textParts.length == 2 && textParts[1].equals(visibleCitiesStamp))
				{
					if (AppPreferences.instance.sharedPreferences.getBoolean("is_first_run", true))
					{
						AppPreferences.instance.setFirstRun(false);

						StringBuilder query = new StringBuilder();
						query.append("{\"withDestinationIds\": [");

						for (String cityId : ((HashMap<String, String>) AppPreferences.instance.getJsonMap("scannedCities")).keySet())
						{
							if (i > 0)
							{
								query.append(",");
							}
							query.append("\"");
							query.append(cityId);
							query.append("\"");

							i++;
						}
						query.append("], \"getActive\":\"true\"}");

						pendingCityId = "5c7e5bae9008df6139111cb7";

						startTaskSafe(new CitiesDownloadTask(), query.toString(), "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL");
					}
					else
					{
						loadStartPageData();
					}
				}
			}
		}
	}

	/**
	 * Opens the QR scanner when online with a token. Without a token it registers first and sets
	 * launchedFromQrScan, so the R_A callback opens the scanner.
	 */
	public void onClickQrCodeScan(View v)
	{
		if (AppState.isConnectionUsable())
		{
			if (!HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty())
			{
				startActivity(new Intent(HotelInfoStartPageActivity.this, HotelInfoQRScanActivity.class));
			}
			else
			{
				String deviceId = AppState.getDeviceId();
				if (deviceId != null)
				{
					DeviceForm form = new DeviceForm(deviceId);
					requestInProgress = true;
					launchedFromQrScan = true;
					startTask(new RegisterAnonymTask(), form, "R_A");
				}
				else
				{
					AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
				}
			}
		}
		else
		{
			AGActionBarActivity.showToast(getString(R.string.network_unavailable));
		}
	}

	/**
	 * Shows the destination map over the list; offline this is allowed only when the current
	 * city's citiesViewMode entry is '100'. Markers are rebuilt from AppData: countries below zoom
	 * 7, cities from zoom 7 up.
	 */
	public void onClickShowMap(View v)
	{
		if (destinationMapView != null)
		{
			if (!AppState.isConnectionUsable())
			{
				String currentCityId = AppPreferences.instance.getDestinationIdOrNull();

				Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");

				if (currentCityId == null)
				{
					AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
					return;
				}

				if (citiesViewMode.get(currentCityId) == null || !citiesViewMode.get(currentCityId).equals("100"))
				{
					AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
					return;
				}
			}

			showingCityList = false;
			RelativeLayout mapRL = (RelativeLayout) findViewById(R.id.mapRL);
			if (mapRL != null)
			{
				mapRL.setVisibility(View.VISIBLE);
			}
			destinationMapView.clearCityMarkers();
			destinationMapView.clearCountryMarkers();
			destinationMapView.setPause(false);

			// Countries when the map is zoomed out, cities otherwise
			if (destinationMapView.getZoom() < 7)
			{
				addCountriesToMap();
			}
			else
			{
				addCitiesToMap();
			}
		}
	}

	/**
	 * Cancels any dialog still held by the shared AlertDialogBuilder, such as the favorite-point
	 * prompt, when the activity is destroyed. The menu copy also clears the last page id.
	 */
	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		Dialog dialog = AlertDialogBuilder.instance.dialog;
		if (dialog != null)
		{
			dialog.cancel();
		}

		if (openedFromMenu)
		{
			AppPreferences.instance.setLastPageId(null);
		}
	}

	/**
	 * Each start releases goToCityInProgress, hides the services list and consumes showMapOnStart.
	 */
	@Override
	public final void onStart()
	{
		super.onStart();
		goToCityInProgress = false;
		hideServiceList();
		if (AppPreferences.instance.getDestinationIdOrNull() == null && showMapOnStart)
		{
			// Show the map if the city is not defined
			onClickShowMap(null);
		}
		showMapOnStart = false;
	}

	/**
	 * Downloads a map descriptor on a dedicated HandlerThread that quits after its single job. The
	 * data goes to 'overzoomDescriptor.json_' and is renamed without the trailing '_' only after a
	 * full HTTP 200 body, so the final name appears only once the file is complete.
	 */
	public static void downloadOverzoomDescriptor()
	{
		HandlerThread workerThread = new HandlerThread("overzoomDownloader");
		workerThread.start();
		new Handler(workerThread.getLooper()).post(new Runnable()
		{
			@Override
			public final void run()
			{
				File path = new File(AppState.getStoragePath());

				if (AppState.isConnectionUsable())
				{
					String filestorePath = path.getAbsolutePath() + "/overzoomDescriptor.json_";
					try
					{
						File file = new File(filestorePath);
						// The placeholder is created before connecting. While it exists, during a
						// download or after a non-200 reply left it empty, later calls skip the
						// request.
						if (!file.exists())
						{
							file.createNewFile();

							HttpURLConnection httpConnection = (HttpURLConnection) new URL("http://maps-host.example/pub/map/overzoomDescriptor.json").openConnection();

							if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
							{
								InputStream inputStream = httpConnection.getInputStream();
								FileOutputStream outputStream = new FileOutputStream(file);
								// Copies in 100 000-byte chunks until read returns -1.
								byte[] buffer = new byte[100000];
								int bufferLength;
								while ((bufferLength = inputStream.read(buffer)) != -1)
								{
									outputStream.write(buffer, 0, bufferLength);
								}
								outputStream.close();
								inputStream.close();

								try
								{
									// Rename the file without the trailing '_'
									new File(filestorePath).renameTo(new File(filestorePath.substring(0, filestorePath.length() - 1)));
								}
								catch (Exception | Error ex2)
								{
									Logger.error("HotelInfoStartPageActivity", "Exception!!!", ex2);
								}
							}
							httpConnection.disconnect();
						}
					}
					catch (Exception e)
					{
						Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
					}
				}
				workerThread.quit();
			}
		});
	}

	/**
	 * Automatically walks through the countries and their cities, selecting each city in turn.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public final void startAutoScroll(int index)
	{
		// A touch on the city strip stops the loop.
		final HorizontalScrollView imagesScrollView = (HorizontalScrollView) findViewById(R.id.imagesScrollView);
		if (imagesScrollView != null)
		{
			imagesScrollView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public final boolean onTouch(View v, MotionEvent event)
				{
					autoScrolling = false;
					return false;
				}
			});
		}

		autoScrolling = true;

		final int orientation = getResources().getConfiguration().orientation;

		// Handler on the current thread's looper. The runnable reposts itself after 100 ms while
		// opening a row, 500 ms between countries or while waiting for the strip, 1000 ms while an
		// image loads, and 3000 ms after each selected city.
		final Handler handler = new Handler();

		handler.postDelayed(new Runnable()
		{
			// State of the walk: nowIndex is the current row and tileIndex the next city in it;
			// stopIndexes holds rows already tapped open; alreadyShifted and tilesWidth track the
			// landscape scroll; rowHeight and firstShift track the portrait scroll.
			private final int last = countryGroups.size();
			private int nowIndex = index;
			private int tileIndex = 0;
			private final HashSet<Integer> stopIndexes = new HashSet<>();
			private final LinearLayout containerLL = (LinearLayout) findViewById(R.id.containerLL);
			private int alreadyShifted = 0;
			private int tilesWidth = 0;
			private int lastHeight = 100;
			private int rowHeight = 0;
			private boolean firstShift = true;
			private boolean lastImageLoaded = true;

			@Override
			public final void run()
			{
				try
				{
					// Stopping means not reposting: once the flag is false, the chain ends at this
					// tick.
					if (!autoScrolling)
					{
						return;
					}

					// First phase for a row: tap it open with the auto-scroll marker. If the row
					// is not bound yet, scroll by the last row height and try again.
					if (!stopIndexes.contains(nowIndex))
					{
						CountryListAdapter.CountryViewHolder viewHolder = (CountryListAdapter.CountryViewHolder) countriesRecyclerView.findViewHolderForAdapterPosition(nowIndex);

						if (viewHolder != null)
						{
							lastHeight = viewHolder.countryLayout.getHeight();
							tileIndex = 0;
							alreadyShifted = 0;
							tilesWidth = 0;

							autoScrollClick.compareAndSet(false, true);
							viewHolder.itemView.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
							viewHolder.itemView.callOnClick();

							// Beyond the fourth row, the list also scrolls by one row height until
							// the first portrait shift has happened.
							if (nowIndex > 3 && firstShift)
							{
								countriesRecyclerView.smoothScrollBy(0, lastHeight);
							}

							if (imagesScrollView != null)
							{
								imagesScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
							}
							stopIndexes.add(nowIndex);
						}
						else
						{
							countriesRecyclerView.smoothScrollBy(0, lastHeight);
						}

						handler.postDelayed(this, 100);
						return;
					}

					// Waits until onViewTextChosen has built the strip and cleared the flag.
					if (autoScrollClick.get())
					{
						handler.postDelayed(this, 500);
						return;
					}

					if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						LinearLayout list = (LinearLayout) findViewById(R.id.imagesList);

						if (imagesScrollView != null && list != null)
						{
							int childCount = list.getChildCount();
							if (tileIndex < childCount)
							{
								View currentTile = list.getChildAt(tileIndex);
								if (currentTile == null)
								{
									return;
								}
								ImageView selectedImageView = (ImageView) currentTile.findViewById(R.id.pictureIV);
								if (selectedImageView == null)
								{
									return;
								}

								// A tile is tapped only once its image tag reads 'loaded'; until
								// then the check repeats every second.
								boolean imgLoaded = selectedImageView.getTag(R.integer.load_image_number) != null
									&& selectedImageView.getTag(R.integer.load_image_number) instanceof String
									&& ((String) selectedImageView.getTag(R.integer.load_image_number)).equals("loaded");

								if (!imgLoaded)
								{
									handler.postDelayed(this, 1000);
									return;
								}

								int tileWidth = currentTile.getWidth();
								if (tileIndex == 0)
								{
									imagesScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
								}

								// Shift the content when the tile does not fit in the visible area
								if (containerLL.getWidth() < tilesWidth + tileWidth)
								{
									// Scrolls so that the tile plus 10% fits at the right edge.
									// With tiles 600 px, a tile of 300 px and a container of 800
									// px, this gives 600 + 330 - 800 = 130 px; alreadyShifted
									// simply becomes that target.
									int targetShift = tilesWidth + (int) (currentTile.getWidth() * 1.1f) - containerLL.getWidth();
									alreadyShifted = alreadyShifted + (targetShift - alreadyShifted);
									ObjectAnimator animation = ObjectAnimator.ofInt(imagesScrollView, "scrollX", alreadyShifted);
									animation.setDuration(800);
									animation.start();
								}

								tilesWidth += tileWidth;

								selectedImageView.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
								selectedImageView.callOnClick();

								tileIndex++;

								handler.postDelayed(this, 3000);
								return;
							}

							// Row finished: it may be tapped again on the next lap, and the walk
							// moves to the next row or wraps to 0 after the last one.
							stopIndexes.remove(nowIndex);
							if (nowIndex >= last - 1)
							{
								nowIndex = 0;
								countriesRecyclerView.scrollToPosition(0);
							}
							else
							{
								countriesRecyclerView.scrollToPosition(nowIndex);
								nowIndex++;
							}

							handler.postDelayed(this, 500);
							return;
						}

						// A missing strip or scroll view ends the walk.
						autoScrolling = false;
						return;
					}

					// Portrait mode
					CountryListAdapter.CountryViewHolder viewHolder = (CountryListAdapter.CountryViewHolder) countriesRecyclerView.findViewHolderForAdapterPosition(nowIndex);
					// Portrait: the row must be bound and hold either a one-line list or a
					// two-column table.
					if (viewHolder == null || (viewHolder.imagesList == null && viewHolder.imagesTable == null))
					{
						autoScrolling = false;
						return;
					}

					if (viewHolder.imagesTable != null)
					{
						viewHolder.imagesTable.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public final boolean onTouch(View v, MotionEvent event)
							{
								autoScrolling = false;
								return false;
							}
						});
					}

					// All cities of the row are done: the table's images are released and removed,
					// and the next row follows. Moving to row 1 does not scroll; rows from 2 on
					// are scrolled into view.
					if (tileIndex >= viewHolder.country.cities.size())
					{
						stopIndexes.remove(nowIndex);

						ViewGroup imagesTable = viewHolder.imagesTable;

						// Clear old bitmaps
						if (imagesTable != null)
						{
							for (int childNum = 0; childNum < imagesTable.getChildCount(); childNum++)
							{
								ImageView pictureIV = (ImageView) imagesTable.getChildAt(childNum).findViewById(R.id.pictureIV);

								pictureIV.setImageDrawable(null);
								pictureIV.destroyDrawingCache();
							}

							imagesTable.removeAllViews();
						}

						if (nowIndex >= last - 1)
						{
							nowIndex = 0;
							countriesRecyclerView.scrollToPosition(0);
						}
						else
						{
							nowIndex++;
							if (nowIndex > 1)
							{
								countriesRecyclerView.scrollToPosition(nowIndex);
							}
						}

						handler.postDelayed(this, 500);
						return;
					}

					View cityCell = null;
					if (viewHolder.imagesList != null)
					{
						cityCell = viewHolder.imagesList.getChildAt(tileIndex);
					}
					else
					{
						// Row tileIndex / 2 of the table, column tileIndex % 2; tile 5 is row 2,
						// column 1.
						LinearLayout containerRow = (LinearLayout) viewHolder.imagesTable.getChildAt(tileIndex / 2);
						if (containerRow != null)
						{
							// Two cities in each row
							if ((tileIndex + 2) % 2 == 0)
							{
								cityCell = containerRow.getChildAt(0);

								rowHeight = containerRow.getHeight();
								float bottomMarg = getResources().getDimension(R.dimen.margin_3);
								rowHeight = rowHeight + (int) bottomMarg;

								// Scrolls one row (its height plus margin_3) before each new table
								// row, except for the first four cities of row 0 and the first two
								// of row 1, and only after a loaded image. The very first shift,
								// at a row's first tile, is 1.5 rows: 300 + 12 = 312 px gives 468
								// px.
								boolean shiftDown = !(nowIndex == 0 && tileIndex < 4) && !(nowIndex == 1 && tileIndex < 2);

								if (shiftDown && lastImageLoaded)
								{
									int shift = tileIndex == 0 && firstShift ? rowHeight + rowHeight / 2 : rowHeight;
									countriesRecyclerView.smoothScrollBy(0, shift);
								}

								if (firstShift)
								{
									firstShift = false;
								}
							}
							else
							{
								cityCell = containerRow.getChildAt(1);
							}
						}
					}

					// A missing cell or image view ends the chain without reposting; autoScrolling
					// itself stays true.
					if (cityCell == null)
					{
						return;
					}

					ImageView selectedImageView = (ImageView) cityCell.findViewById(R.id.pictureIV);
					if (selectedImageView == null)
					{
						return;
					}

					boolean imgLoaded = selectedImageView.getTag(R.integer.load_image_number) != null
						&& selectedImageView.getTag(R.integer.load_image_number) instanceof String
						&& ((String) selectedImageView.getTag(R.integer.load_image_number)).equals("loaded");

					// Remembered so the next row shift waits until this image was ready.
					lastImageLoaded = imgLoaded;

					if (imgLoaded)
					{
						selectedImageView.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
						selectedImageView.callOnClick();

						tileIndex++;
						handler.postDelayed(this, 3000);
						return;
					}

					handler.postDelayed(this, 1000);
				}
				catch (Exception e)
				{
					// Any exception stops auto-scroll.
					Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
					autoScrolling = false;
				}
			}
		}, 1000);
	}

	/**
	 * Flattens a view tree for the name and frame searches in cityClickListener. A leaf yields
	 * itself; a group yields itself followed by each child's subtree, once per child. So a group
	 * with 3 leaf children gives [g, c1, g, c2, g, c3], and an empty group gives an empty list.
	 */
	public final ArrayList<View> collectChildViews(View view)
	{
		if (!(view instanceof ViewGroup))
		{
			ArrayList<View> viewArrayList = new ArrayList<>();
			viewArrayList.add(view);

			return viewArrayList;
		}

		ArrayList<View> result = new ArrayList<>();

		ViewGroup viewGroup = (ViewGroup) view;
		for (int i = 0; i < viewGroup.getChildCount(); i++)
		{
			View child = viewGroup.getChildAt(i);

			ArrayList<View> viewArrayList = new ArrayList<>();
			viewArrayList.add(view);
			viewArrayList.addAll(collectChildViews(child));

			result.addAll(viewArrayList);
		}
		return result;
	}

	public final float[] getCityTextSizes()
	{
		// Text size in sp and image size
		if (screenSizeType == 0)
		{
			// Screen type 0 gives 14 sp and 80 dp, or 12 sp and 70 dp under 340 dp of height; type
			// 1 gives 20 sp and 150 dp; any other type gives 22 sp and 200 dp.
			float[] cityTextSizes = new float[]{14.0f, 80.0f};

			if (displayMetrics.heightPixels / displayMetrics.density < 340)
			{
				cityTextSizes[0] = 12.0f;
				cityTextSizes[1] = 70.0f;
			}
			return cityTextSizes;
		}
		if (screenSizeType == 1)
		{
			return new float[]{20.0f, 150.0f};
		}
		return new float[]{22.0f, 200.0f};
	}

	/**
	 * Ten random lowercase letters used to name a worker HandlerThread. nextFloat is below 1, so
	 * each offset is 0 to 25; for example, 0.5 x 26 = 13 gives 'n'.
	 */
	public final String createRandomSuffix()
	{
		Random random = new Random();
		StringBuilder suffixBuilder = new StringBuilder(10);

		for (int i = 0; i < 10; i++)
		{
			suffixBuilder.append((char) ('a' + (int) (random.nextFloat() * 26)));
		}

		return suffixBuilder.toString();
	}

	/**
	 * Hands the city and partner ids to the partner loader and finishes without an animation.
	 * openLatestPartner, the link parsers and the cities-download callback all end here.
	 */
	public final void openPartnerActivity(String cityId, String hotelId)
	{
		Intent intent = new Intent(HotelInfoStartPageActivity.this, HotelInfoStartPageLoadPartnerActivity.class);
		Bundle data = new Bundle();
		data.putInt("heightOfWelcomeLL", 0);
		data.putString("destinationIdFromWebLink", cityId);
		data.putString("partnerIdFromWebLink", hotelId);
		intent.putExtras(data);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * One marker per city in AppData; a city that fails is skipped.
	 */
	public final void addCitiesToMap()
	{
		for (City city : AppData.getInstance().getCitiesInfo())
		{
			try
			{
				destinationMapView.addCityMarker(city);
			}
			catch (Exception e)
			{
			}
		}
	}

	public final void storeFootprintAndFinish(String query)
	{
		FootprintHelper.storeFootprintQR(query);
		openMyVisitors();
	}

	/**
	 * Reads '<type>_<destId>_<poi key>_<poiId>' after turning 'dash' into '-'; for example,
	 * 'destination_D1_poi_P9' gives D1 and P9. The POI goes to AppData and the destination is
	 * confirmed.
	 */
	public final void handlePoiLink(String query)
	{
		String[] queryParams = query.replace("dash", "-").split("_");
		String destId = queryParams[1];
		String poiId = queryParams[3];

		AppData.getInstance().setPoiIdFromLink(poiId);

		pendingCityId = destId;
		pendingDestinationId = destId;
		goToDestination(destId);
	}

	/**
	 * Lets UrlResolver turn an unknown link into partner and city ids. A city with a partner opens
	 * the partner page; a city alone is confirmed; with no city, the stored hotel and destination
	 * are used the same way.
	 */
	public final void resolveUrlLink(String url)
	{
		UrlResolver.resolveUrl(this, url, new UrlResolverListener()
		{
			@Override
			public final void onUrlResolved(String partnerId, String cityId)
			{
				if (cityId != null)
				{
					if (partnerId != null)
					{
						openPartnerActivity(cityId, partnerId);
						return;
					}
					pendingCityId = cityId;
				}
				else
				{
					// Fall back to the current partner and city
					partnerId = AppPreferences.instance.getHotelId();
					cityId = AppPreferences.instance.getDestinationId();
					if (partnerId != null)
					{
						openPartnerActivity(cityId, partnerId);
						return;
					}
					pendingCityId = cityId;
				}
				pendingDestinationId = cityId;
				goToDestination(cityId);
			}
		});
	}

	/**
	 * Sets the city's image in the large view only when the preloaded drawable is full resolution;
	 * otherwise nothing is set here.
	 */
	public final void loadMainImage(String imageName)
	{
		ImageView mainImage = (ImageView) findViewById(R.id.mainIV);
		BooleanHolder lowResView = new BooleanHolder();

		Drawable preloadedImg = AppData.getInstance().getBackgroundImageByName(imageName, null, mainImage, true, true, true, true, lowResView);

		if (preloadedImg != null && !lowResView.value)
		{
			mainImage.setImageDrawable(preloadedImg);
		}
	}

	/**
	 * Toggles the expanded flag of each city of the tapped country; a tap within 1000 ms of the
	 * last one is ignored. visibleCities must keep a country's cities together, because the walk
	 * stops at the first other city after a match. On the first expansion beyond index 1, the list
	 * scrolls there with a 10 px offset.
	 */
	public void expandOrCollapseCountry(View tile)
	{
		if (tile == null)
		{
			return;
		}
		// Example: a tap at 5000 ms after one at 4400 ms is ignored, since 600 < 1000.
		if (lastClickTime != 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000)
		{
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();

		String selectedCountryId = (String) tile.getTag();

		if (selectedCountryId != null)
		{
			boolean expanded = false;
			boolean movedToCountry = false;
			for (int i = 0; i < visibleCities.size(); i++)
			{
				City city = (City) visibleCities.get(i);

				if (city.getCountryId() != null)
				{
					if (!city.getCountryId().equals(selectedCountryId) && (city.getUnionId() == null || !city.getUnionId().equals(selectedCountryId)))
					{
						if (expanded)
						{
							return;
						}
					}
					else
					{
						if (city.isExpanded())
						{
							city.setExpanded(false);
						}
						else
						{
							city.setExpanded(true);

							if (!movedToCountry && i > 1)
							{
								gridLayoutManager.scrollToPositionWithOffset(i, 10);
								movedToCountry = true;
							}
						}

						countriesAdapter.notifyItemChanged(i);

						expanded = true;
					}
				}
			}
		}
	}

	public void noAction(View v)
	{
	}

	/**
	 * Back first closes a visible services list, then leaves the map for the list, and only then
	 * leaves the page.
	 */
	@Override
	public final void onBackPressed()
	{
		FrameLayout servicesContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
		Fragment fragment = serviceListFragment;

		if (fragment != null && fragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && servicesContainer != null)
		{
			hideServiceList();
			return;
		}

		if (!showingCityList)
		{
			onClickShowList(null);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Returns from the map to the list, clearing the markers and pausing the map.
	 */
	public void onClickShowList(View v)
	{
		showingCityList = true;

		RelativeLayout mapRL = (RelativeLayout) findViewById(R.id.mapRL);
		if (mapRL != null)
		{
			mapRL.setVisibility(View.GONE);
		}
		if (destinationMapView != null)
		{
			destinationMapView.clearCityMarkers();
			destinationMapView.clearCountryMarkers();
			destinationMapView.setPause(true);
		}
	}

	/**
	 * activityInstance and the self-protection flag are set before super.onCreate, and setTheme is
	 * called before super.onCreate so the theme applies to the views created afterwards.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		activityInstance = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			selfProtectionWarningArrived = extras.getBoolean("wasSelfProtectionWarningArrived", false);
		}

		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks the bundle so that a recreation skips download cleanup and the background city
	 * refresh.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("wasInstanceSaved", true);
	}

	/**
	 * Stops auto-scroll; the pending runnable ends at its next tick.
	 */
	@Override
	public final void onStop()
	{
		super.onStop();
		autoScrolling = false;
	}

	public void onTermsPressed(View view)
	{
		view.startAnimation(alphaAnimation);
		startActivity(new Intent(this, BrowserActivity.class));
	}

	/**
	 * Scrolls the list down by twice the smaller height of the first two bound rows, found among
	 * positions 0 to 999. For example, 400 and 300 px give 600 px; with fewer than two bound rows
	 * the shift is 0.
	 */
	public void shiftDown(View v)
	{
		autoScrolling = false;
		int firstItemHeightWithoutSlide = 0;
		int shift = 0;

		for (int i = 0; i < 1000; i++)
		{
			CountryListAdapter.CountryViewHolder holder = (CountryListAdapter.CountryViewHolder) countriesRecyclerView.findViewHolderForAdapterPosition(i);
			if (holder == null)
			{
				continue;
			}

			int viewHeight = holder.countryLayout.getHeight();

			if (firstItemHeightWithoutSlide > 0)
			{
				shift = Math.min(firstItemHeightWithoutSlide, viewHeight) * 2;
				break;
			}
			firstItemHeightWithoutSlide = viewHeight;
		}

		countriesRecyclerView.smoothScrollBy(0, shift);
	}

	/**
	 * Mirror of shiftDown that scrolls up, for example by -600 px.
	 */
	public void shiftUp(View v)
	{
		autoScrolling = false;
		int firstItemHeightWithoutSlide = 0;
		int shift = 0;

		for (int i = 0; i < 1000; i++)
		{
			CountryListAdapter.CountryViewHolder holder = (CountryListAdapter.CountryViewHolder) countriesRecyclerView.findViewHolderForAdapterPosition(i);
			if (holder == null)
			{
				continue;
			}

			int viewHeight = holder.countryLayout.getHeight();

			if (firstItemHeightWithoutSlide > 0)
			{
				shift = Math.min(firstItemHeightWithoutSlide, viewHeight) * -1 * 2;
				break;
			}
			firstItemHeightWithoutSlide = viewHeight;
		}

		countriesRecyclerView.smoothScrollBy(0, shift);
	}

	/**
	 * Entry from MapShowListener: hides the services list and opens the map.
	 */
	@Override
	public void showOnMap(View v)
	{
		v.startAnimation(alphaAnimation);

		hideServiceList();

		onClickShowMap(v);
	}

	/** asks Play for an update; AppUpdateSuccessListener asks the server which flow to start */
	@Override
	public void checkAppUpdate()
	{
		// Flags the check and creates a fresh manager and install listener. The success callback
		// of the info request runs on AsyncTask's thread pool, not on the main thread.
		appUpdateChecked = true;
		appUpdateManager = AppUpdateManagerFactory.create(this);
		installStateListener = new InstallStateListener(this);
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new AppUpdateSuccessListener(this));
	}

	/**
	 * Detaches the install listener only when checkAppUpdate has created both the manager and the
	 * listener.
	 */
	public final void unregisterInstallStateUpdListener()
	{
		AppUpdateManager updateManager = appUpdateManager;
		if (updateManager != null)
		{
			InstallStateListener listener = installStateListener;
			if (listener != null)
			{
				updateManager.unregisterListener(listener);
			}
		}
	}

	/**
	 * Background request started with tag C_C_H; its QRResponseDataHolder reply is handled in that
	 * branch of onPostExecute.
	 */
	public static final class LastMobileAppQueryTask extends AGAsyncTask
	{
		@Override
		public final Object doInBackground(Object[] requestData)
		{
			return HttpRequestHelper.sendHttpRequest("https://links-two.example/rest/qrresolver/lastmobileappquery", "", QRResponseDataHolder.class, false);
		}
	}

	/**
	 * Sends the destination-id query for the current language. When a reply arrives, it rewrites
	 * placesCache.json with the reply's JSON under CITIES_MONITOR, then returns the reply
	 * unchanged.
	 */
	public static final class CitiesDownloadTask extends AGAsyncTask
	{
		@Override
		public final Object doInBackground(Object[] requestData)
		{
			ResponseHolder<CitiesContainer> citiesData = HttpRequestHelper.sendHttpRequestForCities(
				new StringBuilder("https://links-two.example/rest/datapub/mobdestinations/").append(AppPreferences.instance.getCurrentLanguage()).toString(), (String) requestData[0]
			);

			if (citiesData != null)
			{
				CitiesContainer container = citiesData.getResponse();

				// Store to the cache file
				synchronized (AppData.CITIES_MONITOR)
				{
					BufferedWriter writer = null;
					try
					{
						String citiesJson = new Gson().toJson(container);

						String file = AppState.getStoragePath() + File.separator + "placesCache.json";
						File realFile = new File(file);

						// FileWriter truncates the file when opened; the lock keeps
						// loadStartPageData from reading it mid-write.
						writer = new BufferedWriter(new FileWriter(realFile));
						writer.write(citiesJson);
					}
					catch (Exception ex)
					{
						Logger.error("HotelInfoStartPageActivity", "Exception!!!", ex);
					}
					finally
					{
						if (writer != null)
						{
							try
							{
								writer.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}
			}

			return citiesData;
		}
	}

	/**
	 * Sends the DeviceForm and returns a TokenHolder; its callers use the tags R_A and R_A_2.
	 */
	public static final class RegisterAnonymTask extends AGAsyncTask
	{
		@Override
		public final Object doInBackground(Object[] requestData)
		{
			return HttpRequestHelper.sendHttpRequest("https://links-two.example/rest/auth/registerAnonym", requestData[0], TokenHolder.class);
		}
	}

	public static final class ConfirmDestinationTask extends AGAsyncTask
	{
		@Override
		public final Object doInBackground(Object[] requestData)
		{
			// The static token is set just before the request, so the confirmation carries the
			// token stored by an earlier registration.
			HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
			return HttpRequestHelper.sendHttpRequest("https://links-two.example/rest/qrresolver/validateWithConfirmation", requestData[0], QRResponseDataHolder.class);
		}
	}

	/**
	 * Hands city marker taps of the destination map to this activity.
	 */
	public static final class CitySelectionHandler extends CitySelectedListener
	{
		public final HotelInfoStartPageActivity activity;

		public CitySelectionHandler(HotelInfoStartPageActivity activity)
		{
			this.activity = activity;
		}
	}

	/**
	 * Hands country marker taps of the destination map to this activity.
	 */
	public static final class CountrySelectionHandler extends CountrySelectedListener
	{
		public final HotelInfoStartPageActivity activity;

		public CountrySelectionHandler(HotelInfoStartPageActivity activity)
		{
			this.activity = activity;
		}
	}
}
