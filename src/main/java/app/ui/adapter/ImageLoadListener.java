/*
 * Glide request listener for one PartnerHistoryAdapter row: a loaded drawable is handed to a
 * DispatchRunnable on the UI thread. When a load fails and the adapter's connectionUsable flag is
 * false, it requests the same URL again as a bitmap. The nested ImageHolder then posts that bitmap
 * to the UI thread with a ChatTaskRunnable2 and writes it as a JPEG named fileName into the
 * adapter's imageCacheDir. The holder, URL and file name are fixed at construction and shared with
 * the nested listener.
 */
package app.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyrotia.audioguide.ui.activities.chat.ChatTaskRunnable2;
import com.cyrotia.audioguide.ui.activities.chat.DispatchRunnable;

import java.io.File;
import java.io.FileOutputStream;

import logging.Logger2;

public final class ImageLoadListener implements RequestListener<Object> {
    public final PartnerHistoryAdapter.PartnerViewHolder holder;
    public final String url;
    public final String fileName;


    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean isFirstResource) {
        // The retry runs only when connectionUsable is false; returning false in both cases lets
        // Glide continue its normal failure handling for the original target.
        if (!holder.getAdapter().connectionUsable) {
            // the image is requested as a bitmap so it can be cached to a file
            RequestBuilder requestBuilder = Glide.with(holder.getAdapter().activity).asBitmap();
            requestBuilder = requestBuilder.load(url);
            requestBuilder = requestBuilder.listener(new ImageHolder());
            // submit() starts the load without a view target, so the result arrives only through
            // ImageHolder.
            requestBuilder.submit();
        }
        return false;
    }

    /**
     * Receives the bitmap fetched again in offline mode: shows it in the row and writes it to the
     * image cache.
     */
    public final class ImageHolder implements RequestListener<Object> {
                /**
                 * Exposes the enclosing listener to code holding an ImageHolder.
                 */
                public final ImageLoadListener outer = ImageLoadListener.this;

                @Override
                public boolean onResourceReady(@NonNull Object resource, Object model, Target<Object> target, DataSource dataSource, boolean isFirstResource) {
                    try {
                        final Bitmap bitmap = (Bitmap) resource;
                        // The row update is posted to the UI thread so the views are touched only
                        // there, while the file write below stays on the callback's thread.
                        holder.getAdapter().activity.runOnUiThread(new ChatTaskRunnable2(this, bitmap, 2));
                        File file = new File(holder.getAdapter().imageCacheDir, fileName);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            // Writes at JPEG quality 100; errors opening or writing the file are
                            // logged and do not end the callback.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        } catch (Exception e) {
                            Logger2.error("BeaconActivity", "Exception!!!", e);
                        } finally {
                            // Free all the resources
                            if (fos != null) {
                                try {
                                    // Flush and close errors are ignored, so cleanup never throws
                                    // out of the callback.
                                    fos.flush();
                                    // Do not forget to close the stream
                                    fos.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error("BeaconActivity", "Exception!!!", e);
                    }
                    // Returning false lets Glide deliver the resource to its target as usual.
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Object> target, boolean isFirstResource) {
                    return false;
                }
    }

    public ImageLoadListener(PartnerHistoryAdapter.PartnerViewHolder holder, String url, String fileName) {
        this.holder = holder;
        this.url = url;
        this.fileName = fileName;

    }

    @Override
    public boolean onResourceReady(@NonNull Object resource, Object model, Target<Object> target, DataSource dataSource, boolean isFirstResource) {
        final Drawable drawable = (Drawable) resource;
        try {
            // The drawable is applied on the UI thread; a failure to post it is only logged.
            holder.getAdapter().activity.runOnUiThread(new DispatchRunnable(this,drawable, 3));
        } catch (Exception e){
            Logger2.error("BeaconActivity", "Exception!!!", e);;
        }
        return false;
    }
}
