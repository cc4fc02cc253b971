/*
 * Shows a hotel node's description, looked up by the "nodeId" extra, as static HTML in a WebView
 * that is created in code and placed into a container from the layout. Taps on http links that
 * AppData.useEmbededBrowser accepts open WebActivity instead of loading in place, and onDestroy
 * detaches and destroys the WebView.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.mtg.model.hotel.Node;

public class HotelInfoRequestActivity extends AGActionBarActivity {

	public WebView webView;

	public FrameLayout webContainer;

	public Node hotelNode;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel_info_request);
		setupToolbar(null);

		// All view setup below runs only when extras exist; without them webView and webContainer
		// stay null, which is why onDestroy checks both.
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			final String nodeId = bundle.getString("nodeId");
			hotelNode = AppData.getInstance().getNodeById(nodeId);
			if (hotelNode != null) {
				isCityNode = AppData.getInstance().isCityNode(hotelNode.getId());
			}

			// WebView
			webContainer = (FrameLayout) findViewById(R.id.web_container);
			webView = new WebView(this);
			final WebViewClient viewClient = new WebViewClient() {
				@Override
				public final boolean shouldOverrideUrlLoading(final WebView view,
						final String url) {
					// Returning true keeps the WebView from loading the URL itself; any other URL,
					// such as a non-http scheme, falls through to the default handling.
					if (url.startsWith("http") && AppData.useEmbededBrowser(url)) {
						final Intent intent = new Intent(
								HotelInfoRequestActivity.this, WebActivity.class);
						intent.putExtra("key_url", url);
						startActivity(intent);
						return true;
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}
				}
			};
			webView.setWebViewClient(viewClient);
			webContainer.addView(webView);
			final WebSettings settings = webView.getSettings();
			// Caching, storage, geolocation, saved form data and JavaScript are all switched off,
			// so the description renders as plain static HTML.
			settings.setAppCacheEnabled(false);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setDatabaseEnabled(false);
			settings.setDomStorageEnabled(false);
			settings.setGeolocationEnabled(false);
			settings.setSaveFormData(false);
			settings.setJavaScriptEnabled(false);
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			final float rawWidth = metrics.widthPixels;
			// Sizes are converted from pixels to dp: 1080x1920 px at density 3 is 360x640 dp, and
			// since 360 is not above 500 the font is 16; both sides must exceed 500 dp to get 20.
			final float screenWidth = rawWidth / metrics.density;
			final float rawHeight = metrics.heightPixels;
			final float screenHeight = rawHeight / metrics.density;
			if ((screenHeight > 500) && (screenWidth > 500)) {
				settings.setDefaultFontSize(20);
			} else {
				settings.setDefaultFontSize(16);
			}
			final String html = "<html><body bgcolor=#F1F1F1>"
					+ hotelNode.getDescription() + "</body></html>";
			webView.loadData(html, "text/html; charset=utf-8", "utf-8");

			if (hotelNode.getName() != null) {
				durationView.setText(hotelNode.getName());
				adjustTitleSize();
			}
		}
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The view is removed from its container so it is detached from the hierarchy before it is
		// destroyed.
		if (webContainer != null && webView != null) {
			webContainer.removeAllViews();
			webView.destroy();
		}
	}

}
