/*
 * Lists the destination's routes from AppData in a GridView and opens the chosen one on the map.
 * In any non-portrait orientation routes are packed two per RouteDouble row for
 * RouteDoubleGridAdapter; otherwise each route is its own cell in RouteGridAdapter. A tap is
 * mapped back to the route's index in AppData.getRoutes(), and openRoute clears the player queue
 * before starting FastMapActivity with that route's id. On creation it may also offer a TTS engine
 * install and requests route images missing from the local cache.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import adapters.RouteDoubleGridAdapter;
import adapters.RouteGridAdapter;
import app.dialog.AlertDialogBuilder;
import logging.Logger;
import app.poi.LabelledItem;
import app.poi.RouteEntry;
import app.poi.RouteItem;
import app.state.AppState;
import app.tts.SpeechSynthesizer;
import app.player.RouteController;
import events2.TextResult;
import player.PlaybackController;
import player.PlayerQueue;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.model.RouteDouble;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.Route;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HotelInfoRouteGridActivity extends AGActionBarActivity {

	public GridView routesGrid;

	public RouteGridAdapter routesAdapter;

	public List<LabelledItem> routes;

	public int layoutMode;

	public ArrayList<RouteDouble> routePairs;

	public RouteDoubleGridAdapter pairAdapter;

	public int columnCount;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_route_grid);
		setupToolbar(getResources().getString(R.string.mobile_guide));

		// Check TextToSpeech
		if (!SpeechSynthesizer.InstanceHolder.instance.isReady()
				&& !AppState.instance.hasTtsEngine()
				&& AppState.isConnectionUsable()) {
			// The dialog appears only when the synthesizer is not ready, no TTS engine is known
			// and a connection is usable; its OK action opens the Play Store page with request
			// code 103, which onActivityResult answers by initialising the synthesizer again.
			AlertDialogBuilder.instance.buildFromResources(
					HotelInfoRouteGridActivity.this, R.string.attention,
					R.string.tts_install_text, R.string.dialog_ok,
					android.R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog,
								final int which) {
							try {
								final Intent intent = new Intent(
										Intent.ACTION_VIEW)
										.setData(Uri
												.parse("market://details?id=com.google.android.tts"));
								startActivityForResult(intent, 103);
							} catch (final ActivityNotFoundException e) {
								// If no app can handle the market: URI, the failure is only
								// logged.
								Logger.error("HotelInfoRouteGridActivity",
										"Failed ti install Google TTS from Google Play",
										e);
							}
						}
					}, null).show();
		}

		// Подключение формы вывода маршрутов
		routesGrid = (GridView) findViewById(R.id.routesGridView1);
		routesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(final AdapterView<?> parent, View view,
					final int position, final long id) {
				final int vid = view.getId();
				// Only taps on the two route cell ids count. In paired mode one row position
				// covers two routes, the S cell being the second: row 3 gives index 7 for the S
				// cell and 6 for the other.
				if ((vid == R.id.routeGridItem)
						|| (vid == R.id.routeGridItemS)) {
					view.startAnimation(alphaAnimation);
					int realIndex = position;
					if (routesGrid.getAdapter().equals(pairAdapter)) {
						if (vid == R.id.routeGridItemS) {
							realIndex = (realIndex * 2) + 1;
						} else {
							realIndex = realIndex * 2;
						}
					}
					openRoute(realIndex);
				}
			}
		});

		// Подбор лоюута в зависимости от размера экрана устройства
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final float rawWidth = metrics.widthPixels;
		// Screen width in dp picks layoutMode: above 500 gives 1, otherwise 0; the value is handed
		// to whichever adapter is built.
		float screenWidth = rawWidth / metrics.density;
		if (screenWidth > 900) {
			layoutMode = 1;
		} else {
			if (screenWidth > 500) {
				layoutMode = 1;
			} else {
				layoutMode = 0;
			}
		}

		// columnCount
		columnCount = 1;
		// Two columns in any orientation other than portrait; in portrait there is one column and
		// the dp width and height are swapped before the cell sizes are worked out.
		final int orientation = getResources().getConfiguration().orientation;
		float screenHeight = metrics.heightPixels / metrics.density;
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {
			columnCount = 2;
		} else {
			final float tmpWidth = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tmpWidth;
		}
		float cellWidth, cellHeight;
		// Cell sizes go back to pixels and are halved above 900 dp: 600 dp at density 2 gives 1200
		// px, while 1000 dp at density 2 gives 1000 px; size is 40% of the smaller cell side.
		if (screenWidth > 900) {
			cellWidth = (screenWidth * metrics.density) / 2;
		} else {
			cellWidth = screenWidth * metrics.density;
		}
		if (screenHeight > 900) {
			cellHeight = (screenHeight * metrics.density) / 2;
		} else {
			cellHeight = screenHeight * metrics.density;
		}
		final float size = Math.min(cellWidth * 0.4f, cellHeight * 0.4f);

		// routes
		routes = AppData.getInstance().getRoutes();

		// START Предобработка изображений
		for (final LabelledItem route : routes) {
			String filePath = AppState.getStoragePath() + File.separator
					+ "RESTImageCache" + File.separator;
			final int id = route.getId();
			// Route id n is read from the destination's routes at n - 1, so only ids from 1 up are
			// handled; if the cached file for route/1/<route id>/<second photo entry> is missing,
			// getImageByName is asked for it.
			if ((id >= 1)
					&& (AppData.getInstance().getDestination() != null)
					&& (AppData.getInstance().getDestination().getRoutes() != null)) {
				final Route poi = AppData.getInstance().getDestination()
						.getRoutes().get(id - 1);
				final String imgPath = "route/1/" + poi.getId() + "/"
						+ poi.getPhoto()[1];
				final File imgFile = new File(filePath + File.separator + imgPath);
				if (!imgFile.exists()) {
					AppData.getInstance().getImageByName(imgPath);
				}
			}
		}
		// END Предобработка изображений

		// Заполнение формы вывода списка маршрутов
		if (columnCount != 1) {
			routePairs = new ArrayList<RouteDouble>();
			// filing pairs
			int step = 1;
			// step alternates between 1 and 2: each odd route starts a new RouteDouble and each
			// even one fills its second slot, so 5 routes give 3 pairs, the last holding only
			// route1.
			for (final LabelledItem route : routes) {
				// Distance and duration start at 0 and are copied over only when the route is a
				// RouteItem.
				final RouteEntry entry = new RouteEntry(route.getId(),
						route.getName(), route.getSubtitle(), route.getImage(),
						0, 0);
				if (route instanceof RouteItem) {
					final RouteItem routeEx = (RouteItem) route;
					entry.setDistanceMeters2(routeEx.getDistanceMeters2());
					entry.setDurationMinutes(routeEx.getDurationMinutes());
				}
				if (step == 1) {
					final RouteDouble pair = new RouteDouble();
					pair.setRoute1(entry);
					routePairs.add(pair);
					step = 2;
					continue;
				}
				if (step == 2) {
					routePairs.get(routePairs.size() - 1).setRoute2(entry);
					step = 1;
					continue;
				}
			}
			pairAdapter = new RouteDoubleGridAdapter(this, routePairs,
					layoutMode);
			routesGrid.setAdapter(pairAdapter);
		} else {
			// The adapter starts empty and receives the routes after it is set on the grid.
			routesAdapter = new RouteGridAdapter(this, new ArrayList<LabelledItem>(), layoutMode);
			routesGrid.setAdapter(routesAdapter);
			routesAdapter.addAll(routes);
		}

		// Open the route passed in the extras
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// -1 marks the extra as absent; any other value goes straight to openRoute.
			final int routeId = bundle.getInt("key_route_id", -1);
			if (routeId != -1) {
				openRoute(routeId);
			}
		}
	}

	@Override
	public final void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == 103) {
			// Initialize TTS again
			SpeechSynthesizer.initialize(getApplicationContext());
		}
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The player queue is emptied and the current entry skipped before the map opens. position
	 * indexes the same AppData.getRoutes() list that filled the grid, so grid indexes line up only
	 * while that list is unchanged.
	 */
	public final void openRoute(final int position) {
		// START Очистка очереди плеера
		PlayerQueue.getInstance().clearEntries();
		PlaybackController.getInstance().skipCurrent();
		// END Очистка очереди плеера

		final LabelledItem route = AppData.getInstance().getRoutes()
				.get(position);
		final Intent intent = new Intent(HotelInfoRouteGridActivity.this,
				FastMapActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putInt("key_route_id", route.getId());
		intent.putExtras(bundle);
		startActivity(intent);
		// The TextResult event goes to RouteController after the map activity has been started.
		RouteController.getInstance().dispatchEvent(new TextResult());
	}

}
