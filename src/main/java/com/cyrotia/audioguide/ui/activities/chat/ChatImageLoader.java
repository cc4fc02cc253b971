/*
 * Wraps one target object and serves three callback roles: chat image loading, avatar clicks and a
 * failable supplier. Each role casts the target to the type it needs, so the caller must pass an
 * object of the right type for the role it uses, or a ClassCastException is thrown. Image loading
 * chooses between a bundled icon, a remote avatar loaded through Glide, a local media file, and a
 * background fetch when the media file is missing.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import app.settings.AppPreferences;
import app.state.AppState;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingImageMessageViewHolder;
import com.cyrotia.audioguide.london.R;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.function.FailableCallable;
import org.apache.commons.lang3.function.FailableSupplier;

public final class ChatImageLoader implements ImageLoader, CustomIncomingImageMessageViewHolder.OnAvatarClickListener, FailableSupplier {
    public final Object target;

    public ChatImageLoader(final Object target) {
        this.target = target;
    }

    @Override
    public final void loadImage(final ImageView imageView, final String s, final Object o, final String s2, final String s3) {
        // The cast comes before the null check, so a wrong target type fails even when the path is
        // null.
        final ChatHistoryActivity chatHistoryActivity = (ChatHistoryActivity)this.target;
        if (s == null) {
            return;
        }
        // A null kind or "message" means s is a media file path. "arrowUp" loads the bundled
        // arrow, "avatar" loads s as a URL with a silhouette placeholder, and any other kind
        // leaves the view unchanged.
        if (s2 != null && !s2.equals("message")) {
            com.bumptech.glide.RequestBuilder<?> h;
            if (s2.equals("arrowUp")) {
                h = com.bumptech.glide.Glide.with(chatHistoryActivity).load(R.drawable.back_arrow_grey).centerInside();
            }
            else {
                if (!s2.equals("avatar")) {
                    return;
                }
                h = com.bumptech.glide.Glide.with(chatHistoryActivity).load(s).centerInside().placeholder(R.drawable.user_silhouette_2);
            }
            h.into(imageView);
            return;
        }
        final File file = new File(s);
        if (!file.exists()) {
            // The media is not on the device yet: show a spinner and fetch it in the background.
            final ChatRoom chatRoomById = chatHistoryActivity.chatDb.getChatRoomById(chatHistoryActivity.roomId);
            // Cipher keys are stored as a JSON map keyed by room id, so a room with no entry gives
            // null here.
            final String s4 = (String) AppPreferences.instance.getJsonMap("cipherKeys").get(chatHistoryActivity.roomId);
            imageView.setImageDrawable(chatHistoryActivity.getResources().getDrawable(R.drawable.spinner_frame_transparent));
            final String getNonce = chatRoomById.publicKey;
            // The fetch starts only when the connection is usable, the room has a public key and a
            // cipher key is stored. Otherwise the spinner stays in place.
            if (AppState.isConnectionUsable() && getNonce != null && s4 != null) {
                // Each fetch gets its own uniquely named thread, and that thread is handed to the
                // runnable along with the view and the keys.
                final HandlerThread handlerThread = new HandlerThread("HandlerThread_random_" + UUID.randomUUID().toString());
                handlerThread.start();
                new Handler(handlerThread.getLooper()).post((Runnable)new ImageDownloadRunnable(handlerThread, s, chatHistoryActivity, imageView, s3, getNonce, s4));
            }
            return;
        }
        com.bumptech.glide.Glide.with(chatHistoryActivity).load(file).into(imageView);
    }

    @Override
    public final void onAvatarClick(final ImageView imageView, final String s) {
        ((CustomHolderMessagesActivity)this.target).showUserMenu(imageView, s);
    }

    @Override
    public final Object get() throws Throwable {
        // Delegates to the target's call(), so the target must be a FailableCallable, and anything
        // call() throws propagates to the caller.
        return ((FailableCallable)this.target).call();
    }
}
