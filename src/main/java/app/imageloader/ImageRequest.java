package app.imageloader;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

/**
 * One picture to load, made by ImageLoader. fit() sizes the picture to the target view and
 * centerCrop() fills the view, cutting off what does not fit; into() starts the load.
 */
public final class ImageRequest {
    public final Activity activity;
    public final int resourceId;
    public boolean fit;
    public boolean centerCrop;

    public ImageRequest(Activity activity, int resourceId) {
        this.activity = activity;
        this.resourceId = resourceId;
    }

    public ImageRequest fit() {
        fit = true;
        return this;
    }

    public ImageRequest centerCrop() {
        centerCrop = true;
        return this;
    }

    public void into(ImageView view) {
        RequestOptions options = new RequestOptions();
        if (!fit) {
            // Glide sizes to the view by default; without fit the picture keeps its own size.
            options = options.override(com.bumptech.glide.request.target.Target.SIZE_ORIGINAL);
        }
        if (centerCrop) {
            options = options.centerCrop();
        }
        RequestBuilder<android.graphics.drawable.Drawable> builder = Glide.with(activity).load(resourceId);
        builder.apply(options).into(view);
    }
}
