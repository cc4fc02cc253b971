/*
 * Binds NamedList items to attachment cards that show each item's name and an image fetched
 * through AppData. Each bind looks up a base media URL in the app data container, using the hotel
 * maps or the city maps according to isHotel. It tries the item's first list entry, then its file
 * shortcut, and finally, when a usable connection is reported, a PDF name derived from that first
 * entry. Clicking a card sends the card's bound position, as a string, to the ViewTextCallback
 * given at construction.
 */
package app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.mtg.model.misc.NamedList;

import java.util.List;

import app.state.AppState;
import logging.Logger2;

public final class HotelInfoImagesAdapter extends RecyclerView.Adapter<HotelInfoImagesAdapter.AttachmentViewHolder> {
    /**
     * Read by position in onBindViewHolder and sized directly by getItemCount, so it must not be
     * null.
     */
    public List<NamedList> items;
    /**
     * When true the hotelMediaUrls and hotelLangMediaUrls maps are used; when false, cityMediaUrls
     * and cityLangMediaUrls.
     */
    public boolean isHotel;
    public final ViewTextCallback activity;

    /**
     * The raw List is stored as List<NamedList>, so its elements must be NamedList objects or the
     * cast at items.get in onBindViewHolder fails with a ClassCastException.
     */
    public HotelInfoImagesAdapter(ViewTextCallback activity, List items, boolean isHotel) {
        this.items = items;
        this.isHotel = isHotel;

        this.activity = activity;
    }

    public final class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CardView card;
        public ImageView image;
        public TextView title;

        /**
         * Position from the latest bind, which onClick sends to the callback; it has to be
         * refreshed on every bind because holders are recycled.
         */
        public int position;

        public AttachmentViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.hotelInfoAttachmentsCard);
            image = itemView.findViewById(R.id.hotelInfoAttachmentsItemImage);
            title = itemView.findViewById(R.id.hotelInfoAttachmentsItemTitleText);

            card.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            // String concatenation turns the position into decimal text, so position 3 is sent as
            // "3".
            activity.onViewTextChosen(v, position + "");
        }
    }

    @Override
    public final AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int pos) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hotel_info_attachments_list_item, parent, false);

        return new AttachmentViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final AttachmentViewHolder holder, final int position) {
        final NamedList item = items.get(position);
        // Stored before any null or empty check, so a click still reports the right position even
        // when nothing else in the row was updated.
        holder.position = position;

        if (item != null) {
            // Every lookup below keys on the first list entry, so an item with a null or empty
            // list leaves title and image as they were.
            if ((item.getList() != null) && (!item.getList().isEmpty())) {
                if (holder.image != null) {
                    AppDataContainer dataContainer = AppData.getInstance().getContainer();
                    if (dataContainer != null) {
                        Drawable attachmentImage;
                        if (isHotel) {
                            // First choice is the first list entry as the key; the image name is
                            // that key's base URL followed by the entry itself.
                            if ((dataContainer.hotelMediaUrls != null) && (dataContainer.hotelMediaUrls.containsKey(item.getList().get(0)))) {
                                attachmentImage = AppData.getInstance().getImageByName(dataContainer.hotelMediaUrls.get(item.getList().get(0)) + item.getList().get(0), holder.image);
                                holder.title.setText(item.getName());
                                holder.image.setImageDrawable(attachmentImage);
                            } else if ((dataContainer.hotelMediaUrls != null) && (dataContainer.hotelMediaUrls.containsKey(item.getFileShortcut()))) {
                                attachmentImage = AppData.getInstance().getImageByName(dataContainer.hotelMediaUrls.get(item.getFileShortcut()) +item.getFileShortcut(), holder.image);
                                holder.title.setText(item.getName());
                                holder.image.setImageDrawable(attachmentImage);
                            } else {
                                // The language-media fallback only runs when AppState reports a
                                // usable connection; otherwise the row is left unchanged.
                                if (!AppState.isConnectionUsable()) {
                                    return;
                                }
                                try {
                                    // Fall back to the language media URL of the matching PDF
                                    String[] tokens = item.getList().get(0).split("-");
                                    // Only the text before the first dash is kept, and when it
                                    // contains ".jpg" its last four characters are cut:
                                    // "menu.jpg-en" splits to "menu.jpg", becomes "menu", then
                                    // "menu.pdf".
                                    if (tokens[0].contains(".jpg")) {
                                        tokens[0] = tokens[0].substring(0, tokens[0].length() - 4);
                                    }
                                    String fileName = tokens[0] + ".pdf";
                                    // With no language URL for the derived PDF name, the bind ends
                                    // without touching title or image.
                                    if ((dataContainer.hotelLangMediaUrls == null) || (!dataContainer.hotelLangMediaUrls.containsKey(fileName))) {
                                        return;
                                    }
                                    // The base URL comes from the PDF name's entry, but the full
                                    // first list entry, not the PDF name, is appended as the image
                                    // name.
                                    attachmentImage = AppData.getInstance().getImageByName(dataContainer.hotelLangMediaUrls.get(fileName) + item.getList().get(0), holder.image);
                                    holder.title.setText(item.getName());
                                    holder.image.setImageDrawable(attachmentImage);
                                } catch (Exception e) {
                                    // Any exception during the derivation or the image lookup is
                                    // logged, and the row keeps its earlier content.
                                    Logger2.error("HotelInfoImagesRecyclerListAdapter", "Exception!!!", e);
                                }
                            }
                        } else {
                            // Same three-step lookup as the hotel branch, using the city URL maps
                            // instead.
                            if ((dataContainer.cityMediaUrls != null) && (dataContainer.cityMediaUrls.containsKey(item.getList().get(0)))) {
                                attachmentImage = AppData.getInstance().getImageByName(dataContainer.cityMediaUrls.get(item.getList().get(0)) + item.getList().get(0), holder.image);
                                holder.title.setText(item.getName());
                                holder.image.setImageDrawable(attachmentImage);
                            } else if ((dataContainer.cityMediaUrls != null) && (dataContainer.cityMediaUrls.containsKey(item.getFileShortcut()))) {
                                attachmentImage = AppData.getInstance().getImageByName(dataContainer.cityMediaUrls.get(item.getFileShortcut()) + item.getFileShortcut(), holder.image);
                                holder.title.setText(item.getName());
                                holder.image.setImageDrawable(attachmentImage);
                            } else {
                                if (!AppState.isConnectionUsable()) {
                                    return;
                                }
                                try {
                                    // Fall back to the language media URL of the matching PDF
                                    String[] tokens = item.getList().get(0).split("-");
                                    if (tokens[0].contains(".jpg")) {
                                        tokens[0] = tokens[0].substring(0, tokens[0].length() - 4);
                                    }
                                    String fileName = tokens[0] + ".pdf";
                                    if ((dataContainer.cityLangMediaUrls == null) || (!dataContainer.cityLangMediaUrls.containsKey(fileName))) {
                                        return;
                                    }
                                    attachmentImage = AppData.getInstance().getImageByName(dataContainer.cityLangMediaUrls.get(fileName) + item.getList().get(0), holder.image);
                                    holder.title.setText(item.getName());
                                    holder.image.setImageDrawable(attachmentImage);
                                } catch (Exception e) {
                                    Logger2.error("HotelInfoImagesRecyclerListAdapter", "Exception!!!", e);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

}
