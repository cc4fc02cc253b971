/*
 * Copies the hashtag of share content into a new Bundle under the key "hashtag", passing null to
 * BundleUtils.putString when the content has no hashtag; nothing else from the content is copied.
 */
package app.share;

import android.os.Bundle;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;

import app.util.BundleUtils;

import org.jetbrains.annotations.NotNull;

public final class ShareBundles {

    @NotNull
    public static final Bundle toBundle(@NotNull final ShareContent<?, ?> shareContent) {
        final Bundle bundle = new Bundle();
        final ShareHashtag shareHashtag = shareContent.getShareHashtag();
        BundleUtils.putString(bundle, "hashtag", shareHashtag != null ? shareHashtag.getHashtag() : null);
        return bundle;
    }

}
