/*
 * Turns a list of hotel or city service items into RecyclerView cards whose shape depends on which
 * of four first-page grid layouts was passed in. The constructor derives a column count from the
 * layout id and reads two preference maps that decide whether hotel or city pictures come from the
 * app's own image lookup or from Glide. getItemViewType sorts each item into one of five view
 * types by its node type, and ServiceViewHolder sizes its card once per type when it is created.
 * bindData then fills a card per position with one of the following: the shared web view, a news
 * "more info" link, an offline notice, a spacer, or a regular card with picture, title, link icon,
 * unread-news badge and feedback mark. Clicks on enabled cards are passed to the hosting
 * HotelInfoServicesActivity.openNode.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.ObjectEstimation;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;

import app.settings.AppPreferences;
import logging.Logger2;
import util.LinkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Raw RecyclerView.Adapter: onBindViewHolder casts every holder to ServiceViewHolder, which holds
 * because onCreateViewHolder creates no other holder type.
 */
public final class HotelServicesAdapter extends RecyclerView.Adapter {
    /**
     * Used for resources, Glide requests and image lookups; onClick instead casts the clicked
     * view's own context to HotelInfoServicesActivity.
     */
    public final Activity activity;
    /**
     * getItemViewType, onBindViewHolder and getItemCount all index this list directly, so any
     * change to it must be followed by the matching RecyclerView notify call.
     */
    public final List<HotelInfoServicesActivity.ListItem> items;
    /**
     * The holder constructor reads columnWidth from this object, and the constructor below
     * overwrites columnWidth for the one-column layout, so other readers of the same object see
     * the new width.
     */
    public final AGActionBarActivity.GridConfig sizes;
    public final Map<String, Drawable> drawableCache;
    /**
     * Not final because onCreateViewHolder replaces 0 with the mosaic layout on first use;
     * columnCount is not recomputed after that.
     */
    public int layoutId;
    /**
     * Value 2 gives two-column cards a smaller height ratio and titles a normal-weight 24sp font.
     */
    public final int displayMode;
    public final String newsMoreInfoText;
    public final int textColor;
    /**
     * When true, the offline notice shows the network_unavailable text instead of no_internet.
     */
    public final boolean networkErrorEnabled;
    /**
     * True when the "hotelsLoad" preference map holds the string "100" for the stored hotel id;
     * hotel pictures then come from AppData.getImageByName instead of Glide.
     */
    public boolean hotelsSmallMode;
    /**
     * Same rule as hotelsSmallMode, but for the "citiesViewMode" map keyed by destination id; it
     * governs city pictures.
     */
    public boolean citiesSmallMode;
    /**
     * Selects hotelMediaUrls or cityMediaUrls to resolve picture names, and which of the two
     * small-mode flags applies.
     */
    public final boolean hotelMode;
    /**
     * A single instance shared by all header cards; when it is null, "header" items get the
     * regular view type.
     */
    public final WebView webView;
    public final int backgroundColor;
    /**
     * 1 to 4 for the four grid_item_first_page layouts and 0 for any other layout, including the
     * mosaic default; heights, widths and margins all branch on it.
     */
    public int columnCount;

    public HotelServicesAdapter(final Activity activity, final List<HotelInfoServicesActivity.ListItem> items, final WebView line,
                                final AGActionBarActivity.GridConfig sizes, final int layoutId, final int displayMode,
                                final String newsMoreInfoText,
                                final int backgroundColor, final int textColor, final boolean networkErrorEnabled, final boolean hotelMode) {
        this.activity = activity;
        this.items = items;
        this.webView = line;  // web view
        this.drawableCache = null;  // disabled drawableCache
        this.sizes = sizes;
        this.layoutId = layoutId;
        this.displayMode = displayMode;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.networkErrorEnabled = networkErrorEnabled;
        this.newsMoreInfoText = newsMoreInfoText;
        this.hotelMode = hotelMode;

        this.hotelsSmallMode = false;
        // The flag is set only when a hotel id is stored and its map entry equals the String
        // "100"; any other value, including a non-String 100, leaves it false.
        final String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId != null) {
            final HashMap hotelsLoad = (HashMap) AppPreferences.instance.getJsonMap("hotelsLoad");
            if (hotelsLoad.get(hotelId) != null && Objects.requireNonNull(hotelsLoad.get(hotelId)).equals("100")) {
                this.hotelsSmallMode = true;
            }
        }
        this.citiesSmallMode = false;
        // Unlike the hotel case, the lookup runs even without a destination id, using whatever
        // getDestinationId returns as the key.
        final String destinationId = AppPreferences.instance.getDestinationId();
        final HashMap citiesViewMode = (HashMap) AppPreferences.instance.getJsonMap("citiesViewMode");
        if (citiesViewMode.get(destinationId) != null && Objects.requireNonNull(citiesViewMode.get(destinationId)).equals("100")) {
            this.citiesSmallMode = true;
        }

        // Maps the layout id to a column count, e.g. grid_item_first_page_p_3 gives 3, while any
        // other id leaves 0.
        this.columnCount = 0;
        if (layoutId == R.layout.grid_item_first_page_p_1) {
            this.columnCount = 1;
        } else {
            if (layoutId == R.layout.grid_item_first_page_p_2) {
                this.columnCount = 2;
            } else {
                if (layoutId == R.layout.grid_item_first_page_p_3) {
                    this.columnCount = 3;
                } else {
                    if (layoutId == R.layout.grid_item_first_page_p_4) {
                        this.columnCount = 4;
                    }
                }
            }
        }

        // For the one-column layout, each grid column gets the screen width minus 2dp gaps between
        // sizes.columnCount columns: at widthPixels 1080, density 3 and sizes.columnCount 2, the
        // gap is 6px and columnWidth becomes (1080 - 6) / 2 = 537. The float cast makes the
        // division fractional.
        if (this.columnCount == 1) {
            sizes.columnWidth = ((float) AGActionBarActivity.displayMetrics.widthPixels - (sizes.columnCount - 1) * ((int) (AGActionBarActivity.displayMetrics.density * 2))) / sizes.columnCount;
        }
    }

    @Override
    public final int getItemViewType(final int position) {
        // The checks run in order and the first match wins; a null node type, or any type not
        // matched below, yields the regular type 99.
        final String type = this.items.get(position).node.getType();
        if (type != null) {
            // "header" only gets its own type when a web view exists.
            if (webView != null) {
                if (type.equals("header")) {
                    return 98;  // web view header
                }
            }
            // The news link type needs non-blank link text; otherwise the item is treated as a
            // regular card.
            if (newsMoreInfoText != null) {
                if (!newsMoreInfoText.trim().isEmpty()) {
                    if (type.equals("hotelNewsMoreInfoLink")) {
                        return 96;  // news "more info" link
                    }
                }
            }
            if (type.equals("noNetworkItem")) {
                return 97;  // offline notice
            }
            // "emptyAuxiliaryItem" counts as a spacer only at the last position; elsewhere it gets
            // type 99.
            if (position == this.items.size() - 1) {
                if (type.equals("emptyAuxiliaryItem")) {
                    return 95;  // trailing spacer, last element only
                }
            }
        }
        return 99;  // regular item
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
       // A layout id of 0 means none was given; it is replaced permanently by the mosaic layout,
       // while columnCount stays 0.
       if (layoutId == 0) {
            layoutId = R.layout.poi_grid_item_mosaic;
        }
       // Every view type inflates the same layout; the holder constructor then resizes or hides
       // parts of it according to viewType. attachToRoot is false because RecyclerView attaches
       // the view itself.
       final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
       return new ServiceViewHolder(view, viewType);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ServiceViewHolder itemHolder = (ServiceViewHolder) holder;
        final HotelInfoServicesActivity.ListItem item = this.items.get(position);
        itemHolder.bindData(item);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Holds one card. Layout that depends on the view type is applied once in the constructor,
     * since RecyclerView reuses a holder only for the same view type. bindData refills content on
     * every bind, and the holder acts as the card's click listener.
     */
    public final class ServiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /** The enclosing adapter, for the holder's click listeners. */
        public final HotelServicesAdapter adapter = HotelServicesAdapter.this;
        public final TextView titleView;
        public final ImageView pictureView;

        /**
         * For view types 98, 97, 96 and 95, the constructor replaces this card's inflated layout
         * params with new FrameLayout params.
         */
        public CardView cardView;  // the main card-view
        public final FrameLayout webContainer; // the web view
        /**
         * Set only by the constructor for view type 97 and never reset; read by
         * updateWebAvailability and by the Glide branches of bindData.
         */
        public boolean offline;

        public final FrameLayout newsFrame;
        public final TextView newsCountView;
        public final TextView informationView;
        public final ImageView webAvailabilityIcon;

        public final FrameLayout mainContentView; // the main content of the card
        public final TextView noNetworkView;
        public final RelativeLayout noNetworkLayout;
        public final TextView moreInfoLinkView;
        public final ImageView feedbackIcon;

        /**
         * The node of the most recent bind; onClick uses it to decide what to open.
         */
        public Node node;
        /**
         * Copied from item.locked on regular-card binds; onClick returns at once while it is true.
         */
        public boolean clickDisabled;

        public ServiceViewHolder(final View view, final int viewType) {
            super(view);
            this.cardView = view.findViewById(R.id.card_view_outer); // reference the main card-view there
            this.webContainer = view.findViewById(R.id.web_container);
            this.titleView = view.findViewById(R.id.title);
            this.pictureView = view.findViewById(R.id.picture);
            this.informationView = view.findViewById(R.id.information);
            this.webAvailabilityIcon = view.findViewById(R.id.webAvailability);
            this.feedbackIcon = view.findViewById(R.id.feedback);
            this.newsFrame = view.findViewById(R.id.newsFL);
            this.newsCountView = view.findViewById(R.id.newNbrNewsText);
            this.mainContentView = view.findViewById(R.id.mainContent);
            this.noNetworkView = view.findViewById(R.id.noNetworkItem);
            this.noNetworkLayout = view.findViewById(R.id.noNetworkItem_RL);
            this.moreInfoLinkView = view.findViewById(R.id.hotelNewsMoreInfoLink_TV);

            // Regular cards take width columnWidth and a height set by column count. With
            // columnWidth 500, one or four columns give 500, two give 120, three give 600 (title
            // 200), and any other count gives 300.
            if (viewType == 99) {
                this.cardView.getLayoutParams().width = (int) sizes.columnWidth;
                if (columnCount == 1) {
                    this.cardView.getLayoutParams().height = (int) (sizes.columnWidth);
                } else {
                    if (columnCount == 2) {
                        this.cardView.getLayoutParams().height = (int) (sizes.columnWidth * 0.24f);
                        // In display mode 2 this replaces the 0.24 ratio just set: with
                        // columnWidth 500, portrait gives 90 and landscape gives 110.
                        if (displayMode == 2) {
                            if (HotelServicesAdapter.this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                this.cardView.getLayoutParams().height = (int) (sizes.columnWidth * 0.18f);
                            } else {
                                this.cardView.getLayoutParams().height = (int) (sizes.columnWidth * 0.22f);
                            }
                        }
                    } else {
                        if (columnCount == 3) {
                            this.cardView.getLayoutParams().height = (int) (sizes.columnWidth * 1.2f);
                            // The title height is fixed only in the three-column layout, by
                            // changing its existing params object in place.
                            final ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
                            layoutParams.height = (int) (sizes.columnWidth * 0.4f);
                        } else {
                            if (columnCount == 4) {
                                this.cardView.getLayoutParams().height = (int) (sizes.columnWidth);
                            } else {
                                this.cardView.getLayoutParams().height = (int) (sizes.columnWidth * 0.6f);
                            }
                        }
                    }
                }
            } else {
                if (viewType == 98) {  // web view & header
                    // The header card spans the screen and wraps the web view's height. At width
                    // 1080, gridSpacing 16 and density 3, column count 0 gives 1080 - 32 = 1048,
                    // one column gives 1080 + 6 = 1086, and more than one gives 1080 - 64 = 1016.
                    final DisplayMetrics dm = HotelServicesAdapter.this.activity.getResources().getDisplayMetrics();
                    final int width1 = dm.widthPixels - AGActionBarActivity.gridSpacing;
                    int width2 = width1 - AGActionBarActivity.gridSpacing;
                    if (1 == columnCount) {
                        width2 = dm.widthPixels + (int) (dm.density * 2);
                    } else {
                        if (columnCount > 1) {
                            width2 = dm.widthPixels - AGActionBarActivity.gridSpacing * 2 * 2;
                        }
                    }
                    // New FrameLayout params drop any margins from the inflated layout; bindData
                    // sets margins on these params later.
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            width2,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    this.cardView.setLayoutParams(params);
                } else {
                    // The offline notice is sized like the header, except that a single column
                    // uses exactly widthPixels, with no extra 2dp.
                    if (viewType == 97) {
                        this.offline = true;
                        final DisplayMetrics dm = HotelServicesAdapter.this.activity.getResources().getDisplayMetrics();
                        final int width1 = dm.widthPixels - AGActionBarActivity.gridSpacing;
                        int width2 = width1 - AGActionBarActivity.gridSpacing;
                        if (1 == columnCount) {
                            width2 = dm.widthPixels;
                        } else {
                            if (columnCount > 1) {
                                width2 = dm.widthPixels - AGActionBarActivity.gridSpacing * 2 * 2;
                            }
                        }
                        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width2, ViewGroup.LayoutParams.WRAP_CONTENT);
                        this.cardView.setLayoutParams(params);
                    } else {
                        // The news link hides the card content and shows only the link text, full
                        // width on a transparent card. clickDisabled is never set for this type,
                        // so its clicks always reach onClick.
                        if (viewType == 96) {  // clickable news link
                            this.cardView.setBackgroundColor(AGApplication.instance.getResources().getColor(R.color.color_transparent));
                            this.mainContentView.setVisibility(View.GONE);
                            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            this.cardView.setLayoutParams(params);

                            this.cardView.setClickable(true);
                            this.cardView.setFocusable(true);
                            this.cardView.setOnClickListener(this); // support for clickable
                        } else {
                            // The spacer is an empty, flat, transparent strip. With gridSpacing
                            // 16, its height is 8 at column count 0 and 32 when there is more than
                            // one column.
                            if (viewType == 95) {  // trailing spacer
                                this.cardView.setBackgroundColor(AGApplication.instance.getResources().getColor(R.color.color_transparent));
                                this.cardView.setRadius(0);
                                this.mainContentView.setVisibility(View.GONE);
                                FrameLayout.LayoutParams params = null;
                                if (0 == columnCount) {
                                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AGActionBarActivity.gridSpacing / 2);
                                } else {
                                    if (columnCount > 1) {
                                        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AGActionBarActivity.gridSpacing * 2);
                                    } else {
                                        // With exactly one column the spacer keeps the inflated
                                        // layout params, so only its hidden content and
                                        // transparent look apply.
                                        return;
                                    }
                                }
                                this.cardView.setLayoutParams(params);
                            }
                        }
                    }
                }
            }
        }

        public final void updateWebAvailability(final String v) {
            if (v.startsWith("https://") || v.startsWith("http://")) {
                if (!this.offline) {
                    // Online cards show web_available in the default layout and link in the grid
                    // layouts.
                    if (HotelServicesAdapter.this.columnCount == 0) {
                        this.webAvailabilityIcon.setImageResource(R.drawable.web_available);
                    } else {
                        this.webAvailabilityIcon.setImageResource(R.drawable.link);
                    }
                } else {
                    // Offline cards show a larger network_off icon, 1.5 times as wide as it is
                    // tall. With wa_height at 20px, screenMode 1 gives 90x60 and any other mode
                    // gives 120x80.
                    final int height = HotelServicesAdapter.this.activity.getResources().getDimensionPixelSize(R.dimen.wa_height);
                    this.webAvailabilityIcon.setImageResource(R.drawable.network_off);
                    int multiply1 = 4;
                    if (AGActionBarActivity.screenMode == 1) {
                        multiply1 = 3;
                    }
                    final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) (height * multiply1 * 1.5f), height * multiply1);
                    param.gravity = Gravity.CENTER_HORIZONTAL;
                    this.webAvailabilityIcon.setLayoutParams(param);
                }
                this.webAvailabilityIcon.setVisibility(View.VISIBLE);
            } else {
                this.webAvailabilityIcon.setVisibility(View.GONE);
            }
        }

        /**
         * The special item types each set their own visibility and return early. Regular cards go
         * on to set the margins, clickability, picture, title, link icon, unread-news badge and
         * feedback mark.
         */
        private void bindData(final HotelInfoServicesActivity.ListItem item) {
            this.node = item.node;
            // Clears the resource, drawable and URI so that a reused holder shows nothing from its
            // previous item while the new picture loads.
            this.pictureView.setImageResource(0);
            this.pictureView.setImageDrawable(null);
            this.pictureView.setImageURI(null);
            // Margins below are written into this params object in place; on the regular path,
            // requestLayout afterwards makes them take effect.
            final ViewGroup.LayoutParams layoutParams = this.cardView.getLayoutParams();
            // Default layout: with gridSpacing 16 the card gets 8px left, 16px top and 8px right;
            // one column sets only top and right, to 2dp each.
            if (columnCount == 0) {
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = AGActionBarActivity.gridSpacing / 2;
                    ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = AGActionBarActivity.gridSpacing;
                    ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = AGActionBarActivity.gridSpacing / 2;
                }
            } else {
                if (columnCount == 1) {
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = (int) (AGActionBarActivity.displayMetrics.density * 2);
                        ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = (int) (AGActionBarActivity.displayMetrics.density * 2);
                    }
                }
            }
            // Looked up on every bind and null-checked, because the inflated layout may lack this
            // view.
            final LinearLayout shadowLayout = itemView.findViewById(R.id.shadow_LL_2);
            // The negated checks test the node type in order: header, news link (only with
            // non-empty link text), offline, spacer. A spacer skips only the regular-card block
            // and still runs the picture, title and icon code below.
            if (!(this.node.getType() != null && this.node.getType().equals("header"))) {     // WebView
                if (!(this.node.getType() != null && this.node.getType().equals("hotelNewsMoreInfoLink")
                        && newsMoreInfoText != null && !newsMoreInfoText.isEmpty())) {     // News
                    if (!(this.node.getType() != null && this.node.getType().equals("noNetworkItem"))) {     // Offline
                        if (!(this.node.getType() != null && this.node.getType().equals("emptyAuxiliaryItem"))) {     // spacer
                            // Visibility is set explicitly for every part so the card does not
                            // depend on the layout's defaults.
                            this.mainContentView.setVisibility(View.VISIBLE);
                            this.noNetworkLayout.setVisibility(View.GONE);
                            this.webContainer.setVisibility(View.GONE);
                            this.moreInfoLinkView.setVisibility(View.GONE);
                            // Outside the one-column layout, margins are scaled by 1 for column
                            // count 0 and by 2 above that: with gridSpacing 16 and three columns
                            // this gives 16 left, 32 top and 16 right.
                            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                                if (columnCount != 1) {
                                    int multiple = 1;
                                    if (columnCount > 1) {
                                        multiple = 2;
                                    }
                                    ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = multiple * AGActionBarActivity.gridSpacing / 2;
                                    ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = multiple * AGActionBarActivity.gridSpacing;
                                    ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = multiple * AGActionBarActivity.gridSpacing / 2;
                                }
                            }
                            this.clickDisabled = item.locked;
                            final LinearLayout shadowLayout2 = itemView.findViewById(R.id.shadow_LL);
                            final ImageView shadowImage = itemView.findViewById(R.id.shadow_IV);
                            // An unlocked card gets a ripple and the holder as listener. A locked
                            // card is made unclickable, and onClick also checks clickDisabled
                            // because a listener set on an earlier bind stays attached.
                            if (!this.clickDisabled) {
                                this.cardView.setForeground(HotelServicesAdapter.this.activity.getResources().getDrawable(R.drawable.ripple_effect_4));
                                this.cardView.setClickable(true);
                                this.cardView.setFocusable(true);
                                this.cardView.setOnClickListener(this); // support for clickable
                            } else {
                                this.cardView.setClickable(false);
                                this.cardView.setFocusable(false);
                            }
                            // A locked card shows the shadow_LL and shadow_IV overlay and hides
                            // shadow_LL_2; an unlocked card shows the reverse.
                            if (this.clickDisabled) {
                                if (shadowLayout2 != null) {
                                    shadowLayout2.setVisibility(View.VISIBLE);
                                }
                                if (shadowImage != null) {
                                    shadowImage.setVisibility(View.VISIBLE);
                                }
                                if (shadowLayout != null) {
                                    shadowLayout.setVisibility(View.GONE);
                                }
                            } else {
                                if (shadowLayout2 != null) {
                                    shadowLayout2.setVisibility(View.GONE);
                                }
                                if (shadowImage != null) {
                                    shadowImage.setVisibility(View.GONE);
                                }
                                if (shadowLayout != null) {
                                    shadowLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else {
                        // Offline notice: only the notice layout is shown, with the same margin
                        // rule as regular cards.
                        this.noNetworkLayout.setVisibility(View.VISIBLE);
                        this.mainContentView.setVisibility(View.GONE);
                        this.webContainer.setVisibility(View.GONE);
                        this.moreInfoLinkView.setVisibility(View.GONE);
                        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                            if (columnCount != 1) {
                                int multiple = 1;
                                if (columnCount > 1) {
                                    multiple=2;
                                }
                                ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = multiple * AGActionBarActivity.gridSpacing / 2;
                                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = multiple * AGActionBarActivity.gridSpacing;
                                ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = multiple * AGActionBarActivity.gridSpacing / 2;
                            }
                        }
                        this.noNetworkView.setText(activity.getResources().getString(R.string.no_internet));
                        // Draws a black text shadow with blur radius 10 offset 5px right and 5px
                        // down, so the text stays readable on any background.
                        this.noNetworkView.setShadowLayer(10f, 5f, 5f, HotelServicesAdapter.this.activity.getResources().getColor(R.color.color_black));
                        // no_internet stays when network errors are disabled; otherwise it is
                        // replaced by network_unavailable.
                        if (!networkErrorEnabled) {
                            return;
                        }
                        this.noNetworkView.setText(HotelServicesAdapter.this.activity.getResources().getString(R.string.network_unavailable));
                        return;
                    }
                } else {
                    // News link: only the link text shows, with "..." appended; its colour changes
                    // to violet in onClick.
                    this.mainContentView.setVisibility(View.GONE);
                    this.webContainer.setVisibility(View.GONE);
                    this.noNetworkLayout.setVisibility(View.GONE);
                    this.moreInfoLinkView.setVisibility(View.VISIBLE);
                    this.moreInfoLinkView.setText(newsMoreInfoText + "...");
                    return;
                }
            } else {
                this.mainContentView.setVisibility(View.GONE);
                this.noNetworkLayout.setVisibility(View.GONE);
                this.moreInfoLinkView.setVisibility(View.GONE);
                // A header without a web view shows an empty card, since every part is hidden.
                if (HotelServicesAdapter.this.webView != null) {
                    this.webContainer.setVisibility(View.VISIBLE);
                    // Adding only into an empty container keeps rebinds from adding the web view
                    // twice; addView throws if the child already has a parent, so the shared web
                    // view can sit in only one header card at a time.
                    if (this.webContainer.getChildCount() == 0) {
                        this.webContainer.addView(HotelServicesAdapter.this.webView);
                    }
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        if (columnCount != 1) {
                            int multiple = 1;
                            if (columnCount > 1) {
                                multiple=2;
                            }
                            ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = multiple * AGActionBarActivity.gridSpacing / 2;
                            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = multiple * AGActionBarActivity.gridSpacing;
                            ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = multiple * AGActionBarActivity.gridSpacing / 2;
                        }
                    }
                } else {
                    this.webContainer.setVisibility(View.GONE);
                }
                return;
            }
            // Applies the margin changes made in place above.
            this.cardView.requestLayout();
            Drawable drawable = null;
            String imageName = null;
            final AppDataContainer container = AppData.getInstance().getContainer();
            if (container != null) {
                // Only the "show_on_map" node uses the map image named in hotelInfoDoc, and only
                // when hotelMediaUrls has an entry for it. That entry is a prefix: name "m.jpg"
                // with prefix "/a/" gives "/a/m.jpg".
                final String mapName = this.node.getId() != null && this.node.getId().equals("show_on_map") ? container.hotelInfoDoc.mapNodeImage : null;
                if (mapName != null && !mapName.isEmpty() && container.hotelMediaUrls != null) {
                    if (container.hotelMediaUrls.containsKey(mapName)) {
                        imageName = container.hotelMediaUrls.get(mapName) + mapName;
                    }
                }
            }
            if (imageName != null) {
                final Drawable fallbackDrawable = HotelServicesAdapter.this.activity.getResources().getDrawable(R.drawable.empty);
                // The map picture comes from AppData's own lookup, with an empty fallback
                // drawable; if the lookup returns null, the node's image resource is used, or the
                // empty image when that id is 0.
                drawable = AppData.getInstance().getImageByName(imageName, this.pictureView, HotelServicesAdapter.this.activity, fallbackDrawable, false);
                if (drawable != null) {
                    this.pictureView.setImageDrawable(drawable);
                } else {
                    final int imageId = this.node.getImageId();
                    if (imageId == 0) {
                        this.pictureView.setImageResource(R.drawable.empty);
                    } else {
                        this.pictureView.setImageResource(imageId);
                    }
                }
            } else {
                // Nodes without their own pictures skip to the image resource branch at the end.
                if (AppData.getInstance().checkNodeImage(this.node) || (AppData.getInstance().checkNodeMainImage(this.node) && drawableCache != null)) {
                    if (drawableCache != null && drawableCache.get(node.getId()) != null) {
                        drawable = drawableCache.get(this.node.getId());
                        if (drawable != null) {
                            this.pictureView.setImageDrawable(drawable);
                        }
                    }
                    if (drawable == null) {
                        if (container != null) {
                            try {
                                // file name of the main image, else of the first image
                                String iName = null;
                                // The file name is element 2 of the main-image array, or else
                                // element 2 of the first images entry. Any exception, such as an
                                // empty image list, is logged and leaves imageName null.
                                if (this.node.getMainImages() != null) {
                                    iName = this.node.getMainImages()[2];
                                } else {
                                    final List<?> noImages = this.node.getImages();
                                    final String[] imgs = (String[]) noImages.get(0);
                                    iName = imgs[2];
                                }
                                // The file name is prefixed with its entry from the hotel or city
                                // media map; a name missing from the map leaves imageName null.
                                if (hotelMode) {
                                    if (container.hotelMediaUrls != null) {
                                        if (container.hotelMediaUrls.containsKey(iName)) {
                                            imageName = container.hotelMediaUrls.get(iName) + iName;
                                        }
                                    }
                                } else {
                                    if (container.cityMediaUrls != null) {
                                        if (container.cityMediaUrls.containsKey(iName)) {
                                            imageName = container.cityMediaUrls.get(iName) + iName;
                                        }
                                    }
                                }
                            } catch (final Exception e) {
                                Logger2.error("HotelInfoRecyclerServicesAdapterFirstPage", "Exception!!!", e);
                            }
                        }
                        if (imageName != null) {
                            if (hotelMode) {
                                // Unless hotel small mode is on, Glide loads the picture from a
                                // fixed base URL plus imageName, centre-cropped, with the spinner
                                // frame shown while it loads. Offline holders show a grey
                                // background and the empty image instead.
                                if (!hotelsSmallMode) {
                                    if (!this.offline) {
                                        Glide.with(HotelServicesAdapter.this.activity)
                                                .load("https://media.example/pub" + imageName)
                                                .centerCrop()
                                                .placeholder(R.drawable.spinner_frame_transparent)
                                                .into(this.pictureView);
                                    } else {
                                        this.pictureView.setBackgroundColor(HotelServicesAdapter.this.activity.getResources().
                                                getColor(R.color.color_light_gray_transparent));
                                        this.pictureView.setImageResource(R.drawable.empty);
                                    }
                                } else {
                                    // In small mode the picture comes from AppData's lookup; a
                                    // null result leaves the cleared picture blank.
                                    final Drawable fallbackDrawable = HotelServicesAdapter.this.activity.getResources().getDrawable(R.drawable.empty);
                                    drawable = AppData.getInstance().getImageByName(imageName, this.pictureView, HotelServicesAdapter.this.activity, fallbackDrawable, false);
                                    if (drawable != null) {
                                        this.pictureView.setImageDrawable(drawable);
                                    }
                                }
                            } else {
                                // City pictures follow the same rules as hotel pictures, but
                                // depend on citiesSmallMode.
                                if (!citiesSmallMode) {
                                    if (!this.offline) {
                                        Glide.with(HotelServicesAdapter.this.activity)
                                                .load("https://media.example/pub" + imageName)
                                                .centerCrop()
                                                .placeholder(R.drawable.spinner_frame_transparent)
                                                .into(this.pictureView);
                                    } else {
                                        this.pictureView.setBackgroundColor( HotelServicesAdapter.this.activity.getResources().
                                                getColor(R.color.color_light_gray_transparent));
                                        this.pictureView.setImageResource(R.drawable.empty);
                                    }
                                } else {
                                    final Drawable fallbackDrawable = HotelServicesAdapter.this.activity.getResources().getDrawable(R.drawable.empty);
                                    drawable = AppData.getInstance().getImageByName(imageName, this.pictureView, HotelServicesAdapter.this.activity, fallbackDrawable, false);
                                    if (drawable != null) {
                                        this.pictureView.setImageDrawable(drawable);
                                    }
                                }
                            }
                        } else {
                            // With no resolvable file name, the spinner frame stays in place of a
                            // picture.
                            this.pictureView.setImageResource(R.drawable.spinner_frame_transparent);
                        }
                    }
                    // look up for image info
                    if (informationView != null) {
                        // The info view is hidden first and shown only when AppData has info for
                        // imageName, which may be null here. Each bind attaches a new click
                        // listener that replaces the old one.
                        informationView.setVisibility(View.GONE);
                        final String infoString = AppData.getInstance().getImageInfoByName(imageName);
                        if (infoString != null) {
                            informationView.setVisibility(View.VISIBLE);
                            informationView.setOnClickListener(new ImageInfoClickListener(HotelServicesAdapter.this.activity, infoString));
                        }
                    }
                } else {
                    // Nodes without pictures fall back to their image resource id, or to the empty
                    // image when that id is 0.
                    final int imageId = this.node.getImageId();
                    if (imageId == 0) {
                        this.pictureView.setImageResource(R.drawable.empty);
                    } else {
                        this.pictureView.setImageResource(imageId);
                    }
                }
            }
            this.pictureView.setVisibility(View.VISIBLE);
            // The node name is used as the title, except for "show_on_map", whose title is
            // replaced by the where_we_are string.
            this.titleView.setText(this.node.getName());
            if (this.node.getId() != null && this.node.getId().equals("show_on_map")) {
                this.titleView.setText(HotelServicesAdapter.this.activity.getResources().getString(R.string.where_we_are));
            }
            this.titleView.setTextColor(HotelServicesAdapter.this.textColor);
            if (HotelServicesAdapter.this.displayMode == 2) {
                this.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                // The plain-float setTextSize takes the value in scaled pixels.
                this.titleView.setTextSize(24f);
            }
            // The background colour goes on the shadow layout at 40% opacity for one or four
            // columns, or directly behind the title for column count 0, 2 or 3. setAlpha also
            // fades the shadow layout's children.
            if (columnCount == 1 || columnCount == 4) {
                if (shadowLayout != null) {
                    shadowLayout.setBackgroundColor(HotelServicesAdapter.this.backgroundColor);
                    shadowLayout.setAlpha(0.4f);
                }
            } else {
                if (columnCount == 0 || columnCount == 2 || columnCount == 3) {
                    this.titleView.setBackgroundColor(HotelServicesAdapter.this.backgroundColor);
                }
            }
            // Only LINK nodes can show the link icon. A node whose link has an activity needs
            // activity "HREF", an href param, no mgc_href param, and a weather param that is
            // absent or "false". A node without a link activity falls back to its getHref map. Any
            // other case hides the icon.
            if (this.node.getType() != null && this.node.getType().equals(IHotelNode.NODE_TYPE.LINK.name())) {
                if (this.node.getLink() != null && this.node.getLink().getActivity() != null) {
                    if (this.node.getLink().getActivity().equals("HREF")) {
                        if (this.node.getLink().getParams() != null &&
                                this.node.getLink().getParams().get("href") != null &&
                                this.node.getLink().getParams().get("mgc_href") == null &&
                                (this.node.getLink().getParams().get("weather") == null ||
                                        this.node.getLink().getParams().get("weather").equals("false"))
                        ) {
                            try {
                                // A failure while resolving or showing the link hides the icon
                                // instead of failing the bind.
                                updateWebAvailability(LinkUtils.resolve(this.node.getLink().getParams().get("href").toString()));
                            } catch (Exception e) {
                                this.webAvailabilityIcon.setVisibility(View.GONE);
                            }
                        } else {
                            this.webAvailabilityIcon.setVisibility(View.GONE);
                        }
                    } else {
                        this.webAvailabilityIcon.setVisibility(View.GONE);
                    }
                } else {
                    final Map<String, Object> link = this.node.getHref();
                    if (link != null && link.get("href") != null) {
                        updateWebAvailability(LinkUtils.resolve(link.get("href").toString()));
                    } else {
                        this.webAvailabilityIcon.setVisibility(View.GONE);
                    }
                }
            } else {  // no link
                this.webAvailabilityIcon.setVisibility(View.GONE);
            }
            /**
             * Support reading of news
             * using AppData.getInstance().getLastReadNews();
             */
            if (this.node.getType() != null && this.node.getType().equals(IHotelNode.NODE_TYPE.NEWS.name())) {
                // The badge counts news ids missing from the read set: with 5 news ids and 3 of
                // them read, it shows "2"; at zero it is hidden.
                final Set<String> readAllNewsIds = AppData.getInstance().getLastReadNews();
                int nbrNewsUnread = 0;
                for (final String newsID: AppData.getInstance().getAllNewsNodesIds()) {
                    if (!readAllNewsIds.contains(newsID)) {
                        nbrNewsUnread++;
                    }
                }
                if (nbrNewsUnread > 0) {
                    this.newsFrame.setVisibility(View.VISIBLE);
                    this.newsCountView.setText(nbrNewsUnread + "");
                } else {
                    this.newsFrame.setVisibility(View.GONE);
                }
            } else {
                this.newsFrame.setVisibility(View.GONE);
            }
            /**
             * Feedback
             */
            if (this.node.getType() != null && this.node.getType().equals(IHotelNode.NODE_TYPE.FEEDBACK.name())) {
                // The feedback mark shows only when the user database is available; it is a green
                // check once the current hotel has at least one estimation value that is not null,
                // empty or "0", and a question mark otherwise. For example, values {"0", "4"} give
                // the check.
                if (UserDb.getInstance(HotelServicesAdapter.this.activity) != null) {
                    final boolean empty;
                    final ObjectEstimation objectEstimation = UserDb.getInstance(HotelServicesAdapter.this.activity).getObjectEstimation(AppPreferences.instance.getHotelId());
                    if (objectEstimation == null || objectEstimation.getEstimations() == null || objectEstimation.getEstimations().isEmpty()) {
                        empty = true;
                    } else {
                        boolean _empty = true;
                        for (final Iterator<String> i = (objectEstimation.getEstimations().keySet().iterator()); i.hasNext();) {
                            final String s0 = i.next();
                            final String s = objectEstimation.getEstimations().get(s0);
                            if (s != null && !s.isEmpty() && !s.equals("0")) {
                                _empty = false;
                                break;
                            }
                        }
                        empty = _empty;
                    }
                    this.feedbackIcon.setImageResource(empty ? R.drawable.question3 : R.drawable.check_green_small);
                    this.feedbackIcon.setVisibility(View.VISIBLE);
                } else {
                    this.feedbackIcon.setVisibility(View.GONE);
                }
            } else {
                this.feedbackIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public final void onClick(final View view) {
            // Locked cards ignore clicks even if a listener from an earlier bind is still
            // attached.
            if (this.clickDisabled) {
                return;
            }
            if (this.node != null) {
                if (this.node.getId() != null) {
                    // This test uses the node id, while getItemViewType tests the node type; on a
                    // match the link text turns violet before the node is opened.
                    if (this.node.getId().equals("hotelNewsMoreInfoLink")) {  // News
                        if (this.moreInfoLinkView != null) {
                            this.moreInfoLinkView.setTextColor(HotelServicesAdapter.this.activity.getResources().getColor(R.color.color_violet));
                            this.moreInfoLinkView.invalidate();
                        }
                    }
                }
            }
            ((HotelInfoServicesActivity) view.getContext()).openNode(view, this.node.getId(), this.node.getType());
        }
    }
}
