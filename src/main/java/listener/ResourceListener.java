package listener;

import com.bumptech.glide.request.RequestListener;

/**
 * Told by Glide when a resource of type R has loaded or failed to load.
 */
public interface ResourceListener<R> extends RequestListener<R> {
}
