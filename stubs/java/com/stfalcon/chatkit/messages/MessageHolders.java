package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Stand-in for MessageHolders of the ChatKit fork this app was built with (ChatKit is not served
 * by any Maven registry). It keeps, per content kind (text, image, voice, video) and direction,
 * the holder class, its layout and its payload, and builds the holders for MessagesListAdapter.
 */
public class MessageHolders {

    public static final int VIEW_TYPE_TEXT = 1;
    public static final int VIEW_TYPE_IMAGE = 2;
    public static final int VIEW_TYPE_VOICE = 3;
    public static final int VIEW_TYPE_VIDEO = 4;

    /** Screen size class of the host, read by the holders to size bubbles and images. */
    public static int screenSize;
    /** Shown by the holders for a sender without a name. */
    public static String noName = "";
    /** Sender id to the custom name the user gave that sender. */
    public static final HashMap<String, String> userNamesMap = new HashMap<>();

    private final HashMap<Integer, Config> configs = new HashMap<>();

    /**
     * Tells whether a message has content of a given type.
     */
    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    /**
     * Base of every message holder: binds one message into the inflated layout.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        public Object payload;
        public ImageLoader imageLoader;
        public boolean isSelected;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        public abstract void onBind(MESSAGE message);
    }

    static final class Config {
        final Class<? extends BaseMessageViewHolder> holder;
        final int layout;
        final Object payload;

        Config(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
            this.holder = holder;
            this.layout = layout;
            this.payload = payload;
        }
    }

    public static void setScreenSize(int size) {
        screenSize = size;
    }

    public static void setNoName(String name) {
        noName = name;
    }

    public static HashMap<String, String> getUserNamesMap() {
        return userNamesMap;
    }

    private MessageHolders put(int type, boolean incoming, Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        configs.put(incoming ? type : -type, new Config(holder, layout, payload));
        return this;
    }

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        return put(VIEW_TYPE_TEXT, true, holder, layout, payload);
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return put(VIEW_TYPE_TEXT, false, holder, layout, null);
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        return put(VIEW_TYPE_IMAGE, true, holder, layout, payload);
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return put(VIEW_TYPE_IMAGE, false, holder, layout, null);
    }

    public MessageHolders setIncomingVoiceConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        return put(VIEW_TYPE_VOICE, true, holder, layout, payload);
    }

    public MessageHolders setOutcomingVoiceConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return put(VIEW_TYPE_VOICE, false, holder, layout, null);
    }

    public MessageHolders setIncomingVideoConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        return put(VIEW_TYPE_VIDEO, true, holder, layout, payload);
    }

    public MessageHolders setOutcomingVideoConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return put(VIEW_TYPE_VIDEO, false, holder, layout, null);
    }

    /** Content kind of a message: image, video, voice, else text. */
    static int contentType(IMessage message) {
        if (message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null) {
            return VIEW_TYPE_IMAGE;
        }
        if (message instanceof MessageContentType.Video && ((MessageContentType.Video) message).getVideoUrl() != null) {
            return VIEW_TYPE_VIDEO;
        }
        if (message instanceof MessageContentType.Voice && ((MessageContentType.Voice) message).getVoiceUrl() != null) {
            return VIEW_TYPE_VOICE;
        }
        return VIEW_TYPE_TEXT;
    }

    /** Positive view type for incoming messages, negative for the user's own. */
    int getViewType(IMessage message, String senderId) {
        boolean incoming = message.getUser() == null || senderId == null || !senderId.equals(message.getUser().getId());
        int type = contentType(message);
        return incoming ? type : -type;
    }

    BaseMessageViewHolder create(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        Config config = configs.get(viewType);
        if (config == null) {
            config = configs.get(viewType > 0 ? VIEW_TYPE_TEXT : -VIEW_TYPE_TEXT);
        }
        if (config == null) {
            throw new IllegalStateException("No holder configured for view type " + viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            BaseMessageViewHolder holder;
            try {
                Constructor<? extends BaseMessageViewHolder> c = config.holder.getDeclaredConstructor(View.class, Object.class);
                c.setAccessible(true);
                holder = c.newInstance(view, config.payload);
            } catch (NoSuchMethodException e) {
                Constructor<? extends BaseMessageViewHolder> c = config.holder.getDeclaredConstructor(View.class);
                c.setAccessible(true);
                holder = c.newInstance(view);
                holder.payload = config.payload;
            }
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + config.holder.getName(), e);
        }
    }
}
