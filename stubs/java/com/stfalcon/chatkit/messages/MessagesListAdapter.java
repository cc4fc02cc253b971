/*
 * Keeps the messages and the current selection in two lists. Binding reads the selection to mark
 * holders, and long clicks and registered view clicks toggle it. Deleting and copying act on the
 * selection and then clear it. Rows are built either as arrow rows for markers or by
 * MessageHolders from the signed view type.
 */
package com.stfalcon.chatkit.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for MessagesListAdapter of the ChatKit fork this app was built with (ChatKit is not
 * served by any Maven registry): a RecyclerView adapter over the messages, newest first (the
 * MessagesList shows position 0 at the bottom), binding the app's holders from MessageHolders.
 * A message with an empty id and no user id is a marker that more messages can be loaded: a
 * marker dated in the past becomes the arrowUpLL row (older ones), one in the future the
 * arrowDownLL row (newer ones). Long click selects messages once selection mode is enabled.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int VIEW_TYPE_ARROW_UP = 100;
    static final int VIEW_TYPE_ARROW_DOWN = 101;

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface Formatter<MESSAGE> {
        String format(MESSAGE message);
    }

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    final List<MESSAGE> items = new ArrayList<>();
    private final List<MESSAGE> selected = new ArrayList<>();
    private final ArrayList<Integer> clickIds = new ArrayList<>();
    private final ArrayList<OnMessageViewClickListener<MESSAGE>> clickListeners = new ArrayList<>();
    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    RecyclerView.LayoutManager layoutManager;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void registerViewClickListener(int viewId, OnMessageViewClickListener<MESSAGE> listener) {
        clickIds.add(viewId);
        clickListeners.add(listener);
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void enableSelectionMode(SelectionListener listener) {
        this.selectionListener = listener;
    }

    static boolean isMarker(IMessage m) {
        return "".equals(m.getId()) && (m.getUser() == null || m.getUser().getId() == null || m.getUser().getId().isEmpty());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        MESSAGE m = items.get(position);
        if (isMarker(m)) {
            return m.getCreatedAt() != null && m.getCreatedAt().getTime() > System.currentTimeMillis()
                    ? VIEW_TYPE_ARROW_DOWN : VIEW_TYPE_ARROW_UP;
        }
        return holders.getViewType(m, senderId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ARROW_UP || viewType == VIEW_TYPE_ARROW_DOWN) {
            Context ctx = parent.getContext();
            LinearLayout row = new LinearLayout(ctx);
            row.setId(viewType == VIEW_TYPE_ARROW_UP ? R.id.arrowUpLL : R.id.arrowDownLL);
            row.setGravity(Gravity.CENTER);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView arrow = new ImageView(ctx);
            arrow.setId(R.id.arrow_image);
            // The arrow drawable points left; turned to point up or down.
            arrow.setRotation(viewType == VIEW_TYPE_ARROW_UP ? 90f : -90f);
            row.addView(arrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) { };
        }
        return holders.create(parent, viewType, imageLoader);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MESSAGE message = items.get(position);
        if (holder instanceof MessageHolders.BaseMessageViewHolder) {
            MessageHolders.BaseMessageViewHolder<MESSAGE> h = (MessageHolders.BaseMessageViewHolder<MESSAGE>) holder;
            h.isSelected = selected.contains(message);
            h.itemView.setSelected(h.isSelected);
            h.onBind(message);
            h.itemView.setOnLongClickListener(v -> {
                if (selectionListener == null) {
                    return false;
                }
                toggleSelection(message);
                return true;
            });
        } else if (imageLoader != null) {
            ImageView arrow = holder.itemView.findViewById(R.id.arrow_image);
            imageLoader.loadImage(arrow, "arrowUp", null, "arrowUp", null);
        }
        for (int i = 0; i < clickIds.size(); i++) {
            int id = clickIds.get(i);
            View v = holder.itemView.getId() == id ? holder.itemView : holder.itemView.findViewById(id);
            if (v != null) {
                final OnMessageViewClickListener<MESSAGE> listener = clickListeners.get(i);
                v.setOnClickListener(view -> {
                    if (!selected.isEmpty() && !isMarker(message)) {
                        toggleSelection(message);
                    } else {
                        listener.onMessageViewClick(view, message);
                    }
                });
            }
        }
        // Load-more fires each time the last item is bound and always passes page 0, unlike
        // ChatKit, which counts pages from a scroll listener.
        if (loadMoreListener != null && position == items.size() - 1) {
            loadMoreListener.onLoadMore(0, items.size());
        }
    }

    private void toggleSelection(MESSAGE message) {
        if (isMarker(message)) {
            return;
        }
        if (!selected.remove(message)) {
            selected.add(message);
        }
        notifyItemChanged(items.indexOf(message));
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selected.size());
        }
    }

    /** Adds a message at the newest end and, when asked, scrolls to it. */
    public void addToStart(MESSAGE message, boolean scroll) {
        // No date header rows are added, unlike ChatKit, which inserts a date row where
        // consecutive messages fall on different days.
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Adds messages at the older end. reverse turns an oldest-first list into the adapter's
     * newest-first order; scrollToNewest moves to the newest message afterwards.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse, boolean scrollToNewest) {
        List<MESSAGE> list = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(list);
        }
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
        if (scrollToNewest && layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    public void clear() {
        items.clear();
        selected.clear();
        notifyDataSetChanged();
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    public void unselectAllItems() {
        selected.clear();
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(0);
        }
    }

    public void deleteSelectedMessages() {
        Iterator<MESSAGE> it = items.iterator();
        while (it.hasNext()) {
            if (selected.contains(it.next())) {
                it.remove();
            }
        }
        selected.clear();
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(0);
        }
    }

    /** Puts the selected messages, formatted one a line oldest first, on the clipboard. */
    public void copySelectedMessagesText(Context context, Formatter<MESSAGE> formatter, boolean deselect) {
        StringBuilder sb = new StringBuilder();
        ArrayList<MESSAGE> ordered = new ArrayList<>(selected);
        Collections.sort(ordered, (a, b) -> Integer.compare(items.indexOf(b), items.indexOf(a)));
        for (MESSAGE m : ordered) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(formatter != null ? formatter.format(m) : m.getText());
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("messages", sb.toString()));
        }
        if (deselect) {
            unselectAllItems();
        }
    }
}
