package app.imageloader;

import android.app.Activity;

/**
 * Entry point for loading a picture into an ImageView: ImageLoader.with(activity).load(res)
 * gives an ImageRequest to configure and start with into(view). Loading is done by Glide.
 */
public final class ImageLoader {
    public final Activity activity;

    private ImageLoader(Activity activity) {
        this.activity = activity;
    }

    public static ImageLoader with(Activity activity) {
        return new ImageLoader(activity);
    }

    /** Request for a drawable resource of the app. */
    public ImageRequest load(int resourceId) {
        return new ImageRequest(activity, resourceId);
    }
}
