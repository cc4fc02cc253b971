/*
 * Routes taps on content nodes, points of interest, web links and named service keys to the screen
 * that shows them. openNode reads a node's type and link, picks an activity path relative to the
 * activities package, merges parameters into a Bundle and starts the resolved class, falling back
 * to AboutActivity when the class cannot be found. Link parameters go through PoiFilter or
 * AdvFilter, and ACTIVITY nodes supply their own class path. Deep links in a link's mgc_href pass
 * through goToService, openPoi or a city-change dialog. goToService maps a service key to a node
 * and either toggles the already-open service list or calls back into openNode, with shared state
 * kept in the AppData, AppPreferences and AlertDialogBuilder singletons.
 */
package app.callbacks;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AdvFilter;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.IFilter;
import com.cyrotia.audioguide.data.PoiFilter;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.AboutActivity;
import com.cyrotia.audioguide.ui.activities.CurrencyConverterActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIBusinessActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIHtmlOfflineActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartHealthActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import com.cyrotia.mtg.model.hotel.ActivityClassName;
import com.cyrotia.mtg.model.hotel.IHotelNode.NODE_TYPE;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiViewType;

import app.dialog.AlertDialogBuilder;
import app.imageloader.BitmapDecoder;
import player.PlaybackController;
import player.PlayerQueue;
import app.player.RouteController;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.tts.SpeechSynthesizer;
import app.state.AppState;
import base.ActivityBase;
import events2.TextResult;
import logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The public methods are final, so subclasses inherit them unchanged. Several branches test
 * whether this activity, or the one passed in, is an AGActionBarActivity or FastMapActivity, so
 * the result depends on the concrete subclass doing the call.
 */
public class RemoteStartActivity extends ActivityBase {
	
	public static final int DEFAULT_VALUE=0;

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing, not even the super call, runs unless AGApplication.d is set.
        if (AGApplication.d){
			super.onRestoreInstanceState(savedInstanceState);
			AlertDialogBuilder adb= AlertDialogBuilder.instance;
			// The Dialog instance is bound to the previous activity window, so a new one is built
			// on this activity from the title, message, buttons, listeners and layout that the
			// shared builder kept.
			if (adb.dialog!=null){
				// A missing key reads as false, so a bundle that was not written by
				// onSaveInstanceState never re-shows a dialog.
				boolean dialogState = savedInstanceState.getBoolean("dialogState", false);
				if (dialogState) {
					Dialog dialog=adb.build(this, adb.title, adb.message, adb.buttonNames, adb.listeners, adb.layoutId);
					dialog.show();
				}
			}
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        if (AGApplication.d){
			super.onSaveInstanceState(outState);
			AlertDialogBuilder adb= AlertDialogBuilder.instance;
			Dialog dialog=adb.dialog;
			if(dialog!=null){
				// Records whether the dialog was visible, then cancels it. onRestoreInstanceState
				// builds a fresh copy from the same builder fields only when this flag is true.
				outState.putBoolean("dialogState", dialog.isShowing());
				adb.dialog.cancel();
			}
        }
	}

	/**
	 * Picks the detail screen from the POI's view type: business opens the business screen, web
	 * opens the offline HTML screen, and any other type, null included, opens the standard POI
	 * screen. A null poiItem starts nothing.
	 */
	public final void openPoi(PoiItem poiItem)
    {
        if (poiItem != null) {
            Bundle bundle = new Bundle();
            // The id handed to the screen is read from AppData's link field, not from poiItem;
            // poiItem only decides which screen class is used.
            String poiId = AppData.getInstance().getPoiIdFromLink();
            Intent intent;
            PoiViewType poiItemView = poiItem.getViewType();
            if (poiItemView != null && poiItemView.equals(PoiViewType.business)) {
                intent = new Intent(this, HotelInfoPOIBusinessActivity.class);
            } else if (poiItemView != null && poiItemView.equals(PoiViewType.web)) {
                intent = new Intent(this, HotelInfoPOIHtmlOfflineActivity.class);
            } else {
                intent = new Intent(this, HotelInfoPOIActivity.class);
            }
            bundle.putString("poiId", poiId);
            // backgroundNodeId is forwarded only when the caller is an action-bar activity,
            // because only that subclass carries the field.
            if (this instanceof AGActionBarActivity) {

                bundle.putString("backgroundNodeId", ((AGActionBarActivity) this).backgroundNodeId);
            }
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.move_in, R.anim.move_out);
            // Clearing the link id after starting means a later openPoi call does not reuse the id
            // from this link.
            AppData.getInstance().setPoiIdFromLink(null);
        }
    }

	public final void openUrl(String url){
        if (!(url.startsWith("https://") || url.startsWith("http://"))){
        	url="http://"+url;
        }
        // This is an exact string match after the scheme step, so only that literal form gets the
        // from=app query, and a trailing slash or path skips it.
        if (url.equals("https://tours.example")){
        	url = "https://tours.example?from=app";
        }
        Intent intent;
    	// AppData.useEmbededBrowser chooses between the in-app WebActivity, which takes the URL
    	// under key_url, and an ACTION_VIEW intent handled by another app.
    	if (AppData.useEmbededBrowser(url)){
        	intent = new Intent(this, WebActivity.class);
            intent.putExtra("key_url", url);
    	} else {
			intent = new Intent(Intent.ACTION_VIEW, BitmapDecoder.parseUri(url));
    	}
        startActivity(intent);
        // replace the default transition animation.
        overridePendingTransition(R.anim.move_in, R.anim.move_out);
	}

    /**
     * Returns false when node is null, when a link needs the network and none is usable, or when
     * an mgc_href link has no usable query. Otherwise it starts a screen and returns true, or
     * hands off to openUrl, openPoi, goToService or a dialog.
     */
    public final boolean openNode(Node node)
    {
		Map<String, Object> extraParams = new HashMap<>();
		// params starts as the same map object as extraParams. Entries put into extraParams later,
		// such as the weather url or the News flag, reach the bundle only while no filter or
		// ACTIVITY branch has replaced params.
		Map<String, Object> params = extraParams;

        if (node == null) return false;
        // This path stays in use for any node type that the chain below does not reassign, NEWS
        // included.
        String activityToStart = ".hotels.HotelInfoServicesActivity";
		if (NODE_TYPE.REQUEST.name().equals(node.getType())) {
			activityToStart = ".hotels.HotelInfoRequestActivity";
        } else if (NODE_TYPE.INFO.name().equals(node.getType()) || NODE_TYPE.LOCATION.name().equals(node.getType())) {
        	activityToStart = ".hotels.HotelInfoInformationActivity";
        	if (NODE_TYPE.INFO.name().equals(node.getType())){
	        	// An INFO node built from attachments, with at least one attachment, is reopened
	        	// as a synthetic ACTIVITY node carrying nodeId, documentNumber "0" and the node
	        	// name as title. That pass ends in the ACTIVITY branch, so it does not recurse
	        	// again.
	        	if (node.isFromAttachment()
	        			&& node.getAttachments() != null
	        			&& node.getAttachments().size()>0){
	        		Map<String, Object> extraParams1 = new HashMap<String, Object>();
	        		extraParams1.put("nodeId", node.getId());
	        		extraParams1.put("documentNumber", "0");
	        		extraParams1.put("activityTitle", node.getName());
	        		openActivityNode(activityToStart, extraParams1);
	                return true;
	        	}
        	}
		} else if (NODE_TYPE.LINK.name().equals(node.getType())) {
			// A LINK node with no link activity falls back to its href map. A non-null "href"
			// entry opens a web page, and any other href map is resolved through PoiFilter. A null
			// href map leaves the default services screen.
			if (node.getLink() == null || node.getLink().getActivity() == null){
				Map<String, Object> href = node.getHref();
				if (href != null){
					if (href.get("href") != null){
						if (AppState.isConnectionUsable()){
							openUrl(href.get("href").toString());
							return true;
						}
						// Offline: a centred long toast is shown and nothing is started.
						Toast toast = Toast.makeText(getBaseContext(), R.string.network_unavailable, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return false;
					}
					IFilter filter = new PoiFilter();
					filter.apply(href);
					activityToStart = filter.getActivityToStart();
					params = filter.getParams();
				}
			} else if (node.getLink().getActivity().equals("HREF")) {
			    // The weather screen is used only when weather is set and the network is unusable.
			    // When online, the same link drops to the else branch below and opens its href as
			    // a web page.
			    if (node.getLink().getParams() != null && node.getLink().getParams().get("weather") != null && !AppState.isConnectionUsable()){
			    	activityToStart = ".hotels.HotelInfoWeatherActivity";
			    	Object weather_url = node.getLink().getParams().get("href");
					assert weather_url != null;
					extraParams.put("url",  weather_url.toString());
			    } else if (node.getLink().getParams() != null && node.getLink().getParams().get("currencyconverter") != null &&
						(Boolean)node.getLink().getParams().get("currencyconverter")){
			    	
			        // The converter starts directly with only nodeId, so this path skips the
			        // bundle merging and the transition override at the end of the method.
			        Intent intent = new Intent(this, CurrencyConverterActivity.class);
			        
			        Bundle bundle = new Bundle();
			        bundle.putString("nodeId", node.getId());
			        intent.putExtras(bundle);
			        startActivity(intent);
			        return true;
			    } else {
			    	// Null link params end in return false with no feedback.
			    	if (node.getLink().getParams() != null){
			    	    Object hrefObject = node.getLink().getParams().get("href");
			    	    Object mgcHrefObject = node.getLink().getParams().get("mgc_href");
			    	    String url=null;
			    	    String mgcUrl=null;
			    	    if (hrefObject != null){
			    	        url=hrefObject.toString();
			    	    }
			    	    if (mgcHrefObject != null){
			    	        mgcUrl=mgcHrefObject.toString();
			    	    }
			    	    // mgc_href takes precedence over href. Splitting at "?" turns
			    	    // "x?destination=5&node=7" into "x" and "destination=5&node=7", and a link
			    	    // without "?" returns false.
			    	    if (mgcUrl != null){
			    	        String[] mgcUrls=mgcUrl.split("\\?");
			    	        if (mgcUrls.length == 1){
			    	            return false; // no params inside url
			    	        }
			    	        // "dash" is replaced with "-" before parsing, so "lat=dash12.5" parses
			    	        // to lat -12.5. The contains checks below still test the unreplaced
			    	        // query.
			    	        String mgcQuery = mgcUrls[1].replace("dash", "-");
			    	        Map<String, String> params1 = BitmapDecoder.parseQueryParams(mgcQuery);
			    	        // These are substring tests on the raw query, not key lookups, so a
			    	        // key such as "nodes" also satisfies the "node" check.
			    	        if (mgcUrls[1].contains("destination") && mgcUrls[1].contains("node")){
			    	            if (params1==null) return false;
			    	            String destinationId=params1.get("destination");
			    	            String nodeId = params1.get("node");
			    	            String lat = params1.get("lat");
			    	            String lon = params1.get("lng");
			    	            String zoom = params1.get("zoom");
			    	            // Same destination as the current one: the node id is first tried
			    	            // as a service key through goToService, and only if that returns
			    	            // false is the node opened directly.
			    	            if (destinationId.equals(AppPreferences.instance.getDestinationId())){
			    	                Node linkedNode = AppData.getInstance().getNodeById(nodeId);
			    	                // goToService clears startedFromLink on entry, so the
			    	                // setString below, which runs after it returns false, is the
			    	                // value that remains stored.
			    	                if (!goToService(nodeId, this)){
			    	                    if (linkedNode == null) return false;
			    	                    if (lat != null && lon != null){
			    	                        // Float.parseFloat throws NumberFormatException on
			    	                        // malformed values, and nothing in openNode catches
			    	                        // it.
			    	                        AppPreferences.instance.setStoredLatitude(Float.parseFloat(lat));
			    	                        AppPreferences.instance.setStoredLongitude(Float.parseFloat(lon));
			    	                        if (zoom != null){
			    	                            AppPreferences preferences = AppPreferences.instance;
			    	                            int zoomLevel = Integer.parseInt(zoom);
			    	                            // commit writes the zoom level synchronously.
			    	                            // startedFromLink keeps the rewritten query only
			    	                            // when lat, lng and zoom are all present.
			    	                            preferences.preferences.edit().putInt("stored_zoom", zoomLevel).commit();
			    	                            AppPreferences.instance.setString("startedFromLink", mgcQuery);
			    	                        }
			    	                    }
			    	                    // The result of this nested openNode call is ignored; the
			    	                    // method still returns true below.
			    	                    openNode(linkedNode);
			    	                }
			    	            } else {
			    	                // A different destination needs the network, because the city
			    	                // change goes on from the dialog below.
			    	                if (!AppState.isConnectionUsable()){
			    	                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
			    	                    return false;
			    	                }
			    	                City  city = AppData.getInstance().getCityInfoById(destinationId);
			    	                if (city == null){
			    	                    // When the city is not in memory, placesCache.json under
			    	                    // the storage path is parsed back into AppData while
			    	                    // holding CITIES_MONITOR. Any parse or IO exception is
			    	                    // logged and city stays null.
			    	                    synchronized (AppData.CITIES_MONITOR) {
			    	                        File citiesJSON = new File(AppState.getStoragePath() + File.separator
			    	                                + "placesCache.json");
			    	                        if (citiesJSON.exists()){
			    	                            try {
			    	                                FileInputStream citiesStream = new FileInputStream(citiesJSON);
			    	                                AppData.getInstance().setCitiesInfo(ResourceProvider.getInstance().parseJson(citiesStream, CitiesContainer.class));
			    	                                city = AppData.getInstance().getCityInfoById(destinationId);
			    	                            } catch (Exception e) {
			    	                                Logger2.logError("RemoteStartActionBarActivity", "Exception!!!", e);
			    	                            }
			    	                        }
			    	                    }
			    	                }
			    	                if (city != null){
			    	                    final String cityName = city.getName();
			    	                    final String s = getString(R.string.city_will_be_changed, cityName);
			    	                    final String away = getString(R.string.going_on);
			    	                    final String cancel = getString(R.string.cancel);
			    	                    // The confirm button gets a TypedClickListener built from
			    	                    // this activity, the full mgc url and 1. The cancel button
			    	                    // gets MultiClickListener.SECOND_INSTANCE. Touches outside
			    	                    // are disabled so the user must pick a button.
			    	                    final Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, null, s, away, cancel, new TypedClickListener(this, mgcUrl, 1), MultiClickListener.SECOND_INSTANCE, R.layout.alert_dialog_3);
			    	                    dialog.setCanceledOnTouchOutside(false);
			    	                    dialog.show();
			    	                } else {
			    	                    AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
			    	                }
			    	            }
			    	        } else {
			    	            // A link without "node" must carry both destination and poi, and
			    	            // must parse, or nothing opens.
			    	            if (!mgcUrls[1].contains("destination") || !mgcUrls[1].contains("poi") || params1==null){
			    	                return false;
			    	            }
			    	            String destinationId=params1.get("destination");
			    	            String poiId = params1.get("poi");
			    	            PoiItem poi = AppData.getInstance().getPoiById(poiId);
			    	            // A known POI in the current destination opens through openPoi.
			    	            // Any other case starts the start page with the whole mgc url as
			    	            // intent data.
			    	            if (destinationId.equals(AppPreferences.instance.getDestinationId()) && poi != null){
			    	                openPoi(poi);
			    	            } else {
			    	                Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
			    	                intent.setData(BitmapDecoder.parseUri(mgcUrl));
			    	                startActivity(intent);
			    	            }
			    	        }
			    	        // Every mgc link that reached this point returns true, whichever
			    	        // screen or dialog resulted.
			    	        return true;
			    	    }
			    	    // Without mgc_href the plain href is opened only when the network is
			    	    // usable. Otherwise a toast is shown and the method falls through to
			    	    // return false.
			    	    if (AppState.isConnectionUsable()){
			    	        openUrl(url);
			    	        return true;
			    	    }
			    	    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
			    	}
			    	return false;
			    }
			} else {
				// Any other activity name is looked up as a static field of ActivityClassName by
				// reflection. If the field holds the advertisements grid path, AdvFilter replaces
				// PoiFilter. An unknown name throws, is logged, and leaves PoiFilter in place.
				String activity = node.getLink().getActivity();
				IFilter filter = new PoiFilter();
				try {
					Object activityName = ActivityClassName.class.getField(activity).get(null);
					assert activityName != null;
					if (activityName.equals(".hotels.HotelInfoAdvertisementsGridActivity")){
						filter = new AdvFilter();
					}
				}catch(Exception e){
					Logger2.logError("RemoteStartActionBarActivity", "Exception!!!", e);
				}
				// The filter receives the link's activity, filters and params in one map and
				// returns both the screen path and the parameters to send.
				Map<String, Object> nodeLink = new HashMap<>();
                nodeLink.put("activity", node.getLink().getActivity());
                nodeLink.put("filters", node.getLink().getFilters());
                nodeLink.put("params", node.getLink().getParams());
				filter.apply(nodeLink);
				activityToStart = filter.getActivityToStart();
				params = filter.getParams();
				// params must be mutable here, because the title and later the mapGrid and
				// map_clustering_key entries are written into it.
				params.put("activityTitle", node.getName());
				// When the caller is already a FastMapActivity and the link asks for the map with
				// MAP display, the static grid opens with mapGrid set instead of a second map.
				if (activityToStart.equals(".FastMapActivity") && getClass().getName().contains(activityToStart) && params.get("poiGridDisplay") != null){
					Object poiGridDisplay = params.get("poiGridDisplay");
					assert poiGridDisplay != null;
					if (poiGridDisplay.equals("MAP")){
						activityToStart = ".hotels.HotelInfoPOIStaticGridActivity";
						params.put("mapGrid", Boolean.TRUE);
					}
				}
				// A grid target with MAPONLY display is sent to the map instead. This rule and the
				// one above trigger on different display values, so they do not undo each other.
				if ((activityToStart.equals(".hotels.HotelInfoPOIStaticGridActivity") || activityToStart.equals(".hotels.HotelInfoPOIGridActivity")) && params.get("poiGridDisplay") != null){
					Object poiGridDisplay = params.get("poiGridDisplay");
					assert poiGridDisplay != null;
					if (poiGridDisplay.equals("MAPONLY")){
						activityToStart = ".FastMapActivity";
					}
				}
				// Offline POI_GRID maps fall back to the static grid unless the current city's
				// stored view mode is "100". A city with no stored mode also gets the grid, and
				// with no current city the map is kept.
				if (node.getLink().getActivity().equals("POI_GRID") && activityToStart.equals(".FastMapActivity") && params.get("poiGridDisplay") != null){
					Object poiGridDisplay = params.get("poiGridDisplay");
					assert poiGridDisplay != null;
					if ((poiGridDisplay.equals("MAP") || poiGridDisplay.equals("MAPONLY"))){
						if (!AppState.isConnectionUsable()){
							String currentCityId = AppPreferences.instance.getDestinationIdOrNull();
							if (currentCityId != null){
								Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
								if (citiesViewMode.get(currentCityId) != null){
									Object mapViewMode = citiesViewMode.get(currentCityId);
									assert mapViewMode != null;
									if (!mapViewMode.equals("100")){
										activityToStart = ".hotels.HotelInfoPOIStaticGridActivity";
									}
								} else {
									activityToStart = ".hotels.HotelInfoPOIStaticGridActivity";
								}
							}
						}
					}
				}
			}
        } else if (NODE_TYPE.ACTIVITY.name().equals(node.getType())) {
        	
        	// ACTIVITY nodes name their screen path and params directly. For example,
        	// openActivityNode lands here with the path and map it was given.
        	activityToStart = node.getActivityClassName();
        	params = node.getParams();
			if (activityToStart.equals(".FastMapActivity")){
				// Saved points use the same offline rule as POI_GRID maps: when my_points_key is
				// true and the network is unusable, the static grid is used unless the city's
				// stored view mode is "100".
				if (params.get("my_points_key")!=null){//Show local saved points for disconnected.
					Object myPointsKey = params.get("my_points_key");
					assert myPointsKey != null;
					if (myPointsKey.equals(true) && !AppState.isConnectionUsable()){
                        String currentCityId = AppPreferences.instance.getDestinationIdOrNull();
                        if (currentCityId != null){
							Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
							if (citiesViewMode.get(currentCityId) != null){
								Object mapViewMode = citiesViewMode.get(currentCityId);
								assert mapViewMode != null;
								if (!mapViewMode.equals("100")){
									activityToStart = ".hotels.HotelInfoPOIStaticGridActivity";
								}
							} else {
								activityToStart = ".hotels.HotelInfoPOIStaticGridActivity";
							}
                        }
					}
				}
			}
        	
        } else if (NODE_TYPE.NEWS.name().equals(node.getType())){
        	// The flag reaches the bundle only because params still refers to extraParams on this
        	// path.
        	extraParams.put("News", true);
        	
        } else if (NODE_TYPE.FEEDBACK.name().equals(node.getType())){
        	activityToStart = ".hotels.HotelInfoQuestionnaireActivity";

        }
        // Clustering is requested only for NodeDocWrapper nodes whose flag is true; false adds no
        // key.
        if (node instanceof NodeDocWrapper){
        	boolean map_clustering = ((NodeDocWrapper) node).getMapClustering();
        	if (map_clustering) {
				params.put("map_clustering_key", true);
			}
        }
        
		Class<?> activity;
		// Paths are relative to the activities package, so ".hotels.HotelInfoRequestActivity"
		// resolves to the hotels subpackage class. An unknown path silently opens AboutActivity.
		String fullName = "com.cyrotia.audioguide.ui.activities" + activityToStart;
		try {
			activity = Class.forName(fullName);
		} catch (ClassNotFoundException e) {
			activity = AboutActivity.class;
		}
		Intent intent = new Intent(this, activity);
        
		Bundle bundle = new Bundle();
        bundle.putString("nodeId", node.getId());
		// The pseudo-node "show_on_map" is sent with a null nodeId, so the target screen does not
		// treat it as a real node.
		if (node.getId() != null && node.getId().equals("show_on_map")){
			bundle.putString("nodeId", null);
		}
		if (node.getLview() != null) {
			params.put("listViewType", node.getLview());
		}
        // The node's own params are copied last, so they overwrite equal keys that came from the
        // filter.
        if (node.getParams() != null){
        	params.putAll(node.getParams());
        }
        // Only Boolean, Integer, String and ArrayList values are copied. Other types, such as
        // Long, Double or nested maps, are silently dropped, and lists are stored as string lists.
        if (params != null){
	        Set<String> keys = params.keySet();
	        for(String key : keys){
	        	Object value = params.get(key);
	        	if(value instanceof Boolean){
					bundle.putBoolean(key, (Boolean)value);
	        	} else if(value instanceof Integer){
	        		bundle.putInt(key, (Integer)value);
	        	} else if(value instanceof String){
	        		bundle.putString(key, (String)value);
	        	} else if(value instanceof ArrayList<?>){
					bundle.putStringArrayList(key, (ArrayList<String>) value);
	        	}
	        }
        }
		NODE_TYPE.FEEDBACK.name().equals(node.getType());

        // This node id also carries the current destination id and a single-city flag.
        if (node.getId() != null && node.getId().equals("city_services_jourlal")) {
			String destinationId = AppPreferences.instance.getDestinationId();
			bundle.putString("destinationId", destinationId);
			bundle.putBoolean("showSingleCity", true);
		}
        intent.putExtras(bundle);
		String customHtmlNodeId = null;
		// A services screen whose nodeId equals the hotel's root-page custom node id opens the
		// HTML node viewer with only that id instead, and the prepared intent and bundle are
		// discarded.
		if (activityToStart.contains("HotelInfoServicesActivity")) {
			String nodeId = bundle.getString("nodeId", null);
			if (nodeId != null && AppPreferences.instance.hasHotel() && AppData.getInstance().getHotelInfo() != null) {
				customHtmlNodeId = AppData.getInstance().getHotelInfo().getRootPageCustomNodeId();
				if (customHtmlNodeId == null || !customHtmlNodeId.equals(nodeId)) {
					customHtmlNodeId = null;
				}
			}
		}
		if (customHtmlNodeId != null) {
			Intent intentCustomHtml = new Intent(this, WebActivityForHtmlCustomNode.class);
			intentCustomHtml.putExtra("nodeId", customHtmlNodeId);
			startActivity(intentCustomHtml);
		} else {
			startActivity(intent);
		}
        // replace the default transition animation.
        overridePendingTransition(R.anim.move_in, R.anim.move_out);
        // Reaching the end always counts as success, including the AboutActivity fallback.
        return true;
    }

    /**
     * Wraps a path and parameter map in a synthetic ACTIVITY node, so openNode takes its ACTIVITY
     * branch. The passed map becomes the node's params and may gain keys during openNode, and
     * openNode's result is discarded.
     */
    public final void openActivityNode(String activityToStart,
            Map<String, Object> extraParams) {
        
    	Node node = new Node();
        node.setType(NODE_TYPE.ACTIVITY.name());
        node.setActivityClassName(activityToStart);
        node.setParams(extraParams);
        
        openNode(node);
        
    }
    
    /**
     * Maps a service key to a screen or node for activity a. Returns false when a is null, when no
     * node matches, or on an exception caught by the outer handler. Otherwise it returns true,
     * including when only a toast or dialog was shown. When a is an action-bar activity whose
     * lastOpenedService already equals the key or node id, the service list is toggled instead of
     * reopening.
     */
    public final boolean goToService(String service, Activity a) {
        try
        {
            // Both values are reset on every call before any check, so a null activity still
            // clears them.
            AppData.getInstance().setLastOpenedService(null);
            AppPreferences.instance.setString("startedFromLink", null);

            if (a == null) {
                return false;
            }
            // For example, a second "currencyconverter" call while that service is already
            // recorded on the activity only toggles the list.
            if (service.equals("currencyconverter")){
                if (a instanceof AGActionBarActivity && ((AGActionBarActivity) a).lastOpenedService != null && ((AGActionBarActivity) a).lastOpenedService.equals("currencyconverter")){
                    ((AGActionBarActivity) a).toggleServiceList();
                } else {
                    if (a instanceof AGActionBarActivity){
                        AppData.getInstance().setLastOpenedService("currencyconverter");
                    }
                    a.startActivity(new Intent(a, CurrencyConverterActivity.class));
                }
            } else if (service.equals("translator")){
                // check if Google Translate is installed
                try {
                    // getPackageInfo throws NameNotFoundException when the translation app is
                    // absent, which routes to the store dialog in the catch block. An installed
                    // app with no launch intent gets a toast instead.
                    PackageManager packageManager = a.getPackageManager();
                    packageManager.getPackageInfo("com.google.android.apps.translate", 0);
                    // start Google Translate
                    Intent intent1 = a.getPackageManager()
                            .getLaunchIntentForPackage("com.google.android.apps.translate");
                    if (intent1!=null)
                        a.startActivity(intent1);
                    else
                        AGActionBarActivity.showToast(a.getResources().getString(R.string.something_went_wrong));
                } catch (PackageManager.NameNotFoundException e) {
                    // The dialog is built on this activity rather than on a. Its OK button uses
                    // DialogOptionListener(a, 0), its cancel button DialogChoiceListener.NONE, and
                    // dismissal DialogDismissListener.INSTANCE.
                    Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(
                            this,
                            "",
                            getString(R.string.go_to_google_play_translation_app),
                            getString(R.string.dialog_ok),
                            getString(R.string.cancel),
                            new DialogOptionListener(a, 0),
                            DialogChoiceListener.NONE,
                            R.layout.alert_dialog);
                    dialog.setOnDismissListener(DialogDismissListener.INSTANCE);
                    dialog.show();

                }
            } else if (service.equals("travellog")){
                if (a instanceof AGActionBarActivity && ((AGActionBarActivity) a).lastOpenedService != null && ((AGActionBarActivity) a).lastOpenedService.equals("travellog")){
                    ((AGActionBarActivity) a).toggleServiceList();
                } else {
                    if (a instanceof AGActionBarActivity){
                        AppData.getInstance().setLastOpenedService("travellog");
                    }
                    // The recording flag is cleared before the travel-log grid opens.
                    AGActionBarActivity.audioRecordingStarting = false;
					a.startActivity(new Intent(a, HotelInfoPOIGridActivity.class));
                }
            } else if (service.equals("contacttracing")) {
                if (a instanceof AGActionBarActivity && ((AGActionBarActivity) a).lastOpenedService != null && ((AGActionBarActivity) a).lastOpenedService.equals("contacttracing")){
                    ((AGActionBarActivity) a).toggleServiceList();
                } else {
                    if (a instanceof AGActionBarActivity){
                        AppData.getInstance().setLastOpenedService("contacttracing");
                    }
                    a.startActivity(new Intent(a, HotelInfoStartHealthActivity.class));
                }
            } else {
                // Getting current city id
                String currentCityId = AppPreferences.instance.getDestinationIdOrNull();
                // && binds tighter than ||, so the toast appears when no city is selected, or when
                // the current city has that fixed id and the key contains no digit.
                if (currentCityId == null || currentCityId.equals("6013cb190c0ab3a3829adfdc") && !Pattern.compile("[0-9]").matcher(service).find()){
                    Resources res = a.getResources();
                    AGActionBarActivity.showToast(res.getString(R.string.select_city));
                } else if (a instanceof HotelInfoStartPageActivity){
                    Resources res = a.getResources();
                    AGActionBarActivity.showToast(res.getString(R.string.select_city));
                } else {
                    Node node = null;
                    // Each key finds a node of the current destination whose stored JSON contains
                    // the given fragment. For example, "atm" and "nearatm" both match the node
                    // linking to the ATM filter.
                    switch (service) {
                        case "weather":
                            node = AppData.getInstance().getDestinationNodeByLikeParameter("\"slug\":\"weather");
                            break;
                        case "emergency":
                            node = AppData.getInstance().getDestinationNodeByLikeParameter("\"slug\":\"emergency");
                            break;
                        case "neardefibrillators":
                            node = AppData.getInstance().getDestinationNodeByLikeParameter("\"link\":{\"activity\":\"POI_GRID\",\"filters\":[\":s:medical:defibrillators\"");
                            break;
                        case "atm":
                        case "nearatm":
                            node = AppData.getInstance().getDestinationNodeByLikeParameter("\"link\":{\"activity\":\"POI_GRID\",\"filters\":[\":s:bank:atm\"");
                            break;
                        case "neargasolinestation":
                            node = AppData.getInstance().getDestinationNodeByLikeParameter("\"link\":{\"activity\":\"POI_GRID\",\"filters\":[\":s:transport:gasoline_station\"");
                            break;
                        case "nearpharmacies":
                            node = AppData.getInstance().getDestinationNodeByLikeParameter("\"link\":{\"activity\":\"POI_GRID\",\"filters\":[\":s:medical:pharmacy\"");
                            break;
                        case "neardrinkingwater":
                            node = AppData.getInstance().getDestinationNodeByLikeParameter("\"link\":{\"activity\":\"POI_GRID\",\"filters\":[\":s:drinking_water\"");
                            break;
                        case "neartoilets":
                            node = AppData.getInstance().getDestinationNodeByLikeParameter("\"link\":{\"activity\":\"POI_GRID\",\"filters\":[\":s:wc\"");
                            break;
                        case "userplanning":
                        case "userroutes":
                        case "usernotes":
                            // The three user keys map to fixed node ids rather than JSON
                            // fragments.
                            switch (service) {
                                case "userplanning":
                                    node = AppData.getInstance().getNodeById("my_points");
                                    break;
                                case "userroutes":
                                    node = AppData.getInstance().getNodeById("my_city_routes");
                                    break;
                                case "usernotes":
                                    node = AppData.getInstance().getNodeById("city_services_plans");
                                    break;
                            }
                            if (node != null && node.getActivityClassName()!= null && node.getActivityClassName().equals(".FastMapActivity")){
                                // The speech-engine prompt appears only when the synthesizer is
                                // not ready, no engine is installed and the network is usable. The
                                // dialog does not block, so the code below still runs.
                                if (!SpeechSynthesizer.InstanceHolder.instance.isReady() && !AppState.instance.hasTtsEngine() && AppState.isConnectionUsable()) {

                                    Dialog dialog = AlertDialogBuilder.instance.buildFromResources(
                                            a,
                                            R.string.attention, R.string.tts_install_text, R.string.dialog_ok, android.R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                                                .setData(Uri.parse("market://details?id=com.google.android.tts"));
                                                        // The store page opens with request code 103, and a
                                                        // missing store app is only logged.
                                                        startActivityForResult(intent, 103);

                                                    } catch (ActivityNotFoundException e) {
                                                        Logger2.logError("RemoteStartActionBarActivity", "Failed ti install Google TTS from Google Play", e);
                                                    }
                                                }
                                            },
                                            null
                                    );
                                    dialog.show();
                                }
                                // Pending queue entries are cleared and the current item skipped
                                // before the user screen opens.
                                PlayerQueue.getInstance().clearEntries();
                                PlaybackController.getInstance().skipCurrent();
                                if (a instanceof AGActionBarActivity){
                                    if (((AGActionBarActivity) a).lastOpenedService != null && ((AGActionBarActivity) a).lastOpenedService.equals(node.getId())){
                                        ((AGActionBarActivity) a).toggleServiceList();
                                        return true;
                                    }
                                    AppData.getInstance().setLastOpenedService(node.getId());
                                }
                                // Inside a map screen, user planning switches the current map into
                                // favourites mode instead of starting a new activity. The help
                                // toast appears when there are no favourite ids and no user
                                // favourites.
                                if (a instanceof FastMapActivity && service.contains("userplanning")){
                                    if (((AGActionBarActivity) a).lastOpenedService != null && node.getId().equals(((AGActionBarActivity) a).lastOpenedService)){
                                        ((AGActionBarActivity) a).toggleServiceList();
                                        return true;
                                    }
                                    ((FastMapActivity) a).setupToolbar(node.getName());
                                    ((FastMapActivity) a).pois.addAll(FavoritesHelper.getFavoritePois().values());
                                    if (FavoritesHelper.getFavoritePoiIds().isEmpty() && FavoritesHelper.getUserFavoritePois().isEmpty()) {
                                        AGActionBarActivity.showToast(getString(R.string.my_favorites_help));
                                    }
                                    ((FastMapActivity) a).toggleServiceList();
                                    ((FastMapActivity) a).currentLanguage = node.getId();
                                    ((FastMapActivity) a).showListPanel = false;
                                    ((FastMapActivity) a).listPanelLayout.setVisibility(View.GONE);
                                    ((AGActionBarActivity) a).lastOpenedService = node.getId();
                                    ((FastMapActivity) a).enableFavoritesMode(true);
                                    return true;
                                }
                                openNode(node);
                                // After the node opens, RouteController receives a TextResult
                                // event.
                                RouteController.getInstance().dispatchEvent(new TextResult());
                                return true;
                            } else if (node != null){
                                if (a instanceof AGActionBarActivity){
                                    if (((AGActionBarActivity) a).lastOpenedService != null && ((AGActionBarActivity) a).lastOpenedService.equals(node.getId())){
                                        ((AGActionBarActivity) a).toggleServiceList();
                                        return true;
                                    }
                                    AppData.getInstance().setLastOpenedService(node.getId());
                                }
                                openNode(node);
                            }
                            // The user keys return true even when the node was not found.
                            return true;
                        default:
                            // Keys with no case here return false, since node is still null.
                            if (node == null) return false;
					}

					// A JSON-fragment lookup that found nothing also returns false.
					if (node == null) return false;

					try {
						// Opening a node that has a location makes it the current subdestination.
						if (node.getLocation() != null) {
                            AppData.getInstance().setCurrentSubdestinationId(node.getId());
						}
						boolean doToggle = true;
						// Nearby and ATM services shown from a map screen load the node's POIs
						// into that map and hide the list panel instead of starting a new screen.
						// A repeat of the same node only toggles the list.
						if (a instanceof FastMapActivity && (service.contains("near") || service.equals("atm"))){
                            if (((AGActionBarActivity) a).lastOpenedService != null && node.getId().equals(((AGActionBarActivity) a).lastOpenedService)){
								((AGActionBarActivity) a).toggleServiceList();
                                doToggle = false;
                            } else {
								((FastMapActivity) a).setupToolbar(node.getName());
                                List<PoiItem> pois = AppData.getInstance().getPOIs(node.getPoiIds());
                                ((FastMapActivity) a).pois = pois;
                                ((FastMapActivity) a).showPois(pois);
                                ((FastMapActivity) a).toggleServiceList();
								((FastMapActivity) a).currentLanguage = node.getId();
								((FastMapActivity) a).showListPanel = false;
								((FastMapActivity) a).listPanelLayout.setVisibility(View.GONE);
								((AGActionBarActivity) a).lastOpenedService = node.getId();
								doToggle = false;
                            }
                        }
                        // Everywhere else the usual pattern applies: toggle when this node is
                        // already recorded on the action-bar activity, otherwise record it and
                        // open it.
                        if (doToggle){
                            if (a instanceof AGActionBarActivity){
                                if (((AGActionBarActivity) a).lastOpenedService != null && ((AGActionBarActivity) a).lastOpenedService.equals(node.getId())){
                                    ((AGActionBarActivity) a).toggleServiceList();
                                    doToggle = false;
                                } else {
                                    AppData.getInstance().setLastOpenedService(node.getId());
                                }
                            }
                            if (doToggle) {
								openNode(node);
                            }
                        }
					} catch(Exception e){
						// Failures inside this block are logged and toasted, but the method still
						// returns true because execution continues to the end.
						Logger2.logError("RemoteStartActionBarActivity", "Exception!!!", e);
                        Resources res = a.getResources();
                        AGActionBarActivity.showToast(res.getString(R.string.something_went_wrong));
                    }
                }
            }

        } catch (Exception e) {
            // The outer handler is the only path where an exception produces false.
            Logger2.logError("GoToService", "Exception!!!", e);
            Resources res = a.getResources();
            AGActionBarActivity.showToast(res.getString(R.string.something_went_wrong));
            return false;
        }
		return true;
    }

}
