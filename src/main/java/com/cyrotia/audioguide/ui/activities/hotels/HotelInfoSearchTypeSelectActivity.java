/*
 * Lets the user type a search term and pick a search scope (node, city or global) from three radio
 * buttons. onCreate reads the "nodeId" extra into currentLanguage, and that value decides which
 * radios are shown, how the city radio is labelled and which one starts checked. The keyboard's
 * search action and any view bound to searchPois lead to the same check: the term must be at least
 * three characters after trimming, and then the keyboard is hidden.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.IconProvider;
import app.callbacks.MapShowListener;
import app.settings.AppPreferences;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.ArrayList;

public class HotelInfoSearchTypeSelectActivity extends AGActionBarActivity implements MapShowListener, IconProvider {
	
	public EditText searchEdit;
	public RadioButton nodeRadio;
	public RadioButton cityRadio;
	public RadioButton globalRadio;
	
	public HotelInfoSearchTypeSelectActivity() {
		super();
		new ArrayList<>();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isActive = false;
		isPaused = false;
		setContentView(R.layout.search_type_select);
		displayMetrics = getResources().getDisplayMetrics();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String activityTitle = extras.getString("activityTitle");
			// currentLanguage holds the "nodeId" extra; when it stays null, the scope choice below
			// falls back to global only.
			currentLanguage = extras.getString("nodeId");
			String searchWord = extras.getString("search_word");
		}
		
		nodeRadio = (RadioButton) findViewById(R.id.node);
		cityRadio = (RadioButton) findViewById(R.id.city);
		globalRadio = (RadioButton) findViewById(R.id.global);
		
		searchEdit = (EditText) findViewById(R.id.simpleSearchView);
		// Only the IME search action is handled, calling searchPois with a null view; returning
		// true consumes it, and other actions return false so default handling runs.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchPois(null);
					return true;
				}
				return false;
			}
		});
		searchEdit.requestFocus();
		
		// Without a node id, the node and city scopes are hidden and global is forced.
		if (currentLanguage == null) {
			nodeRadio.setVisibility(View.GONE);
			cityRadio.setVisibility(View.GONE);
			globalRadio.setChecked(true);
		} else {
			// For a city item, the city radio shows the destination's city name, and the node
			// radio is hidden when the given id is the destination's own node.
			if (GlobalSearchHelper.isCityItem(currentLanguage)) {
				Node idNode = AppData.getInstance().getNodeById(AppPreferences.instance.getDestinationId());
				cityRadio.setText(AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId()).getName());
				
				if (idNode != null && idNode.getId().equals(currentLanguage)) {
					nodeRadio.setVisibility(View.GONE);
				}
			} else {
				// Otherwise the hotel info supplies the label and root node; when hotel info is
				// null, the city radio keeps its layout text and the node radio stays visible.
				if (AppData.getInstance().getHotelInfo() != null) {
					Node idNode = AppData.getInstance().getNodeById(AppData.getInstance().getHotelInfo().getRootNodeId());
					cityRadio.setText(AppData.getInstance().getHotelInfo().getName());
					
					if (idNode != null && idNode.getId().equals(currentLanguage)) {
						nodeRadio.setVisibility(View.GONE);
					}
				} 
			}
			// Default selection: node scope if it is still visible, else city scope.
			if (nodeRadio.getVisibility() == View.VISIBLE) {
				nodeRadio.setChecked(true);
			} else {
				cityRadio.setChecked(true);
			}
		}
		
		String title = getResources().getString(R.string.global_search);
		setupToolbar(title != null ? title : "");
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}
	
	public void showKeyboard(View view) {
		// showSoftInput needs a view, so a new View stands in for a null argument.
		if (view == null) {
			view = new View(this);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}
	
	public void searchPois(View view) {
		EditText searchView = (EditText) findViewById(R.id.simpleSearchView);
		String searchText = searchView.getText().toString().trim();
		
		// Example: "  ab  " trims to "ab", which has length 2, so the toast shows and the keyboard
		// stays open.
		if (searchText.length() < 3) {
			Toast.makeText(this, getString(R.string.search_too_short), Toast.LENGTH_LONG).show();
			return;
		}
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = getCurrentFocus();
		// getCurrentFocus can return null; a fresh View keeps the getWindowToken call from
		// failing.
		if (currentFocus == null) {
			currentFocus = new View(this);
		} 
		imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		searchView.clearFocus();

		
	}

	@Override
	public void showOnMap(View view) {

	}
	
	@Override
	public final Drawable getIcon() {
		Drawable icon = null;
		// The drawable is loaded only while firstRun is set; an OutOfMemoryError is swallowed and
		// null is returned.
		if (firstRun) {
			try {
				icon = getResources().getDrawable(R.drawable.journal_background);
			} catch (OutOfMemoryError e) {
				
			}
		}
		return icon;
	}

	
	
}
