package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import app.callbacks.MapShowListener;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.tasks.UiTaskRunnable;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.download.IDownload;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.DestinationInfoDoc;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import logging.Logger2;

public class HotelInfoHotelAndCityEnterActivity extends TaskFragmentActivity
		implements ViewSwitcher.ViewFactory, MapShowListener {

	public boolean autoSlideEnabled = false;

	public ArrayList<Node> hotelNodes;
	public ImageSwitcher mainImageSwitcher;
	public ImageSwitcher secondImageSwitcher;
	public int slideCounter = 0;
	public int currentSlide = 0;

	public int imageSlideDelay = -1;

	public Animation fadeAnimation;

	public RelativeLayout captionContainer;

	public RelativeLayout cityTextLayout;

	public TextView captionView;

	public LinearLayout arrowLayout;

	public static String currentCaption;

	public static boolean couchJsonReady = true;

	public final HashMap<String, String> loadedCityKeys = new HashMap<>();

	public boolean cityViewLoaded;

	public int layoutMode;
	public boolean isPaused2;

	public CardView cityCardView;

	public CityDownloadHelper cityDownloadHelper;

	public final Handler slideHandler = new Handler(Looper.getMainLooper());
	public final Handler imageHandler = new Handler(Looper.getMainLooper());
	public final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * One city slide, made of the node it opens, its image file name (null when no tablet image is
	 * listed) and its caption.
	 */
	public static final class CityCaptionSlide {
		// contains slide values
		public String nodeId;
		public String imageName;
		public String caption;

		public CityCaptionSlide(String nodeId, String imageName, String caption) {
			this.nodeId = nodeId;
			this.imageName = imageName;
			this.caption = caption;
		}
	}

	public ArrayList<CityCaptionSlide> captionSlides;

	public int cityRefreshDelay = -1;

	public boolean hotelListReady = false;

	public float captionMaxWidth;

	public boolean isPartnerHotel;

	public boolean backgroundLoadDisabled;

	public boolean cityImageLoading = false;

	/**
	 * Marks the city's loading as interrupted and then removes its record, database files and
	 * matching downloads. It also resets the offline button next to the given view.
	 */
	public final void deleteCityContent(View view, String cityId, Map<String, String> loadMap) {
		// The interrupt flag is set before any of the city's records are removed.
		AppData.getInstance().isInterruptLoading.put(cityId, Boolean.TRUE);

		// delete data from DM DB and JSON DB systems
		loadMap.remove(cityId);
		AppPreferences.instance.putJsonMap(loadMap, "hotelsLoad");
		// Sibling views are matched by their toString text, which for an Android View includes the
		// id's entry name.
		for (View child1 : collectViews((View) view.getParent())) {
			if (child1 instanceof TextView
					&& child1.toString().contains("partnerOfflineText")) {
				TextView tv = (TextView) child1;
				tv.setText(getString(R.string.load_for_offline_2));
				tv.invalidate();
			} else if (child1 instanceof ImageView
					&& child1.toString().contains("partnerOfflineImg")) {
				ImageView imageView = (ImageView) child1;
				imageView.setImageResource(R.drawable.download1);
				imageView.invalidate();
			}
		}

		ArrayList<String> keys = new ArrayList<String>();
		keys.add(cityId);
		DMDownloadManager.getInstance().cleanSystemDM(keys, ".sqlite");
		Map<String, IDownload> downloadsMap = DMDownloadManager.getInstance().getDownloads();
		// Removes through the iterator so the map can change while it is being walked. Any
		// download whose key or description contains the city id is dropped.
		for (Iterator<Map.Entry<String, IDownload>> it = downloadsMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, IDownload> item = it.next();
			String val = item.getValue().toString();
			if (val.contains(cityId) || item.getKey().contains(cityId)) {
				it.remove();
			}
		}
		AGActionBarActivity.showToast(getResources().getString(R.string.delete_content_success));
	}

	@SuppressWarnings("unchecked")
	public final void startCityLoad(String cityId, View view) {
		// The city's view mode is reset to "0" when its entry is missing or not an integer, and
		// then written back.
		HashMap<String, String> citiesViewList = (HashMap<String, String>) AppPreferences.instance.getJsonMap("citiesViewMode"); // default = 0
		try {
			Integer.parseInt(Objects.requireNonNull(citiesViewList.get(cityId)));
		} catch (Exception e) {
			citiesViewList.put(cityId, "0");
		}

		AppPreferences.instance.putJsonMap(citiesViewList, "citiesViewMode");

		// Marks the lite load as not completed before the loader is posted.
		JsonRequestHelper.isLoadLiteCompleted.put(cityId, false);

		// initialize thread
		UiTaskRunnable uiRunnable = new UiTaskRunnable(cityId, 8);
		// Each load gets its own thread. start() must come before getLooper(), because getLooper
		// returns null for a thread that has not started.
		HandlerThread myThread = new HandlerThread(randomLetters());
		myThread.start();
		Handler handler = new Handler(myThread.getLooper());

		// run
		handler.post(uiRunnable);

		if (view != null) {
			for (View child1 : collectViews((View) view.getParent())) {
				if (child1 instanceof TextView
						&& child1.toString().contains("cityOfflineText")) {
					TextView tv = (TextView) child1;
					tv.setText(getString(R.string.text_button_cancel));
				} else if (child1 instanceof ImageView
						&& child1.toString().contains("cityOfflineImg")) {
					ImageView imageView = (ImageView) child1;
					imageView.setImageResource(R.drawable.cancel);
				}
			}
		}

		if (cityPercentText != null) {
			// The formatted string gets a literal "%" appended, so 0 shows as "...0%".
			String percentStr = String.format(getString(R.string.loaded_percent), "0") + "%";
			cityPercentText.setText(percentStr);
			cityPercentText.invalidate();
			if (backgroundImage != null) {
				backgroundImage.setImageResource(R.drawable.cancel);
			}
		}
		refreshLoadingWheel();
	} // startCityLoad

	/**
	 * Starts rotating hotel images and returns false whenever the hotel, its POI, a positive
	 * interval or at least two nodes are missing.
	 */
	public final boolean startImageSlideshow() {
		// hide city image if visible
		if (cityCardView != null) cityCardView.setVisibility(View.GONE);

		String hotelIdOrNull = AppPreferences.instance.getHotelId();
		if (hotelIdOrNull == null) return false;

		AppDataContainer container = AppData.getInstance().getContainer();
		PoiItem poiItem;
		// Partner alternate mode reads its settings from a different POI.
		if (container != null && container.isAlterModeForPartner) {
			poiItem = AppData.getInstance().getPoiById("poi_2");
		} else {
			poiItem = AppData.getInstance().getPoiById("poi");
		}
		if (poiItem == null) return false;

		if (!(poiItem.poi instanceof PoiDocWrapper)) return false;

		PoiDocWrapper poiDocWrapper = (PoiDocWrapper) poiItem.poi;

		if (poiDocWrapper.getImageInterval() <= 0) return false;

		if (poiDocWrapper.getImageNodeIds() == null || poiDocWrapper.getImageNodeIds().isEmpty()) return false;

		// The interval is given in seconds. For example, 4 becomes 4000 ms.
		imageSlideDelay = 1000 * poiDocWrapper.getImageInterval();

		// reload node list for images
		hotelNodes = new ArrayList<Node>();

		// root node goes first
		if (AppData.getInstance().getHotelInfo().getRootNodeId() != null) {
			hotelNodes.add(AppData.getInstance().getNodeById(AppData.getInstance().getHotelInfo().getRootNodeId()));
		}

		for (String id : poiDocWrapper.getImageNodeIds().values()) {
			Node node = AppData.getInstance().getNodeById(id);
			if (node != null)
				hotelNodes.add(node);
		}

		// A single node leaves nothing to rotate through.
		if (hotelNodes.size() == 1) {
			return false;
		}

		hotelListReady = true;
		slideCounter = 0;

		// Removing the pending callback first keeps only one slide callback queued.
		slideHandler.removeCallbacks(slideRunnable);
		slideHandler.postDelayed(slideRunnable, imageSlideDelay);

		return true;
	} // startImageSlideshow

	// Open hotel services page
	public final boolean openHotelServices() {
		boolean reloadJsonTables = false;
		if (isDataIncomplete()) {
			long currentTime = System.currentTimeMillis();
			// 1000 * 60 * 6 = 360000 ms. The reload happens only when a fill start time was
			// recorded and is more than six minutes old.
			if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0
					&& (currentTime - AppPreferences.instance.getLastTimeStartFillAppContainer() > 1000 * 60 * 6)) {
				reloadJsonTables = true;
			}
		}

		if (reloadJsonTables) {
			Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
			// Clears any activities above the start page when it is already in the stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return false;
		}

		if (!couchJsonReady) {
			hotelAndCityEnterActivity = false;
			destinationsActivityV3 = false;
			destinationsActivity = true;
			AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
			return false;
		}

		String destinationId = AppPreferences.instance.getDestinationIdOrNull();
		if (destinationId != null) {
			// autoSlideEnabled blocks a second open while it is set. The second call returns
			// false.
			if (autoSlideEnabled) {
				return false;
			}

			autoSlideEnabled = true;

			hotelAndCityEnterActivity = false;
			destinationsActivityV3 = false;
			destinationsActivity = false;
			poiInfoActivity = null;

			// open hotel services page, pass destination to it
			Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoServicesActivity.class);
			Bundle bund = new Bundle();
			bund.putString("nodeId", AppPreferences.instance.getDestinationId());
			intent.putExtras(bund);
			startActivity(intent);

			// call cache sights through appData
			AppData.getInstance().cacheSights();

			return true;
		}
		return false;
	}

	// open hotel root screen
	public final boolean openHotelRootPage() {
		boolean reloadJsonTables = false;
		if (isDataIncomplete()) {
			long currentTime = System.currentTimeMillis();
			if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0
					&& (currentTime - AppPreferences.instance.getLastTimeStartFillAppContainer() > 1000 * 60 * 6)) {
				reloadJsonTables = true;
			}
		}
		if (reloadJsonTables) {
			Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return false;
		}
		if (!couchJsonReady) {
			hotelAndCityEnterActivity = false;
			destinationsActivity = false;
			destinationsActivityV3 = true;
			AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
			return false;
		}

		String destinationId = AppPreferences.instance.getHotelId();
		if (destinationId != null) {
			if (autoSlideEnabled) {
				return false;
			}
			autoSlideEnabled = true;

			hotelAndCityEnterActivity = false;
			destinationsActivityV3 = false;
			destinationsActivity = false;
			poiInfoActivity = null;

			// open hotel screen
			if (AppData.getInstance().getHotelInfo() != null && AppPreferences.instance.hasHotel())
			{
				boolean activityOpened = false;
				final String customNodeId = AppData.getInstance().getHotelInfo().getRootPageCustomNodeId();
				// A blank custom node id falls back to the services screen for the hotel's root
				// node.
				if (customNodeId != null && !customNodeId.trim().isEmpty()) {
					Intent intent = new Intent(this, WebActivityForHtmlCustomNode.class);
					intent.putExtra("nodeId", customNodeId);
					this.startActivity(intent);
					activityOpened = true;
				}

				if (!activityOpened) {
					HashMap<String, Object> params = new HashMap<>();
					params.put("nodeId", AppData.getInstance().getHotelInfo().getRootNodeId());
					openActivityNode(".hotels.HotelInfoServicesActivity", params);
				}
				// call cache sights through appData
				AppData.getInstance().cacheSights();
				return true;
			} else {
				// call cache sights through appData
				AppData.getInstance().cacheSights();
				showDialogWithTimeout(1000L, getResources().getString(R.string.no_hotel_info));
			}
		}
		return false;
	}

	// City info background image loading
	public final void showCityImage() {

		// The flag is set before any work, so a failed or skipped attempt is not retried on a
		// later call.
		if (cityViewLoaded) return;

		cityViewLoaded = true;

		boolean recentShown = false;
		// Runs once and acts as a breakable block. Every break jumps to the recentShown check
		// after the loop.
		do {
			try {
				if (captionContainer == null) break;
				// The caption stays hidden until a drawable for the first slide has been set.
				captionContainer.setVisibility(View.GONE);

				if (layoutMode != 2) {
					String hotelId = AppPreferences.instance.getHotelId();
					int barMode = AGActionBarActivity.bottomBarLayoutMode;
					if (barMode == 0) {
						if (hotelId != null && loadedCityKeys.containsKey(hotelId)) {
							if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								break;
							}
							DisplayMetrics displayMetrics = AGActionBarActivity.displayMetrics;
							float minHeightDp = 710;
							// Skips the city image on short screens. For example, 1280 px at
							// density 2 is 640 dp and is skipped, while 1920 px at density 2.625
							// is about 731 dp and is shown.
							if (displayMetrics.heightPixels / displayMetrics.density < minHeightDp) {
								break;
							}
						}
					} else if (barMode == 1 && hotelId != null && loadedCityKeys.containsKey(hotelId)
							&& this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						break;
					}
				}

				// Init city load (new data)!!!
				captionSlides = new ArrayList<CityCaptionSlide>();

				AppDataContainer container = AppData.getInstance().getContainer();

				try
				{
					DestinationInfoDoc destinationInfoDoc = container.destinationInfoDoc;
					Map<String, String> imageNodeIds = destinationInfoDoc.imageNodeIds;
					Map<String, String> imageNodeTitles = destinationInfoDoc.imageNodeTitles;

					for (Map.Entry<String, String> c : imageNodeIds.entrySet()) {
						String nodeId = c.getValue();
						String shortName = c.getKey();
						String mediaFile;
						String caption;
						try {
							// A tablet jpg is preferred over a png. A slide with neither is still
							// added, with a null image name.
							if (container.destinationInfoDoc.images.contains(shortName + "-tablet.jpg")) {
								mediaFile = shortName + "-tablet.jpg";
							} else if (container.destinationInfoDoc.images.contains(shortName + "-tablet.png")) {
								mediaFile = shortName + "-tablet.png";
							} else {
								mediaFile = null;
							}
							caption = imageNodeTitles.get(shortName);
						} catch (Exception e) {
							// Only this slide is skipped. The remaining slides are still read.
							continue;
						}
						CityCaptionSlide slide = new CityCaptionSlide(
								nodeId,
								mediaFile,
								caption);
						captionSlides.add(slide);
					}
				} catch (Exception e) {
					Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
				}

				if (captionSlides == null || captionSlides.isEmpty()) break;

				// determine caption max width
				DisplayMetrics displayMetrics = AGActionBarActivity.displayMetrics;
				float heightDp = displayMetrics.heightPixels / displayMetrics.density;
				float widthDp = displayMetrics.widthPixels / displayMetrics.density;
				int orientation = this.getResources().getConfiguration().orientation;

				// calculate max width in DP
				if (layoutMode == 2) {
					// Portrait
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						// In layoutMode 2 the caption gets half the screen width in portrait.
						// Landscape uses the height, the shorter side, as the base.
						captionMaxWidth = widthDp / 2;
						if (backgroundLoadDisabled) {
							captionMaxWidth = widthDp * 1;
						}
					}
					// Landscape
					else {
						captionMaxWidth = heightDp / 2;
						if (backgroundLoadDisabled) {
							captionMaxWidth = heightDp * 0.8f;
						}
					}
				} else {
					if (AGActionBarActivity.bottomBarLayoutMode == 0) {
						if (orientation != Configuration.ORIENTATION_PORTRAIT) {
							// Larger bar modes use a narrower caption. For example, 411 dp / 2.2
							// is about 187 dp, and 411 dp / 2.8 is about 147 dp.
							captionMaxWidth = heightDp / 2.2f;
						} else {
							captionMaxWidth = widthDp / 2.2f;
						}
					} else if (AGActionBarActivity.bottomBarLayoutMode == 1) {
						if (orientation != Configuration.ORIENTATION_PORTRAIT) {
							captionMaxWidth = heightDp / 2.4f;
						} else {
							captionMaxWidth = widthDp / 2.4f;
						}
					} else if (AGActionBarActivity.bottomBarLayoutMode == 2) {
						if (orientation != Configuration.ORIENTATION_PORTRAIT) {
							captionMaxWidth = heightDp / 2.8f;
						} else {
							captionMaxWidth = widthDp / 2.8f;
						}
					}
				}

				cityRefreshDelay = 5000;
				try {
					cityRefreshDelay = 1000 * container.destinationInfoDoc.imageInterval;
				} catch (Exception e) {
					Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
				}

				// imageInterval is in seconds, and the refresh delay has a floor of 5 s. An
				// interval of 3 becomes 3000 ms and is raised to 5000. If destinationInfoDoc is
				// missing, the delay stays at 5000.
				if (cityRefreshDelay < 5000) {
					cityRefreshDelay = 5000;
				}

				// Only the first slide is shown here. Later slides come from refreshRunnable,
				// which is posted only when there is more than one slide.
				CityCaptionSlide slide = captionSlides.get(0);
				AppDataContainer container2 = AppData.getInstance().getContainer();
				if (container2 != null) {
					try {
						String cityImageName;
						// The image path is the URL prefix stored for the image name plus the name
						// itself. Without a matching entry, no image is loaded and the caption is
						// left unsized.
						if (container2.cityMediaUrls != null && container2.cityMediaUrls.containsKey(slide.imageName)) {
							cityImageName = container2.cityMediaUrls.get(slide.imageName) + slide.imageName;
						} else {
							cityImageName = null;
						}
						if (cityImageName != null) {
							String finalCaptionString = "";
							String baseCaptionString = slide.caption;
							// Each word goes on its own line, so only the longest word has to fit
							// the width. A null caption throws here and is caught below.
							String[] cpart = baseCaptionString.trim().split(" ");
							StringBuilder captionStringBuilder = new StringBuilder();
							int longestWordLength = 0;
							int longestWordIndex = 0;
							for (int i = 0; i < cpart.length; i++) {
								if (i > 0) {
									captionStringBuilder.append("\n");
								}
								captionStringBuilder.append(cpart[i].trim());
								if (cpart[i].trim().length() > longestWordLength) {
									longestWordLength = cpart[i].trim().length();
									longestWordIndex = i;
								}
							}
							// These arrays are indexed by bottomBarLayoutMode, so it must be 0, 1
							// or 2. Any other value throws, and the catch below skips the rest of
							// the image setup.
							final int[] fontSizeArray = {16, 20, 22};
							float fontSize = fontSizeArray[AGActionBarActivity.bottomBarLayoutMode];
							// long captions are not shown
							if (cpart.length < 4) {
								final int[] indentArray = {32, 40, 60};
								// Usable caption width in pixels is the caption width minus the
								// bar mode's indent. For example, 180 dp at density 2 in mode 0
								// gives 360 - 64 = 296 px.
								float realMaxWidth_px = (int) (captionMaxWidth * displayMetrics.density)
										- (int) (indentArray[AGActionBarActivity.bottomBarLayoutMode] * displayMetrics.density);
								final int[] minFontSizeArray = {10, 12, 14};

								Paint paint = new Paint();

								// shrink the font until the longest word fits
								for (int tries = 0; tries < 100; tries++) {
									float currentFontSize = fontSizeArray[AGActionBarActivity.bottomBarLayoutMode] - 2 * tries;
									paint.setTextSize(displayMetrics.density * currentFontSize);
									int totalLineWidth = (int) paint.measureText(cpart[longestWordIndex]);
									if (totalLineWidth <= realMaxWidth_px
											|| currentFontSize <= minFontSizeArray[AGActionBarActivity.bottomBarLayoutMode]) {
										fontSize = currentFontSize;
										finalCaptionString = captionStringBuilder.toString();
										break;
									}
								} // for
							}

							Drawable d = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(cityImageName,
									secondImageSwitcher, 0, 0, this, finalCaptionString, captionView, captionContainer, fontSize);
							if (d != null) {
								secondImageSwitcher.setImageDrawable(d);
								SpannableString content = new SpannableString(finalCaptionString);
								content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
								captionView.setText(content);
								captionView.setTextSize(fontSize);
								if (captionContainer.getVisibility() == View.GONE) {
									captionContainer.setVisibility(View.VISIBLE);
									captionContainer.invalidate();
								}
							}

							// adapt for night-city
							if (layoutMode == 2) {
								if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
									// When background loading is disabled, the caption takes the
									// whole row and the city text is hidden. Otherwise the two
									// share the row equally.
									if ((backgroundLoadDisabled)
											|| (backgroundLoadDisabled && !isPartnerHotel)) {
										((LinearLayout.LayoutParams) captionContainer.getLayoutParams()).weight = 1.0f;
										((LinearLayout.LayoutParams) cityTextLayout.getLayoutParams()).weight = 0;
										cityTextLayout.setVisibility(View.GONE);
										float dpMargin = 6;
										if (AGActionBarActivity.bottomBarLayoutMode == 1) {
											dpMargin = 10;
										} else if (AGActionBarActivity.bottomBarLayoutMode == 2) {
											dpMargin = 14;
										}
										{
											ViewGroup.LayoutParams lp = captionContainer.getLayoutParams();
											if (lp instanceof ViewGroup.MarginLayoutParams) {
												((ViewGroup.MarginLayoutParams) lp).leftMargin = (int) (displayMetrics.density * dpMargin);
												captionContainer.requestLayout();
											}
										}
									} else {
										((LinearLayout.LayoutParams) captionContainer.getLayoutParams()).weight = 0.5f;
										((LinearLayout.LayoutParams) cityTextLayout.getLayoutParams()).weight = 0.5f;
									}
								} else {
									if ((backgroundLoadDisabled)
											|| (backgroundLoadDisabled && !isPartnerHotel)) {
										captionContainer.getLayoutParams().width = (int) (captionMaxWidth * displayMetrics.density);
										cityTextLayout.getLayoutParams().width = 0;
										cityTextLayout.setVisibility(View.GONE);
									} else {
										// In landscape the two panes each get half of the screen
										// height in pixels.
										captionContainer.getLayoutParams().width = displayMetrics.heightPixels / 2;
										cityTextLayout.getLayoutParams().width = displayMetrics.heightPixels / 2;
									}
								}

								captionContainer.invalidate();
								cityTextLayout.invalidate();
							}
						}
					} catch (Exception e) {
						Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
					}
				}

				captionView.setShadowLayer(10, 5, 5, this.getResources().getColor(R.color.color_black));

				cityImageLoading = true;
				currentSlide = 0;

				// set timer refresh
				if (captionSlides.size() > 1) {
					imageHandler.removeCallbacks(refreshRunnable);
					imageHandler.postDelayed(refreshRunnable, cityRefreshDelay);
				}

				recentShown = true;
			} catch (Exception e) {
				Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
			}
			break;
		} while (true);

		// When nothing was shown, arrows appear only in layoutMode 2 with background loading
		// enabled.
		if (!recentShown) {
			if (layoutMode == 2 && !backgroundLoadDisabled) {
				if (arrowLayout != null) {
					arrowLayout.setVisibility(View.VISIBLE);
				}
			}
			return;
		}
		try {
			{
				if (arrowLayout != null) {
					arrowLayout.setVisibility(View.VISIBLE);
				}

				// reinit caption size
				float dMargin = 6;
				if (AGActionBarActivity.bottomBarLayoutMode == 1) {
					dMargin = 10;
				} else if (AGActionBarActivity.bottomBarLayoutMode == 2) {
					dMargin = 14;
				}
				float widthPart;
				float heightPart;
				widthPart = captionMaxWidth;
				// The caption box keeps a 0.7 height to width ratio. For example, 180 dp wide
				// gives 126 dp tall, which is 540 x 378 px at density 3.
				heightPart = widthPart * 0.7f;

				int orientation = this.getResources().getConfiguration().orientation;
				if (layoutMode != 2) {
					DisplayMetrics displayMetrics = AGActionBarActivity.displayMetrics;
					FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) (widthPart * displayMetrics.density),
							(int) (heightPart * displayMetrics.density));
					params2.gravity = Gravity.END | Gravity.BOTTOM;
					// The margin is 6, 10 or 14 dp depending on the bar mode.
					int margin = (int) (dMargin * AGActionBarActivity.displayMetrics.density);
					params2.setMargins(margin, margin, margin, margin);
					captionContainer.setLayoutParams(params2);
				}

				captionContainer.invalidate();

				// A single slide has nothing to page through, so the arrows stay hidden.
				if (captionSlides.size() == 1) {
					return;
				}
				ImageView leftArrow = (ImageView) findViewById(R.id.arrow_left);
				ImageView rightArrow = (ImageView) findViewById(R.id.arrow_right);

				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
		}
	} // showCityImage()

}
