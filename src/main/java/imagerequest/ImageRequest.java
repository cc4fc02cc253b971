package imagerequest;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.ui.components.hotels.ChooseDestinationMapView;

import java.util.Map;

import app.ui.support.Country;

/**
 * One picture to fetch from the media host and the views it goes to. Made by
 * RemoteUrlAccessProvider; ImageDownloadTask (image views, backgrounds, map markers) and
 * ImageDownloader (image switchers with a caption) carry it out.
 */
public final class ImageRequest {
    /** Media host used when the caller names none. */
    public static final String DEFAULT_PREFIX = "https://media.example/pub";

    public String prefix = DEFAULT_PREFIX;
    /** Path of the picture on the host, e.g. "img/city-mobile.jpg"; also its cache name. */
    public String path;
    public String name;

    public ImageView imageView;
    public ImageSwitcher imageSwitcher;
    public ImageView pictureView;
    public View backgroundView;

    public String caption;
    public TextView captionView;
    public View containerView;
    public float captionSize;

    public ChooseDestinationMapView mapView;
    public City city;
    public Country country;

    public Map<String, Drawable> cache;
    public String fallbackUrl;
    public boolean useMediaCache;
    public boolean updatesMarker;
    public boolean asBackground;
    public boolean nice;
    public boolean hd;

    /** A picture for an image view, cached on disk. */
    public ImageRequest(ImageView imageView, String path) {
        this.imageView = imageView;
        this.pictureView = imageView;
        this.path = path;
        this.name = path;
        this.useMediaCache = true;
    }

    /** A picture for an image switcher. */
    public ImageRequest(ImageSwitcher imageSwitcher, String path) {
        this.imageSwitcher = imageSwitcher;
        this.path = path;
        this.name = path;
        this.useMediaCache = true;
    }

    public ImageRequest(String path, ImageView imageView) {
        this(imageView, path);
    }

    /** A picture fetched without the disk cache unless useMediaCache is given. */
    public ImageRequest(String path, ImageView imageView, boolean useMediaCache) {
        this(imageView, path);
        this.useMediaCache = useMediaCache;
    }

    /** A picture for an image view that is also kept in the given memory cache. */
    public ImageRequest(ImageView imageView, String path, Map<String, Drawable> cache) {
        this(imageView, path);
        this.cache = cache;
    }

    /** A picture for an image switcher with a caption shown under it at captionSize sp. */
    public ImageRequest(ImageSwitcher imageSwitcher, String path, String caption, TextView captionView,
                        View containerView, float captionSize) {
        this(imageSwitcher, path);
        this.caption = caption;
        this.captionView = captionView;
        this.containerView = containerView;
        this.captionSize = captionSize;
    }

    /** A picture from the given host for an image view inside a layout shown once it loads. */
    public ImageRequest(String prefix, LinearLayout backgroundView, ImageView imageView, String path,
                        boolean nice, boolean hd) {
        this(imageView, path);
        this.prefix = prefix;
        this.backgroundView = backgroundView;
        this.nice = nice;
        this.hd = hd;
    }

    /** As above, and the marker of the city (or else the country) on the map is redrawn. */
    public ImageRequest(String prefix, LinearLayout backgroundView, ImageView imageView, String path,
                        boolean nice, boolean hd, ChooseDestinationMapView mapView, City city, Country country) {
        this(prefix, backgroundView, imageView, path, nice, hd);
        this.mapView = mapView;
        this.city = city;
        this.country = country;
        this.updatesMarker = mapView != null;
    }

    /** The full address: a path that already is an address is used as it is. */
    public String getUrl() {
        if (path == null) {
            return prefix;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return prefix + (path.startsWith("/") ? "" : "/") + path;
    }

    @Override
    public String toString() {
        return "ImageRequest{" + getUrl() + "}";
    }
}
