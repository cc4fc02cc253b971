/*
 * Shows a progress screen while it works out which city, and optionally which hotel, the app
 * should open, then hands off to HotelInfoHotelAndCityEnterActivity. onCreate picks a request
 * chain by string tag: a language change (N_L, alongside a cities fetch), a first-run anonymous
 * registration (R_A, which then chains to G_C), or a city validation (G_C or G_C_N_L). When a
 * cached city entry already matches the app language, it skips the network entirely. onPostExecute
 * receives each reply with its tag, writes the result into AppPreferences and the AppData
 * singleton, starts a container fill on a fresh HandlerThread and launches the next activity.
 * Cities and partners are cached as "@@"-joined strings inside JSON maps in AppPreferences; each
 * map is read, mutated and written back whole.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.ConfirmDataForm;
import com.cyrotia.mtg.model.hotel.DeviceForm;
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import rx.BackgroundCall;
import threads.BackgroundThreads;
import mainthread.SchedulerFactory;
import app.state.AppState;
import app.settings.AppPreferences;
import app.ads.AdsManager;
import compat.CompatLevel;
import logging.Logger2;
import com.trncic.library.DottedProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

public class HotelInfoStartPageLoadMultiCityActivity extends TaskFragmentActivity {

	/**
	 * Read from the launching intent's extras, false by default, and forwarded to the next
	 * activity only when true.
	 */
	public boolean showCityInUpperContainer;
	/**
	 * Read from the launching intent's extras, false by default, and put on every intent that
	 * starts HotelInfoHotelAndCityEnterActivity.
	 */
	public boolean autoReturnToCitiesList;
	/**
	 * Destination id from the "cityId" extra; it selects the cached city entry that is checked and
	 * the destination sent for validation.
	 */
	public String cityId;
	/**
	 * Read from preferences in onCreate; only the language-change form (N_L) sends it.
	 */
	public String hotelId;
	/**
	 * Keeps the requested destination across the asynchronous registration call, because the R_A
	 * reply branch must send G_C for the same city and has no access to onCreate's locals.
	 */
	public String pendingDestinationId;
	
	public static final int INITIAL_VALUE = 0;
	/**
	 * Drops the loaded destination and all session state in AppData (container, filters, update
	 * handler, timestamps, route, subdestination), clears the last page and resets ads, so the
	 * next container fill starts from nothing. With true it also clears the stored destination id,
	 * which callers must then set again afterwards; with false the id is kept.
	 */
	public static void resetAppData(boolean removeDestinationFromPrefs) {
		if(removeDestinationFromPrefs) {
			AppPreferences.instance.clearDestinationId();
		}
		AppData.getInstance().setContainer(null);
		AppData.getInstance().setDestination(null);
		AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);	
		AppData.getInstance().setMapOfNodeFilters(null);
		AppData.getInstance().setMapFilter(null);
		AppData.getInstance().clearAppDataUpdateHandler();
		AppData.getInstance().stopAppDataUpdate();
		AppData.getInstance().setTimeOfLastCall(0);
		AppData.getInstance().setTimeOfLastCheckOfDbTimestamp(0);
		AppData.getInstance().setTimeOfLastCycle(0);
		AppData.getInstance().setSelectedRouteId(0);
		AppData.getInstance().setCurrentSubdestinationId(null);
		AppPreferences.instance.setLastPageId(null);
		AdsManager.reset();
	}
		
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The loading screen shows no options menu, no search and no up button.
		optionsMenuEnabled = false;
		searchEnabled = false;
		homeAsUpEnabled = false;
		
		Configuration configuration = getResources().getConfiguration();
		int orientation = configuration.orientation;
		
		City cityToStart = null;
		String newLang = null;
		
		// Without extras, cityId and newLang stay null and both forwarding flags stay false.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			cityId = extras.getString("cityId");
			cityToStart = AppData.getInstance().getCityInfoById(cityId);
			newLang = extras.getString("newLang", null); 
			autoReturnToCitiesList = extras.getBoolean("autoReturnToCitiesList", false);	
			showCityInUpperContainer = extras.getBoolean("showCityInUpperContainer", false);			
		}
		
		// The title falls back to the stored destination name when the city id is absent or
		// unknown to AppData.
		String screenTitle;
		if(cityToStart != null) {
			screenTitle = cityToStart.getName();
		} else {
			screenTitle = AppPreferences.instance.getRealDestinationName();
		}
		
		hotelId = AppPreferences.instance.getHotelId();				
		
		setContentView(R.layout.activity_hotel_info_start_page_second);
		
		// The splash image gets a smaller share of the screen for higher bottom bar layout modes
		// (mode 2 gives 0.3, mode 1 gives 0.4, any other gives 0.5). On a 1080 px wide portrait
		// screen in mode 0 it is 540 px wide and 540 × 1.42 = 766 px high. In landscape the screen
		// height is used instead and the image is square. Any exception leaves the layout sizes
		// unchanged and creation continues.
		try {
			ImageView iv = findViewById(R.id.splashImage);
			float width_coeff = 0.5f;
			if(AGActionBarActivity.bottomBarLayoutMode == 2) {
				width_coeff = 0.3f;
			} else if(AGActionBarActivity.bottomBarLayoutMode == 1) {
				width_coeff = 0.4f;
			}
			
			float distance_coeff = 1.42f;
			float scaledWidth = AGActionBarActivity.displayMetrics.widthPixels*width_coeff;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				scaledWidth = AGActionBarActivity.displayMetrics.heightPixels*width_coeff;
			}
			int width = (int) scaledWidth;
			iv.getLayoutParams().width = width;
			iv.getLayoutParams().height = (int) (scaledWidth*distance_coeff);
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				iv.getLayoutParams().height = width;
			}
		} catch (Exception e) {
		}
		
		// Screen width in density-independent pixels; for example, 1080 px at density 3.0 gives
		// 360 dp. The 340, 500 and 800 thresholds below compare against this value.
		float width = AGActionBarActivity.displayMetrics.widthPixels / AGActionBarActivity.displayMetrics.density;
		
		TextView tvM5 = (TextView)findViewById(R.id.textView);
		tvM5.setVisibility(View.GONE);

		LinearLayout llMultiUse = (LinearLayout)findViewById(R.id.multi_use_LL);
		llMultiUse.setVisibility(View.VISIBLE);

		if(width >= 500) {
			// Adds 20 dp of bottom padding, converted to pixels, on wide screens only.
			llMultiUse.setPadding(0, 0, 0, (int)(20 * AGActionBarActivity.displayMetrics.density));
		}		
		
		TextView tvM6 = (TextView)findViewById(R.id.multi_use_tv_1);
		if(newLang != null) {
			// getDisplayLanguage with the same locale names the language in itself, so "de" shows
			// as "Deutsch" whatever the current UI language is.
			Locale locale = new Locale(newLang);
			String languageName = locale.getDisplayLanguage(locale);
			String text = getResources().getString(R.string.change_language) + " : " + languageName;
			tvM6.setText(text);
		} else if(screenTitle != null && !screenTitle.isEmpty()) {
			tvM6.setText(getResources().getString(R.string.searching) + " : " + screenTitle);	
			// Below 340 dp, for example at 320 dp, the "searching" prefix is dropped and only the
			// city name is shown; with no name the text becomes empty.
			if(width < 340) {
				tvM6.setText(screenTitle);
			}
		} else {
			tvM6.setText(getResources().getString(R.string.searching));
			if(width < 340) {
				tvM6.setText("");
			}
		}
		// The checks run in order, so at 800 dp or more the 36 sp size replaces the 24 sp one.
		if(width >= 500) {
			tvM6.setTextSize(24);
		}
		if(width >= 800) {
			tvM6.setTextSize(36);
		}

		((DottedProgressBar)findViewById(R.id.progress)).startProgress();
		
		// Language change: the current destination is revalidated in the new language under tag
		// N_L while the scanned cities are fetched again for that language in parallel; this
		// branch makes no connection check.
		if(newLang != null) {
			String destinationId = AppPreferences.instance.getDestinationId();
			
			ConfirmDataForm cdf = new ConfirmDataForm();
			cdf.setLanguage(newLang);					
			cdf.setDestinationId(destinationId);						
			cdf.setHotelId(hotelId);
			// Confirm state is 1 only when the destination is the stored hotel's city; a null
			// hotel city id gives 0. The same rule is used for every validation form below.
			if(AppPreferences.instance.getHotelCityId() != null && AppPreferences.instance.getHotelCityId().equals(destinationId)) {
				cdf.setConfirmState(1);
			} else {
				cdf.setConfirmState(0);
			}	
			
			startTask(new ValidateConfirmationTask(), cdf, "N_L");
			
			// The request body is built by hand from the keys of scannedCities. For keys "12" and
			// "34" it becomes {"withDestinationIds": ["12","34"], "getActive":"true"}, and an
			// empty map gives an empty array. Key order follows HashMap iteration.
			StringBuilder bodyToSend = new StringBuilder();
			
			Map<String, String> scannedCities = AppPreferences.instance.getJsonMap("scannedCities");
			// This cast, and the same casts further down, need getJsonMap to hand back a HashMap
			// instance; any other Map type throws ClassCastException.
			HashMap<String, String> scannedCitiesHashMap = (HashMap<String, String>) scannedCities;
						
			int countCities = 0;
			bodyToSend.append("{\"withDestinationIds\": [");
			for (String key : scannedCitiesHashMap.keySet()) {
				if(countCities > 0) {
					bodyToSend.append(",");
				}
				bodyToSend.append("\"").append(key).append("\"");
				countCities++;
			}
			bodyToSend.append("], \"getActive\":\"true\"}");
			
			CitiesFetchTask ct = new CitiesFetchTask(newLang, bodyToSend);
			new BackgroundCall<>(ct).runOn(BackgroundThreads.SCHEDULER).deliverOn(SchedulerFactory.mainThread())
				.start(new HotelCacheUtil());
		} else {
			// Normal entry: a user without a token or user id must register first (R_A); otherwise
			// the city is entered from cache or validated (G_C or G_C_N_L).
			String destId = this.cityId;
			try {
				pendingDestinationId = destId;
				boolean is_first = false;
				// Either missing credential counts as a first run. Registration needs the network,
				// so an offline first run goes back at once.
				if(HotelInfoPreferences.getToken().isEmpty() || HotelInfoPreferences.getUserId().isEmpty()) {
					is_first = true;
					
					boolean isConnected = AppState.isConnectionUsable();
					if(!isConnected) {
						AGActionBarActivity.showToast(getString(R.string.network_unavailable));
						this.onBackPressed();
						return;
					}
				}
				
				Object dataToSend;
				AGAsyncTask<Object, Void, ResponseHolder<Object>> task;
				String confirm_type;
				
				if(is_first) {
					String deviceId = AppState.getDeviceId();
					// Without a device id no registration form can be built; the method returns
					// after the toast and starts no request.
					if (deviceId == null) {
						AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
						return;
					}
										
					dataToSend = new DeviceForm(deviceId);
					task = new RegisterAnonymTask();
					confirm_type = "R_A";
				} else {
					// set when the stored city entry is complete but saved for another app language
					boolean cityDataInOtherLanguage = false;
					
					boolean citiesDataFilled = false;
					
					Map<String, String> citiesData = AppPreferences.instance.getJsonMap("citiesData");
					HashMap<String, String> citiesDataHashMap = (HashMap<String, String>) citiesData;										
					
					// Cached entry for the requested city. It is null when the city was never
					// stored, which leaves both flags false and forces an online validation.
					String citiesDataString = citiesDataHashMap.get(destId);

					if(citiesDataString != null) {
						try {
							// name@@language@@password@@image@@stayId@@appLanguage
							String[] citiesDataParts = citiesDataString.split("@@");
							// Only a six-field entry is used. Its values are copied into the
							// destination preferences even when the language differs. The sixth
							// field, the app language at save time, decides the path: if it equals
							// the current language the city counts as fully cached; if not (for
							// example saved "en" while the app runs "de"), the city is marked as
							// cached in another language.
							if(citiesDataParts.length == 6) {									
								AppPreferences.instance.setRealDestinationName(citiesDataParts[0]);
								AppPreferences.instance.setDestinationLanguage(citiesDataParts[1]);
								AppPreferences.instance.setDestinationPassword(citiesDataParts[2]);
								AppPreferences.instance.setDestinationImage(citiesDataParts[3]);
								AppPreferences.instance.setStayId(citiesDataParts[4]);
								citiesDataFilled = citiesDataParts[5].equals(AppPreferences.instance.getCurrentLanguage());
								cityDataInOtherLanguage = !citiesDataFilled;
							} else {
								citiesDataFilled = false;
							}									
						} catch (Exception e) {
							citiesDataFilled = false;
							Logger2.error("HotelInfoStartPageLoadMultiCityActivity", "Exception!!!", e);
						}
					}
					
					// Cached in the current language: the city is entered immediately, with no
					// request.
					if(citiesDataFilled) {	
						this.enterCity(destId);
						
						return;
					} 
					
					// Offline with an entry cached in another language, the city is still entered
					// with those texts; offline with no usable entry, the user is sent back.
					boolean isConnected = AppState.isConnectionUsable();
					if(!isConnected) {
						boolean prepared = cityDataInOtherLanguage;
						
						if(prepared) {	
							this.enterCity(destId);
							
							return;
						} else {
							AGActionBarActivity.showToast(getString(R.string.network_unavailable));
							this.onBackPressed();
							return;
						}
					}
					
					// Validation form for the requested city in the current app language.
					ConfirmDataForm cdf = new ConfirmDataForm();
					dataToSend = cdf;
					cdf.setLanguage(AppPreferences.instance.getCurrentLanguage());					
					cdf.setDestinationId(destId);						
					if(AppPreferences.instance.getHotelCityId() != null && AppPreferences.instance.getHotelCityId().equals(destId)) {
						cdf.setConfirmState(1);
					} else {
						cdf.setConfirmState(0);
					}					

					// Both branches create the same task. Only the tag differs, and it chooses the
					// onPostExecute branch that handles the reply; G_C_N_L also resets the city's
					// download state when the destination language changed.
					if(!cityDataInOtherLanguage) {
						task = new ValidateConfirmationTask();
						confirm_type = "G_C";
					} else {
						task = new ValidateConfirmationTask();
						confirm_type = "G_C_N_L";
					}
				}
				
				startTask(task, dataToSend, confirm_type);
			} catch (Exception e) {
				// Any exception in this branch is only logged, and no task is started after it.
				Logger2.error("HotelInfoStartPageLoadMultiCityActivity", "error load travel purpose", e);
			}
		}
	}
	
	/**
	 * Switches to a city whose cached entry is already in preferences. It resets all session
	 * state, records the new destination, starts a fresh container fill on its own background
	 * thread and replaces the task with HotelInfoHotelAndCityEnterActivity. resetAppData(true)
	 * clears the stored destination id, so setDestinationId must come after it.
	 */
	public final void enterCity(String destId) {
		AppData.getInstance().stopAppDataUpdate();
		
		HotelInfoStartPageLoadMultiCityActivity.resetAppData(true);

		AppPreferences.instance.setDestinationId(destId);
		
		AppData.cachingFinished = false;
					
		AppData.clearFilter();
		
		AppData.getInstance().setWasContainerUpdated(false);
			
		// Each fill runs on a new HandlerThread, whose looper runs the posted runnable off the
		// main thread; randomString only supplies the thread name.
		FreshContainerFillRunnable cacheFill = new FreshContainerFillRunnable();
		HandlerThread handlerThread = new HandlerThread(randomString());
	    handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper());
		handler.post(cacheFill);
		
		// Records when this fill started, before the next activity is launched.
		AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

		Intent hotelHomeIntent = new Intent(HotelInfoStartPageLoadMultiCityActivity.this, HotelInfoHotelAndCityEnterActivity.class);
		// NEW_TASK with CLEAR_TASK clears the existing task, so going back from the next screen
		// does not return here. finishAffinity also closes the activities below this one that
		// share its affinity.
		hotelHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		hotelHomeIntent.putExtra("startGetFullCouchJson", true);
		hotelHomeIntent.putExtra("autoReturnToCitiesList", autoReturnToCitiesList);
		if(showCityInUpperContainer) {
			hotelHomeIntent.putExtra("showCityInUpperContainer", true);
		}
		startActivity(hotelHomeIntent);
		
		int compatLevel = CompatLevel.value;
		finishAffinity();
		finish();
		// Zero animation resources turn the transition off.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Opens the current destination with a partner hotel from a reply. If that hotel is one of the
	 * two stored download partners and its stored language differs from the reply, the old
	 * language's databases are removed and the partner entry is rewritten in the new language.
	 * resetAppData(false) keeps the destination id, and ReloadContainerFillRunnable refills the
	 * container.
	 */
	public final void enterHotelFromPartner(QRResponseDataHolder qrHolder) {
		if(qrHolder.getHotelId() != null && !qrHolder.getHotelId().isEmpty()) {
			try {
				Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
				
				String firstDownloadPartner = AppPreferences.instance.getFirstDownloadPartner();
				String secondDownloadPartnerFromPrefs = AppPreferences.instance.prefs.getString("second_download_partner", null);
				
				// Stays empty when the hotel is neither the first nor the second stored download
				// partner.
				String partnerData = "";
				
				if(firstDownloadPartner != null && firstDownloadPartner.equals(qrHolder.getHotelId())) {
					partnerData = partnersData.get(firstDownloadPartner);
				} else if(secondDownloadPartnerFromPrefs != null && secondDownloadPartnerFromPrefs.equals(qrHolder.getHotelId())) {
					partnerData = partnersData.get(secondDownloadPartnerFromPrefs);
				}
								
				
				// Partner entries hold nine fields: name, language, password or initial state,
				// image, entry time, destination id, app language at save time, start page view
				// type and image size. Index 1 is the hotel language.
				String[] partnerDataParts = partnerData.split("@@");
				
				String oldLang = partnerDataParts[1];
				
				if(!oldLang.equals(qrHolder.getHotelLanguage().toString())) {
				
					ArrayList<String> dbNames_local = new ArrayList<String>();
					// Database name for the outdated language: hotel id 42 with old language "en"
					// gives "hotel_42_en". The ".sqlite" suffix is passed to cleanSystemDM
					// separately.
					String dbName = "hotel_" + qrHolder.getHotelId() + "_" + oldLang;				
					dbNames_local.add(dbName);
					DMDownloadManager.getInstance().cleanSystemDM(dbNames_local, ".sqlite");
				
					JsonRequestHelper.removeLiteDbsForCityOrHotel(qrHolder.getHotelId());
				
					String hotelName = qrHolder.getHotelName();
					String hotelLanguage = qrHolder.getHotelLanguage().toString();
					String hotelPassword = qrHolder.getHotelPassword();
					String hotelImage = qrHolder.getHotelImage();
					// Entry time (index 4) and destination id (index 5) are carried over from the
					// old entry; every other field comes from the reply.
					String previousTimeStamp = partnerDataParts[4];
					String destinationId = partnerDataParts[5];
					String currentLanguage = AppPreferences.instance.getCurrentLanguage(); 
						
					String hotelStartPageViewType = qrHolder.getHotelStartpageViewType();
					String hotelStartPageImageSize = qrHolder.getHotelStartpageImageSize();
					String toSave = hotelName + "@@" + hotelLanguage + "@@" + hotelPassword + "@@" + hotelImage + "@@" + previousTimeStamp + "@@" + destinationId + "@@" + currentLanguage + "@@" + hotelStartPageViewType + "@@" + hotelStartPageImageSize;
					HashMap<String, String> partnersDataHM = (HashMap<String, String>) partnersData;
					partnersDataHM.put(qrHolder.getHotelId(), toSave);			
						
					// A re-entered hotel is taken out of removedPartners, so it is no longer
					// listed as removed.
					Map<String, String> removedPartnersData = AppPreferences.instance.getJsonMap("removedPartners");
					HashMap<String, String> removedPartnersDataHH = (HashMap<String, String>) removedPartnersData;
					removedPartnersDataHH.remove(qrHolder.getHotelId());			
						
					AppPreferences.instance.putJsonMap(removedPartnersData, "removedPartners");
					AppPreferences.instance.putJsonMap(partnersData, "partnersData");
						
					// Cancels any pending download-check timer for this hotel and removes it from
					// the map.
					Timer timerHotel = AppData.getInstance().getCheckDlsTimerForHotel2().get(qrHolder.getHotelId());
				
					if(timerHotel != null) {
						timerHotel.cancel();
						AppData.getInstance().getCheckDlsTimerForHotel2().remove(qrHolder.getHotelId());
					}	
				}
			} catch (Exception e) {
				Logger2.error("HotelInfoStartPageLoadMultiCityActivity", "Exception!", e);
			}
		}
		
		// false keeps the stored destination id, since this path re-enters the same destination.
		resetAppData(false);
								
		ReloadContainerFillRunnable cacheFill = new ReloadContainerFillRunnable();
		HandlerThread handlerThread = new HandlerThread(randomString());
	    handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper());
		handler.post(cacheFill);
		
		AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

		Intent hotelHomeIntent = new Intent(AGApplication.context, HotelInfoHotelAndCityEnterActivity.class);		
		hotelHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		hotelHomeIntent.putExtra("startGetFullCouchJson", true);
		hotelHomeIntent.putExtra("autoReturnToCitiesList", autoReturnToCitiesList);
		if(showCityInUpperContainer) {
			hotelHomeIntent.putExtra("showCityInUpperContainer", true);
		}
		startActivity(hotelHomeIntent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Switches to the destination and hotel given in a reply. It writes the destination and hotel
	 * preferences and cache entries, stops the destination's download checks, records the first
	 * download partner, clears session state and starts CachedContainerFillRunnable before
	 * launching the next activity. If either try block throws, the method returns before any reset
	 * or navigation.
	 */
	public final void enterCityAndHotel(QRResponseDataHolder qrHolder) {						
		if(qrHolder == null) {
			return;
		}

		// Computed before the hotel language preference is overwritten below; at the end it
		// decides whether the hotel's load state is reset. A null hotel language in the reply
		// counts as different.
		boolean sameConversationLanguageForCityAndHotel = false;		
		if(qrHolder.getHotelLanguage() != null && AppPreferences.instance.getHotelLanguage().equals(qrHolder.getHotelLanguage().toString())) {
			sameConversationLanguageForCityAndHotel = true;
		}
		
		String newDestinationId = qrHolder.getDestinationId();
		
		// Falls back to the stored destination language when the reply has none.
		Language language = qrHolder.getDestinationLanguage();
		String destLang = null;
		if(language != null) {
			destLang = language.toString();		
		} else {
			destLang = AppPreferences.instance.getDestinationLanguage();
		}
		
		Map<String, String> citiesData = AppPreferences.instance.getJsonMap("citiesData");
		Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
		HashMap<String, String> citiesViewModeHashMap = (HashMap<String, String>) citiesViewMode;
		// An existing view mode other than "online" is reset to "0"; a missing entry or "online"
		// stays unchanged.
		if(citiesViewModeHashMap.get(newDestinationId) != null && !citiesViewModeHashMap.get(newDestinationId).equals("online")) {
			citiesViewModeHashMap.put(newDestinationId, "0");
			AppPreferences.instance.putJsonMap(citiesViewMode, "citiesViewMode");
		} 
				
		boolean error = false;
		
		try {			
			AppPreferences.instance.setDestinationId(newDestinationId);
			
			AppData.cachingFinished = false;
						
			AppData.clearFilter();
						
			AppPreferences.instance.setRealDestinationName(qrHolder.getDestinationName());
			AppPreferences.instance.setDestinationLanguage(destLang);  
			AppPreferences.instance.setDestinationPassword(qrHolder.getDestinationPassword());
			AppPreferences.instance.setDestinationImage(qrHolder.getDestinationImage());
			AppPreferences.instance.setStayId(qrHolder.getUserStayId());
					
			String new_name = qrHolder.getDestinationName();
			String new_password = qrHolder.getDestinationPassword();
			String new_image = qrHolder.getDestinationImage();
			String new_uuid = qrHolder.getUserStayId();
			String currentLanguage = AppPreferences.instance.getCurrentLanguage();
					
			// Stored in the six-field city format with the current app language last, so onCreate
			// later treats this city as fully cached in that language.
			String toSaveCity = new_name + "@@" + destLang + "@@" + new_password + "@@" + new_image + "@@" + new_uuid + "@@" + currentLanguage;
			HashMap<String, String> citiesDataHM = (HashMap<String, String>) citiesData;
			citiesDataHM.put(qrHolder.getDestinationId(), toSaveCity);			
			AppPreferences.instance.putJsonMap(citiesData, "citiesData");
			
			// Stops both download-check timers for the destination, drops its progress percentage
			// and marks its loading as interrupted.
			Timer timerMap = AppData.getInstance().getCheckDlsTimerForMap2().get(newDestinationId);
			if(timerMap != null) {
				timerMap.cancel();
				AppData.getInstance().getCheckDlsTimerForMap2().remove(newDestinationId);
			}	
			Timer timerCity = AppData.getInstance().getCheckDlsTimer2().get(newDestinationId);
			if(timerCity != null) {
				timerCity.cancel();
				AppData.getInstance().getCheckDlsTimer2().remove(newDestinationId);
			}	
			AppData.getInstance().getCitiesTotalPercents().remove(newDestinationId);
			AppData.getInstance().isInterruptLoading.put(newDestinationId, true);
		} catch (Exception e) {
			error = true;
			Logger2.error("HotelInfoStartPageLoadMultiCityActivity", "Exception!", e);
		}
		
		if(qrHolder.getHotelId() != null && !qrHolder.getHotelId().isEmpty()) {				
			try {
				Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
				
				AppPreferences.instance.setHotelId(qrHolder.getHotelId());
				try {
					// Failure to enqueue the worker is swallowed and does not set error.
					FirebaseService.enqueueWorker(SubscribeWorkerHotelSystemMessages.class);
				} catch (Exception e) {
					e.toString();
				}
				
				AppPreferences.instance.setHotelLanguage(qrHolder.getHotelLanguage().toString());
				AppPreferences.instance.setHotelPassword(qrHolder.getHotelPassword());				
				AppPreferences.instance.setHotelName(qrHolder.getHotelName());
				AppPreferences.instance.setHotelImage(qrHolder.getHotelImage());
				AppPreferences.instance.setHotelCityId(qrHolder.getHotelDestinationId());

				String hotelName = qrHolder.getHotelName();
				String hotelLanguage = qrHolder.getHotelLanguage().toString();
				String hotelPassword = qrHolder.getHotelPassword();
				String hotelImage = qrHolder.getHotelImage();
				long timeOfEntry = System.currentTimeMillis();
				String destinationId = qrHolder.getHotelDestinationId();
				String currentLanguage = AppPreferences.instance.getCurrentLanguage();
				String hotelStartPageViewType = qrHolder.getHotelStartpageViewType();
				String hotelStartPageImageSize = qrHolder.getHotelStartpageImageSize();				
				
				// The entry time here is the moment of this switch, and the third field holds the
				// hotel password rather than the initial state string used for first-hotel entries
				// below.
				String toSave = hotelName + "@@" + hotelLanguage + "@@" + hotelPassword + "@@" + hotelImage + "@@" + timeOfEntry + "@@" + destinationId + "@@" + currentLanguage + "@@" + hotelStartPageViewType + "@@" + hotelStartPageImageSize;
				HashMap<String, String> partnersDataHM = (HashMap<String, String>) partnersData;
				partnersDataHM.put(qrHolder.getHotelId(), toSave);			

				Map<String, String> removedPartnersData = AppPreferences.instance.getJsonMap("removedPartners");
				HashMap<String, String> removedPartnersDataHH = (HashMap<String, String>) removedPartnersData;
				removedPartnersDataHH.remove(qrHolder.getHotelId());			

				AppPreferences.instance.putJsonMap(removedPartnersData, "removedPartners");
				AppPreferences.instance.putJsonMap(partnersData, "partnersData");
				
				Timer timerHotel = AppData.getInstance().getCheckDlsTimerForHotel2().get(qrHolder.getHotelId());
				
				if(timerHotel != null) {
					timerHotel.cancel();
					AppData.getInstance().getCheckDlsTimerForHotel2().remove(qrHolder.getHotelId());
				}	
			} catch (Exception e) {
				error = true;
				Logger2.error("HotelInfoStartPageLoadMultiCityActivity", "Exception!", e);
			}
		} 
		
		// Any failure above stops here, before the session reset and navigation, so this activity
		// stays open.
		if(error) {
			return;
		}

		AGActionBarActivity.collectPartnersData(qrHolder);
		
		String hotelIdToStartCache = qrHolder.getFirstHotelId();
		String hotelNameToStartCache = qrHolder.getFirstHotelName();
		String hotelImageToStartCache = qrHolder.getFirstHotelImage();
		String hotelDestinationIdToStartCache = qrHolder.getFirstHotelDestinationId();
		String hotelLanguageToStartCache = qrHolder.getFirstHotelLanguage();
		
		String hotelStartpageViewTypeToStartCache = qrHolder.getFirstHotelStartpageViewType();
		String hotelStartpageImageSizeToStartCache = qrHolder.getFirstHotelStartpageImageSize();
		
		// The id, name, image, language and destination fields must all be non-empty. View type
		// and image size are not checked; a null one is appended as the text "null".
		if(hotelIdToStartCache != null && !hotelIdToStartCache.isEmpty() && hotelNameToStartCache != null && !hotelNameToStartCache.isEmpty() 
				&& hotelImageToStartCache != null && !hotelImageToStartCache.isEmpty() 
				&& hotelLanguageToStartCache != null && !hotelLanguageToStartCache.isEmpty()
				&& hotelDestinationIdToStartCache != null && !hotelDestinationIdToStartCache.isEmpty()) {
			
			Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
			
			HashMap<String, String> partnersDataHH = (HashMap<String, String>) partnersData;
			// An existing entry is never overwritten here. Only a new hotel gets an entry, with
			// the constant initial state string as its third field and the current time as its
			// entry time.
			if(partnersDataHH.get(hotelIdToStartCache) == null) {
				String initialDownloadState = "0123456789";
				long timeOfEntry = System.currentTimeMillis();
				StringBuilder temp = new StringBuilder(hotelNameToStartCache).append("@@").append(hotelLanguageToStartCache).append("@@").append(initialDownloadState).append("@@").append(hotelImageToStartCache).append("@@").append(timeOfEntry).append("@@").append(hotelDestinationIdToStartCache).append("@@").append(AppPreferences.instance.getCurrentLanguage()).append("@@").append(hotelStartpageViewTypeToStartCache).append("@@").append(hotelStartpageImageSizeToStartCache);
				
				partnersDataHH.put(hotelIdToStartCache, temp.toString());
				
				Map<String, String> removedPartnersData = AppPreferences.instance.getJsonMap("removedPartners");
				HashMap<String, String> removedPartnersDataHH = (HashMap<String, String>) removedPartnersData;
				removedPartnersDataHH.remove(hotelIdToStartCache);			
				
				AppPreferences.instance.putJsonMap(removedPartnersData, "removedPartners");
				AppPreferences.instance.putJsonMap(partnersData, "partnersData");
			}
				
			// The first download partner is set even when an entry already existed.
			AppPreferences.instance.setFirstDownloadPartner(hotelIdToStartCache);			
			
			String fontColorCacheStart = qrHolder.getFirstHotelGalleryFontColor();			
			if(fontColorCacheStart != null) {
				AppPreferences.instance.setFirstDownloadPartnerFontColor(fontColorCacheStart);
			}

			String bgColorCacheStart = qrHolder.getFirstHotelGradientBGColor();			
			if(bgColorCacheStart != null) {
				AppPreferences.instance.setFirstDownloadPartnerBgColor(bgColorCacheStart);				
			}
		} else {
			// When the reply names no first hotel, a stored real partner is replaced by the
			// sentinel "noFDPForever". A reply with an id but some other missing field leaves the
			// stored partner as it is.
			if(AppPreferences.instance.getFirstDownloadPartner() != null && !AppPreferences.instance.getFirstDownloadPartner().equals("noFDPForever") && (hotelIdToStartCache == null || hotelIdToStartCache.isEmpty())) {
				AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
			}
		} 
		
		// With neither a partner nor a hotel on record the sentinel is stored as well, so the
		// preference is never left null while no hotel is stored.
		if(AppPreferences.instance.getFirstDownloadPartner() == null && AppPreferences.instance.getHotelId() == null) {
			AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
		}

		// Inline reset: unlike resetAppData, it keeps the stored destination id, node and map
		// filters, last-call time and selected route, and it also clears the container-updated
		// flag.
		AppData.getInstance().setContainer(null);
		AppData.getInstance().setDestination(null);
		AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);	
		AppData.getInstance().clearAppDataUpdateHandler();
		AppData.getInstance().stopAppDataUpdate();
		AppData.getInstance().setWasContainerUpdated(false);	
		AppData.getInstance().setTimeOfLastCheckOfDbTimestamp(0);
		AppData.getInstance().setTimeOfLastCycle(0);
		AppPreferences.instance.setLastPageId(null);
		AppData.getInstance().setCurrentSubdestinationId(null);
		AdsManager.reset();
		
		CachedContainerFillRunnable cacheFill = new CachedContainerFillRunnable();
		HandlerThread handlerThread = new HandlerThread(randomString());
		handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper());
		handler.post(cacheFill);
					
		AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());	
		
		Intent hotelHomeIntent = new Intent(AGApplication.context, HotelInfoHotelAndCityEnterActivity.class);		
		hotelHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		hotelHomeIntent.putExtra("startGetFullCouchJson", true);
		hotelHomeIntent.putExtra("autoReturnToCitiesList", autoReturnToCitiesList);
		if(showCityInUpperContainer) {
			hotelHomeIntent.putExtra("showCityInUpperContainer", true);
		}
		
		// When the hotel language changed, an existing hotelsLoad entry is reset to "0"; a hotel
		// without an entry is left alone.
		if(qrHolder.getHotelId() != null && !qrHolder.getHotelId().isEmpty() && !sameConversationLanguageForCityAndHotel) {  
			Map<String, String> hotelsLoadDone = AppPreferences.instance.getJsonMap("hotelsLoad");
				
			HashMap<String, String> hotelsLoadDoneHashMap = (HashMap<String, String>) hotelsLoadDone;
			if(hotelsLoadDoneHashMap.get(qrHolder.getHotelId()) != null) {
				hotelsLoadDoneHashMap.put(qrHolder.getHotelId(), "0");
				AppPreferences.instance.putJsonMap(hotelsLoadDone, "hotelsLoad");
			}
		}
		
		startActivity(hotelHomeIntent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Returns ten random lowercase letters, used as a thread name. nextFloat lies in [0, 1), so 97
	 * + (int)(f × 26) falls in 97..122, which is 'a' to 'z'; f = 0.5 gives 110, 'n'. Names are not
	 * guaranteed to be unique.
	 */
	public final String randomString() {
		Random random = new Random();
	    StringBuilder sb = new StringBuilder(10);
	    for (int i = 0; i < 10; ++i) {
	    	int rand = 97 + (int)(random.nextFloat()*26); 
	        sb.append((char)rand);
	    }
	    return sb.toString();
	}	
	
	/**
	 * Handles each task reply by its tag. A null holder, any non-null response code or a missing
	 * response counts as failure: a toast is shown and the screen goes back.
	 */
	@Override
	public final void onPostExecute(Object result, String taskType) {																				
		ResponseHolder holder = (ResponseHolder)result;
		if(holder == null || holder.getResponseCode() != null || holder.getResponse() == null) {
			AGActionBarActivity.showToast(getString(R.string.wrong_response));
			this.onBackPressed();
			return;
		}
		if(taskType.equals("R_A")) {
			// The token and user id are stored before G_C is started, because
			// ValidateConfirmationTask reads the token from HotelInfoPreferences when it runs.
			HotelInfoPreferences.storeToken(((TokenHolder)holder.getResponse()).getToken());
			HotelInfoPreferences.storeUserId(((TokenHolder)holder.getResponse()).getUserId());
			try {
				FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
			} catch (Exception e) {
				e.toString();
			}
			
			ConfirmDataForm cdf = new ConfirmDataForm();
			cdf.setLanguage(AppPreferences.instance.getCurrentLanguage());					
			// Uses the destination remembered in onCreate, since this reply carries only
			// credentials.
			cdf.setDestinationId(pendingDestinationId);						
			if(AppPreferences.instance.getHotelCityId() != null && AppPreferences.instance.getHotelCityId().equals(pendingDestinationId)) {
				cdf.setConfirmState(1);
			} else {
				cdf.setConfirmState(0);
			}	
								
			startTask(new ValidateConfirmationTask(), cdf, "G_C");
		} else if(taskType.equals("G_C")) {
			
			// G_C: a full reset that also clears the stored destination id. The reply's
			// destination is then written to the city cache and preferences in the current app
			// language, the first hotel is recorded, and AppDataReloadRunnable rebuilds the
			// container.
			QRResponseDataHolder qrHolder = (QRResponseDataHolder)holder.getResponse();
			
			// The reset comes first because it clears the destination id that is set a few lines
			// below.
			HotelInfoStartPageLoadMultiCityActivity.resetAppData(true);
			
			String new_name = qrHolder.getDestinationName();
			String new_password = qrHolder.getDestinationPassword();
			String new_image = qrHolder.getDestinationImage();
			String new_uuid = qrHolder.getUserStayId();
			String new_language = qrHolder.getDestinationLanguage().toString();
			String currentLanguage = AppPreferences.instance.getCurrentLanguage();

			Map<String, String> citiesData = AppPreferences.instance.getJsonMap("citiesData");
			String toSaveCity = new_name + "@@" + new_language + "@@" + new_password + "@@" + new_image + "@@" + new_uuid + "@@" + currentLanguage;
			HashMap<String, String> citiesDataHM = (HashMap<String, String>) citiesData;
			citiesDataHM.put(qrHolder.getDestinationId(), toSaveCity);			
			AppPreferences.instance.putJsonMap(citiesData, "citiesData");
			
			AppPreferences.instance.setDestinationId(qrHolder.getDestinationId());
			
			AppData.cachingFinished = false;
						
			AppData.clearFilter();
						
			AppPreferences.instance.setRealDestinationName(qrHolder.getDestinationName());
			AppPreferences.instance.setDestinationLanguage(qrHolder.getDestinationLanguage().toString());
			AppPreferences.instance.setDestinationPassword(qrHolder.getDestinationPassword());
			AppPreferences.instance.setDestinationImage(qrHolder.getDestinationImage());
			AppPreferences.instance.setStayId(qrHolder.getUserStayId());
						
			String hotelIdToStartCache = qrHolder.getFirstHotelId();
			String hotelNameToStartCache = qrHolder.getFirstHotelName();
			String hotelImageToStartCache = qrHolder.getFirstHotelImage();
			String hotelDestinationIdToStartCache = qrHolder.getFirstHotelDestinationId();
			String hotelLanguageToStartCache = qrHolder.getFirstHotelLanguage();
			String hotelStartpageViewTypeToStartCache = qrHolder.getFirstHotelStartpageViewType();
			String hotelStartpageImageSizeToStartCache = qrHolder.getFirstHotelStartpageImageSize();
			
			AGActionBarActivity.collectPartnersData(qrHolder);
						
			// The first-hotel rules are the same as in enterCityAndHotel.
			if(hotelIdToStartCache != null && !hotelIdToStartCache.isEmpty() && hotelNameToStartCache != null && !hotelNameToStartCache.isEmpty() 
					&& hotelImageToStartCache != null && !hotelImageToStartCache.isEmpty() 
					&& hotelLanguageToStartCache != null && !hotelLanguageToStartCache.isEmpty()
					&& hotelDestinationIdToStartCache != null && !hotelDestinationIdToStartCache.isEmpty()) {
				
				Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
				
				HashMap<String, String> partnersDataHH = (HashMap<String, String>) partnersData;
				if(partnersDataHH.get(hotelIdToStartCache) == null) {
					String initialDownloadState = "0123456789";
					long timeOfEntry = System.currentTimeMillis();
					StringBuilder temp = new StringBuilder(hotelNameToStartCache).append("@@").append(hotelLanguageToStartCache).append("@@").append(initialDownloadState).append("@@").append(hotelImageToStartCache).append("@@").append(timeOfEntry).append("@@").append(hotelDestinationIdToStartCache).append("@@").append(AppPreferences.instance.getCurrentLanguage()).append("@@").append(hotelStartpageViewTypeToStartCache).append("@@").append(hotelStartpageImageSizeToStartCache);
					
					partnersDataHH.put(hotelIdToStartCache, temp.toString());
					
					Map<String, String> removedPartnersData = AppPreferences.instance.getJsonMap("removedPartners");
					HashMap<String, String> removedPartnersDataHH = (HashMap<String, String>) removedPartnersData;
					removedPartnersDataHH.remove(hotelIdToStartCache);			
					
					AppPreferences.instance.putJsonMap(removedPartnersData, "removedPartners");
					AppPreferences.instance.putJsonMap(partnersData, "partnersData");
				}
					
				AppPreferences.instance.setFirstDownloadPartner(hotelIdToStartCache);				
				
				String fontColorCacheStart = qrHolder.getFirstHotelGalleryFontColor();			
				if(fontColorCacheStart != null) {
					AppPreferences.instance.setFirstDownloadPartnerFontColor(fontColorCacheStart);
				}

				String bgColorCacheStart = qrHolder.getFirstHotelGradientBGColor();			
				if(bgColorCacheStart != null) {
					AppPreferences.instance.setFirstDownloadPartnerBgColor(bgColorCacheStart);
				}
			} else {
				if(AppPreferences.instance.getFirstDownloadPartner() != null && !AppPreferences.instance.getFirstDownloadPartner().equals("noFDPForever") && (hotelIdToStartCache == null || hotelIdToStartCache.isEmpty())) {
					AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
				}
			}
			
			if(AppPreferences.instance.getFirstDownloadPartner() == null && AppPreferences.instance.getHotelId() == null) {
				AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
			}
			
			// Cleared before the reload thread is started.
			AppData.getInstance().setWasContainerUpdated(false);
			AppDataReloadRunnable updater = new AppDataReloadRunnable();
			HandlerThread handlerThread = new HandlerThread(randomString());
		    handlerThread.start();
			Handler handler = new Handler(handlerThread.getLooper());
			handler.post(updater);
			
			AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());	
		
			Intent hotelHomeIntent = new Intent(AGApplication.context, HotelInfoHotelAndCityEnterActivity.class);		
			hotelHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			hotelHomeIntent.putExtra("startGetFullCouchJson", true);
			hotelHomeIntent.putExtra("autoReturnToCitiesList", autoReturnToCitiesList);
			if(showCityInUpperContainer) {
				hotelHomeIntent.putExtra("showCityInUpperContainer", true);
			}
			startActivity(hotelHomeIntent);
			
			finish();
			overridePendingTransition(0, 0);
		} else if(taskType.equals("G_C_N_L")) {
			
			// G_C_N_L: the city was cached under another app language. The entry and preferences
			// are rewritten in the current one; view mode, download timers and progress are reset
			// only if the destination language itself changed. resetAppData(false) keeps the
			// stored destination id, and AppDataSyncRunnable refills the container.
			QRResponseDataHolder qrHolder = (QRResponseDataHolder)holder.getResponse();
			
			Language language = qrHolder.getDestinationLanguage();
			String destLang = null;
			if(language != null) {
				destLang = language.toString();
			} else {
				destLang = AppPreferences.instance.getDestinationLanguage();
			}

			// Compared with the stored language before setDestinationLanguage below overwrites it.
			// With no language in the reply, destLang is the stored value and this is true.
			boolean sameDestinationLanguage = AppPreferences.instance.getDestinationLanguage().equals(destLang);
			String newDestinationId = qrHolder.getDestinationId();

			String name = qrHolder.getDestinationName();
			String password = qrHolder.getDestinationPassword();
			String image = qrHolder.getDestinationImage();
			String uuid = qrHolder.getUserStayId();
			String currentLanguage = AppPreferences.instance.getCurrentLanguage();

			Map<String, String> citiesData = AppPreferences.instance.getJsonMap("citiesData");
			String toSaveCity = name + "@@" + destLang + "@@" + password + "@@" + image + "@@" + uuid + "@@" + currentLanguage;
			HashMap<String, String> citiesDataHM = (HashMap<String, String>) citiesData;
			citiesDataHM.put(qrHolder.getDestinationId(), toSaveCity);			
			AppPreferences.instance.putJsonMap(citiesData, "citiesData");
			
			AppPreferences.instance.setDestinationId(newDestinationId);

			AppData.cachingFinished = false;
						
			AppData.clearFilter();
						
			AppPreferences.instance.setRealDestinationName(qrHolder.getDestinationName());
			AppPreferences.instance.setDestinationLanguage(destLang);
			AppPreferences.instance.setDestinationPassword(qrHolder.getDestinationPassword());
			AppPreferences.instance.setDestinationImage(qrHolder.getDestinationImage());
			AppPreferences.instance.setStayId(qrHolder.getUserStayId());
			
			String hotelIdToStartCache = qrHolder.getFirstHotelId();
			String hotelNameToStartCache = qrHolder.getFirstHotelName();
			String hotelImageToStartCache = qrHolder.getFirstHotelImage();
			String hotelDestinationIdToStartCache = qrHolder.getFirstHotelDestinationId();
			String hotelLanguageToStartCache = qrHolder.getFirstHotelLanguage();
			
			String hotelStartpageViewTypeToStartCache = qrHolder.getFirstHotelStartpageViewType();
			String hotelStartpageImageSizeToStartCache = qrHolder.getFirstHotelStartpageImageSize();
			
			AGActionBarActivity.collectPartnersData(qrHolder);
			
			if(hotelIdToStartCache != null && !hotelIdToStartCache.isEmpty() && hotelNameToStartCache != null && !hotelNameToStartCache.isEmpty() 
					&& hotelImageToStartCache != null && !hotelImageToStartCache.isEmpty() 
					&& hotelLanguageToStartCache != null && !hotelLanguageToStartCache.isEmpty()
					&& hotelDestinationIdToStartCache != null && !hotelDestinationIdToStartCache.isEmpty()) {
				
				Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
				
				HashMap<String, String> partnersDataHH = (HashMap<String, String>) partnersData;
				if(partnersDataHH.get(hotelIdToStartCache) == null) {
					String initialDownloadState = "0123456789";
					long timeOfEntry = System.currentTimeMillis();
					StringBuilder temp = new StringBuilder(hotelNameToStartCache).append("@@").append(hotelLanguageToStartCache).append("@@").append(initialDownloadState).append("@@").append(hotelImageToStartCache).append("@@").append(timeOfEntry).append("@@").append(hotelDestinationIdToStartCache).append("@@").append(AppPreferences.instance.getCurrentLanguage()).append("@@").append(hotelStartpageViewTypeToStartCache).append("@@").append(hotelStartpageImageSizeToStartCache);
					
					partnersDataHH.put(hotelIdToStartCache, temp.toString());
					
					Map<String, String> removedPartnersData = AppPreferences.instance.getJsonMap("removedPartners");
					HashMap<String, String> removedPartnersDataHH = (HashMap<String, String>) removedPartnersData;
					removedPartnersDataHH.remove(hotelIdToStartCache);			
					
					AppPreferences.instance.putJsonMap(removedPartnersData, "removedPartners");
					AppPreferences.instance.putJsonMap(partnersData, "partnersData");
				}
				
				AppPreferences.instance.setFirstDownloadPartner(hotelIdToStartCache);				
				
				String fontColorCacheStart = qrHolder.getFirstHotelGalleryFontColor();			
				if(fontColorCacheStart != null) {
					AppPreferences.instance.setFirstDownloadPartnerFontColor(fontColorCacheStart);
				}

				String bgColorCacheStart = qrHolder.getFirstHotelGradientBGColor();			
				if(bgColorCacheStart != null) {
					AppPreferences.instance.setFirstDownloadPartnerBgColor(bgColorCacheStart);
				}
			} else {
				if(AppPreferences.instance.getFirstDownloadPartner() != null && !AppPreferences.instance.getFirstDownloadPartner().equals("noFDPForever") && (hotelIdToStartCache == null || hotelIdToStartCache.isEmpty())) {
					AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
				}
			}
			
			if(AppPreferences.instance.getFirstDownloadPartner() == null && AppPreferences.instance.getHotelId() == null) {
				AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
			}
			
			if(!sameDestinationLanguage) {
				Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
				HashMap<String, String> citiesViewModeHashMap = (HashMap<String, String>) citiesViewMode;
				if(citiesViewModeHashMap.get(newDestinationId) != null && !citiesViewModeHashMap.get(newDestinationId).equals("online")) {
					citiesViewModeHashMap.put(newDestinationId, "0");
					AppPreferences.instance.putJsonMap(citiesViewMode, "citiesViewMode");
				} 
				
				Timer timerMap = AppData.getInstance().getCheckDlsTimerForMap2().get(newDestinationId);
				if(timerMap != null) {
					timerMap.cancel();
					AppData.getInstance().getCheckDlsTimerForMap2().remove(newDestinationId);
				}	
				Timer timerCity = AppData.getInstance().getCheckDlsTimer2().get(newDestinationId);
				if(timerCity != null) {
					timerCity.cancel();
					AppData.getInstance().getCheckDlsTimer2().remove(newDestinationId);
				}	
				AppData.getInstance().getCitiesTotalPercents().remove(newDestinationId);
				AppData.getInstance().isInterruptLoading.put(newDestinationId, true);	
			}

			// Runs after setDestinationId, and false keeps that id.
			resetAppData(false);
			AppData.getInstance().setWasContainerUpdated(false);
			AppDataSyncRunnable updater = new AppDataSyncRunnable();
			HandlerThread handlerThread = new HandlerThread(randomString());
		    handlerThread.start();
			Handler handler = new Handler(handlerThread.getLooper());
			handler.post(updater);
			
			AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());	
			
			Intent hotelHomeIntent = new Intent(AGApplication.context, HotelInfoHotelAndCityEnterActivity.class);		
			hotelHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			hotelHomeIntent.putExtra("startGetFullCouchJson", true);
			hotelHomeIntent.putExtra("autoReturnToCitiesList", autoReturnToCitiesList);
			if(showCityInUpperContainer) {
				hotelHomeIntent.putExtra("showCityInUpperContainer", true);
			}
			startActivity(hotelHomeIntent);
			
			finish();
			overridePendingTransition(0, 0);
		} else if(taskType.equals("N_L")) {			
			// N_L: revalidation of the current destination, and of its hotel if any, after an app
			// language change.
			QRResponseDataHolder qrHolder = (QRResponseDataHolder)holder.getResponse();
			
			if(qrHolder == null) {
				return;
			}
			
			Language destLanguage = qrHolder.getDestinationLanguage();
			String destLang = null;
			if(destLanguage != null) {
				destLang = destLanguage.toString();
			} else {
				destLang = AppPreferences.instance.getDestinationLanguage();
			}

			Language hotelLanguage = qrHolder.getHotelLanguage();
			String hotLang = null;
			if(hotelLanguage != null) {
				hotLang = hotelLanguage.toString();
			} else {
				hotLang = AppPreferences.instance.getHotelLanguage();
			}
						
			// Both flags are taken before any preference is overwritten. sameHotelLanguage is
			// false only when a hotel is stored, the reply names a hotel and the stored hotel
			// language differs; for example, stored "en" against reply "de" gives false.
			boolean sameDestinationLanguage = AppPreferences.instance.getDestinationLanguage().equals(destLang);
		
			
			boolean sameHotelLanguage = true;
			if(AppPreferences.instance.hasHotel() && qrHolder.getHotelId() != null && !qrHolder.getHotelId().isEmpty() && !AppPreferences.instance.getHotelLanguage().equals(hotLang)) {
				sameHotelLanguage = false;
			}			
			
			boolean error = false;
			
			// The current destination comes from preferences. View mode, timers and progress are
			// keyed by it, while the city cache entry is keyed by the reply's destination id.
			String destinationId = AppPreferences.instance.getDestinationId();				
			Map<String, String> citiesData = AppPreferences.instance.getJsonMap("citiesData");
			
			// If the destination language changed, preferences and the cache entry are rewritten
			// and the city's download checks stopped. Otherwise only the cache entry is rewritten,
			// so its last field takes the new app language.
			if(!sameDestinationLanguage) {
				Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
				HashMap<String, String> citiesViewModeHashMap = (HashMap<String, String>) citiesViewMode;
				if(citiesViewModeHashMap.get(destinationId) != null && !citiesViewModeHashMap.get(destinationId).equals("online")) { 
					citiesViewModeHashMap.put(destinationId, "0");  
					AppPreferences.instance.putJsonMap(citiesViewMode, "citiesViewMode");
				}
				
				try {
					AppPreferences.instance.setRealDestinationName(qrHolder.getDestinationName());
					AppPreferences.instance.setDestinationLanguage(destLang);
					AppPreferences.instance.setDestinationPassword(qrHolder.getDestinationPassword());
					AppPreferences.instance.setDestinationImage(qrHolder.getDestinationImage());
					AppPreferences.instance.setStayId(qrHolder.getUserStayId());
					
					String new_name = qrHolder.getDestinationName();
					String new_password = qrHolder.getDestinationPassword();
					String new_image = qrHolder.getDestinationImage();
					String new_uuid = qrHolder.getUserStayId();
					String currentLanguage = AppPreferences.instance.getCurrentLanguage();
					
					String new_destination_id = qrHolder.getDestinationId();
					String toSaveCity = new_name + "@@" + destLang + "@@" + new_password + "@@" + new_image + "@@" + new_uuid + "@@" + currentLanguage;
					HashMap<String, String> citiesDataHM = (HashMap<String, String>) citiesData;
					citiesDataHM.put(new_destination_id, toSaveCity);			
					AppPreferences.instance.putJsonMap(citiesData, "citiesData");
				
					Timer timerMap = AppData.getInstance().getCheckDlsTimerForMap2().get(destinationId);
					if(timerMap != null) {
						timerMap.cancel();
						AppData.getInstance().getCheckDlsTimerForMap2().remove(destinationId);
					}	
					Timer timerCity = AppData.getInstance().getCheckDlsTimer2().get(destinationId);
					if(timerCity != null) {
						timerCity.cancel();
						AppData.getInstance().getCheckDlsTimer2().remove(destinationId);
					}	
					AppData.getInstance().getCitiesTotalPercents().remove(destinationId);
					AppData.getInstance().isInterruptLoading.put(destinationId, true);
				} catch (Exception e) {
					error = true;
					Logger2.error("HotelInfoStartPageLoadMultiCityActivity", "Exception!", e);
				}
			} else {
				String new_name = qrHolder.getDestinationName();
				String new_password = qrHolder.getDestinationPassword();
				String new_image = qrHolder.getDestinationImage();
				String new_uuid = qrHolder.getUserStayId();
				String currentLanguage = AppPreferences.instance.getCurrentLanguage();
				
				String new_destination_id = qrHolder.getDestinationId();
				String toSaveCity = new_name + "@@" + destLang + "@@" + new_password + "@@" + new_image + "@@" + new_uuid + "@@" + currentLanguage;
				HashMap<String, String> citiesDataHM = (HashMap<String, String>) citiesData;
				citiesDataHM.put(new_destination_id, toSaveCity);		
				AppPreferences.instance.putJsonMap(citiesData, "citiesData");
			} 
			
			Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
			
			// Hotel language changed: hotel preferences are updated and the partner entry is
			// rebuilt. The existing entry must be present with at least six fields, because entry
			// time and destination id are copied from it; otherwise the exception sets error.
			if(qrHolder.getHotelId() != null && !qrHolder.getHotelId().isEmpty() && !sameHotelLanguage) {
				try {
					AppPreferences.instance.setHotelLanguage(hotLang);
					AppPreferences.instance.setHotelPassword(qrHolder.getHotelPassword());				
					AppPreferences.instance.setHotelName(qrHolder.getHotelName());
					AppPreferences.instance.setHotelImage(qrHolder.getHotelImage());

					String toSaveOld = partnersData.get(qrHolder.getHotelId());
					
					String[] toSaveOldParts = toSaveOld.split("@@");
					String hotelName = qrHolder.getHotelName();
					String hotelLang = hotLang;
					String hotelPassword = qrHolder.getHotelPassword();
					String hotelImage = qrHolder.getHotelImage();
					String timeOfEntry = toSaveOldParts[4];
					String hotelDestinationId = toSaveOldParts[5];
					String currentLanguage = AppPreferences.instance.getCurrentLanguage();
					String hotelStartPageViewType = qrHolder.getHotelStartpageViewType();
					String hotelStartPageImageSize = qrHolder.getHotelStartpageImageSize();
					String toSave = hotelName+ "@@" + hotelLang + "@@" + hotelPassword + "@@" + hotelImage + "@@"+ timeOfEntry + "@@" + hotelDestinationId + "@@" + currentLanguage + "@@" + hotelStartPageViewType + "@@" + hotelStartPageImageSize;
					HashMap<String, String> partnersDataHM = (HashMap<String, String>) partnersData;
					partnersDataHM.put(qrHolder.getHotelId(), toSave);			
								
					Map<String, String> removedPartnersData = AppPreferences.instance.getJsonMap("removedPartners");
					HashMap<String, String> removedPartnersDataHH = (HashMap<String, String>) removedPartnersData;
					removedPartnersDataHH.remove(qrHolder.getHotelId());			
								
					AppPreferences.instance.putJsonMap(removedPartnersData, "removedPartners");
					AppPreferences.instance.putJsonMap(partnersData, "partnersData");
					
					Timer timerHotel = AppData.getInstance().getCheckDlsTimerForHotel2().get(qrHolder.getHotelId());
					
					if(timerHotel != null) {
						timerHotel.cancel();
						AppData.getInstance().getCheckDlsTimerForHotel2().remove(qrHolder.getHotelId());
					}	
				} catch (Exception e) {
					error = true;
					Logger2.error("HotelInfoStartPageLoadMultiCityActivity", "Exception!", e);
				}
			} else if(qrHolder.getHotelId() != null && !qrHolder.getHotelId().isEmpty()) {
				try {
					String toSaveOld = partnersData.get(qrHolder.getHotelId());
					String[] toSaveOldParts = toSaveOld.split("@@");
					
					String hotelName = qrHolder.getHotelName();
					String hotelLang = qrHolder.getHotelLanguage().toString();
					String hotelPassword = qrHolder.getHotelPassword();
					String hotelImage = qrHolder.getHotelImage();
					String timeOfEntry = toSaveOldParts[4];
					String hotelDestinationId = toSaveOldParts[5];
					String currentLanguage = AppPreferences.instance.getCurrentLanguage();
					String hotelStartPageViewType = qrHolder.getHotelStartpageViewType();
					String hotelStartPageImageSize = qrHolder.getHotelStartpageImageSize();
					String toSave = hotelName+ "@@" + hotelLang + "@@" + hotelPassword + "@@" + hotelImage + "@@"+ timeOfEntry + "@@" + hotelDestinationId + "@@" + currentLanguage + "@@" + hotelStartPageViewType + "@@" + hotelStartPageImageSize;
					HashMap<String, String> partnersDataHM = (HashMap<String, String>) partnersData;
					partnersDataHM.put(qrHolder.getHotelId(), toSave);			
								
					Map<String, String> removedPartnersData = AppPreferences.instance.getJsonMap("removedPartners");
					HashMap<String, String> removedPartnersDataHH = (HashMap<String, String>) removedPartnersData;
					removedPartnersDataHH.remove(qrHolder.getHotelId());			
								
					AppPreferences.instance.putJsonMap(removedPartnersData, "removedPartners");
					AppPreferences.instance.putJsonMap(partnersData, "partnersData");
				} catch (Exception e) {
					error = true;
					Logger2.error("HotelInfoStartPageLoadMultiCityActivity", "Exception!", e);
				}
			} 
			
			// On any failure above, the method returns without reset or navigation.
			if(error) {
				return;
			}

			// The container is rebuilt only when a destination or hotel language changed;
			// otherwise the loaded container is kept and only navigation follows.
			if(!sameDestinationLanguage || !sameHotelLanguage) {
				AppData.getInstance().setContainer(null);
				AppData.getInstance().setDestination(null);
				AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);	
				AppData.getInstance().clearAppDataUpdateHandler();
				AppData.getInstance().stopAppDataUpdate();
				AppData.getInstance().setWasContainerUpdated(false);
				AppData.getInstance().setTimeOfLastCheckOfDbTimestamp(0);
				AppData.getInstance().setTimeOfLastCycle(0);
				AppPreferences.instance.setLastPageId(null);
				AppData.getInstance().setCurrentSubdestinationId(null);
				AdsManager.reset();
				
				AppDataReloadRunnable appDataUpdateRunnable = new AppDataReloadRunnable();
				HandlerThread handlerThread = new HandlerThread(randomString());
				handlerThread.start();
				Handler handler = new Handler(handlerThread.getLooper());
				handler.post(appDataUpdateRunnable);
			}

			AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());	
			
			Intent hotelHomeIntent = new Intent(AGApplication.context, HotelInfoHotelAndCityEnterActivity.class);		
			hotelHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			hotelHomeIntent.putExtra("startGetFullCouchJson", true);
			hotelHomeIntent.putExtra("autoReturnToCitiesList", autoReturnToCitiesList);
			if(showCityInUpperContainer) {
				hotelHomeIntent.putExtra("showCityInUpperContainer", true);
			}
			
			// A changed hotel language resets an existing hotelsLoad entry to "0".
			if(qrHolder.getHotelId() != null && !qrHolder.getHotelId().isEmpty() && !sameHotelLanguage) {  
				Map<String, String> hotelsLoadDone = AppPreferences.instance.getJsonMap("hotelsLoad");
				
				HashMap<String, String> hotelsLoadDoneHashMap = (HashMap<String, String>) hotelsLoadDone;
				if(hotelsLoadDoneHashMap.get(qrHolder.getHotelId()) != null) {
					hotelsLoadDoneHashMap.put(qrHolder.getHotelId(), "0"); 
					AppPreferences.instance.putJsonMap(hotelsLoadDone, "hotelsLoad");
				}
			}
			
			startActivity(hotelHomeIntent);
			finish();
			overridePendingTransition(0, 0);
		} else if(taskType.equals("G_L")) {
			QRResponseDataHolder qrHolder = (QRResponseDataHolder)holder.getResponse();	
			this.enterHotelFromPartner(qrHolder);
		} else if(taskType.equals("G_C_H_N_L")) {
			QRResponseDataHolder qrHolder = (QRResponseDataHolder)holder.getResponse();	
			this.enterCityAndHotel(qrHolder);
		}
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		// Plays the back slide animation; the failure and offline exits above also go through
		// here.
		overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}
	
	/**
	 * Sends params[0], the DeviceForm, to the anonymous registration endpoint and parses the reply
	 * as a TokenHolder for the R_A branch.
	 */
	public static final class RegisterAnonymTask extends AGAsyncTask {

		@Override
		public final Object doInBackground(Object[] params) {	
			return HttpRequestHelper.sendHttpRequest("https://backend.example/rest/auth/registerAnonym", params[0], TokenHolder.class);
		}
	}
	
	/**
	 * Puts the stored token on HttpRequestHelper before each request, then sends params[0], a
	 * ConfirmDataForm, and parses a QRResponseDataHolder. Which branch handles the reply is set by
	 * the tag passed to startTask, not by the task.
	 */
	public static final class ValidateConfirmationTask extends AGAsyncTask {

		@Override
		public final Object doInBackground(Object[] params) {	
			HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
			return HttpRequestHelper.sendHttpRequest("https://backend.example/rest/qrresolver/validateWithConfirmation", params[0], QRResponseDataHolder.class);
		}
	}	
}
