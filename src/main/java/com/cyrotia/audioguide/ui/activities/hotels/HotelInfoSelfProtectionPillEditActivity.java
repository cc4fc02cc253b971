/*
 * Edits one pill reminder record and saves it back to a SQLite-backed store. onCreate loads the
 * record named by the "pillId" extra into a PillEditState: param1 "on" becomes enabled, param2 is
 * the name, param3 holds the times split on "|", and param4 is a photo path. It then builds a
 * 24-slot dial and marks each slot whose label for the current period is among the selected times.
 * savePill reverses that mapping, tags the record with param5 "pillsetting" and starts or stops
 * reminders. Taking a photo runs from startPhoto (permission request 4) to launchCamera (request
 * 5) to onActivityResult, which saves the pill before attaching the photo path.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import app.state.AppState;
import app.settings.AppPreferences;
import app.imageloader.BitmapDecoder;
import logging.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class HotelInfoSelfProtectionPillEditActivity extends AGActionBarActivity {

	/**
	 * One shared database instance, used for every read and write of pill records on this screen.
	 */
	public static final PushHistoryDB database = PushHistoryDB.getInstance();

	/**
	 * Set to this in onCreate and used as the context for FileProvider, Glide and toasts.
	 */
	public HotelInfoSelfProtectionPillEditActivity activity;
	/**
	 * Shows the enabled state by switching between ic_background_square_2 (on) and
	 * ic_background_square (off).
	 */
	public ImageView checkboxView;
	public RelativeLayout photoLayout;
	public ImageView photoView;
	/**
	 * File name of the most recent camera launch. onActivityResult rebuilds the photo path from
	 * it, so it must stay unchanged between launchCamera and the result.
	 */
	public String randomFileName;
	/**
	 * Id of the record that a returning photo is attached to. savePill sets it for every new pill,
	 * and for an existing pill only when called with a null sender.
	 */
	public String pendingPillId;
	public EditText nameEdit;
	// 1: midnight ; 2: noon
	public int period = 1;
	/**
	 * Both maps key a dial angle in degrees to a half-hour label, at 15 degrees per half hour, so
	 * 24 slots cover 12 hours. For example, angle 90 is "03:00" here and "15:00" in noonTimes.
	 */
	public final HashMap<Integer, String> midnightTimes = new HashMap<>();
	public final HashMap<Integer, String> noonTimes = new HashMap<>();
	/**
	 * Contains "item1" exactly while the pill is enabled; onClickSet1 reads this list, not
	 * state.enabled, to decide which way to toggle.
	 */
	public final ArrayList<String> selectedItemIds = new ArrayList<>();
	/**
	 * Folder for camera photos. deletePhoto and onActivityResult build file paths inside it.
	 */
	public String imageCacheDir = AppState.getStoragePath() + File.separator + "RESTImageCache";
	/**
	 * Maximum number of time cards per row. With three rows, any card after 3 * itemsPerRow is not
	 * added at all.
	 */
	public int itemsPerRow = 4;
	/**
	 * Holds what the user is editing; savePill writes it back and the dial and card list are drawn
	 * from it.
	 */
	public PillEditState state;

	/**
	 * Loads the record, attaches the service list, then sizes the dial and places its 24 slots
	 * around center_point. The layout mode and orientation must be settled before
	 * renderTimeButtons, because it reads itemsPerRow.
	 */
	@Override
	@SuppressLint("NewApi")
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hotel_self_protection_pill_edit);
		activity = this;

		RelativeLayout item1 = (RelativeLayout) findViewById(R.id.item1);
		checkboxView = (ImageView) findViewById(R.id.checkbox1);
		photoLayout = (RelativeLayout) findViewById(R.id.photo_RL);
		photoView = (ImageView) findViewById(R.id.photo);
		nameEdit = (EditText) findViewById(R.id.name);
		// The photo area stays hidden until loadPhoto succeeds.
		photoLayout.setVisibility(View.GONE);

		String pillId = null;

		// Without a "pillId" extra the screen edits a new pill, and state keeps its defaults:
		// disabled, no times, no photo.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			pillId = extras.getString("pillId", null);

		this.state = new PillEditState();

		if (pillId != null) {
			SelfProtectionData spd = database.getSelfProtectionData(pillId);
			if (spd != null) {

				// Only the exact value "on" enables the pill; null or any other value counts as
				// off.
				if(spd.getParam1() != null && spd.getParam1().equals("on")) {
					this.state.enabled = true;
					checkboxView.setBackgroundResource(R.drawable.ic_background_square_2);
					selectedItemIds.add("item1");

				} else {
					this.state.enabled = false;
				}

				// pillId is taken only when the record exists, so an id with no record is saved
				// later under a fresh random id.
				state.pillId = pillId;

				if(spd.getParam2() != null) {
					this.state.name = spd.getParam2();
					nameEdit.setText(this.state.name);

				}

				// The pipe is escaped because split takes a regex; "08:00|20:00" gives ["08:00",
				// "20:00"]. An empty value is skipped, since splitting "" would add one empty
				// time.
				if(spd.getParam3() != null && !spd.getParam3().isEmpty()) {
					String[] times = spd.getParam3().split("\\|");
					this.state.times = new ArrayList<>(Arrays.asList(times));

				}

				if(spd.getParam4() != null) {
					this.state.photoPath = spd.getParam4();
					// load photo
					loadPhoto(spd.getParam4());

				}

			}

		}

		// On first creation a new service list fragment is added under tag "777". After recreation
		// the retained fragment is looked up by that tag and re-pointed at this activity; any
		// exception there is swallowed.
		if (savedInstanceState == null) {

			File serviceListCacheFile = new File(AppState.getStoragePath() + File.separator
					+ "servicesCache.json");

			// The list is shown when the cache file exists and is non-empty, or when the service
			// list is reported available; otherwise calling is turned off.
			if ((serviceListCacheFile.exists() && serviceListCacheFile
					.length() != 0) || AppState.isServiceListAvailable()) {

				serviceListFragment = new ServicesListFragment();
				serviceListFragment.activity = this;
				serviceListFragment.setRetainInstance(true);
				serviceListFragment.cacheFile = serviceListCacheFile;

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction
						.add(R.id.serviceListContainer, serviceListFragment, "777");

				transaction.commit();

			} else {

				isCallEnabled = false;
			}
		} else {
			try {
				serviceListFragment = (ServicesListFragment) getSupportFragmentManager()
						.findFragmentByTag("777");
				serviceListFragment.activity = this;
			} catch (Exception ig) {
			}
		}

		setupToolbar(getResources().getString(R.string.pills_settings));

		// prefill
		this.midnightTimes.put(0, "00:00");
		this.midnightTimes.put(15, "00:30");
		this.midnightTimes.put(30, "01:00");
		this.midnightTimes.put(45, "01:30");
		this.midnightTimes.put(60, "02:00");
		this.midnightTimes.put(75, "02:30");
		this.midnightTimes.put(90, "03:00");
		this.midnightTimes.put(105, "03:30");
		this.midnightTimes.put(120, "04:00");
		this.midnightTimes.put(135, "04:30");
		this.midnightTimes.put(150, "05:00");
		this.midnightTimes.put(165, "05:30");
		this.midnightTimes.put(180, "06:00");
		this.midnightTimes.put(195, "06:30");
		this.midnightTimes.put(210, "07:00");
		this.midnightTimes.put(225, "07:30");
		this.midnightTimes.put(240, "08:00");
		this.midnightTimes.put(255, "08:30");
		this.midnightTimes.put(270, "09:00");
		this.midnightTimes.put(285, "09:30");
		this.midnightTimes.put(300, "10:00");
		this.midnightTimes.put(315, "10:30");
		this.midnightTimes.put(330, "11:00");
		this.midnightTimes.put(345, "11:30");

		// Same angle keys as midnightTimes, shifted by 12 hours, so updatePeriod can switch
		// periods with the same slot views.
		this.noonTimes.put(0, "12:00");
		this.noonTimes.put(15, "12:30");
		this.noonTimes.put(30, "13:00");
		this.noonTimes.put(45, "13:30");
		this.noonTimes.put(60, "14:00");
		this.noonTimes.put(75, "14:30");
		this.noonTimes.put(90, "15:00");
		this.noonTimes.put(105, "15:30");
		this.noonTimes.put(120, "16:00");
		this.noonTimes.put(135, "16:30");
		this.noonTimes.put(150, "17:00");
		this.noonTimes.put(165, "17:30");
		this.noonTimes.put(180, "18:00");
		this.noonTimes.put(195, "18:30");
		this.noonTimes.put(210, "19:00");
		this.noonTimes.put(225, "19:30");
		this.noonTimes.put(240, "20:00");
		this.noonTimes.put(255, "20:30");
		this.noonTimes.put(270, "21:00");
		this.noonTimes.put(285, "21:30");
		this.noonTimes.put(300, "22:00");
		this.noonTimes.put(315, "22:30");
		this.noonTimes.put(330, "23:00");
		this.noonTimes.put(345, "23:30");

		// viewSize is the width in dp left out of the dial margin, and margin = (dpWidth -
		// viewSize) / 2. Example: 360 dp wide in portrait with mode 0 gives (360 - 120) / 2 = 120
		// dp. Portrait mode 0 keeps 120 and four cards per row.
		float viewSize = 120;
		float dpWidth = (displayMetrics.widthPixels / displayMetrics.density);
		int orientation = getResources().getConfiguration().orientation;

		// adjust sizes and items per row to the layout mode and orientation

		if (bottomBarLayoutMode == 0 && orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// Mode 0 in landscape: more cards per row and a smaller dial, plus fixed 340 dp widths
			// for the photo and save buttons.
			this.itemsPerRow = 8;
			viewSize = 460;

			final CardView loadPhotoCardView = (CardView) findViewById(R.id.loadPhoto_CV);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (340 * displayMetrics.density), ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.setMargins(0, 0, 0, (int) (18 * displayMetrics.density));

			loadPhotoCardView.setLayoutParams(lp);

			final CardView saveCardView = (CardView) findViewById(R.id.save_CV);
			saveCardView.setLayoutParams(lp);

		}

		// Mode 1 sets its own sizes and a 100 dp enable row; in landscape it also narrows the dial
		// and fixes the button widths.
		if (bottomBarLayoutMode == 1) {

			this.itemsPerRow = 6;
			viewSize = 300;
			item1.getLayoutParams().height = (int) (100 * displayMetrics.density);

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

				this.itemsPerRow = 8;
				viewSize = 600;

				final CardView loadPhotoCardView = (CardView) findViewById(R.id.loadPhoto_CV);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (340 * displayMetrics.density), ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				lp.setMargins(0, 0, 0, (int) (18 * displayMetrics.density));

				loadPhotoCardView.setLayoutParams(lp);

				final CardView saveCardView = (CardView) findViewById(R.id.save_CV);
				saveCardView.setLayoutParams(lp);

			}

		}

		// Mode 2 always fixes the buttons at 440 dp with a 24 dp bottom margin, in either
		// orientation.
		if (bottomBarLayoutMode == 2) {

			this.itemsPerRow = 6;
			viewSize = 400;

			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {

				this.itemsPerRow = 10;
				viewSize = 900;
			}

			final CardView loadPhotoCardView = (CardView) findViewById(R.id.loadPhoto_CV);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (440 * displayMetrics.density), ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.setMargins(0, 0, 0, (int) (24 * displayMetrics.density));

			loadPhotoCardView.setLayoutParams(lp);

			final CardView saveCardView = (CardView) findViewById(R.id.save_CV);
			saveCardView.setLayoutParams(lp);

		}

		float margin = (dpWidth - viewSize) / 2;

		renderTimeButtons();

		// period shown initially
		int mode = this.period;

		// margin in px, based on display density and resolution
		float marginInPx = margin * displayMetrics.density;

		// margin for center point
		int centerMarginInPx = (int) marginInPx;

		// Slot size is a fixed fraction of the radius, and the center square spans the dial minus
		// one slot. Example: 240 px gives itemSize 51 and layoutSize 480 - 51 = 429.
		int itemSize = (int) (marginInPx / 4.7f);
		int layoutSize = (int) (marginInPx * 2) - itemSize;

		// The set is cloned once, then each loop pass edits one slot's constraints and applies the
		// set.
		ConstraintLayout container = (ConstraintLayout) findViewById(R.id.constraint_layout_CL);
		ConstraintSet set = new ConstraintSet();
		set.clone(container);

		RelativeLayout centerView = (RelativeLayout) findViewById(R.id.constraint_layout_container_RL_2);
		RelativeLayout.LayoutParams centerViewParams = new RelativeLayout.LayoutParams(layoutSize, layoutSize);
		// center the dial container
		centerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		centerView.setLayoutParams(centerViewParams);

		// One drawable instance serves as the default dot for every slot.
		GradientDrawable shapeGrayCircle = new GradientDrawable();
		shapeGrayCircle.setColor(getResources().getColor(R.color.color_light_gray_3));
		shapeGrayCircle.setShape(GradientDrawable.OVAL);
		shapeGrayCircle.setSize((itemSize / 5), (int) (itemSize / 5));

		// place each time slot around the center point
		for (int stepInDegrees = 0; stepInDegrees <= 345; stepInDegrees += 15) {

			// get cell identifiers
			int mainContainerId = getResources().getIdentifier("time_" + stepInDegrees + "_RL", "id", getPackageName());
			// Ids are looked up by name, so the layout must define time_<deg>_RL, time_<deg>_b and
			// time_<deg> for each multiple of 15 from 0 to 345. getIdentifier returns 0 for a
			// missing name, and the view calls below would then fail.
			int imageCircleContainerId = getResources().getIdentifier("time_" + stepInDegrees + "_b", "id", getPackageName());
			int timeNumberContainerId = getResources().getIdentifier("time_" + stepInDegrees, "id", getPackageName());

			// create local references
			RelativeLayout mainLayout = (RelativeLayout) findViewById(mainContainerId);
			ImageView imageView = (ImageView) findViewById(imageCircleContainerId);
			ImageView numberView = (ImageView) findViewById(timeNumberContainerId);

			// hidden by default
			numberView.setVisibility(View.GONE);

			// anchor the view on a circle around center_point
			set.getConstraint(mainLayout.getId()).layout.circleConstraint = R.id.center_point;
			// circle radius
			set.getConstraint(mainLayout.getId()).layout.circleRadius = centerMarginInPx;
			// angle on the circle
			set.getConstraint(mainLayout.getId()).layout.circleAngle = stepInDegrees;
			// set size based on generated sizes
			set.getConstraint(mainLayout.getId()).layout.mWidth = itemSize;
			// Each slot sits on a circle of radius centerMarginInPx around center_point, at an
			// angle equal to its key, with a square itemSize cell.
			set.getConstraint(mainLayout.getId()).layout.mHeight = itemSize;
			// apply
			set.applyTo(container);

			// set click handler with view as argument
			mainLayout.setOnClickListener(new PillToggleClickListener(this, stepInDegrees, numberView));

			boolean bigLabel = ("" + stepInDegrees).contains("5") ? true : false;

			if (("" + stepInDegrees).equals("150")) {

				bigLabel = false;

			}

			// use centered scale type to enable padding on image view
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			// Center scaling keeps the drawable at its set size, so the padding added below can
			// move it inside the cell.
			imageView.setImageDrawable(shapeGrayCircle);

			// line markers at the quarter positions
			int corner = (int) (itemSize / 6);
			// corner is the bar thickness, and offset centers the bar across the cell. Example:
			// itemSize 51 gives corner 8 and offset 25 - 4 = 21.
			int offset = itemSize / 2 - corner / 2;

			// The four quarter positions replace the dot with a bar. Padding of itemSize / 2 on
			// one side pushes the bar into half of the cell: at 0 the bottom is padded, so the bar
			// sits in the top half.
			if (stepInDegrees == 0) {
				GradientDrawable shapeGrayLine = new GradientDrawable();
				shapeGrayLine.setColor(getResources().getColor(R.color.color_light_gray_3));
				shapeGrayLine.setShape(GradientDrawable.RECTANGLE);
				shapeGrayLine.setSize(corner, (int) (itemSize / 2));

				imageView.setPadding((int) offset, 0, (int) offset, itemSize / 2);
				imageView.setImageDrawable(shapeGrayLine);
			}
			if (stepInDegrees == 90) {
				GradientDrawable shapeGrayLine = new GradientDrawable();
				shapeGrayLine.setColor(getResources().getColor(R.color.color_light_gray_3));
				shapeGrayLine.setShape(GradientDrawable.RECTANGLE);
				shapeGrayLine.setSize((int) (itemSize / 2), corner);

				imageView.setPadding(itemSize / 2, (int) offset, 0, (int) offset);
				imageView.setImageDrawable(shapeGrayLine);
			}
			if (stepInDegrees == 180) {
				GradientDrawable shapeGrayLine = new GradientDrawable();
				shapeGrayLine.setColor(getResources().getColor(R.color.color_light_gray_3));
				shapeGrayLine.setShape(GradientDrawable.RECTANGLE);
				shapeGrayLine.setSize(corner, itemSize / 2);

				imageView.setPadding((int) offset, itemSize / 2, (int) offset, 0);
				imageView.setImageDrawable(shapeGrayLine);
			}
			if (stepInDegrees == 270) {
				GradientDrawable shapeGrayLine = new GradientDrawable();
				shapeGrayLine.setColor(getResources().getColor(R.color.color_light_gray_3));
				shapeGrayLine.setShape(GradientDrawable.RECTANGLE);
				shapeGrayLine.setSize((int) (itemSize / 2), corner);

				imageView.setPadding(0, (int) offset, itemSize / 2, (int) offset);
				imageView.setImageDrawable(shapeGrayLine);
			}

			// Labels come from the map of the current period. A slot is marked only when its label
			// is among the selected times, so "03:00" marks angle 90 only in period 1.
			String timeLabel = null;

			if (mode == 1) {
				timeLabel = this.midnightTimes.get(stepInDegrees);
			} else {
				timeLabel = this.noonTimes.get(stepInDegrees);
			}

			if (state.times.contains(timeLabel)) {
				numberView.setVisibility(View.VISIBLE);
			}

		}

		// show the current period
		this.updatePeriod(mode);

	}

	@Override
	public final void onDestroy() {

		super.onDestroy();

		// Records the pills list screen as the last page visited.
		AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoSelfProtectionPillsActivity");
	}

	/**
	 * Switches the dial to the 00:00–11:30 labels.
	 */
	public void period1(View v) {
		this.updatePeriod(1);
	}

	/**
	 * Switches the dial to the 12:00–23:30 labels.
	 */
	public void period2(View v) {
		this.updatePeriod(2);
	}

	/**
	 * Refuses to save a pill with no times and shows a toast instead.
	 */
	public void save(View v) {

		if (this.state.times.isEmpty()) {
			showToast(getResources().getString(R.string.pills_no_times));
		} else {
			savePill(v);
		}

	}

	/**
	 * Rebuilds the list of selected times as cards across up to three rows, removing old cards
	 * first so repeated calls do not duplicate them.
	 */
	public final void renderTimeButtons() {

		TextView myTimeTextView = (TextView) findViewById(R.id.remindAt);
		LinearLayout container1 = (LinearLayout) findViewById(R.id.times_LL_1);
		LinearLayout container2 = (LinearLayout) findViewById(R.id.times_LL_2);
		LinearLayout container3 = (LinearLayout) findViewById(R.id.times_LL_3);

		container1.removeAllViews();
		container2.removeAllViews();
		container3.removeAllViews();

		if (this.state.times.isEmpty()) {

			myTimeTextView.setVisibility(View.GONE);
			container1.setVisibility(View.GONE);
			container2.setVisibility(View.GONE);
			container3.setVisibility(View.GONE);

		} else {

			myTimeTextView.setVisibility(View.VISIBLE);

			// sort times
			Collections.sort(this.state.times);

			int saveCount = 0;

			for (String saveTime : this.state.times) {

				saveCount++;

				CardView card = new CardView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				card.setLayoutParams(lp);

				// Modes other than 0 and 1 get larger cards: radius 8, 12 dp margins and 20 sp
				// text, against 4, 6 and 16 elsewhere.
				if (bottomBarLayoutMode != 0 && bottomBarLayoutMode != 1 ) {

					card.setRadius(8 * displayMetrics.density);
					card.setCardBackgroundColor(getResources().getColor(R.color.color_light_gray));
					card.setCardElevation(1);

					// A LinearLayout.LayoutParams is a MarginLayoutParams, so this check passes
					// for the params set just above.
					ViewGroup.LayoutParams params = card.getLayoutParams();

					if (params instanceof ViewGroup.MarginLayoutParams) {

						((ViewGroup.MarginLayoutParams) params).rightMargin = (int) (12 * displayMetrics.density);
						((ViewGroup.MarginLayoutParams) params).topMargin = (int) (12 * displayMetrics.density);

						card.requestLayout();

					}

					TextView textView = new TextView(this);
					textView.setTextColor(getResources().getColor(R.color.color_white_true));
					textView.setTextSize(20);
					textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
					textView.setText(saveTime);

					int paddingLeftAndRight = (int) (20 * displayMetrics.density);
					int paddingTopAndBottom = (int) (10 * displayMetrics.density);

					textView.setPadding(paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);

					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textView.setLayoutParams(lp);

					card.addView(textView);

				} else {

					card.setRadius(4 * displayMetrics.density);
					card.setCardBackgroundColor(getResources().getColor(R.color.color_light_gray));
					card.setCardElevation(1);


					ViewGroup.LayoutParams params = card.getLayoutParams();

					if (params instanceof ViewGroup.MarginLayoutParams) {

						((ViewGroup.MarginLayoutParams) params).rightMargin = (int) (6 * displayMetrics.density);
						((ViewGroup.MarginLayoutParams) params).topMargin = (int) (6 * displayMetrics.density);

						card.requestLayout();

					}

					TextView textView = new TextView(this);
					textView.setTextColor(getResources().getColor(R.color.color_white_true));
					textView.setTextSize(16);
					textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
					textView.setText(saveTime);

					int paddingLeftAndRight = (int) (12 * displayMetrics.density);
					int paddingTopAndBottom = (int) (6 * displayMetrics.density);

					textView.setPadding(paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);

					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textView.setLayoutParams(lp);

					card.addView(textView);
				}

				// Row choice by position: with itemsPerRow 4, cards 1–4 go to row 1, 5–8 to row 2,
				// 9–12 to row 3, and card 13 onwards is dropped.
				if (saveCount <= this.itemsPerRow) {
					container1.addView(card);
				}
				if (saveCount > this.itemsPerRow && saveCount <= this.itemsPerRow * 2) {
					container2.addView(card);
				}
				if (saveCount > (this.itemsPerRow * 2) && saveCount <= this.itemsPerRow * 3) {
					container3.addView(card);
				}

			}

			// Visibility follows the final count. If the count exceeds 3 * itemsPerRow, none of
			// these branches runs and the rows keep their previous visibility.
			if (saveCount <= this.itemsPerRow) {
				container1.setVisibility(View.VISIBLE);
				container2.setVisibility(View.GONE);
				container3.setVisibility(View.GONE);
			}
			if (saveCount > this.itemsPerRow && saveCount <= this.itemsPerRow * 2) {
				container1.setVisibility(View.VISIBLE);
				container2.setVisibility(View.VISIBLE);
				container3.setVisibility(View.GONE);
			}
			if (saveCount > this.itemsPerRow * 2 && saveCount <= this.itemsPerRow * 3) {
				container1.setVisibility(View.VISIBLE);
				container2.setVisibility(View.VISIBLE);
				container3.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Stores the period, relabels the four quarter points, sets the two period buttons' alpha,
	 * then redraws which slots are marked, since the same slot views serve both periods.
	 */
	public final void updatePeriod(int period) {

		this.period = period;
		CardView btn_A = (CardView) findViewById(R.id.period_1);
		CardView btn_B = (CardView) findViewById(R.id.period_2);

		TextView point_1 = (TextView) findViewById(R.id.point_21);
		TextView point_2 = (TextView) findViewById(R.id.point_24);
		TextView point_3 = (TextView) findViewById(R.id.point_15);
		TextView point_4 = (TextView) findViewById(R.id.point_18);

		// Period 2 labels the quarter views 21:00, 12:00, 15:00 and 18:00 and dims btn_B to 0.5.
		// Period 1 uses 09:00, 00:00, 03:00 and 06:00 and dims btn_A.
		if (this.period == 2) {

			point_1.setText("21:00");
			point_2.setText("12:00");
			point_3.setText("15:00");
			point_4.setText("18:00");

			btn_A.setAlpha(1);
			btn_B.setAlpha(0.5f);

		} else {

			point_1.setText("09:00");
			point_2.setText("00:00");
			point_3.setText("03:00");
			point_4.setText("06:00");

			btn_A.setAlpha(0.5f);
			btn_B.setAlpha(1);

		}

		// reset period show
		for (int stepInDegrees = 0; stepInDegrees <= 345; stepInDegrees += 15) {

			// Every mark is hidden first, then shown again only if its label for this period is
			// selected.
			int numberColorIdentifier = this.getResources().getIdentifier("time_" + stepInDegrees, "id", this.getPackageName());

			ImageView timeHourImage = (ImageView) this.findViewById(numberColorIdentifier);
			timeHourImage.setVisibility(View.GONE);

			String timeLabel = null;

			if (this.period == 1) {
				timeLabel = this.midnightTimes.get(Integer.valueOf(stepInDegrees));
			} else {
				timeLabel = this.noonTimes.get(Integer.valueOf(stepInDegrees));
			}

			if (this.state.times.contains(timeLabel)) {
				timeHourImage.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Writes state to the database and returns 1 on success or 0 after a logged exception. With a
	 * null sender (the camera result path) it returns right after the write, without touching
	 * reminders or closing the screen.
	 */
	@TargetApi(21)
	public final int savePill(View sender) {

		try {

			SelfProtectionData spd = new SelfProtectionData();

			// reuse the id when editing an existing pill
			String name = state.pillId;
			// A pill that already has an id is overwritten in place; a new pill gets a random id,
			// which is also kept in state so later saves update the same record.
			if (name != null) {
				spd.setId(name);
				if (sender == null)
					pendingPillId = name;
			} else {
				name = AppData.getInstance().getRandomString();
				spd.setId(name);
				state.pillId = name;
				pendingPillId = name;
			}

			spd.setParam1(this.state.enabled ? "on" : "off");

			// The name is read from the text field, not from state.name, so unsaved typing is
			// included.
			spd.setParam2(nameEdit.getText().toString());

			// Joins the times with "|": ["08:00", "20:00"] becomes "08:00|20:00", and an empty
			// list becomes "", which onCreate skips when loading.
			String times = "";
			for (String saveTime : this.state.times) {
				if (times.isEmpty()) {
					times = saveTime;
				} else {
					times += "|" + saveTime;
				}
			}

			spd.setParam3(times);

			// Without a photo path, param4 is not set on this new object before the write.
			if (state.photoPath != null)
				spd.setParam4(state.photoPath);

			spd.setParam5("pillsetting");

			database.insertOrUpdateSelfProtectionItem(spd);

			// Enabling starts pill reminders. Disabling stops them only when the store reports no
			// enabled pill remaining.
			if (this.state.enabled) {

				if (sender == null) {
					return 1;
				}

				AGApplication.startPillReminders(false);

			} else {

				if (sender == null) {
					return 1;
				}

				if (!AGApplication.hasEnabledPillReminders()) {
					AGApplication.stopPillReminders();
				}

			}

			// return back
			this.onBackPressed();

		} catch (Exception e) {
			Logger2.error("HotelInfoSelfProtectionPillEditActivity", "Exception!!!", e);
			return 0;
		}

		return 1;
	}

	/**
	 * Clears the photo cache folder before any capture, then either launches the camera or
	 * requests the camera permission first on API 23+. onRequestPermissionsResult handles the
	 * request code 4.
	 */
	public void startPhoto(View v) {

		if (AppState.instance.hasCamera()) {
			BitmapDecoder.clearCache(imageCacheDir);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);

				if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {

					requestPermissions(new String[] { Manifest.permission.CAMERA }, 4);

				} else {

					this.launchCamera();

				}
			} else { // below Android 6.0

				this.launchCamera();

			}
		} else {

			showToast(getResources().getString(R.string.camera_unavaliable));

		}

	}

	/**
	 * Builds a new jpg path in imageCacheDir and has the camera app write there through a
	 * FileProvider URI. The authority, package name plus ".fileprovider", must match the provider
	 * declared for the app. Request code 5 is handled in onActivityResult.
	 */
	public final void launchCamera() {

		randomFileName = AppData.getInstance().getRandomString();

		File file = new File(imageCacheDir + File.separator + randomFileName + ".jpg");

		Uri outputFileUri = FileProvider.getUriForFile(activity, AGApplication.instance.getPackageName() + ".fileprovider", file);

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(cameraIntent, 5);

	}

	/**
	 * Shows the image at path in photoView using Glide with center cropping; the photo area is
	 * made visible only if no exception is thrown here.
	 */
	public final void loadPhoto(String path) {

		try {

			((RequestBuilder) Glide.with(activity)
					// load image
					.load(path)
					.centerCrop())
					// show in photo view
					.into(photoView);

			photoLayout.setVisibility(View.VISIBLE);

		} catch (Exception ig) {
			Logger2.error("HotelInfoSelfProtectionPillEditActivity", "Exception!!!", ig);
		}

	}

	/**
	 * Works from the stored record, not from state, so nothing happens for a pill that has never
	 * been saved. It keeps the last path segment, deletes that file from imageCacheDir, and then
	 * writes the record with param4 cleared. Example: ".../RESTImageCache/abc.jpg" gives
	 * "abc.jpg".
	 */
	public void deletePhoto(View v) {

		SelfProtectionData spd = null;
		if (this.state != null && this.state.pillId != null)
			spd = database.getSelfProtectionData(this.state.pillId);

		if (spd != null) {

			if (spd.getParam4() != null) {
				try {
					// photo
					String[] comps = spd.getParam4().split(File.separator);
					String shortPhotoName = comps[comps.length - 1];

					File file = new File(imageCacheDir + File.separator + shortPhotoName);

					if (file.exists()) {
						file.delete();
					}

					photoLayout.setVisibility(View.GONE);
				} catch (Exception ig) {
					Logger2.error("HotelInfoSelfProtectionPillEditActivity", "Exception!!!", ig);
				}
			}

			this.state.photoPath = null;
			spd.setParam4(null);

			try {

				// update
				database.insertOrUpdateSelfProtectionItem(spd);

			} catch (Exception e) {

				Logger2.error("HotelInfoSelfProtectionPillEditActivity", "Exception!!!", e);
			}
		}

	}

	/**
	 * On a successful capture (code 5) the pill is saved first so a record and pendingPillId
	 * exist; the record is then re-read, given the photo path and saved again. Any other request
	 * with a result other than cancelled shows an error toast.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 5 && resultCode == RESULT_OK) {

			int result = savePill(null);

			if (result == 1) {

				try {

					if (this.pendingPillId != null) {

						PushHistoryDB db = PushHistoryDB.getInstance();
						SelfProtectionData spd = db.getSelfProtectionData(pendingPillId);
						// The path is rebuilt from randomFileName, matching the file that
						// launchCamera handed to the camera.
						spd.setParam4(imageCacheDir + File.separator + randomFileName + ".jpg");
						this.state.photoPath = spd.getParam4();
						db.insertOrUpdateSelfProtectionItem(spd);

						loadPhoto(imageCacheDir + File.separator + randomFileName + ".jpg");

					}

				} catch (Exception ig) {

				}

			} else {
				showToast(activity.getResources().getString(R.string.something_went_wrong));
			}

		} else if (resultCode != RESULT_CANCELED) {

			showToast(getResources().getString(R.string.something_went_wrong));

		}
	}

	/**
	 * While the service list fragment's view is visible, back only hides that list; otherwise the
	 * screen closes with the reverse slide animation.
	 */
	@Override
	public final void onBackPressed() {
		FrameLayout view = (FrameLayout) findViewById(R.id.serviceListContainer);
		if (this.serviceListFragment != null) {
			if (this.serviceListFragment.getView() != null
					&& this.serviceListFragment.getView().getVisibility() == View.VISIBLE && view != null) {
				hideServiceList();

				return;
			}
		}

		super.onBackPressed();

		overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);

	}

	/**
	 * Toggles the enabled flag and its checkbox background, using the presence of "item1" in
	 * selectedItemIds as the current state.
	 */
	public void onClickSet1(final View v) {

		try {

			if(this.selectedItemIds.contains("item1")) {

				checkboxView.setBackgroundResource(R.drawable.ic_background_square);

				selectedItemIds.remove("item1");

				this.state.enabled = false;

			} else {

				this.state.enabled = true;

				checkboxView.setBackgroundResource(R.drawable.ic_background_square_2);

				selectedItemIds.add("item1");

			}

		} catch (Exception ig) {
			Logger2.error("HotelInfoSelfProtectionPillEditActivity", "Exception!!!", ig);
		}

	}

	/**
	 * Request 4 comes from startPhoto. A granted camera permission launches the camera; a denial
	 * or an empty result shows the no-permission toast.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {

		case 4: {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				this.launchCamera();

			} else {

				showToast(getResources().getString(R.string.no_permission));

			}
			return;
		}

		}

	}

	@Override
	public final void onStart() {
		super.onStart();

	}

	/**
	 * State (model) of the component.
	 */
	public static final class PillEditState {

		/**
		 * Mapped to param1 as "on" or "off".
		 */
		public boolean enabled;
		/**
		 * Null until a record is loaded or first saved; after that, every save reuses it.
		 */
		public String pillId;

		public String name;

		/**
		 * HH:mm labels from the dial maps; stored joined by "|".
		 */
		public ArrayList<String> times = new ArrayList<>();

		/**
		 * Full file path stored in param4; null when the pill has no photo.
		 */
		public String photoPath;

	}

}
