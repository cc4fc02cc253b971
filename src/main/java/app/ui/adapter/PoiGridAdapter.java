/*
 * Lays out ad banners as a grid. Items whose priority is 1 become plain info rows showing only
 * their name, and every other item becomes a card with a Glide-loaded image, an optional location
 * line, a title and its campaign id. The priority doubles as the view type, so onCreateViewHolder
 * picks the info layout for 1 and otherwise a card layout, and the holder constructor sizes cards
 * from the grid metrics. The titles map is static, so every instance reads the map from the most
 * recently built adapter. A card click hands the campaign id to the hosting activity through
 * ViewTextCallback.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdsBanner;
import app.ads.AdsManager;
import app.state.AppState;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.audioguide.ui.adapters.hotels.RoundedImageView;

import java.util.List;
import java.util.Map;

public final class PoiGridAdapter extends RecyclerView.Adapter<PoiGridAdapter.PoiViewHolder>
{
    public List<AdsBanner> items;

    public Activity activity;

    /**
     * Passed to holders as their scale, which sets the title padding and the corner radius.
     */
    public float imageRatio;

    public String category;

    public boolean showImages;

    public int columns;

    public int spacing;

    public int layoutRes;

    public boolean mosaic;

    public AGActionBarActivity.GridMetrics sizeProvider;

    /**
     * Static and replaced by each constructor call, so it is shared across all instances.
     */
    public static Map<String, String> titles;

    public PoiGridAdapter(Activity activity, List<AdsBanner> items, float f, int spacing, int columns, AGActionBarActivity.GridMetrics gridMetrics, Map<String, String> titles, String category)
    {
        this.items = items;
        this.activity = activity;
        this.imageRatio = f;
        this.showImages = true;
        this.columns = columns;
        this.spacing = spacing;
        PoiGridAdapter.titles = titles;
        // With layoutRes fixed here, onCreateViewHolder takes the custom-layout branch for
        // non-info items unless a caller later sets layoutRes to -1.
        this.layoutRes = R.layout.grid_item_nd;
        this.mosaic = false;
        this.sizeProvider = gridMetrics;
        this.category = category;
    }

    public final int getItemCount()
    {
        return this.items.size();
    }

    public final int getItemViewType(int position)
    {
        // Priority is returned as the view type, so 1 selects the info layout and any other value
        // a card layout.
        return items.get(position).priority;
    }

    public final PoiViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = null;
        if (viewType==1) {
            layoutInflater = LayoutInflater.from(parent.getContext());
            return new PoiViewHolder(layoutInflater.inflate(R.layout.poi_grid_item_info, parent, false), viewType, false, showImages, imageRatio, mosaic, spacing, columns, sizeProvider, layoutRes);
        }
        // Card layouts are chosen in order: the custom layoutRes, then the mosaic layout, then the
        // plain grid item; only the custom path passes hideWebIcon as true.
        if (layoutRes != -1)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
            return new PoiViewHolder(view, viewType, true, true, imageRatio, mosaic, spacing, columns, this.sizeProvider, this.layoutRes);
        }
        if (this.mosaic)
        {
            layoutInflater = LayoutInflater.from(parent.getContext());
            return new PoiViewHolder(layoutInflater.inflate(R.layout.poi_grid_item_mosaic, parent, false), viewType, false, showImages, imageRatio, mosaic, spacing, columns, this.sizeProvider, this.layoutRes);
        }
        layoutInflater =  LayoutInflater.from(parent.getContext());
        return new PoiViewHolder(layoutInflater.inflate(R.layout.poi_grid_item, parent, false), viewType, false, showImages, imageRatio, mosaic, spacing, columns, this.sizeProvider, this.layoutRes);
    }

    public final void onBindViewHolder(PoiViewHolder poiViewHolder, int position)
    {
        AdsBanner adsBanner = items.get(position);
        Context context = activity;
        poiViewHolder.item = adsBanner;
        // Info rows only get their text; infoText may be null when the layout lacks that id.
        if (adsBanner.priority == 1)
        {
            if (poiViewHolder.infoText != null) {
                poiViewHolder.infoText.setText((CharSequence)adsBanner.name);
            }
        }
        else
        {
            // Margins come from the shared counter: counter 16 gives left 8, top 16, right 8 and
            // bottom 0, so the horizontal gap between neighbours adds up to one counter.
            ViewGroup.LayoutParams layoutParams = poiViewHolder.card.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
                int i = AGActionBarActivity.counter;
                marginLayoutParams.leftMargin = (i / 2);
                marginLayoutParams.topMargin = i;
                marginLayoutParams.rightMargin = (i / 2);
                marginLayoutParams.bottomMargin = 0;
                poiViewHolder.card.requestLayout();
            }
            String location = null;
            // Location text is looked up by campaignId; a missing map, a missing key or empty text
            // leaves distanceView untouched.
            Map<String, String> map = titles;
            if (map != null)
            {
                location = map.get(adsBanner.campaignId);
            }
            if (location != null && !location.isEmpty())
            {
                View view = poiViewHolder.distanceView;
                if (view != null)
                {
                    view.setVisibility(0);
                    poiViewHolder.distanceView.setText((CharSequence)location);
                }
            }
            String name = adsBanner.name;
            // Without a banner name, AdsManager supplies a name for the campaign.
            if(name == null)
                name = AdsManager.getInstance().getAdLocationNames(poiViewHolder.item.campaignId);
            // The image URL is the fixed media prefix plus img; the spinner frame shows until
            // Glide finishes, and centerCrop fills the view.
            com.bumptech.glide.Glide.with(context).load("https://media.example/pub/" + adsBanner.img).centerCrop()
                    .placeholder(R.drawable.spinner_frame_transparent).into((ImageView)poiViewHolder.pictureView);
            poiViewHolder.titleView.setTextColor(((PoiViewHolder)poiViewHolder).textColor);
            poiViewHolder.titleView.setBackgroundColor(poiViewHolder.backgroundColor);
            poiViewHolder.titleView.setMaxLines(2);
            // Padding scales with the holder's scale, e.g. scale 2.0 gives 16 pixels on each side.
            int padding = (int)(8 * poiViewHolder.scale);
            poiViewHolder.titleView.setPadding(padding, 0, padding, 0);
            context.getResources().getDisplayMetrics();
            // Null or empty names, or names containing "::", hide the title with INVISIBLE, which
            // still keeps its space in the layout.
            if (name!=null && !name.contains("::") && !name.isEmpty()) {
                poiViewHolder.titleView.setVisibility(View.VISIBLE);
                poiViewHolder.titleView.setText((CharSequence)name);
            } else {
                poiViewHolder.titleView.setVisibility(4);
            }
            poiViewHolder.poiIdView.setText((CharSequence)adsBanner.campaignId);
            // The tag prefixes "Pos" to the campaign id, e.g. id 42 gives "Pos42".
            poiViewHolder.poiIdView.setTag((Object)("Pos" + adsBanner.campaignId));
        }
    }

    /**
     * Finds the views of one grid cell and sizes them once at creation; onBindViewHolder fills in
     * the item data later.
     */
    public final class PoiViewHolder extends RecyclerView.ViewHolder
            implements android.view.View.OnClickListener
    {
        public TextView distanceView;

        public CardView card;

        public ImageView pictureView;

        public ImageView webIcon;

        public TextView titleView;

        public TextView poiIdView;

        public AdsBanner item;

        public float scale;

        public TextView infoText;

        public int textColor;

        public int backgroundColor;

        /**
         * For info rows only infoText is looked up; it is resized and given 14sp only when the
         * grid is mosaic on a small device, and otherwise the constructor returns early.
         */
        public PoiViewHolder(View view, int viewType, boolean hideWebIcon, boolean leaveWebIconVisibility, float f, boolean mosaic, int textColor, int backgroundColor, AGActionBarActivity.GridMetrics gridMetrics, int layoutRes)
        {
            super(view);
            TextView textView;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            if (viewType==1)
            {
                infoText = ((TextView)view.findViewById(R.id.infoItem));
                if (infoText != null && mosaic && AppData.getInstance().isSmallDevice())
                {
                    DisplayMetrics metrics = AGApplication.g.getResources().getDisplayMetrics();
                    // The width spans the screen minus the counter on both sides and 8dp, e.g.
                    // 1080px, counter 24 and density 3.0 give 1080 - 48 - 24 = 1008px.
                    infoText.getLayoutParams().width = (metrics.widthPixels - (AGActionBarActivity.counter * 2) - (int)(8.0F * metrics.density));
                    textView = this.infoText;
                } else return;
            }
            else
            {
                this.card = ((CardView)view.findViewById(R.id.card_view_outer));
                this.titleView = ((TextView)view.findViewById(R.id.title));
                if (this.card != null) {
                    this.card.setOnClickListener(this);
                }
                this.distanceView = ((TextView)view.findViewById(R.id.distanceToPoi));
                this.poiIdView = ((TextView)view.findViewById(R.id.poiId));
                this.pictureView = ((ImageView)view.findViewById(R.id.picture));
                if (this.pictureView instanceof RoundedImageView) {
                    ((RoundedImageView)this.pictureView).setDropShadow(false);
                }
                this.webIcon = ((ImageView)view.findViewById(R.id.webAvailability));
                // hideWebIcon makes the icon INVISIBLE, but a false leaveWebIconVisibility below
                // shows it again; the icon image reflects AppState.isConnectionUsable at creation
                // time.
                if (hideWebIcon)
                {
                    if (this.webIcon != null) {
                        this.webIcon.setVisibility(4);
                    }
                }
                if (this.webIcon != null)
                {
                    if (AppState.isConnectionUsable()) {
                        this.webIcon.setImageResource(R.drawable.web_available);
                    } else {
                        this.webIcon.setImageResource(R.drawable.web_not_available);
                    }
                    if (!leaveWebIconVisibility) {
                        this.webIcon.setVisibility(View.VISIBLE);
                    }
                }
                this.scale = f;
                // The offers layouts must contain distanceView and pictureView; the distance label
                // gets a rounded rectangle in the background color with radius 4 times scale, and
                // the picture width becomes MATCH_PARENT.
                if (layoutRes == R.layout.poi_grid_item_offers || layoutRes == R.layout.poi_grid_item_offers_edges)
                {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setCornerRadius(4.0F * f);
                    drawable.setColor(backgroundColor);
                    drawable.setStroke(0, backgroundColor);
                    this.distanceView.setBackgroundDrawable(drawable);
                    this.distanceView.setTextColor(textColor);
                    this.distanceView.bringToFront();
                    this.pictureView.getLayoutParams().width = -1;
                }
                // Cards are itemWidth wide and 70% as tall, e.g. itemWidth 300 gives height 210.
                int itemWidth = (int)gridMetrics.itemWidth;
                if (this.card != null)
                {
                    this.card.getLayoutParams().width = itemWidth;
                    this.card.getLayoutParams().height = ((int)(itemWidth * 0.7F));
                    this.card.setForeground(this.card.getContext().getResources().getDrawable(R.drawable.ripple_effect_4));
                    this.card.setClickable(true);
                    this.card.setOnClickListener(this);
                }
                DisplayMetrics displayMetrics = AGApplication.g.getResources().getDisplayMetrics();
                int widthDp = (int)(displayMetrics.widthPixels / displayMetrics.density);
                // The title shrinks to 14sp when each column is under 270dp: 411dp over 2 columns
                // is 205dp, so it shrinks, while over 1 column 411dp keeps the layout's size.
                if (widthDp / gridMetrics.columnCount >= 270) {
                    return;
                }
                textView = this.titleView;
            }
            textView.setTextSize(14.0F);
        }

        /**
         * The context of the clicked card must implement ViewTextCallback, or the cast throws
         * ClassCastException.
         */
        public void onClick(View view)
        {
            ((ViewTextCallback)view.getContext())
                    .onViewTextChosen(view, item.campaignId);
        }
    }
}
