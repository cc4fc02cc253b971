/*
 * Lists partner history entries in a RecyclerView, where each entry's GUI view type picks one of
 * three row layouts: 1 a header, 2 a card row, and any other value the default partner row. The
 * constructor prepares an image cache directory under app storage. Binding builds a picture URL
 * from the entry's hotel image, starts a Glide load of the matching cached file with an
 * ImageLoadListener, and fills the title, place, buttons and reminder. Row taps pass the entry id
 * stored in the view's tag to HotelInfoPartnersHistoryActivity, with one debounce window shared by
 * all rows.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.imageloader.BitmapDecoder;
import logging.Logger2;
import app.settings.AppPreferences;
import app.state.AppState;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyrotia.audioguide.data.hotels.PartnerHistoryData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPartnersHistoryActivity;

import java.io.File;
import java.util.List;

public final class PartnerHistoryAdapter
        extends RecyclerView.Adapter {

    public final List<PartnerHistoryData> partners;
    public final Activity activity;
    /**
     * Supplies columnWidth, which the holders use to size their cards when they are created.
     */
    public final AGActionBarActivity.GridMetrics listener;

    /**
     * Layout used for rows whose view type is neither 1 nor 2.
     */
    public final Integer layoutId;
    /**
     * Time in milliseconds of the last accepted row click. It lives on the adapter, so every
     * holder shares one debounce window.
     */
    public long lastClickTime = 0;
    public final String imageCacheDir;
    public final boolean connectionUsable;

    /**
     * Chooses the card height factor in the holders: 2 gives 0.7 of the column width, and any
     * other value gives 0.6.
     */
    public final int mode;

    public PartnerHistoryAdapter(final Activity activity,
                                 final List<PartnerHistoryData> partners,
                                 final AGActionBarActivity.GridMetrics listener,
                                 final int mode) {
        this.activity = activity;
        this.partners = partners;
        this.layoutId = R.layout.item_history_partner;
        this.listener = listener;
        this.mode = mode;
        imageCacheDir = AppState.getStoragePath()
                + File.separator + "RESTImageCache";
        // Runs before any row binds, since every picture Uri built in onBindViewHolder points to a
        // file inside this directory.
        BitmapDecoder.createDirectory(imageCacheDir);
        connectionUsable = AppState.isConnectionUsable();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater layoutInflater;
        View view;

        // viewType comes from getItemViewType, that is, the entry's getGuiViewType. The same value
        // goes to the holder so it looks up only the views that layout contains.
        if (viewType == 1) {
            layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.item_city_load_partner_header, parent, false);
        } else if (viewType == 2) {
            layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.item_history_partner_fdp, parent, false);
        } else {
            layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(layoutId, parent, false);
        }

        return new PartnerViewHolder(view, viewType, listener);

    }

    @Override
    public int getItemViewType(int position) {
        return partners.get(position).getGuiViewType();
    }

    @Override
    public int getItemCount() {
        return partners.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        PartnerViewHolder partnerHolder = (PartnerViewHolder) holder;

        // Any exception while binding is logged and swallowed, leaving the row partly filled
        // instead of failing the whole list.
        try {
            final PartnerHistoryData h = partners.get(position);

            // A null entry leaves the holder untouched, still showing whatever it last bound.
            if (h != null) {
                if (h.getGuiViewType() == 1) {
                    partnerHolder.headerText.setText(
                            activity.getResources().getString(R.string.coop_partners_history_header)
                    );
                } else {
                    // Clears the image left by a previous binding of a recycled holder before the
                    // new load starts.
                    partnerHolder.pictureView.setImageResource(0);
                    partnerHolder.pictureView.setImageDrawable(null);
                    partnerHolder.pictureView.setImageURI(null);

                    String rp = File.separator;
                    final String imageURLPath = "https://travel-app.example/pub" + rp + h.getHotelImage();
                    String filePicturePath = imageURLPath;
                    // Keeps only the text after the last slash. For example, a hotel image
                    // "img/hotels/42.jpg" gives "42.jpg", which names the file looked up in the
                    // cache directory.
                    filePicturePath = filePicturePath.substring(filePicturePath.lastIndexOf("/") + 1);
                    rp = File.separator;
                    Uri uri = Uri.fromFile(new File(imageCacheDir + rp + filePicturePath));

                    // Load the picture from the local image cache file
                    RequestBuilder builder = Glide.with(activity).asDrawable();
                    builder = builder.load(uri);
                    // The listener gets the holder, the remote URL and the cache file name. Glide
                    // calls it when this request succeeds or fails.
                    builder = builder.listener(new ImageLoadListener(partnerHolder, imageURLPath, filePicturePath));
                    // submit() starts the load without a target view, so this call by itself does
                    // not place the image into pictureView.
                    builder.submit();

                    // The tag holds the entry id. onClick ignores untagged views and passes this
                    // id on.
                    if (partnerHolder.cell != null) {
                        partnerHolder.cell.setTag(h.getId());
                    }
                    if (partnerHolder.cardView != null) {
                        partnerHolder.cardView.setTag(h.getId());
                    }

                    final String countryName = h.getCountryName();
                    final String cityName = h.getCityName();
                    // With both names the text reads "France, Paris". With only a city it shows
                    // "Paris". Otherwise the previous text stays.
                    if ((countryName != null) && (cityName != null)) {
                        final String countryCity = countryName + ", " + cityName;
                        partnerHolder.countryAndCityText.setText(countryCity);
                    } else if (cityName != null) {
                        partnerHolder.countryAndCityText.setText(cityName);
                    }
                    // A null title throws here; the catch below then skips the rest of this row.
                    partnerHolder.titleText.setText(h.getTitle().trim());

                    // Both buttons are hidden first so a recycled holder never keeps a button from
                    // its earlier entry.
                    partnerHolder.deleteButton.setVisibility(View.GONE);
                    if (partnerHolder.removeButton != null) {
                        partnerHolder.removeButton.setVisibility(View.GONE);
                    }
                    // Loaded entries offer delete, and unloaded ones offer remove. Neither shows
                    // for an unloaded entry that is the first downloaded partner or matches the
                    // stored hotel id. Card rows have no removeButton, hence the null check.
                    if (h.isLoaded()) {
                        partnerHolder.deleteButton.setVisibility(View.VISIBLE);
                        partnerHolder.deleteButton.setTag(h.getId());
                    } else {
                        if (!h.getId().equals(AppPreferences.instance.getFirstDownloadPartner())) {
                            String hotelId = AppPreferences.instance.getHotelId();
                            if (partnerHolder.removeButton != null) {
                                if ((hotelId == null) || (!hotelId.equals(h.getId()))) {
                                    partnerHolder.removeButton.setVisibility(View.VISIBLE);
                                    partnerHolder.removeButton.setTag(h.getId());
                                }
                            }
                        }
                    }

                    // The reminder shows only when the entry id is in the push-owner collection
                    // read from preferences.
                    partnerHolder.reminderText.setVisibility(View.GONE);
                    if (AppPreferences.instance.getEnPushOwners().contains(h.getId())) {
                        partnerHolder.reminderText.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error("BeaconActivity", "Exception!!!", e);
        }
    }

    /**
     * Looks up only the views present in its view type's layout and sends clicks on the card, the
     * cell and the buttons to one handler. Heights scale with the column width: a width of 400
     * gives 280 in mode 2 and 240 otherwise.
     */
    public final class PartnerViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public CardView cell;
        public CardView cardView;
        public TextView titleText;
        public TextView headerText;
        public LinearLayout deleteButton;
        public LinearLayout removeButton;
        public TextView countryAndCityText;
        public ImageView pictureView;
        public TextView reminderText;

        public final PartnerHistoryAdapter getAdapter() {
            return PartnerHistoryAdapter.this;
        }

        public PartnerViewHolder(final View itemView, final int viewType, AGActionBarActivity.GridMetrics listener) {
            super(itemView);

            // Header rows need only the text view. Their other fields stay null, and binding never
            // touches them for type 1.
            if (viewType == 1) {
                headerText = (TextView) itemView.findViewById(R.id.pleaseSelectText);
            } else if (viewType == 2) {
                cardView = (CardView) itemView.findViewById(R.id.cell2);
                cardView.setOnClickListener(this);
                deleteButton = (LinearLayout) itemView.findViewById(R.id.deleteOfflineStuffLL);
                deleteButton.setOnClickListener(this);
                countryAndCityText = (TextView) itemView.findViewById(R.id.countryAndCityTitles);
                titleText = (TextView) itemView.findViewById(R.id.partnerTitle);
                reminderText = (TextView) itemView.findViewById(R.id.subscribeForNewsReminder);
                pictureView = (ImageView) itemView.findViewById(R.id.picture);

                cardView.setOnClickListener(this);
                cardView.setClickable(true);

                if (mode == 2) {
                    if (cell != null) {
                        cell.getLayoutParams().height = (int) (listener.columnWidth * 0.7f);
                    }
                    if (cardView != null) {
                        cardView.getLayoutParams().height = (int) (listener.columnWidth * 0.7f);
                    }
                } else {
                    if (cell != null) {
                        cell.getLayoutParams().height = (int) (listener.columnWidth * 0.6f);
                    }
                    if (cardView != null) {
                        cardView.getLayoutParams().height = (int) (listener.columnWidth * 0.6f);
                    }
                }

                cardView.setForeground(activity.getResources().getDrawable(R.drawable.ripple_effect_4));
            } else {
                cell = (CardView) itemView.findViewById(R.id.cell);
                cell.setOnClickListener(this);
                deleteButton = (LinearLayout) itemView.findViewById(R.id.deleteOfflineStuffLL);
                deleteButton.setOnClickListener(this);
                removeButton = (LinearLayout) itemView.findViewById(R.id.removePartnerFromHistoryLL);
                removeButton.setOnClickListener(this);
                countryAndCityText = (TextView) itemView.findViewById(R.id.countryAndCityTitles);
                titleText = (TextView) itemView.findViewById(R.id.partnerTitle);
                reminderText = (TextView) itemView.findViewById(R.id.subscribeForNewsReminder);
                pictureView = (ImageView) itemView.findViewById(R.id.picture);

                if (mode == 2) {
                    if (cell != null) {
                        cell.getLayoutParams().height = (int) (listener.columnWidth * 0.7f);
                    }
                    if (cardView != null) {
                        cardView.getLayoutParams().height = (int) (listener.columnWidth * 0.7f);
                    }
                } else {
                    if (cell != null) {
                        cell.getLayoutParams().height = (int) (listener.columnWidth * 0.6f);
                    }
                    if (cardView != null) {
                        cardView.getLayoutParams().height = (int) (listener.columnWidth * 0.6f);
                    }
                }

                cell.setForeground(activity.getResources().getDrawable(R.drawable.ripple_effect_4));
            }
        }

        @Override
        public void onClick(View v) {
            // Binding tags every clickable view with its entry id, so an untagged view is ignored.
            if ((v == null) || (v.getTag() == null)) {
                return;
            }
            final long now = System.currentTimeMillis();

            // Ignore repeated clicks within two seconds
            if ((now - lastClickTime) < 2_000) {
                return;
            }

            // Only accepted clicks move the window. With the last accepted click at 8000 ms, a
            // click at 9500 ms is dropped and one at 10000 ms passes, since 10000 - 8000 is not
            // below 2000.
            lastClickTime = now;
            final Context context = v.getContext();
            // In any other context the click still resets the debounce window but does nothing
            // else.
            if (context instanceof HotelInfoPartnersHistoryActivity) {
                ((HotelInfoPartnersHistoryActivity) context).onViewTextChosen(v, (String) v.getTag());
            }
        }
    }
}
