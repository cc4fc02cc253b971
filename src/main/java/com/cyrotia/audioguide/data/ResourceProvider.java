/*
 * A singleton that supplies the app's images, media streams, localized strings, storage paths and
 * parsed JSON. Most media lookups go through one chain of access providers built in the
 * constructor (external storage, then assets, then remote URLs), and the gallery methods use a
 * separate provider. When a lookup returns a CachedMediaStream, the drawable methods start an
 * asynchronous load into the given view and return a placeholder at once; otherwise they decode
 * the stream on the calling thread and close it. Map markers are made by cropping a POI picture to
 * a circle and drawing it over a scaled pin background, with AppData's photo, icon and image
 * caches used to skip rebuilding. Locale lookups build Resources for a chosen locale, and the
 * static path helpers join AppState storage roots with the destination id from AppPreferences.
 */
package com.cyrotia.audioguide.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ads.AdsBanner;
import app.ads.AdsManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.Primitives;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.download.Utils;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.data.providers.AbstractAccessProviderChain;
import com.cyrotia.audioguide.data.providers.AssetsAccessProvider;
import com.cyrotia.audioguide.data.providers.ExternalAccessProvider;
import com.cyrotia.audioguide.data.providers.GalleryAccessProvider;
import com.cyrotia.audioguide.data.providers.RemoteUrlAccessProvider;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.components.hotels.ChooseDestinationMapView;
import com.cyrotia.mtg.model.hotel.Node;

import com.bumptech.glide.load.engine.GlideException;

import app.ui.GuideUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import alverel.PoiUtils;

import com.bumptech.glide.load.DataSource;

import app.location.WaypointList;

import logging.Logger2;

import app.hotels.filter.NotificationsResponse;

import app.poi.PoiItem;

import com.bumptech.glide.request.RequestListener;

import app.settings.AppPreferences;

import app.state.AppState;

import imagerequest.CachedMediaStream;

import app.ui.support.BooleanHolder;
import app.ui.support.Country;

import com.caverock.androidsvg.SVG;

import com.bumptech.glide.request.target.Target;

import app.imageloader.BitmapDecoder;
import app.imageloader.LanguageUtils;

public class ResourceProvider {
	/**
	 * Media names ending with this suffix are answered from the bundled my_points drawable and
	 * never reach a provider.
	 */
	public static final String DEFAULT_FAV_POI_IMAGE = "default_fav_poi_image-mobile.jpg";

	private static final String TAG = "ResourceProvider";
    /**
     * Kept outside the provider chain; only the gallery methods read from it.
     */
    private GalleryAccessProvider galleryProvider;
	/**
	 * Head of the provider chain. Every chain lookup starts at the external provider and is handed
	 * on through the providers linked after it.
	 */
	private AbstractAccessProviderChain accessProvider;

	/**
	 * The instance is created by class initialization the first time LazyHolder is touched, which
	 * happens on the first getInstance call.
	 */
	public static class LazyHolder {
		public static final ResourceProvider INSTANCE = new ResourceProvider();

		private LazyHolder() {}
	}
	
	public static ResourceProvider getInstance() {
        return LazyHolder.INSTANCE;
	}
	
	/**
	 * The chain is linked back to front: assets points to the remote provider and external points
	 * to assets. Changing the order changes which copy of a resource wins when several sources
	 * hold it.
	 */
	private ResourceProvider() {
		AbstractAccessProviderChain external = new ExternalAccessProvider();
		AbstractAccessProviderChain assets = new AssetsAccessProvider();		
		assets.setNext(new RemoteUrlAccessProvider());
		external.setNext(assets);	

		accessProvider = external;
		
		galleryProvider = new GalleryAccessProvider();
	}
	/**
	 * Returns the chain head, so callers get the same external, assets, remote order that this
	 * class uses.
	 */
	public AbstractAccessProviderChain getAccesProvider() {
		return accessProvider;
	}
	/**
	 * Looks the name up under ResourceType.Video and decodes the stream as a bitmap. IOException
	 * and NullPointerException are only logged, and whatever was assigned to drawable by then is
	 * returned, so callers must handle null.
	 */
	public Drawable getDrawableVideoResourceByName(String name) {
	    BitmapDrawable drawable = null;
	    
	    try {
			InputStream is = accessProvider.getInputStream(ResourceType.Video, name);
            drawable = new BitmapDrawable(AGApplication.instance.getResources(), is);
            is.close();
	    }
	    catch (IOException e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    }
	    catch (NullPointerException e) {
	    	Logger2.error(TAG, "failed to get input stream: " + name,  e);   	
	    }
        return drawable; 
	 }
	
	/**
	 * Reads the image straight from the remote provider's getInputStream2 and skips the chain. SVG
	 * files are rasterized and any other format goes to BitmapFactory. Returns null when no stream
	 * is found or on any exception.
	 */
	public Bitmap getBitmapResourceByNameFromMedia(String name) {
		Bitmap b = null;
		// Both special names resolve to bundled drawables. The second is logged as a misuse
		// because getDrawableResourceByName covers bundled names.
		if (name.endsWith(DEFAULT_FAV_POI_IMAGE)) {
			return ((BitmapDrawable)AGApplication.instance.getResources().getDrawable(R.drawable.my_points)).getBitmap();
		}	else if (name.endsWith("hotel_128_orange_invert")) {
			Logger2.warn(TAG,"WRONG USAGE OF THE METHOD! Use static getDrawableResourceByName(String) method instead!!!");
			return ((BitmapDrawable)AGApplication.instance.getResources().getDrawable(R.drawable.hotel_128_orange_invert)).getBitmap();
		}
	 	
	 	InputStream is = null;
	    try {
            is = RemoteUrlAccessProvider.getInputStream2(name);
            if (is == null) {
            	return null;
            }
            
            // The SVG is drawn at its own document size, with the float sizes truncated (for
            // example 24.7 by 24.2 becomes a 24 by 24 ARGB_8888 bitmap). Callers that need another
            // size must scale the result.
            if (name.endsWith("svg")) {
            	SVG svg = SVG.getFromInputStream(is);
				b = Bitmap.createBitmap((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(b);
				svg.renderToCanvas(canvas);
            	
            }
            else {
            	// BitmapFactory returns null for data it cannot decode, so b can stay null even
            	// without an exception.
            	b = BitmapFactory.decodeStream(is);
            }

            
            is.close();
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				}
				catch (IOException e1) {/*IGNORE*/}
	    	}
	    	return null;
	    }
        return b; 
	 }
	
	/**
	 * Decodes an image from the gallery provider only. A null name or a missing stream returns
	 * null before any decoding is tried.
	 */
	public Drawable getDrawableResourceByNameFromGallery(String name) {
	    BitmapDrawable drawable = null;
	    if (name == null) return null;

		InputStream is = null;
	    try {
			is = galleryProvider.getInputStream(name);
            if (is == null) {
            	return null;
            }
            
            drawable = new BitmapDrawable(AGApplication.instance.getResources(), is);
            is.close();
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name, e);
	    	if (is != null) {
	    		try {
					is.close();
				}
				catch (IOException e1) {/*IGNORE*/}
	    	}
	    	return null;
	    }
        return drawable; 
	 }
	
	/**
	 * Gives back a File only on the SVG export paths: either a PNG already exported to the city
	 * folder or the result of decodeSvgToFile. For every other name the stream is decoded by
	 * BitmapDecoder.decode, closed, and null is returned.
	 */
	public File getFileFromMedia(String name, ImageView imageView, int width, int height, boolean isSvgToExport) {
        if (name == null) return null;
		InputStream is = null;
		try {
			// Example: name "icons/map.svg" gives fileName "map.svg" and nFileName "map." + "png"
			// = "map.png". The cut of three characters depends on the name ending in "svg".
			if(name.endsWith("svg") && isSvgToExport){//check if image in folder cache for cities
				int idx = name.lastIndexOf("/");
				String fileName = idx > 0 ? name.substring(idx + 1) : name;
				int ixd2 = fileName.length();
				String nFileName = fileName.substring(0, ixd2 - 3) + "png";

				// The export cache folder is per destination: storage path, separator, then
				// "city_" followed by the current destination id.
				String pathM = AppState.getStoragePath() + File.separator + "city_" + AppPreferences.instance.getDestinationId();
				try {
					File f = RemoteUrlAccessProvider.getMediaFile(pathM, nFileName);
					if (f != null) {
						return f;
					}
				}catch (Exception e){
				}

			}
			is = accessProvider.getInputStream(ResourceType.Media, name, imageView);
			// A null stream means no provider had the resource, so there is nothing to export or
			// decode.
			if (is == null) {
				return null;
			}
			if(name.endsWith("svg") && isSvgToExport){
				// The stream is passed to decodeSvgToFile without being closed here.
				return BitmapDecoder.decodeSvgToFile(name, is, width, height);
			}
			BitmapDecoder.decode(name, is, width, height);
			try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
			return null;
		} catch (Exception e) {
			Logger2.error(TAG, "failed to open drawable file: " + name, e);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
			}
			return null;
		}

	 }
	
	/**
	 * Base media lookup. Special names go to bundled drawables. If the chain hands back a
	 * CachedMediaStream and a view is given, an async load into the view is started and the
	 * spinner is returned. Otherwise the stream is decoded at width by height and closed.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, ImageView imageView, int width, int height) {
	    if (name == null) return null;
	    
	    if (name.endsWith(DEFAULT_FAV_POI_IMAGE)) {
	    	return AGApplication.instance.getResources().getDrawable(R.drawable.my_points);
		}
		else if (name.endsWith("hotel_128_orange_invert")) {
			Logger2.warn(TAG,"WRONG USAGE OF THE METHOD! Use static getDrawableResourceByName(String) method instead!!!");
			return AGApplication.instance.getResources().getDrawable(R.drawable.hotel_128_orange_invert);
		}
	    
		InputStream is = null;
	    try {
            is = accessProvider.getInputStream(ResourceType.Media, name, imageView);
            // This check comes before the null check. instanceof is false for null, so a missing
            // resource still reaches the null return below.
            if (imageView!=null && is instanceof CachedMediaStream) {
            	if (!RemoteUrlAccessProvider.loadDrawableIntoCacheAndImageView(name, imageView)) {
            		Logger2.warn(TAG, "No network connection or file "+ name + " previously was not found on server. Async loading has not been undertaken.");
            	}
            	
            	// The spinner is returned even when the async load could not be started, so the
            	// view keeps the placeholder and only the warning shows what happened.
            	return AppData.getSpinner();
            }
            
            if (is == null) {
            	return null;
            }
            
            // Width and height go to BitmapDecoder unchanged. The convenience overload passes 0
            // and 0.
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
	    	}
	    	return null;
	    } 
	 }

	/**
	 * With no ImageView the async branch can never be taken, so the drawable is decoded on the
	 * calling thread or null is returned.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name) {
		return getDrawableResourceByNameFromMedia(name, null, 0, 0);
	}

	/**
	 * Same flow as the base overload, but the activity goes to the async loader with isFullParent
	 * fixed to false. Local streams are closed without logging close errors.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, ImageView imageView, int width, int height, Activity activity) {
	    if (name == null) return null;
	    
	    if (name.endsWith(DEFAULT_FAV_POI_IMAGE)) {
	    	return AGApplication.instance.getResources().getDrawable(R.drawable.my_points);
		}
		else if (name.endsWith("hotel_128_orange_invert")) {
			Logger2.warn(TAG,"WRONG USAGE OF THE METHOD! Use static getDrawableResourceByName(String) method instead!!!");
			return AGApplication.instance.getResources().getDrawable(R.drawable.hotel_128_orange_invert);
		}
	    
		InputStream is = null;
	    try {
            is = accessProvider.getInputStream(ResourceType.Media, name, imageView);
            if (imageView!=null && is instanceof CachedMediaStream) {
            	if (!RemoteUrlAccessProvider.loadDrawableIntoCacheAndImageView(name, imageView, activity, false)) {
            		Logger2.warn(TAG, "No network connection or file "+ name + " previously was not found on server. Async loading has not been undertaken.");
            	}
            	
            	return AppData.getSpinner();
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {/*IGNORE*/}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {/*IGNORE*/}
	    	}
	    	return null;
	    } 
	 }

	/**
	 * Same flow as the base overload. The extra map goes to the async loader so the loaded
	 * drawable can be recorded there.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, ImageView imageView, int width, int height, Map<String, Drawable> map) {
	    if (name == null) return null;
	    
	    if (name.endsWith(DEFAULT_FAV_POI_IMAGE)) {
	    	return AGApplication.instance.getResources().getDrawable(R.drawable.my_points);
		}
		else if (name.endsWith("hotel_128_orange_invert")) {
			Logger2.warn(TAG,"WRONG USAGE OF THE METHOD! Use static getDrawableResourceByName(String) method instead!!!");
			return AGApplication.instance.getResources().getDrawable(R.drawable.hotel_128_orange_invert);
		}
	    
		InputStream is = null;
	    try {
            is = accessProvider.getInputStream(ResourceType.Media, name, imageView);
            if (imageView!=null && is instanceof CachedMediaStream) {
            	if (!RemoteUrlAccessProvider.loadDrawableIntoCacheAndImageView(name, imageView, map)) {
            		Logger2.warn(TAG, "No network connection or file "+ name + " previously was not found on server. Async loading has not been undertaken.");
            	}
            	
            	return AppData.getSpinner();
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
	    	}
	    	return null;
	    } 
	 }

	/**
	 * Same flow as the base overload. On the async path it also sets booleanHolder.value to true
	 * so the caller knows the result is only the spinner. A null holder there throws, which the
	 * catch turns into a null return.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, ImageView imageView, int width, int height, BooleanHolder booleanHolder) {
	    if (name == null) return null;
	    
	    if (name.endsWith(DEFAULT_FAV_POI_IMAGE)) {
	    	return AGApplication.instance.getResources().getDrawable(R.drawable.my_points);
		}
		else if (name.endsWith("hotel_128_orange_invert")) {
			Logger2.warn(TAG,"WRONG USAGE OF THE METHOD! Use static getDrawableResourceByName(String) method instead!!!");
			return AGApplication.instance.getResources().getDrawable(R.drawable.hotel_128_orange_invert);
		}
	    
		InputStream is = null;
	    try {
            is = accessProvider.getInputStream(ResourceType.Media, name, imageView);
            if (imageView!=null && is instanceof CachedMediaStream) {
            	if (!RemoteUrlAccessProvider.loadDrawableIntoCacheAndImageView(name, imageView)) {
            		Logger2.warn(TAG, "No network connection or file "+ name + " previously was not found on server. Async loading has not been undertaken.");
            	}
            	
            	Drawable spinner = AppData.getSpinner();
            	// Set only on the async path. Synchronous decodes and failures leave the holder
            	// unchanged, so callers should reset it before the call.
            	booleanHolder.value = true;
            	return spinner;
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
	    	}
	    	return null;
	    } 
	 }

	/**
	 * SVG-export variant. It first tries a PNG already exported into the destination's city
	 * folder, then uses the chain, and decodes SVGs with decodeSvg when exporting. Unlike the
	 * other overloads it has no special-name shortcuts.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, ImageView imageView, int width, int height, boolean isSvgToExport) {
	    if (name == null) return null;
	    
		InputStream is = null;
	    try {
	    	if (name.endsWith("svg") && isSvgToExport) {
				int idx = name.lastIndexOf("/");
				String fileName = idx > 0 ? name.substring(idx + 1) : name;
				// Example: "maps/pin.svg" gives "pin.png", which is looked for at
				// storage/city_<destination id>/pin.png.
				String nFileName = fileName.substring(0, fileName.length() - 3) + "png";

				String pathM = AppState.getStoragePath() + File.separator + "city_" + AppPreferences.instance.getDestinationId();
				try {
					// Drawable.createFromPath returns null when the file is missing, so a cache
					// miss falls through to the chain without an exception.
					Drawable cached = Drawable.createFromPath(pathM + "/" + nFileName);
					if (cached != null) {
						return cached;
					}
				} catch (Exception e) {
				}
	    	}
            is = accessProvider.getInputStream(ResourceType.Media, name, imageView);
            if (imageView!=null && is instanceof CachedMediaStream) {
            	if (!RemoteUrlAccessProvider.loadDrawableIntoCacheAndImageView(name, imageView)) {
            		Logger2.warn(TAG, "No network connection or file "+ name + " previously was not found on server. Async loading has not been undertaken.");
            	}
            	
            	return AppData.getSpinner();
            }
            
            if (is == null) {
            	return null;
            }
            
            // The choice of decoder uses the same test as the cache probe. An SVG with
            // isSvgToExport false goes to the general decoder.
            Drawable drawable = name.endsWith("svg") && isSvgToExport
            		? BitmapDecoder.decodeSvg(name, is, width, height)
            		: BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
	    	}
	    	return null;
	    } 
	 }

	/**
	 * Variant for callers that supply their own placeholder and the isFullParent flag. Only the
	 * favorite-image name is special-cased here, and local images are always decoded at their
	 * natural size (0 by 0).
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, ImageView imageView, Activity activity, Drawable placeholder, boolean isFullParent) {
	    if (name == null) return null;
	    
	    if (name.endsWith(DEFAULT_FAV_POI_IMAGE)) {
	    	return AGApplication.instance.getResources().getDrawable(R.drawable.my_points);
		}
	    
		InputStream is = null;
	    try {
            is = accessProvider.getInputStream(ResourceType.Media, name, imageView);
            if (imageView!=null && is instanceof CachedMediaStream) {
            	if (!RemoteUrlAccessProvider.loadDrawableIntoCacheAndImageView(name, imageView, activity, isFullParent)) {
            		Logger2.warn(TAG, "No network connection or file "+ name + " previously was not found on server. Async loading has not been undertaken.");
            	}
            	// A caller-supplied placeholder takes priority over the shared spinner on the
            	// async path.
            	if (placeholder != null) {
            		return placeholder;
            	}
            	return AppData.getSpinner();
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, 0, 0);
            try {
				is.close();
			} catch (IOException e) {/*IGNORE*/}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {/*IGNORE*/}
	    	}
	    	return null;
	    } 
	 }
	
	/**
	 * Skips the chain and asks only the remote provider's image cache, passing a new throwaway
	 * ImageView. A CachedMediaStream means a background load into view and imageView is started
	 * and the spinner is returned.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, LinearLayout view, ImageView imageView, int width, int height, boolean isFullParent, boolean networkOnly, boolean compressImage) {
	    if (name == null) return null;
	    
		InputStream is = null;
	    try {
            is = (new RemoteUrlAccessProvider()).getInputStreamFromImageCache(ResourceType.Media, name, new ImageView(AGApplication.instance));
            
            if (is instanceof CachedMediaStream) {
            	RemoteUrlAccessProvider.loadDrawableOnBackground(name, view, imageView, isFullParent, networkOnly, compressImage);
            	return AppData.getSpinner();
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
	    	}
	    	return null;
	    } 
	 }

	/**
	 * Same as the LinearLayout overload above, but the map view, city and country also go to the
	 * background loader.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, LinearLayout view, ImageView imageView, int width, int height, boolean isFullParent, boolean networkOnly, boolean compressImage, ChooseDestinationMapView mapView, City city, Country country) {
	    if (name == null) return null;
	    
		InputStream is = null;
	    try {
            is = (new RemoteUrlAccessProvider()).getInputStreamFromImageCache(ResourceType.Media, name, new ImageView(AGApplication.instance));
            
            if (is instanceof CachedMediaStream) {
            	RemoteUrlAccessProvider.loadDrawableOnBackground(name, view, imageView, isFullParent, networkOnly, compressImage, mapView, city, country);
            	return AppData.getSpinner();
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
	    	}
	    	return null;
	    } 
	 }
	
	/**
	 * Same image-cache lookup, but it also rejects empty names and has a second cache check for
	 * names containing "city" before an async load is started.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, LinearLayout view, ImageView imageView, int width, int height, boolean isFullParent, boolean hidePlaceHolder, boolean networkOnly, boolean compressImage) {
	    if (name == null || name.isEmpty()) return null;
	    
		InputStream is = null;
	    try {
	    	RemoteUrlAccessProvider provider = new RemoteUrlAccessProvider();
            is = provider.getInputStreamFromImageCache(ResourceType.Media, name, new ImageView(AGApplication.instance));
            
            // For city images, a cache miss gets a second chance from the city image cache. If
            // that also yields a CachedMediaStream, the async branch below runs.
            if (is instanceof CachedMediaStream && name.contains("city")) {
				is = provider.getInputStreamFromCityImageAvailableInCache(name);
			}
            
            if (is instanceof CachedMediaStream) {
            	RemoteUrlAccessProvider.loadDrawableOnBackground(name, view, imageView, isFullParent, hidePlaceHolder, networkOnly);
            	
            	return AppData.getSpinner();
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
	    	}
	    	return null;
	    } 
	 }

	/**
	 * Same as the hidePlaceHolder overload, and on the async path it also sets booleanHolder.value
	 * to true. The holder must not be null there, or the catch returns null instead of the
	 * spinner.
	 */
	public Drawable getDrawableResourceByNameFromMedia2(String name, LinearLayout view, ImageView imageView, int width, int height, boolean isFullParent, boolean hidePlaceHolder, boolean networkOnly, BooleanHolder booleanHolder) {
	    if (name == null || name.isEmpty()) return null;
	    
		InputStream is = null;
	    try {
	    	RemoteUrlAccessProvider provider = new RemoteUrlAccessProvider();
            is = provider.getInputStreamFromImageCache(ResourceType.Media, name, new ImageView(AGApplication.instance));
            
            if (is instanceof CachedMediaStream && name.contains("city")) {
				is = provider.getInputStreamFromCityImageAvailableInCache(name);
			}
            
            if (is instanceof CachedMediaStream) {
            	RemoteUrlAccessProvider.loadDrawableOnBackground(name, view, imageView, isFullParent, hidePlaceHolder, networkOnly);
            	Drawable spinner = AppData.getSpinner();
            	booleanHolder.value = true;
            	return spinner;
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
	    	}
	    	return null;
	    } 
	 }

	/**
	 * ImageSwitcher variant. On the async path it returns null and the switcher is filled later by
	 * the loader, so a null result here means either a failure or a pending load.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, ImageSwitcher imageSwitcher, int width, int height, Activity activity) {
	    if (name == null) return null;
	    
		InputStream is = null;
	    try {
            is = accessProvider.getInputStream(ResourceType.Media, name, new ImageView(activity));

            // Without a switcher no async load is started, and a CachedMediaStream is passed to
            // BitmapDecoder.decode like any other stream.
            if (imageSwitcher != null && is instanceof CachedMediaStream ) {
            	RemoteUrlAccessProvider.loadDrawableIntoCacheAndImageSwitcher(name, imageSwitcher, activity,true);
            	return null;
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {/*IGNORE*/}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {/*IGNORE*/}
	    	}
	    	return null;
	    } 
	 }
	
	/**
	 * Uses a fresh remote provider instead of the chain. The text, TextView, background view and
	 * alpha go to the async loader together with the image. Both name and switcher are required,
	 * and null is returned on the async path.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, ImageSwitcher imageSwitcher, int width, int height, Activity activity, String text, TextView tv, View backgroundView, float alpha) {
	    if (name == null || imageSwitcher == null) return null;
	    
		InputStream is = null;
	    try {
	    	RemoteUrlAccessProvider provider = new RemoteUrlAccessProvider();
            ResourceType resourceType = ResourceType.Media;
			is = provider.getInputStream(resourceType, name , new ImageView(activity));
			
			// A first CachedMediaStream result is checked again against the image cache. Only a
			// second CachedMediaStream starts the async load.
			if (is instanceof CachedMediaStream) {
            	is = provider.getInputStreamFromImageCache(resourceType, name , new ImageView(activity));
            }

            if (is instanceof CachedMediaStream) {
            	RemoteUrlAccessProvider.loadDrawableIntoCacheAndImageSwitcher(name, imageSwitcher, activity,true, text, tv, backgroundView, alpha);
            	return null;
			}
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {/*IGNORE*/}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "Exception!!!", e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {/*IGNORE*/}
	    	}
	    	return null;
	    } 
	 }
	
	
	/**
	 * Same two-step lookup as the previous overload, and the placeholder is also passed to the
	 * async loader.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, ImageSwitcher imageSwitcher, int width, int height, Activity activity, String text, TextView tv, View backgroundView, float alpha, Drawable placeholder) {
	    if (name == null || imageSwitcher == null) return null;
	    
		InputStream is = null;
	    try {
	    	RemoteUrlAccessProvider provider = new RemoteUrlAccessProvider();
            ResourceType resourceType = ResourceType.Media;
			is = provider.getInputStream(resourceType, name , new ImageView(activity));
			
			if (is instanceof CachedMediaStream) {
            	is = provider.getInputStreamFromImageCache(resourceType, name , new ImageView(activity));
            }

            if (is instanceof CachedMediaStream) {
            	RemoteUrlAccessProvider.loadDrawableIntoCacheAndImageSwitcher(name, imageSwitcher, activity,true, text, tv, backgroundView, alpha, placeholder);
            	return null;
			}
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {/*IGNORE*/}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "Exception!!!", e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {/*IGNORE*/}
	    	}
	    	return null;
	    } 
	 }
	
	/**
	 * Asks the remote provider directly with the caller's imageView and starts
	 * loadDrawableOnBackground2 on a cache miss. The holder is set to true whenever the spinner is
	 * returned and must be non-null on that path.
	 */
	public Drawable getDrawableResourceByNameFromMedia(String name, LinearLayout view, ImageView imageView, int width, int height, boolean isFullParent, boolean hidePlaceHolder, boolean compressImage, BooleanHolder booleanHolder) {
	    if (name == null) return null;
	    
		InputStream is = null;
	    try {
            is = (new RemoteUrlAccessProvider()).getInputStream(ResourceType.Media, name, imageView);
            
            if (is instanceof CachedMediaStream) {
            	RemoteUrlAccessProvider.loadDrawableOnBackground2(name, view, imageView, isFullParent, hidePlaceHolder, compressImage);
            	Drawable spinner = AppData.getSpinner();
            	booleanHolder.value = true;
            	return spinner;
            }
            
            if (is == null) {
            	return null;
            }
            
            Drawable drawable = BitmapDecoder.decode(name, is, width, height);
            try {
				is.close();
			} catch (IOException e) {
				Logger2.error(TAG, "Ex on close input stream", e);
			}
            return drawable;
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "failed to open drawable file: " + name,  e);   	
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					Logger2.error(TAG, "Ex on close istream", e1);
				}
	    	}
	    	return null;
	    } 
	 }

	/**
	 * Loads the image into the view through Glide and returns a color placeholder at once. Glide
	 * fills the view later from a cached file, or from the remote URL when the network is
	 * available. Returns null when neither is possible or on any exception.
	 */
	public Drawable getDrawableWithGlide(Context context, String name, ImageView imageView) {
		if (name == null || imageView == null) return null;
		try {
			int idx = name.lastIndexOf("/");
			String separator = File.separator;
			// The cache folder is storage path / RESTImageCache / the directory part of name.
			// Example: "poi/12/a.jpg" gives the folder RESTImageCache/poi/12, while a name with no
			// slash after index 0 uses the whole name as the folder.
			File mediaFile = RemoteUrlAccessProvider.getMediaFile(name,
					AppState.getStoragePath() + separator + "RESTImageCache" + separator
					+ (idx > 0 ? name.substring(0, idx) : name));
			if (mediaFile != null) {
				Glide.with(context).load(mediaFile).into(imageView);
				return new ColorDrawable(-16777216);
			}
			// Offline with no cached file, nothing is queued and null tells the caller no load was
			// started.
			if (!AppState.instance.isNetworkAvailable()) {
				return null;
			}
			String url = "https://guide-media.example/pub" + separator + RemoteUrlAccessProvider.getMediaRemoteUrl(name);
			Glide.with(context).load(url).into(imageView);
			return new ColorDrawable(-16777216);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Shows the image in the view and, when it had to be downloaded, writes it as a PNG into
	 * RESTImageCache so the next call finds the file. Without a cached file or network, the
	 * placeholder resource is shown instead.
	 */
	public void getDrawableWithGlideAndSave(Activity activity, String name, ImageView imageView, int placeholderResource) {
		if (name == null || imageView == null) return;
		try {
			int idx = name.lastIndexOf("/");
			String separator = File.separator;
			String folderPath = AppState.getStoragePath() + separator + "RESTImageCache" + separator
					+ (idx > 0 ? name.substring(0, idx) : name);
			// Example: "poi/12/a.jpg" gives folderPath ending in RESTImageCache/poi/12 and
			// fileName "a.jpg". This is the same place getMediaFile checks, so a saved file is
			// found next time.
			String fileName = idx > 0 ? name.substring(idx + 1) : name;
			File mediaFile = RemoteUrlAccessProvider.getMediaFile(fileName, folderPath);
			RequestBuilder<Drawable> request;
			if (mediaFile != null) {
				request = Glide.with(activity).load(mediaFile);
			} else {
				if (AppState.instance.isNetworkAvailable()) {
					// The folder is created before the request, so the write in onResourceReady
					// does not fail on a missing directory.
					Utils.createFolderForFile(folderPath + separator + fileName);
					String url = "https://guide-media.example/" + name;
					RequestBuilder<Bitmap> bitmapRequest = Glide.with(activity).asBitmap().load(url);
					bitmapRequest.listener(new RequestListener<Bitmap>() {
						@Override
						public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
							Logger2.error(TAG, "Exception!!!", exception);
							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
							FileOutputStream out = null;
							try {
								File file = new File(folderPath, fileName);
								out = new FileOutputStream(file);
								// PNG is lossless, so the quality argument of 100 has no effect.
								// The file keeps the original name, including its extension, even
								// though the content is PNG.
								resource.compress(Bitmap.CompressFormat.PNG, 100, out);
								// The view is touched only on the UI thread. The bitmap is set by
								// hand because this request has no view target.
								activity.runOnUiThread(() -> imageView.setImageBitmap(resource));
							} catch (Exception e) {
								Logger2.error(TAG, "Exception!!!", e);
							} finally {
								if (out != null) {
									try {
										out.flush();
										out.close();
									} catch (Exception e) {/*IGNORE*/}
								}
							}
							// Returning false in both callbacks lets Glide go on with its normal
							// handling after the listener runs.
							return false;
						}
					});
					// submit() runs the request without attaching it to imageView, which is why
					// the listener does both the save and the display.
					bitmapRequest.submit();
					return;
				}
				// Offline fallback: with no cached file the placeholder resource is loaded into
				// the view.
				request = Glide.with(activity).load(placeholderResource);
			}
			request.into(imageView);
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		}
	}
	
	/**
	 * Builds a map marker from a given picture. Type 3 gives the micro icon, a null bitmap gives
	 * the plain pin, type 1 the selected sign at normal size, type 2 the selected sign at the
	 * larger selected size, and any other type the plain marker sign.
	 */
	public Drawable provideDrawableSignForMarker(Bitmap bitmap, Context context, int type, int multiplier) {
		if (type == 3) {
			return context.getResources().getDrawable(R.drawable.ic_micro_poi);
		}
		else if (bitmap != null) {
			int signResource = R.drawable.ic_marker_selected;
			int borderResource = R.dimen.map_marker_border;
			int sizeResource = R.dimen.map_marker_size;
			switch (type) {
			case 1 :
				//do nothing
				break;
			case 2 :
				borderResource = R.dimen.map_marker_selected_border;
				sizeResource = R.dimen.map_marker_selected_size;
				break;
			default:
				signResource = R.drawable.ic_marker;
				
			}

			// The dimensions are truncated to int before multiplying. Example: a size of 40.6 with
			// multiplier 2 gives 80, not 81.
			int markerSize = (int)(context.getResources().getDimension(sizeResource))*multiplier;
			int borderSize = (int)(context.getResources().getDimension(borderResource))*multiplier;
			
			BitmapDrawable d = (BitmapDrawable)context.getResources().getDrawable(signResource);
			
			int cusBackSize;
			
			// Selected markers get three borders of extra background. Others get two borders times
			// the shadow ratio. Example: size 40 and border 2 give 40 + 2*2*1.9 = 47.6, truncated
			// to 47.
			if (sizeResource == R.dimen.map_marker_selected_size) {
				cusBackSize = markerSize + borderSize * 3;
			}
			else {
				cusBackSize = (int)(markerSize + borderSize * 2 * SHADOW_MARKER_SIZE_ADJUSTMENT_RATIO);
			}
			
			// The sign is scaled to the background width with its aspect kept, and the circular
			// picture is drawn at (borderSize, borderSize) on top of it.
			Bitmap markerBg = getMarkerBackground(d.getBitmap(), cusBackSize);
			
			Bitmap ava = getCroppedBitmap(bitmap, markerSize);
			markerBg.setDensity(ava.getDensity());
			Bitmap b = putOverlay(markerBg, ava, borderSize, borderSize);
			
			Drawable objectDrawable = new BitmapDrawable(context.getResources(), b);
			// ava is always a new bitmap made by getCroppedBitmap, so recycling it does not touch
			// the caller's bitmap. Its pixels were already copied into b by putOverlay.
			ava.recycle();
			
			return objectDrawable;
		}
		return context.getResources().getDrawable(R.drawable.mappin);
	}
	
	/**
	 * Scales the two borders of extra width that unselected markers get around the picture.
	 */
	private static final float SHADOW_MARKER_SIZE_ADJUSTMENT_RATIO = 1.9f;
	
	/**
	 * Builds the map or list marker for a POI. Category 5, favorites, the hotel location and type
	 * 3 get fixed icons or cached photos. Type 5 uses the node's icon. All other cases crop the
	 * POI picture into a pin background. dirty is set to true on the empty-icon paths and to false
	 * after a node icon is built.
	 */
	public Drawable provideDrawableSignForMarker(PoiItem poiItem, Context context, int type, boolean isListView,  Map<String, PoiItem> map) {
		// Falls back to the application context so the resource lookups below always have a
		// context.
		if (context == null) context = AGApplication.instance;
		
		Bitmap bitmap = null;
		
		// Category 5 POIs get an empty drawable and are marked dirty.
		if (poiItem.getCategory() == 5) {
			poiItem.dirty = true;
			return context.getResources().getDrawable(R.drawable.empty, null);
		}
		
		// A supplied map replaces the FavoritesHelper lookup, so callers drawing many markers can
		// check favorites against one prepared map.
		boolean isFavorite = map == null ? FavoritesHelper.isUserFavorite(poiItem.getId()) : map.containsKey(poiItem.getId());
		
		if (isFavorite) {
			return context.getResources().getDrawable(R.drawable.favorites_48, null);
		}
		
		// With no hotel chosen the hotel marker is drawn empty and marked dirty. Otherwise the
		// cached photo of the hotel POI is used when present.
		if (poiItem.getId().equals("hotel_location")) {
			if (AppPreferences.instance.getHotelId() == null) {
				poiItem.dirty = true;
				return context.getResources().getDrawable(R.drawable.empty, null);
			}

			PoiItem hotelDefPoi = new PoiItem(AppData.getInstance().getHotelPoi());
			Drawable d = AppData.getInstance().getPhotoFromCache(hotelDefPoi);

			if (d != null) {
				return d;
			}
			// Without a cached hotel photo, the hotel marker is built as a plain type 0 marker,
			// which also stores it in the photo cache further down.
			type = 0;
		}
		
		// Checked after the favorite and hotel cases, so a favorite still shows the favorites icon
		// at type 3.
		if (type == 3) {
			return context.getResources().getDrawable(R.drawable.ic_micro_poi, null);
		}
		
		// In list views, non-web POIs with a tag starting with ":s:eat_drink" use GuideUtils' POI
		// drawable. Types 1 and 2 are passed to it as true.
		if (isListView) {
			boolean needColor5 = false;
			
			if (!GuideUtils.isWebPoi(poiItem)) {
				for (String tag : poiItem.poi.getTagKeys()) {
					if (tag.startsWith(":s:eat_drink")) {
						needColor5 = true;
						break;
					}
				}
			}
			
			if (needColor5) {
				return GuideUtils.getPoiDrawable(context, poiItem, type == 2 || type == 1, true);
			}
		}
		
		// Type 5 draws the icon of the node named by the POI's pic tag. A missing tag or node
		// gives the empty drawable and marks the POI dirty.
		if (type == 5) {
			if (poiItem.poi.getTagPic() == null || AppData.getInstance().getNodeById(poiItem.poi.getTagPic()) == null) {
				poiItem.dirty = true;
				
				return context.getResources().getDrawable(R.drawable.empty, null);
			}
			
			Node node = AppData.getInstance().getNodeById(poiItem.poi.getTagPic());
			
			// The icon key is the media prefix mapped to the icon name in the city media map, then
			// in the hotel media map, followed by the icon name itself. Without either, it becomes
			// "node/1/<node id>/<icon name>".
			String picsKey = null;
			AppDataContainer cont = AppData.getInstance().getContainer();
			
			if (cont != null) {
				Map<String, String> citiesMedia = cont.cityMediaUrls;
		        if (citiesMedia != null && citiesMedia.containsKey(node.getIcoMap())) {
		       	 picsKey = citiesMedia.get(node.getIcoMap()) + node.getIcoMap();
		        }
		        
		        if (picsKey == null) {
		           Map<String, String> hotelMedia = cont.hotelMediaUrls;
		           if (hotelMedia != null && hotelMedia.containsKey(node.getIcoMap())) {
		         	 picsKey = hotelMedia.get(node.getIcoMap()) + node.getIcoMap();
		           }
		   	    }
			}
	        
	        if (picsKey == null) {
	        	picsKey = "node/1/"+node.getId()+"/" + node.getIcoMap();
	        }
	        
			Drawable d = AppData.getInstance().getIconFromCache(picsKey);
			
			// On a cache miss the icon is scaled to 20dp, padded onto a 40dp canvas and cached
			// under picsKey, so later calls return the same drawable.
			if (d == null) {
				BitmapDrawable dr = (BitmapDrawable)AppData.getInstance().getImageByName(picsKey);
    			bitmap = Bitmap.createScaledBitmap(dr.getBitmap(), PoiUtils.dpToPx(20.0F), PoiUtils.dpToPx(20.0F), false);

				// The offset is half the icon size, which centers it. Example: a 20dp icon drawn
				// at (10dp, 10dp) on 40dp leaves 10dp on every side. putOverlay returns an
				// ARGB_8888 copy, not the ALPHA_8 canvas.
				bitmap = putOverlay(Bitmap.createBitmap(PoiUtils.dpToPx(40.0F), PoiUtils.dpToPx(40.0F), Bitmap.Config.ALPHA_8), bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2);
				
				BitmapDrawable iconDrawable = new BitmapDrawable(context.getResources(), bitmap);
				AppData.getInstance().putIconToCache(picsKey, iconDrawable);
				d = iconDrawable;
			}
			
			poiItem.dirty = false;
			
			return d;
		}
		
		// A cached photo is reused only for type 0. Selected types are rebuilt on each call
		// because only type 0 results are stored.
		Drawable d = AppData.getInstance().getPhotoFromCache(poiItem);
		if (d != null && type == 0) {
			return d;
		}
		
		// getImageUrl wins. Otherwise the first mobile URL, if any, is used.
		String url = poiItem.getImageUrl();
		
		if (url == null) {
			// getMobileUrls must not return null. Only the first media URL is used as the marker
			// image.
			List<String> media = poiItem.getMobileUrls();
			if (media.size() > 0) {
				url = media.get(0);
			}
		}
		
		if (url != null) {
			// выбираем миниатюры для метки
			url = url.contains("tablet") ? url.replace("tablet", "thumb")
					: (url.contains("mobile") ? url.replace("mobile", "thumb")
					: url);
			// Example: "…/poi/tablet/123.jpg" becomes "…/poi/thumb/123.jpg". Since the URL
			// contains "poi", the cache key is "123.jpg". URLs without "poi" are looked up by the
			// full URL.
			String poiId = null;

			int ind = url.lastIndexOf("/");
			if (ind > 0 && url.contains("poi")) {
				poiId =  url.substring(ind+1);
			}

			if (poiId != null) {
				bitmap = AppData.getInstance().getImageFromCache(poiId);
			}
			else {
				bitmap = AppData.getInstance().getImageFromCache(url);
			}

			// если не удалось получить из кэша
			if (bitmap == null) {
				// On a cache miss the bitmap is loaded directly from media and stored under poiId,
				// even when the lookup above used the full URL.
				bitmap = getBitmapResourceByNameFromMedia(url);
				AppData.getInstance().putImageToCache(poiId, bitmap);
			}
		}
		else {
			if (!poiItem.getVideoFiles().isEmpty()) {
				bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.videocam_144_blue, null)).getBitmap();
			}
			else if (!poiItem.getAudioFiles().isEmpty()){
				bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.mic_144_blue, null)).getBitmap();
			}
			else {
				bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.object_bro_24x24, null)).getBitmap();
			}
		}
		

		// Also covers a failed download or decode, so the crop below always has a bitmap.
		if (bitmap == null) {
			bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.object_bro_24x24, null)).getBitmap();
		}
		

		int signResource;
		
		// A non-empty video URL switches every type to the video variant of the sign.
		boolean canShowVideo = poiItem.poi != null && poiItem.poi.getVideoUrl() != null && !poiItem.poi.getVideoUrl().isEmpty();
		
		int borderResource = R.dimen.map_marker_border;
		int sizeResource = R.dimen.map_marker_size;
		
		// Types 1 and 2 share the selected sign. Only type 2 also switches to the larger selected
		// size and border. Every other type uses the plain sign at normal size.
		switch (type) {
		case 1 :
			signResource = canShowVideo ? R.drawable.ic_marker_video_selected : R.drawable.ic_marker_selected;
			break;
		case 2 :
			signResource = canShowVideo ? R.drawable.ic_marker_video_selected : R.drawable.ic_marker_selected;
			borderResource = R.dimen.map_marker_selected_border;
			sizeResource = R.dimen.map_marker_selected_size;
			break;
		default :
			signResource = canShowVideo ? R.drawable.ic_marker_video : R.drawable.ic_marker;
		}
		
		// The same size rules as the Bitmap overload apply, without a multiplier. Example for type
		// 2: size 48 and border 3 give a 57-pixel background.
		int markerSize = (int)(context.getResources().getDimension(sizeResource));
		int borderSize = (int)(context.getResources().getDimension(borderResource));
		
		BitmapDrawable signDrawable = (BitmapDrawable)context.getResources().getDrawable(signResource, null);
		
		int cusBackSize;
		
		if (sizeResource == R.dimen.map_marker_selected_size) {
			cusBackSize = markerSize + borderSize * 3;
		}
		else {
			cusBackSize = (int)(markerSize + borderSize * 2 * SHADOW_MARKER_SIZE_ADJUSTMENT_RATIO);
		}
		
		Bitmap markerBg = getMarkerBackground(signDrawable.getBitmap(), cusBackSize);
		
		Bitmap ava = getCroppedBitmap(bitmap, markerSize);
		markerBg.setDensity(ava.getDensity());
		Bitmap b = putOverlay(markerBg, ava, borderSize, borderSize);
		
		BitmapDrawable objectDrawable = new BitmapDrawable(context.getResources(), b);
		
		// Only type 0 markers are cached, which matches the type 0 check on the cache read above.
		if (type == 0) {
			AppData.getInstance().putPhotoToCache(poiItem, objectDrawable);
		}
		
		ava.recycle();
		
		return objectDrawable;
	}
	
	/**
	 * Map-marker shortcut: not a list view and no favorites map, so favorites are checked through
	 * FavoritesHelper.
	 */
	public Drawable provideDrawableSignForMarker(PoiItem poiItem, Context context, int type) {
		return provideDrawableSignForMarker(poiItem, context, type, false, null);
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap of the background's size with the overlay drawn at (startx,
	 * starty). Parts of the overlay past the edge are clipped, and neither input is changed.
	 */
	public Bitmap putOverlay(Bitmap background, Bitmap overlay, int startx, int starty) {
        Bitmap b = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint imagePaint = new Paint();
        canvas.drawBitmap(background, 0, 0, imagePaint);
        canvas.drawBitmap(overlay, startx, starty, imagePaint);
    	return b;
    }

	/**
	 * Brings the picture to size by size through cutSquareInCenterOfImage, then keeps only the
	 * pixels inside the inscribed circle. Everything outside it is transparent.
	 */
	private static Bitmap getCroppedBitmap(Bitmap bitmap, int size) {
		
		if (bitmap.getWidth() != size || bitmap.getHeight() != size) {
			bitmap = cutSquareInCenterOfImage(bitmap, size);
		}
		
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xffBAB399;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		// Clears the new bitmap to fully transparent so only the circle drawn next has alpha.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The circle's radius is half the width, so it touches all four edges of the square.
		// Example: size 48 gives center (24, 24) and radius 24.
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				bitmap.getWidth() / 2, paint);
		// With SRC_IN the picture is kept only where the circle was drawn, so the circle's color
		// never reaches the output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Scales the sign to the requested width and keeps its aspect ratio with integer math.
	 * Example: a 60x80 sign at size 45 gives 45x(80*45/60) = 45x60.
	 */
	private static Bitmap getMarkerBackground(Bitmap markerBg, int size) {
		return Bitmap.createScaledBitmap(markerBg, size, (markerBg.getHeight() * size)/markerBg.getWidth(), false);
	}

	/**
	 * Crops the centered square of the shorter side when size fits in either side, then scales to
	 * size by size. If size is larger than both sides, no crop is made and the whole picture is
	 * scaled, so its aspect ratio is not kept.
	 */
	private static Bitmap cutSquareInCenterOfImage(Bitmap bitmap, int size) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		// Example: 200x100 at size 50 crops the 100x100 square starting at x = 50. Example:
		// 100x300 at size 50 crops the 100x100 square starting at y = 100. Example: 40x100 at size
		// 50 crops the 40x40 square at y = 30 and scales it up.
		if (size <= w || size <= h) {
			if (size > w || (size <= h && h > w)) {
				bitmap = Bitmap.createBitmap(bitmap, 0, h/2 - w/2, w, w);
			}
			else {
				bitmap = Bitmap.createBitmap(bitmap, w/2 - h/2, 0, h, h);
			}
		}
		return Bitmap.createScaledBitmap(bitmap, size,size, false);
	}
	
	/**
	 * The current-language preference is overridden by the destination's language whenever a
	 * destination is loaded. The resulting locale then goes to getAnotherLocaleResource.
	 */
	public String getPackageLocaleResource(Context context, int resourceId) {
		String language = AppPreferences.instance.getCurrentLanguage();
		if (AppData.getInstance().getDestination() != null) {
			language = AppData.getInstance().getDestination().getLanguage();
		}
		Locale fuLoc = LanguageUtils.toLocale(language);
		String s = getAnotherLocaleResource(context, resourceId, fuLoc);
		return s;
	}
	
	/**
	 * Copies the context configuration, sets the locale on the copy, and builds a separate
	 * Resources from the app assets and AppState's display metrics. The context's own
	 * configuration stays as it was.
	 */
	public String getAnotherLocaleResource(Context context, int resourceId, Locale wantedLocale) {
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.locale = wantedLocale;

		Resources localResources = new Resources(context.getAssets(),  AppState.instance.displayMetrics, config);
		String s = localResources.getString(resourceId);

		return s;
	}
		
	/**
	 * Switches the locale on the context's shared Resources, reads the string, then restores the
	 * old locale. Any other reader of those Resources sees the wanted locale between the two
	 * updates.
	 */
	public String getAnotherLocaleResourceAnotherWay (Context context, int resourceId, Locale wantedLocale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale oldLocale = configuration.locale;
        configuration.locale = wantedLocale;
        resources.updateConfiguration(configuration, null);
        String s = resources.getString(resourceId);
        // The restore must follow the read. Without it the app's Resources would stay in the
        // wanted locale.
        configuration.locale = oldLocale;
        resources.updateConfiguration(configuration, null);
        
        return s;
    }

	/**
	 * Format-argument version of the method above, with the same temporary switch and restore of
	 * the shared configuration.
	 */
	public String getAnotherLocaleResourceAnotherWay (Context context, int resourceId, Locale wantedLocale, Object ...paramsValues) {
	    Resources resources = context.getResources();
	    Configuration configuration = resources.getConfiguration();
	    Locale oldLocale = configuration.locale;
	    configuration.locale = wantedLocale;
	    resources.updateConfiguration(configuration, null);
	    String s = resources.getString(resourceId, paramsValues);
	    configuration.locale = oldLocale;
	    resources.updateConfiguration(configuration, null);
	    
	    return s;
	}
	
	/**
	 * Format-argument version of getPackageLocaleResource, with the same rule that the destination
	 * language takes priority.
	 */
	public String getPackageLocaleResource(Context context, int resourceId, Object ...paramsValues) {
		String language = AppPreferences.instance.getCurrentLanguage();
		if (AppData.getInstance().getDestination() != null) {
			language = AppData.getInstance().getDestination().getLanguage();
		}
		Locale fuLoc = LanguageUtils.toLocale(language);
		String s = getAnotherLocaleResource(context, resourceId, fuLoc, paramsValues);
		return s;
	}
	
	/**
	 * Format-argument version that also builds a separate Resources, so the shared configuration
	 * is not touched.
	 */
	public String getAnotherLocaleResource(Context context, int resourceId, Locale wantedLocale, Object ...paramsValues) {
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.locale = wantedLocale;

		Resources localResources = new Resources(context.getAssets(),  AppState.instance.displayMetrics, config);
		String s = localResources.getString(resourceId, paramsValues);

		return s;
	}

	/**
	 * Resolves a bundled drawable by its resource name. The name must match an existing drawable,
	 * because getIdentifier gives 0 for unknown names and getDrawable then throws.
	 */
	public static Drawable getDrawableResourceByName(String name) {
		String packageName = AGApplication.instance.getPackageName();
		Resources resources = AGApplication.instance.getResources();
	    int id = resources.getIdentifier(name, "drawable", packageName);
	    return resources.getDrawable(id);
	 }
	
	 /**
	  * Reads the name from assets only, under the given type, and decodes it. Any exception is
	  * logged and leaves the drawable null, and the finally block also closes the stream on
	  * failure.
	  */
	 public static Drawable getDrawableLocalizedResourceByName(ResourceType type, String name) {
	    BitmapDrawable drawable = null;
	    InputStream is = null;
	    try {
			is = new AssetsAccessProvider().getInputStream(type, name);
            drawable = new BitmapDrawable(AGApplication.instance.getResources(), is);
            is.close();
	    }
	    catch (Exception e) {
	    	Logger2.error(TAG, "Exception!!!", e);   	
	    }
	    finally {
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
	    	}
	    }
        return drawable; 
	 }

	/**
	 * Same as the typed overload with the type fixed to ResourceType.Localized.
	 */
	public static Drawable getDrawableLocalizedResourceByName(String name) {
		Drawable drawable = null;
		InputStream is = null;
		try {
			is = new AssetsAccessProvider().getInputStream(ResourceType.Localized, name);
			drawable = new BitmapDrawable(AGApplication.instance.getResources(), is);
			is.close();
		}
		catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return drawable;
	}

	/**
	 * Resolves the string in the current-language preference through a separate Resources,
	 * ignoring the destination language. Any exception makes it return a single space instead of
	 * null.
	 */
	public static String getStringForCurrentLocale(int resourceId){
        
	    String s = " ";
	    try {
	    	// The locale is built from the preference with new Locale, not through
	    	// LanguageUtils.toLocale as in getPackageLocaleResource.
	    	s = ResourceProvider.getInstance().getAnotherLocaleResource(AGApplication.instance, resourceId, new Locale(AppPreferences.instance.getCurrentLanguage()));
	    }
	    catch (Exception e1) {
	    }
	    
        return s;
    }

	 /**
	  * Asks the provider chain for an audio file descriptor. An IOException is printed and null is
	  * returned.
	  */
	 public FileDescriptor getAudioResourceAssetDescriptorByName(String name) {
	    FileDescriptor fd = null;
	    try {
			fd = accessProvider.getFileDescriptor(ResourceType.Audio, name);
	    }
	    catch (IOException e) {
	    	e.printStackTrace();   	
	    }        
        return fd; 
	 }
	 
	 /**
	  * Returns the raw stream from the chain, or null on IOException. The caller becomes
	  * responsible for closing it.
	  */
	 public InputStream getVideoResourceInputStream(String name) {
	    InputStream result = null;
	    try {
			result = accessProvider.getInputStream(ResourceType.Video, name);
	    }
	    catch (IOException e) {
	    	e.printStackTrace();   	
	    }        
        return result; 
	 }
	 
	 /**
	  * Gallery version of the stream lookup above, with the same null result and the caller
	  * closing the stream.
	  */
	 public InputStream getVideoResourceInputStreamFromGallery(String name) {
		    InputStream result = null;
		    try {
				result = galleryProvider.getInputStream(name);
		    }
		    catch (IOException e) {
		    	e.printStackTrace();   	
		    }        
	        return result; 
		 }
	
	/**
	 * Example: destination id 7 with language "en" gives <storage>/city_7_en.sqlite, so each
	 * destination and language pair has its own database file.
	 */
	public static String getLocalDBPath() {
		return AppState.getStoragePath() + File.separator +
			"city_"+AppPreferences.instance.getDestinationId()+"_" +  AppPreferences.instance.getDestinationLanguage() + ".sqlite";
	 }
	 
	public static String getLocalVisitInfoDBPath() {
		return AppState.getStoragePath() + File.separator + "visit_info_db.sqlite";
	 }
	
	/**
	 * The map file lives under the external app path with the suffix "_2", while the tiles file
	 * lives under the storage path. The two must not be confused when moving or deleting data.
	 */
	public static String getlocalMapPath() {
		return AppState.getExternalAppPath() + File.separator + AppPreferences.instance.getDestinationId() + "_2.mbtiles";
	 }
	
	public static String getlocalTilesPath() {
		return AppState.getStoragePath() + File.separator + AppPreferences.instance.getDestinationId() + ".mbtiles";
	 }

	public static String getlocalModelsPath() {
		return AppState.getStoragePath() + File.separator + "models";
	}
	
	 public static String getLocalAdsDBPath() {
		return AppState.getStoragePath() + File.separator + "ads_db.sqlite";
	 }

	 public static String getLocalQuestionsInfoDBPath() {
		return AppState.getStoragePath() + File.separator + "questions_info_db.sqlite";
	 }

	public static String getLocalOverzoomDescriptorPath() {
		return AppState.getStoragePath() + File.separator + "overzoomDescriptor.json";
	}

	public static String getlocalJournalPicturePath() {
		return AppState.getStoragePath() + File.separator + "CyroTia-Journal_640.jpg";
	}
	
	public static String getlocalJournalVideoPath() {
		return AppState.getExternalAppPath() + File.separator + "CyroTia-Journal_640.mp4";
	}
	
	/**
	 * The help video name carries the current language. Example: "en" gives
	 * CyroTia-Mobile_800_en.mp4 under the external app path.
	 */
	public static String getlocalVideoHelpPath() {
		return AppState.getExternalAppPath() + File.separator + "CyroTia-Mobile_800_" + AppPreferences.instance.getCurrentLanguage() + ".mp4";
	}

	/**
	 * Example: "a.png" gives "mbtiles/a.png", because the helper strips the leading slash and
	 * keeps one trailing slash.
	 */
	private String makeTilePath(String tileName) {
		return removeRelativePathExtraSlashes("/mbtiles/") + tileName;
	}
	
	/**
	 * Collapses runs of slashes, removes one leading slash and makes sure the path ends with a
	 * slash. Example: "//a//b" becomes "a/b/".
	 */
	private String removeRelativePathExtraSlashes (String relativePath){
        relativePath = relativePath.replaceAll("/+", "/").replaceAll("\\+", "/");
        if (relativePath.startsWith("/")) relativePath = relativePath.substring(1);
        return relativePath + (relativePath.endsWith("/") ? "" : "/");
    }
	
	 /**
	  * The ad must exist, since its fields are read without a null check. The image is loaded by
	  * name through AppData.
	  */
	 public Drawable getFrameAdById(String id) {	
		 AdsBanner ad = AdsManager.getInstance().findAdById(id);
		 // findAdById must return an ad. As in AdsBanner.getImage, img is preferred over the attachment id.
		 if (ad.img != null) {
			 return AppData.getInstance().getImageByName(ad.img);
		 }
		 else {
			 return AppData.getInstance().getImageByName(ad.bannerAttachmentId);
		 }
	 }

	 /**
	  * Same choice between img and the attachment id, with the view passed so AppData can load
	  * into it.
	  */
	 public Drawable getFrameAdById(String id, ImageView imageView) {	
		 AdsBanner ad = AdsManager.getInstance().findAdById(id);
		 if (ad.img != null) {
			 return AppData.getInstance().getImageByName(ad.img, imageView);
		 }
		 else {
			 return AppData.getInstance().getImageByName(ad.bannerAttachmentId, imageView);
		 }
	 }
		
	/**
	 * Takes the image from the banner itself rather than from AppData's name lookup.
	 */
	public Drawable getBannerAdById(String id) {
		AdsBanner ad = AdsManager.getInstance().findAdById(id);
		return ad.getImage();
	}

	/**
	 * Lists the names of entries directly in the storage folder. Returns null when File.listFiles
	 * gives null, such as for a missing folder or one that is not a directory, and an empty list
	 * for an empty folder.
	 */
	public static List<String> getFileNames() {
		File folder = new File(AppState.getStoragePath());

		Logger2.wtf(TAG, "folder[" + AppState.getStoragePath() + "]:" + folder);

		ArrayList<String> infoDbFile = new ArrayList<String>();
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles != null) {
			for (File file : listOfFiles) {
				infoDbFile.add(file.getName());
			}
		} else {
			return null;
		}
		return infoDbFile;
	}

	public static String getLocalGraphHopperPath() {
		return AppState.getExternalAppPath() + File.separator + AppPreferences.instance.getDestinationId() + "_13-gh";
	}

	/**
	 * Example: destination "7" gives <external app path>/7_13-gh. This matches the no-argument
	 * overload, which uses the current destination.
	 */
	public static String getLocalGraphHopperPath(String destinationId) {
		StringBuilder builder = new StringBuilder();
		builder.append(AppState.getExternalAppPath());
		builder.append(File.separator);
		builder.append(destinationId);
		builder.append("_");
		builder.append("13");
		builder.append("-gh");
		return builder.toString();

	}

    /**
     * Loads waypoints from a GPX file through the provider chain. On IOException the error is
     * logged and the list holds whatever was loaded before the failure, possibly nothing.
     */
    public WaypointList getGpxRoute(String filePath) {
        WaypointList waypoints = new WaypointList();

        InputStream istream = null;
        try {
            istream = new BufferedInputStream(accessProvider.getInputStream(ResourceType.Gpx, filePath));
            waypoints.loadWaypoints(istream);
        } catch (IOException e) {
            e.printStackTrace();
            Logger2.error(TAG, "getGpxRoute() failed", e);
        } finally {
            if (istream != null)
                try {
                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return waypoints;
    }

    /**
     * Reads a JSON file from the chain under ResourceType.Root and stores the raw text in
     * preferences under "json". When the file cannot be opened, it parses the last stored text
     * instead. IOException is logged and null is returned.
     */
    public <T> T parseJson(String filePath, Class<T> classType) {
        
        InputStream is = null;
        T toResult = null;
        try {
            is = accessProvider.getInputStream(ResourceType.Root, filePath);
            Gson gson = new GsonBuilder().create();
            String jh = null;
            if (is != null) {
                InputStreamReader reader = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(reader);
                StringBuilder sb = new StringBuilder();
                String line;

                // Lines are joined without their line breaks. For JSON this is harmless, since
                // line breaks only appear as whitespace between tokens.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                jh = sb.toString();
                // commit() writes synchronously, so the fallback copy is on disk before parsing
                // starts.
                AppPreferences.instance.prefs.edit().putString("json", jh).commit();
                is.close();
            }
            toResult = gson.fromJson((jh == null ? AppPreferences.instance.prefs.getString("json", "") : jh), classType);
            if (is != null) {
                is.close();
            } else {
                Logger2.warn(TAG, "PJ: is is null!!!!");
            }
        } catch (IOException e) {
            Logger2.error(TAG, "failed to open JSON file", e);
            e.printStackTrace();
        }

        // Primitives.wrap maps a primitive class such as int.class to its boxed type, so the cast
        // works for those type tokens too.
        return Primitives.wrap(classType).cast(toResult);
    }

    /**
     * Parses the whole stream with Gson. The stream is not closed here, so the caller still owns
     * it.
     */
    public <T> T parseJson(InputStream in, Class<T> classType) {
        InputStreamReader reader = new InputStreamReader(in);
        Gson gson = new GsonBuilder().create();
        T result = gson.fromJson(reader, classType);

        return Primitives.wrap(classType).cast(result);
    }

    /**
     * Expects a top-level JSON array of cities. Arrays.asList gives a fixed-size list backed by
     * that array, so adding or removing through the container's list would throw.
     */
    public CitiesContainer parseCitiesJson(InputStream in) {
        InputStreamReader reader = new InputStreamReader(in);
        Gson gson = new GsonBuilder().create();
        City[] array = gson.fromJson(reader, City[].class);

        CitiesContainer cont = new CitiesContainer();
        cont.setList(Arrays.asList(array));

        return cont;
    }

    /**
     * Any parse or read exception gives null, so callers cannot tell a failure from a JSON null
     * document.
     */
    public NotificationsResponse parseHistoryNotificationJson(InputStream in){
        try {
            InputStreamReader reader = new InputStreamReader(in);
            Gson gson = new GsonBuilder().create();
            NotificationsResponse notificationsResponse = gson.fromJson(reader, NotificationsResponse.class);
            return notificationsResponse;
        }catch(Exception e){

        }
        return null;
    }

    /**
     * Same Gson parse applied to a string already in memory, with the same primitive-class
     * handling as parseJson.
     */
    public <T> T parseJsonString(String json, Class<T> classType) {
        Gson gson = new GsonBuilder().create();
        T result = gson.fromJson(json, classType);

        return Primitives.wrap(classType).cast(result);
    }
	    
}
