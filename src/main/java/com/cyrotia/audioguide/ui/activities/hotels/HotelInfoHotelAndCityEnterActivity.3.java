package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import app.callbacks.MapShowListener;
import app.settings.AppPreferences;
import app.state.AppState;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.Node;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import logging.Logger2;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HotelInfoHotelAndCityEnterActivity extends TaskFragmentActivity implements ViewSwitcher.ViewFactory, MapShowListener
{
    public static String storedValue;

    public final Handler imageHandler = new Handler(Looper.getMainLooper());
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public InstallStateListener2 cityDownloadHelper;
    public boolean backgroundLoadDisabled;

    /** Layout mode of this screen; 2 is the tablet layout */
    public int layoutMode;
    public String currentValue;

    public TextView cityNameText;
    public TextView hotelSmallTitle; // for tablets, this TV exists in the side menu
    public ImageSwitcher mainImageSwitcher;
    public ImageSwitcher secondImageSwitcher;
    public Animation fadeAnimation;
    public boolean autoSlideEnabled = false;

    //cache tick when we updated colors
    public long lastColorUpdateTime = 0L;
    // City card view used for color changing
    public CardView cityCardView;

    public TextView galleryTextView;

    /** True after setting the city title TV */
    public boolean cityTitleSet = false;

    public FrameLayout containerFrame;


    /**
     * Walks the child nodes recursively and, for every img src that is a hotel media file,
     * replaces that source in the html with the file in the local hotel folder.
     */
    public final void replaceImageSources (org.w3c.dom.Node node, String html, AppDataContainer appDataContainer, String url)
    {
        if (node == null || html == null) {return;}

        // any child nodes?
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            org.w3c.dom.Node realNode = nl.item(i);
            if (realNode != null)
            {

                // the possible child nodes
                if (realNode.hasChildNodes()) { replaceImageSources(realNode, html, appDataContainer, url); }

                // if html is a <img> tag
                else if (realNode.getNodeName().equals("img"))
                {
                    NamedNodeMap namedNodeMap = realNode.getAttributes();
                    if (namedNodeMap == null) {continue;}
                    int len = namedNodeMap.getLength();
                    for (int j=0; j<len;j++)
                    {
                        try
                        {
                            org.w3c.dom.Node attributeNode = namedNodeMap.item(j);
                            String attribName = attributeNode.getNodeName();
                            String attribValue = attributeNode.getNodeValue();
                            // is any attribute und attrval set and is this the src attribute???
                            if (attribName!=null && attribValue!=null)
                            {
                                if (attribName.equals("src"))
                                {
                                    String replaceWith = null;
                                    String fileName = attribValue.substring(attribValue.lastIndexOf("/")+1);

                                    // is this a hotel image?
                                    if (appDataContainer.hotelMediaUrls != null && appDataContainer.hotelMediaUrls.containsKey(fileName))
                                    {
                                        replaceWith = "hotel_" + AppPreferences.instance.getHotelId();
                                    }
                                    // is this a hotel language image?
                                    else if (appDataContainer.hotelLangMediaUrls != null && appDataContainer.hotelLangMediaUrls.containsKey(fileName))
                                    {
                                        replaceWith = "hotel_" + AppPreferences.instance.getHotelId() + "_" + AppPreferences.instance.getHotelLanguage();
                                    }

                                    if (replaceWith != null)
                                    {
                                        // search for src="replacethis" and substitute with the path of the local file
                                        html = html.replace(attribValue, url + replaceWith + "/" + fileName);
                                    }
                                }
                            }

                        } catch (Exception e)
                        {
                            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                        }
                    }
                }
            }
        }
    }


    /**
     * Updates hotel title in UI
     *
     * @param sizeChanged when true, nothing is done if the stored hotel name is already current
     */
    public final void updateTitle(boolean sizeChanged)
    {
        if (AppPreferences.instance.getHotelId() == null)
        {
            return;
        }

        String hotelName = AppPreferences.instance.getHotelName();
        String name;

        AppDataContainer container = AppData.getInstance().getContainer();
        if (container != null && container.hotelInfo != null)
        {
            name = container.hotelInfo.getName();
            if (hotelName != null && name != null && !name.equals(hotelName))
            {
                // if we have a new hotel name
                AppPreferences.instance.setHotelName(name);
                hotelName = name;

            }
            else if (name != null && name.equals(hotelName))
            {
                // nothing to update!
                if (sizeChanged)
                    return;
            }
        }

        // fall back to the name stored in the partners data
        if (hotelName == null)
        {
            Map<String, String> partnersData = AppPreferences.instance.getJsonMap("partnersData");
            String hotelId = AppPreferences.instance.getHotelId();
            String hotelLine = partnersData.get(hotelId);
            if (hotelLine != null)
            {
                try
                {
                    String[] arr = hotelLine.split("@@");
                    hotelName = arr[0];
                }
                catch (Exception e)
                {
                    // malformed entry: the name stays unset
                }
            }
        }

        if (hotelName != null && !hotelName.trim().isEmpty())
        {
            hotelName = hotelName.trim();

            cityNameText.setText(hotelName);
            if (layoutMode == 2 && hotelSmallTitle != null)
            {
                hotelSmallTitle.setText(hotelName);
                hotelSmallTitle.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
            }

            float widthPortrait = 204 * AGActionBarActivity.displayMetrics.density;

            if (AGActionBarActivity.bottomBarLayoutMode == 1)
            {
                widthPortrait = 316 * AGActionBarActivity.displayMetrics.density;
            }

            if (AGActionBarActivity.bottomBarLayoutMode == 2)
            {
                widthPortrait = 404 * AGActionBarActivity.displayMetrics.density;
            }

            Paint mPaint = new Paint();

            // map to different sizes depending which mode!
            float[] fontSizes = {20,30,32};

            float maxTextSize = fontSizes[AGActionBarActivity.bottomBarLayoutMode];

            // determine best font size
            float textSize = maxTextSize;
            mPaint.setTextSize(textSize * AGActionBarActivity.displayMetrics.density);
            float textWidth = mPaint.measureText(hotelName);
            if (textWidth > widthPortrait*1.0f)
            {
                textSize = fontSizes[AGActionBarActivity.bottomBarLayoutMode]-3;
            }
            if (textWidth > widthPortrait*1.8f)
            {
                textSize = fontSizes[AGActionBarActivity.bottomBarLayoutMode]-6;
            }

            cityNameText.setTextSize(textSize);
            cityNameText.invalidate();

            if (layoutMode == 2)
            {
                if (hotelSmallTitle != null)
                {
                    hotelSmallTitle.invalidate();
                }
            }
        }
    }


    /**
     * Updates gallery text and card view colors and stores the overwrite colors in the preferences.
     * Runs at most once every 3 seconds after a successful update.
     */
    public final synchronized void updateDestinationColors()
    {
        if(System.currentTimeMillis() - lastColorUpdateTime < 3*1000)//do not refresh too frequently
        {
            return;
        }

        if(galleryTextView != null)//reset color if dont know anything about color change
        {
            galleryTextView.setTextColor(Color.WHITE);
        }
        AppDataContainer appDataContainer = AppData.getInstance().getContainer();
        AppPreferences.instance.prefs.edit().putString("overwrite_dest_color_text", null).commit();
        AppPreferences.instance.prefs.edit().putString("overwrite_dest_color", null).commit();
        // text color overwrite
       if(appDataContainer != null && AppPreferences.instance.getHotelId() != null && appDataContainer.hotelInfoDoc != null && appDataContainer.hotelInfoDoc.overwriteDestinationColor)
       {
           Node hotelNode = AppData.getInstance().getNodeById(AppPreferences.instance.getHotelId());
           if(hotelNode != null)
           {
               if(hotelNode.getGalleryFontColor() != null)
               {
                   AppPreferences.instance.prefs.edit().putString("overwrite_dest_color_text", hotelNode.getGalleryFontColor()).commit();

                   if(galleryTextView != null)
                   {
                       galleryTextView.setTextColor(Color.parseColor(hotelNode.getGalleryFontColor()));
                   }
               }

               if(hotelNode.getGalleryGradientBGColor() != null)
               {
                   AppPreferences.instance.prefs.edit().putString("overwrite_dest_color", hotelNode.getGalleryGradientBGColor()).commit();

                   if(cityCardView != null)
                   {
                       cityCardView.setCardBackgroundColor(Color.parseColor(hotelNode.getGalleryGradientBGColor()));
                   }
               }

               lastColorUpdateTime = System.currentTimeMillis();

           }
       }
    }


    /**
     * Updates the header with the city name and the country banner, or requests the cities when the
     * current one is not known
     */
    public final void updateCityHeader()
    {
        if (backgroundLoadDisabled)
        {
            return;
        }

        City cityInfo = AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId());

        if (cityInfo == null)
        {
            synchronized (AppData.CITIES_MONITOR)
            {
                File mFile = new File(AppState.getDataPath() + File.separator + "placesCache.json");
                if (mFile.exists())
                {
                    try
                    {
                        FileInputStream fileInputStream = new FileInputStream(mFile);
                        AppData.getInstance().setCitiesInfo(ResourceProvider.getInstance().parseJson(fileInputStream, CitiesContainer.class));

                        cityInfo = AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId());
                    }
                    catch (Exception e)
                    {
                        Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    }
                }
            }
        }

        if (cityInfo != null)
        {
            // screen size in dp
            final float dpWidth = AGActionBarActivity.displayMetrics.widthPixels / AGActionBarActivity.displayMetrics.density;
            final float dpHeight = AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density;

            LinearLayout countryBanner = (LinearLayout) findViewById(R.id.countryBanner);
            LinearLayout countryBannerSmall = (LinearLayout) findViewById(R.id.countryBannerSmall);

            Drawable hotelImage = AppData.getInstance().getBackgroundImageByName("images/countries/" + cityInfo.getCountryId() + ".png",
                    countryBanner, null, true, true, false);

            if (countryBannerSmall != null && layoutMode == 2)
            {
                AppData.getInstance().getBackgroundImageByName("images/countries/" + cityInfo.getCountryId() + ".png",
                        countryBannerSmall, null, true, true, false);
            }

            if (hotelImage != null)
            {
                countryBanner.setBackground(hotelImage);
                if (countryBannerSmall != null && layoutMode == 2)
                {
                    countryBannerSmall.setBackground(hotelImage);
                }
            }

            String shortCityName = cityInfo.getName().trim();

            if (AppPreferences.instance.getRealDestinationName() != null)
            {
                shortCityName = AppPreferences.instance.getRealDestinationName();
            }
            else
            {
                AppPreferences.instance.setRealDestinationName(shortCityName);
            }

            // Get text view reference and set shadow layer
            TextView cityTitleTV = (TextView) findViewById(R.id.cityTitle);
            cityTitleTV.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));

            cityTitleTV.setText(shortCityName);
            fitTextSize(cityTitleTV, shortCityName);
            this.cityTitleSet = true;

            if (dpWidth < 340 || dpHeight < 340)
            {
                cityTitleTV.setMaxLines(3);
            }

            if (layoutMode == 2)
            {
                TextView cityTitleTVSmall = (TextView) findViewById(R.id.cityTitleSmall);
                if (cityTitleTVSmall != null)
                {
                    cityTitleTVSmall.setText(shortCityName);
                    cityTitleTVSmall.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                }
            }

        }
        else if (AppState.isOnline())
        {
            // request the scanned destinations
            StringBuilder bldr = new StringBuilder();
            bldr.append("{\"withDestinationIds\": [");

            Map<String, String> scannedCities = AppPreferences.instance.getJsonMap("scannedCities");
            int i = 0;
            for (String key : scannedCities.keySet())
            {
                if (i > 0)
                {
                    bldr.append(",");
                }
                bldr.append("\"").append(key).append("\"");
                i++;
            }
            bldr.append("], \"getActive\":\"true\"}");
            CitiesDownloadTask task = new CitiesDownloadTask();
            startTaskSafe(task, bldr.toString(), "placesRequest_2");
        }
    }


    /**
     * Loads the hotel start page into the web container in tablet mode.
     */
    public final synchronized void loadStartPageWebView()
    {
        try
        {
            if (AppPreferences.instance.getHotelId() == null || layoutMode != 2)
            {
                return;
            }

            String nodeId = null;
            AppDataContainer appDataContainer = AppData.getInstance().getContainer();
            if (AppPreferences.instance.hasHotel() && AppData.getInstance().getHotelInfo() != null && appDataContainer != null && AppData.getInstance().getWasContainerUpdated())
            {
                nodeId = AppData.getInstance().getHotelInfo().getStartPageCustomNodeId();
            }
            if (nodeId == null || nodeId.isEmpty())
                return;

            final FrameLayout webContainer = (FrameLayout) findViewById(R.id.web_container);
            if (webContainer == null)
                return;

            webContainer.setVisibility(View.GONE);

            // the content has its own title
            FrameLayout hotelTitle = (FrameLayout) findViewById(R.id.hotelTitle_FL);
            if(hotelTitle != null)
                hotelTitle.setVisibility(View.GONE);

            Node node = AppData.getInstance().getNodeById(nodeId);

            if (node == null)
            {
                // not in memory: look it up in the databases
                try
                {
                    ArrayList<?> list = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(nodeId));
                    if (!list.isEmpty())
                    {
                        node = (Node) list.get(0);
                    }
                }
                catch (Exception e)
                {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
            }

            if(node == null)
            {
                return;
            }

            // web container goes without margin
            CardView hotelCard =  findViewById(R.id.hotelLayoutCV);
            ViewGroup.LayoutParams layoutParams = hotelCard.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams){
                ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 0;
                hotelCard.setRadius(0);
                hotelCard.requestLayout();
            }

            webContainer.setVisibility(View.VISIBLE);


            // add webview to layout
            final String HOTEL_SOURCE = "file:///data/data/" + AGApplication.instance.getPackageName() + File.separator + "files/";

            String mtgNodeHtml = node.getDescription();

            if (!AppState.isOnline())
            {
                // replace image sources recursively when hotel folders were downloaded
                try
                {
                    boolean ok = false;

                    File dir = new File(AppState.getDataPath());
                    if (dir.exists())
                    {
                        try
                        {
                            File[] files = dir.listFiles();
                            for (File folder : Objects.requireNonNull(files))
                            {
                                String fileName = folder.toString();
                                if (fileName.contains("hotel_") && folder.isDirectory())
                                {
                                    ok = true;
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                        }
                    }

                    if (ok)
                    {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // entities of the downloaded markup are not expanded
                        factory.setExpandEntityReferences(false);
                        DocumentBuilder builderObj = factory.newDocumentBuilder();
                        Document doc = builderObj.parse(new InputSource(new StringReader(mtgNodeHtml)));
                        org.w3c.dom.Node imported = doc.importNode(doc.getDocumentElement(), true);
                        replaceImageSources(imported, mtgNodeHtml, appDataContainer, HOTEL_SOURCE);
                    }
                }
                catch (Exception e)
                {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
            }

            WebView WebViewInst = new WebView(this);

            WebViewInst.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WebViewInst.getSettings().setDomStorageEnabled(true);

            WebViewInst.getSettings().setPluginState(WebSettings.PluginState.ON);
            WebViewInst.getSettings().setJavaScriptEnabled(true);
            WebViewInst.getSettings().setAllowFileAccess(true);

            WebViewInst.setWebViewClient(new HotelWebViewClient(node));
            WebViewInst.setWebChromeClient(new WebChromeClient());

            webContainer.addView(WebViewInst);

            WebViewInst.loadDataWithBaseURL(null, mtgNodeHtml, "text/html", "utf-8", null);
        }
        catch (Exception e)
        {
            Logger2.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }


}
