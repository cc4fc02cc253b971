/*
 * Shows a web address in an embedded WebView, taken from the "key_url" extra or, failing that,
 * from the launching Intent's data URI. onCreate picks between a windowed page and a landscape
 * full-screen video player. The choice depends on whether the address is an embedded video or an
 * .mp4 file. It also attaches the services list fragment and installs a WebViewClient that decides
 * which links stay inside the view and which go to other apps. The back key walks WebView history
 * before leaving, and onDestroy detaches and destroys the WebView.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbar;

import app.callbacks.RouteLayoutListener;
import app.state.AppState;

import java.io.File;

/**
 * This is used simply for opening an external website in a Web view
 */
public class WebActivity extends AGActionBarActivity
{
    /** a page is loading */
    public boolean isLoadingPage = false;

	/**
	 * Read by the WebViewClient, onBackPressed and onDestroy, so these views must be found before
	 * any of them run.
	 */
	public FrameLayout webContainer;
	public RelativeLayout spinnerLayout;
	public WebView webView;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.isCreating = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser_3);
		isLoadingPage=false;

		webContainer = findViewById(R.id.web_container);
		webView = findViewById(R.id.webView);

		// Get params

		Intent intent = getIntent();
		String tourToLoad = intent.getStringExtra("key_url");
		if (tourToLoad == null)
		{
			Uri data = intent.getData();
			if (data != null)
			{
				String scheme = intent.getScheme();
				if (scheme != null)
				{
					// The data URI's scheme is swapped for a web one: a scheme ending in "s"
					// becomes "https", any other becomes "http".
					tourToLoad = data.toString().replace(scheme, (scheme.endsWith("s") ? "https" : "http"));
				}
			}
		}

		if(tourToLoad != null) {
			if (Uri.parse(tourToLoad).getScheme() == null){
				tourToLoad = "http://" + tourToLoad;
			}
		}else{
			// With no address at all the WebView is left unconfigured and empty; onDestroy still
			// tears it down.
			return;
		}

		// Only embed-style video links count, so an ordinary watch page on the same host opens
		// windowed.
		boolean youOutube = (tourToLoad.toLowerCase().contains("www.youtube.com")|| tourToLoad.toLowerCase().contains("https://youtu.be")) && tourToLoad.toLowerCase().contains("embed");
		boolean fullScreen =  tourToLoad.endsWith(".mp4") || youOutube;

		spinnerLayout = findViewById(R.id.spinnerRL);
		if(spinnerLayout !=null  && !fullScreen)
			spinnerLayout.setVisibility(View.VISIBLE);
		BottomToolbar bottomToolbar = findViewById(R.id.bottom_toolbar);
		if(bottomToolbar != null  && !fullScreen)
			bottomToolbar.setVisibility(View.VISIBLE);

		if(fullScreen) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			webContainer.setLayoutParams(params);
			webView.setLayoutParams(params);
		} else {
			// The page fills what is left under the header and above the bottom toolbar, e.g. 1920
			// px screen minus 56 dp × 2.0 density (112 px) minus a 150 px toolbar gives 1658 px.
			int height = displayMetrics.heightPixels - (int)(headerHeightDp * displayMetrics.density) - (int)getResources().getDimension(R.dimen.btb_height);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			webContainer.setLayoutParams(params);
			webView.setLayoutParams(params);

			View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new RouteLayoutListener(this, activityRootView));
		}


		String title = getString(R.string.external_web_link);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Whenever extras exist, the default title is replaced: by the "title" extra, else by
			// the address with its last query string cut off. A "?" at index 0 keeps the whole
			// address.
			title = extras.getString("title", null);
			if ( title == null)
			{
				int lastQMark = tourToLoad.lastIndexOf("?");
				if (lastQMark>0)
				{
					title = tourToLoad.substring(0,lastQMark);
				}
				else title = tourToLoad;
			}
		}

		// Load services fragment for service buttons

		if (savedInstanceState == null)
		{
			File serviceCacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
			// The services fragment is created only if it can get data, from a non-empty cache
			// file or a usable connection; otherwise calls are disabled.
			if ( (!serviceCacheFile.exists() || serviceCacheFile.length()==0) && !AppState.isConnectionUsable())
			{
				// No Internet, no local cache
				isCallEnabled = false;
			}
			else
			{
				serviceListFragment = new ServicesListFragment();
				serviceListFragment.activity = this;
				// The fragment is retained across recreation, so on a restored instance it is
				// looked up by tag instead of being added again.
				serviceListFragment.setRetainInstance(true);
				serviceListFragment.cacheFile = serviceCacheFile;
				FragmentManager fm = getSupportFragmentManager();
				androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.serviceListContainer, serviceListFragment, "777");
				ft.commit();
			}
		}
		else
		{
			// If no fragment was ever added, the lookup yields null and the resulting exception is
			// swallowed.
			try
			{
				serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
				serviceListFragment.activity = this;
			}
			catch(Exception e)
			{
				// ignore
			}
		}

		if (!fullScreen)
			setupToolbar(title);


		WebViewClient WVC = new WebViewClient()
		{
			@Override
			public final void onPageFinished (WebView view, String url)
			{
				if ( spinnerLayout != null)
					spinnerLayout.setVisibility(View.GONE);
			}

			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				// Returning false lets the WebView load the request itself.
				if(view == null || request == null) return false;
				String url = request.getUrl().toString();
				String urlL = url.toLowerCase();
				if (urlL.contains("mymobile.green/mobileapp")
						|| urlL.contains("mymobile.green/app"))
				{
					// These app links go to whatever app handles ACTION_VIEW, started through the
					// view's context, with the activity as fallback.
					try
					{
						Intent newIntent = new Intent(Intent.ACTION_VIEW);
						newIntent.setData(Uri.parse(url));
						((Activity) view.getContext()).startActivity(newIntent);
						return true;
					}
					catch (Exception ex)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
					return true;
				}
				try
				{
					if(url.startsWith("http"))
					{
						// The store listing for one specific package is blocked with a toast
						// instead of being opened.
						if(url.contains("play.google.com/store/apps") && url.contains("com.mypersonal.guide")){
							showToast(getResources().getString(R.string.you_are_already_in_app));
							return true;
						}
						// Other http(s) links stay in this same WebView, so they join its back
						// history.
						webView.loadUrl(url);
					}
					else
					{
						// Non-web schemes are handed to the system; if no app can start, the catch
						// falls through to returning false.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
					return true;
				}
				catch (Exception ignored)
				{
				}
				return false;
			}
		};
		WebChromeClient wcc = new WebChromeClient();

		webView.setWebChromeClient(wcc);
		webView.setWebViewClient(WVC);


		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(true);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);

		CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
		CookieManager.getInstance().setAcceptCookie(true);

		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);

		String data = "";

		if(fullScreen)
		{
			// Both embedded videos and .mp4 links are shown in a full-width iframe
			data = "<style>" +
					"body\n" +
					"{\n" +
					"    background-color: black;\n" +
					"}" +
					".iframe-container{\n" +
					"  position: relative;\n" +
					"  width: 100%;\n" +
					"  padding-bottom: 56.25%; \n" +
					"  height: 0;\n" +
					"}\n" +
					".iframe-container iframe{\n" +
					"  position: absolute;\n" +
					"  top:0;\n" +
					"  left: 0;\n" +
					"  width: 100%;\n" +
					"  height: 100%;\n" +
					"}" +
					"</style>" +
					"<body>" +
					"<div class =\"iframe-container\">" +
					"<iframe width=\"100%\" height=\"100%\" src=\"" + TextUtils.htmlEncode(tourToLoad)
					+ "\" frameborder=\"0\" allow=\"accelerometer; autoplay; encrypted-media; gyroscope; picture-in-picture\" allowfullscreen></iframe>" +
					"</div></body>";
		}
		if (fullScreen)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			findViewById(R.id.bar).setVisibility(View.GONE);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setSupportZoom(false);
			webView.setBackgroundColor(getResources().getColor(R.color.color_black));
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			webContainer.setPadding(0, 0, 0, 0);

			// The generated page is loaded as data with no base URL instead of navigating to the
			// video address directly.
			webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		} else {
			webView.loadUrl(tourToLoad);
		}

	}

	@Override
	public final void onBackPressed()
	{
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		if(webContainer == null || webView == null) return;
		// The WebView is removed from its parent before destroy() so it is no longer attached when
		// destroyed.
		webContainer.removeAllViews();
		webView.destroy();
	}
}
