/*
 * Shows one custom node's HTML description in a WebView and routes taps on its links. onCreate
 * resolves the node from the "nodeId" extra (AppData first, then the search database), sets up or
 * reattaches the services list fragment, and, when offline with local media folders present,
 * parses the HTML to map img sources to local files before loading it. CustomNodeWebViewClient
 * intercepts navigation and sends node, mailto, PDF and MP4 links to matching screens or intents,
 * opening anything else externally. SpinnerJsInterface lets page script show spinnerLayout, which
 * onPageFinished and onStart hide again.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import app.state.AppState;
import app.settings.AppPreferences;
import logging.Logger2;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPdfViewActivity;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebActivityForHtmlCustomNode extends AGActionBarActivity {
    /** the node's content is shown; the screen is closing */
    public boolean contentReady = false;
    public boolean finishing = false;


    public WebView webView;
    public RelativeLayout spinnerLayout;
    /**
     * The node being shown; stays null when no id was passed or no lookup found it, in which case
     * onCreate returns before building the WebView.
     */
    public Node node;
    /**
     * Media URL maps from AppData; their keys are file names and decide which local folder holds a
     * given file.
     */
    public AppDataContainer container;
    /**
     * True only when the node's owner type is exactly "HTL"; selects hotel_ folders over city_
     * folders for media lookup.
     */
    public boolean isHotel;
    /**
     * Base file URL of the app's files directory that a media folder and file name are appended
     * to.
     */
    public String filesUrl;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        finishing = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_for_html_custom_node);
        contentReady = true;
        FrameLayout webContainer = (FrameLayout) findViewById(R.id.web_container);
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);
        String nodeId = null;
        // The id comes only from the "nodeId" extra; a missing bundle or key leaves it null and
        // the screen stays empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            nodeId = bundle.getString("nodeId",null);
        }
        if (nodeId != null) {
            node = AppData.getInstance().getNodeById(nodeId);

            // Nodes not held in AppData are looked up in the search database; a failing query is
            // logged and treated as not found.
            if (node == null) {
                try{
                List<Node> mList = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(nodeId));
                if(!mList.isEmpty())
                    node = mList.get(0);}
                catch (Exception e) {
                    Logger2.error("WebActivityForCustomNode", "Exception!!!",e);}
            }

        }
        if (node == null) {
            // Returns after setContentView, so the layout is shown but no toolbar title, service
            // list or WebView is set up.
            return;
        }

        isHotel = false;
        try {
            // A null owner type or any exception from getOwnerType yields false, so city folders
            // are used.
            isHotel = (node.getOwnerType() != null && node.getOwnerType().equals("HTL"));
        } catch (Exception e) {
            isHotel = false;
        }

        // restore the service list from the cache Files in case when savedInstanceState == null;
        if (savedInstanceState == null) {
            File servicesCacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            // && binds before ||, so the fragment is created when a non-empty cache file exists or
            // when the connection is usable; with neither, calls are disabled.
            if (servicesCacheFile.exists() && servicesCacheFile.length()!=0 || AppState.isConnectionUsable()) {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                // Retained across configuration changes, so a recreated activity finds it again by
                // the tag "777" below instead of adding a second copy.
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = servicesCacheFile;
                androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                fragmentTransaction.commit();
            } else {
                isCallEnabled = false;
            }
        } else {
            try {
                // On recreation the retained fragment is given the new activity; a missing
                // fragment or a wrong type throws here and is ignored.
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception ignored) {
            }
        }
        setupToolbar(node.getName());

        String htmlTemplate = "file:///data/data/" + AGApplication.instance.getPackageName() +File.separator + "files/";
        filesUrl = htmlTemplate;
        String html = node.getDescription(); // html - Custom Node html content

        boolean mediaExist = false;
            // Local media mapping is tried only offline; with a usable connection the HTML goes to
            // the WebView as stored.
            if (!AppState.isConnectionUsable()) {
                try{
                File allMediaFiles = new File(AppState.getStoragePath());
                if (allMediaFiles.exists()){
                    try {
                        // listFiles returns null for a non-directory or on an I/O error; the
                        // resulting exception is caught and logged, leaving mediaExist false.
                        for (File mediaFile : allMediaFiles.listFiles()) {

                            //at least one elem in the storage contains city_ or hotel_ id in the names and this elem is directory
                            if (
                                    (isHotel ? mediaFile.toString().contains("hotel_") && mediaFile.isDirectory() :
                                            mediaFile.toString().contains("city_") && mediaFile.isDirectory())) {
                                // One matching directory is enough, e.g. any path containing
                                // "city_" that is a directory, for a city node.
                                mediaExist = true;
                                break;
                            }
                        }
                    }  catch (Exception e) {
                        Logger2.error("WebActivityForCustomNode", "Exception!!!", e);
                    }
                }
                if (mediaExist) {
                    container = AppData.getInstance().getContainer(); // get mediaUrls
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // The description must parse as a well-formed XML document; otherwise the
                    // parse throws, the outer catch logs it and loading continues.
                    Document doc = db.parse(new InputSource(new StringReader(html)));
                    Element element = doc.getDocumentElement();
                    org.w3c.dom.Node importedNode = doc.importNode(element, true);
                    rewriteImageSources(importedNode, html);
                }
                }
                catch (Exception e){
                    Logger2.error("WebActivityForCustomNode", "Exception!!!", e);
                }
            }

            // The WebView is created in code and added to web_container rather than inflated from
            // the layout.
            webView = new WebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);

            webView.setWebViewClient(new CustomNodeWebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            /* add spinner to each any link in the Custom Node if internet exist */
            WebActivityForHtmlCustomNode.SpinnerJsInterface jsInterface = new WebActivityForHtmlCustomNode.SpinnerJsInterface(this);
            // Exposed to page script under the name JSInterface; the script injected in
            // onPageFinished calls its startSpinner.
            webView.addJavascriptInterface(jsInterface, "JSInterface");

            webContainer.addView(webView);

            // A null base URL is passed and the HTML string from the node's description is loaded
            // directly as text/html in UTF-8.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public final void rewriteImageSources(org.w3c.dom.Node node, String html) {
        if (node == null || html == null)
            return;
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); ++i) {
            org.w3c.dom.Node domNode = list.item(i);

            if (domNode == null)
                continue;

            // Elements with children are only descended into, so an img is examined only when it
            // has no child nodes.
            if (domNode.hasChildNodes()) {
                rewriteImageSources(domNode, html);
            } else if (domNode.getNodeName().equals("img")) {
                NamedNodeMap attrList = domNode.getAttributes();

                if (attrList != null) {
                    int l = attrList.getLength();
                    for (int j = 0; j < l; ++j) {
                        // Each attribute has its own try, so one failing attribute is logged and
                        // the remaining ones are still checked.
                        try {
                            org.w3c.dom.Node attr = attrList.item(j);
                            String attrName = attr.getNodeName();
                            String attrValue = attr.getNodeValue();
                            if (attrName != null && attrValue != null && attrName.equals("src")) {
                                String nameInUrl = attrValue.substring(attrValue.lastIndexOf("/") + 1);
                                String folder = null;
                                if(container != null) {
                                    if(isHotel){
                                        if(container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(nameInUrl)){
                                            folder = "hotel_" + AppPreferences.instance.getHotelId();
                                        }else if(container.hotelLangMediaUrls != null && container.hotelLangMediaUrls.containsKey(nameInUrl)) {
                                            folder = "hotel_"+AppPreferences.instance.getHotelId() + "_" + AppPreferences.instance.getHotelLanguage();
                                        }
                                    }
                                    else{
                                        if (container.cityMediaUrls != null && container.cityMediaUrls.containsKey(nameInUrl)) {
                                            folder = "city_" + AppPreferences.instance.getDestinationId();
                                        } else if (container.cityLangMediaUrls != null && container.cityLangMediaUrls.containsKey(nameInUrl)) {
                                            folder = "city_" + AppPreferences.instance.getDestinationId() + "_" + AppPreferences.instance.getDestinationLanguage();
                                        }
                                    }
                                }
                                if (folder != null)
                                    html = html.replace(attrValue,filesUrl + folder + "/" + nameInUrl);
                            }
                        } catch (Exception e) {
                            Logger2.error("WebActivityForCustomNode", "Exception!!!",e);
                        }
                    }
                }
            }
        }

    }
    /**
     * Decides how each tapped link is opened; returning true keeps the WebView from navigating to
     * it itself.
     */
    public final class CustomNodeWebViewClient extends WebViewClient {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false here lets the WebView load the URL itself.
            if (view == null || request == null || request.getUrl() == null){
                return false;
            }
            String url = request.getUrl().toString();
            try {
                long mCurrentClickTime = SystemClock.elapsedRealtime();
                // Debounce: a tap within 1000 ms of the last handled one, e.g. at 5600 ms after
                // one at 5000 ms, skips every branch and still returns true, so it is dropped.
                if (mCurrentClickTime - lastActionTime > 1000) {
                    lastActionTime = mCurrentClickTime;

                    //check if the link is node -- open activity
                    String[] split = url.toLowerCase().split("_");
                    int size = split.length;
                    //extract Node ID in the url
                    if (size > 1 && split[size - 2].equals("node")) {
                        String nodeId = split[size - 1];

                        // Only nodes held in AppData are handled here; an unknown id falls through
                        // to the mailto, PDF, MP4 and generic checks.
                        Node node = AppData.getInstance().getNodeById(nodeId);
                        if (node != null) {
                            Intent intent = null;
                            //open Node needed type in new activity and pass Node ID to the activity
                            if (node.getType().equals(IHotelNode.NODE_TYPE.INFO.name())) {

                                // INFO nodes from an attachment open through openActivityNode with
                                // document number "0" and the node name as title, instead of an
                                // Intent.
                                if (node.isFromAttachment()) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("nodeId", node.getId());
                                    map.put("documentNumber", "0");
                                    map.put("activityTitle", node.getName());
                                    openActivityNode(".hotels.HotelInfoInformationActivity", map);
                                    return true;
                                }
                                intent = new Intent(WebActivityForHtmlCustomNode.this, HotelInfoInformationActivity.class);
                            } else if (node.getType().equals(IHotelNode.NODE_TYPE.CUSTOM.name())) {
                                intent = new Intent(WebActivityForHtmlCustomNode.this, WebActivityForHtmlCustomNode.class);
                            }
                            if (intent != null) {
                                intent.putExtra("nodeId", nodeId);
                                startActivity(intent);
                                return true;
                            } else {
                                // Types other than INFO and CUSTOM are left to openNode.
                                openNode(node);
                                return true;
                            }
                        }
                    }
                    //check if the url is email.
                    String mail = "mailto:";
                    // Matched anywhere in the lower-cased URL, and checked before PDF and MP4, so
                    // a mailto link that mentions .pdf is treated as email.
                    if (url.toLowerCase().contains(mail)) {
                        try {
                            URL mailURL = new URL(url);
                            // The URL path is used as the only recipient; the intent data is just
                            // "mailto:" and the address travels in EXTRA_EMAIL.
                            String emailAddress = mailURL.getPath();
                            String[] recipients = new String[]{emailAddress};
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse(mail));
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                            startActivity(emailIntent);
                            return true;
                        } catch (Exception e) {
                            // Any failure building the URL or starting the intent, e.g. no email
                            // app installed, ends in a toast rather than the generic fallback.
                            showToast(getResources().getString(R.string.no_email_app_text));
                            return true;
                        }
                    }
                    //check if there is a link to PDF file.
                    String pdf = ".pdf";
                    if (url.toLowerCase().contains(pdf)) {
                        try {
                            // PDF links open in the in-app PDF viewer with isHotel passed along;
                            // if starting it fails, the URL goes to an ACTION_VIEW intent.
                            Intent pdfViewIntent = new Intent(WebActivityForHtmlCustomNode.this, HotelInfoPdfViewActivity.class);
                            pdfViewIntent.putExtra("urlForPdf", url);
                            pdfViewIntent.putExtra("isHotelItem", isHotel);
                            startActivity(pdfViewIntent);
                            return true;
                        } catch (Exception e) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            return true;
                        }
                    }

                    String mp4 = ".mp4";
                    if (url.toLowerCase().contains(mp4)) {
                        // The URL is lower-cased before the file name is taken, so the name looked
                        // up in the media maps and on disk is lower case.
                        url = url.toLowerCase();
                        String videoName = url.substring(url.lastIndexOf("/") + 1);
                        container = AppData.getInstance().getContainer(); // get mediaUrls

                        // Same folder choice as rewriteImageSources: the plain media map is
                        // checked before the language-specific one.
                        String folder = null;
                        if (container != null) {
                            if (isHotel) {
                                if (container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(videoName)) {
                                    folder = "hotel_" + AppPreferences.instance.getHotelId();
                                } else if (container.hotelLangMediaUrls != null && container.hotelLangMediaUrls.containsKey(videoName)) {
                                    folder = "hotel_" + AppPreferences.instance.getHotelId() + "_" + AppPreferences.instance.getHotelLanguage();
                                }
                            } else {
                                if (container.cityMediaUrls != null && container.cityMediaUrls.containsKey(videoName)) {
                                    folder = "city_" + AppPreferences.instance.getDestinationId();
                                } else if (container.cityLangMediaUrls != null && container.cityLangMediaUrls.containsKey(videoName)) {
                                    folder = "city_" + AppPreferences.instance.getDestinationId() + "_" + AppPreferences.instance.getDestinationLanguage();
                                }
                            }
                        }

                        String videoPath = null;
                        File videoFile = null;
                        if (folder != null) {
                            videoPath = AppState.getStoragePath() + File.separator + folder + File.separator + videoName;
                            videoFile = new File(videoPath);
                        }
                        // A local file is preferred; otherwise the remote URL is played when the
                        // connection is usable, and with neither a toast says a network is
                        // required.
                        if (folder != null && videoFile.exists()) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("videoPath", videoPath);
                            // node here is the screen's node field, so the video screen is titled
                            // with this page's name.
                            map.put("activityTitle", node.getName());
                            map.put("isFromHtmlCustomNode", true);
                            openActivityNode(".hotels.SlideShowVideoHelpActivity", map);
                            overridePendingTransition(R.anim.move_in, R.anim.move_out);
                            return true;
                        } else if (AppState.isConnectionUsable()) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("videoPath", url);
                            map.put("activityTitle", node.getName());
                            map.put("isFromHtmlCustomNode", true);
                            openActivityNode(".hotels.SlideShowVideoHelpActivity", map);
                            overridePendingTransition(R.anim.move_in, R.anim.move_out);
                            return true;
                        } else {
                            showToast(getString(R.string.network_connection_reqired));
                            return true;
                        }
                    }
                    //open any other link.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            } catch (Exception e) {
                Logger2.error("WebActivityForCustomNode", "Exception!!!", e);
                // Any exception in the branches above, including a failing startActivity, is
                // logged and the URL is retried through ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
            return true;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner once loading finishes, then injects script that adds an each
            // helper to Object.prototype and gives every anchor a click listener that may call
            // JSInterface.startSpinner.
            spinnerLayout.setVisibility(View.GONE);
            //add spinner to each any link in the Custom Node if internet exist
            String js =  "javascript: " +
                    "Object.prototype.each = function (fn, bind) {\n" +
                    "                console.log(bind);\n" +
                    "                for (var i = 0; i < this.length; i++) {\n" +
                    "                    if (i in this) {\n" +
                    "                        fn.call(bind, this[i], i, this);\n" +
                    "                    }\n" +
                    "                }\n" +
                    "            };\n" +
                    "\n" +
                    "            var _addListener = document.addEventListener || document.attachEvent,\n" +
                    "                _eventClick = window.addEventListener ? 'click' : 'onclick';\n" +
                    "\n" +
                    "            var elements = document.getElementsByTagName(\"a\");\n" +
                    "\n" +
                    "            elements.each(function (el) {\n" +
                    "               _addListener.call(el, _eventClick, function () {\n" +
                    "               const href = el.getAttribute('href'); \n"+
                    "               if (href.value.toLowerCase().indexOf(\"mailto\")==-1 && href.value.toLowerCase().indexOf(\".pdf\")==-1)" +
                    "               JSInterface.startSpinner();    \n"+
                    "                }, false);\n" +
                    "            })";
            // Running the script through a javascript: URL executes it in the current page rather
            // than navigating away.
            view.loadUrl(js);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler stops any load with a certificate error instead of
            // proceeding.
            if (handler != null)
                handler.cancel();
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first steps through the WebView history, so pages followed inside the view are left
        // before the screen closes.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Clears a spinner left visible by a link tap whenever the screen becomes visible again.
        spinnerLayout.setVisibility(View.GONE);
        spinnerLayout.invalidate();
    }

    //add spinner to each any link in the Custom Node

    public final class SpinnerJsInterface {
        public final Activity activity;

        public SpinnerJsInterface(Activity activity2) {
            this.activity = activity2;
        }

        /**
         * Called by page script on a WebView background thread, so the visibility change is posted
         * with runOnUiThread; without a usable connection the call does nothing.
         */
        @JavascriptInterface
        public void startSpinner() {
            if (AppState.isConnectionUsable()) {
                try {
                    this.activity.runOnUiThread(() -> {
                        if (spinnerLayout.getVisibility() == View.GONE)
                            spinnerLayout.setVisibility(View.VISIBLE);
                    });
                } catch (Exception e) {
                    Logger2.error("WebActivityForCustomNode", "Exception!!!", e);
                }
            }
        }
    }
}
