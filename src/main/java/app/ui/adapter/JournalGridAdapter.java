/*
 * Supplies RecyclerView cells for a grid of PoiItem entries. onCreateViewHolder inflates
 * itemLayoutRes, and the JournalViewHolder constructor then shapes the cell by view type, which is
 * the item's category: category 2 with showComments set becomes a full-width flat text cell, and
 * every other cell becomes a card sized from gridConfig.columnWidth with a title, id labels and a
 * picture. onBindViewHolder hands each item to bindPoi, which sets card margins from the static
 * AGActionBarActivity.counter and maxProgress values, fills the texts, and picks a picture from
 * the image URL, the mobile URLs, the media files or a fallback drawable. Clicks go back to the
 * hosting context through ViewTextCallback with the bound item's id.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.poi.PoiItem;
import app.state.AppState;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOICommentsGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;

import logging.Logger2;

import java.io.File;
import java.util.List;

/**
 * Adapter to provide journal POI cells in a grid.
 */
@SuppressWarnings("all")
public final class JournalGridAdapter
        extends 
        RecyclerView.Adapter<JournalGridAdapter.JournalViewHolder>
        {
    /**
     * The list is held by reference and read by getItemCount, getItemViewType and
     * onBindViewHolder, so later changes to it only show after the usual RecyclerView notify
     * calls.
     */
    public List<PoiItem> items;
    /**
     * Gives resources and display metrics, and is passed to bindPoi, whose instanceof checks on it
     * choose the margin rules.
     */
    public Activity activity;
    public float cellPadding;
    /**
     * Opaque ARGB colours applied to every grid title in the holder constructor: a blue background
     * and white text.
     */
    public int titleBackgroundColor;
    public int titleTextColor;
    /**
     * columnWidth sizes each grid cell, and columnCount decides which positions count as the first
     * or last row in bindPoi.
     */
    public AGActionBarActivity.GridMetrics gridConfig;
    public int itemLayoutRes;
    /**
     * When 1, titles longer than 20 characters are set to text size 16.
     */
    public int textSizeMode;
    /**
     * Goes into each cell's group label as journal_<name>_<date>_<deviceId>.
     */
    public String journalName;

    /**
     * Cached once so bindPoi can turn dp values into pixels through density.
     */
    public DisplayMetrics displayMetrics;
    /**
     * When true, the menu icon of each grid cell is hidden.
     */
    public boolean hideMenu;
    /**
     * Together with category 2, this selects the comment-style cell in both the holder constructor
     * and bindPoi, and it also gates the last-row margin rules.
     */
    public boolean showComments;

    /**
     * Create a new adapter.
     * @param items Items listed
     */
    public JournalGridAdapter(
                final Activity activity,
                final List<PoiItem> items,
                boolean hideMenu,
                final float cellPadding,
                final AGActionBarActivity.GridMetrics gridConfig,
                String journalName,
                int textSizeMode) {
        this.items = items;
        this.hideMenu = hideMenu;
        this.activity = activity;
        this.cellPadding = cellPadding;
        this.titleBackgroundColor = 0xFF0080FF;
        this.titleTextColor = 0xFFFFFFFF;
        this.gridConfig = gridConfig;
        this.itemLayoutRes = R.layout.journal_grid_item;
        this.journalName = journalName;
        this.textSizeMode = textSizeMode;
        // Needs a non-null activity, and the metrics are read once here for every later bind.
        displayMetrics = this.activity.getResources().getDisplayMetrics();
        // Must be settled before any holder is created, because the holder constructor reads it to
        // decide which views it looks up.
        showComments = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Because the category is the view type, RecyclerView only reuses a holder for items of
        // the same category, so a category-2 comment holder is never handed a grid item.
        return items.get(position).getCategory();
    }

    @Override
    public JournalViewHolder onCreateViewHolder(
                final ViewGroup 
                parent,
                int                 viewType) {
        // Every view type inflates the same layout and the holder reshapes it. attachToRoot is
        // false because RecyclerView attaches the view itself.
        return new JournalViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(itemLayoutRes, parent, false),
                viewType);
    }

    /**
     * Viewholder to keep all the UI references for one POI.
     */
    public final class 
        JournalViewHolder 
        extends
        RecyclerView.ViewHolder 
        implements
        View.OnClickListener{
        /** Card */
        public CardView card;
        /** TextView for the title of the POI */
        
        public TextView titleText;
        /**
         * These show the id (with device id), the adapter position and the composed group label.
         */
        public TextView poiIdText;
        public TextView positionText;
        public TextView groupText;
        /** ImageView picture of the POI */
        public ImageView pictureView;
        /**
         * The layout may not contain the menu icon, so it is null-checked before use.
         */
        public ImageView menuView;
        /** POI this holder displays */
        public PoiItem journal;

        /**
         * Looked up only for comment-style cells, and null in grid cells.
         */
        public TextView infoText;
        
        /**
         * Create a viewholder for a grid cell.
         */
        public JournalViewHolder(final View root, int viewType) {
            super(root);
            card = root.findViewById(R.id.card_view_outer);
            // The holder's shape is fixed at creation. In the comment case, titleText, pictureView
            // and the other grid views stay null, so bindPoi must test the same condition before
            // it touches them.
            if(viewType == 2 && showComments){
                infoText = root.findViewById(R.id.infoItem);
                infoText.setVisibility(TextView.VISIBLE);
                // The grid part of the cell is hidden only if the layout has it.
                RelativeLayout r = root.findViewById(R.id.cellPoiRelative); 
                if(r != null)
                    r.setVisibility(LinearLayout.GONE);

                // The card is made full width, transparent, square-cornered and without elevation,
                // so only infoText's text remains visible.
                LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                card.setLayoutParams(params);
                card.setCardBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
                card.setRadius(0.0f);
                card.setCardElevation(0.0f);
            }else{
                titleText = root.findViewById(R.id.title);
                poiIdText = root.findViewById(R.id.poiId);
                positionText = root.findViewById(R.id.positionNbr);
                groupText = root.findViewById(R.id.groupId);
                pictureView = root.findViewById(R.id.picture);
                menuView = root.findViewById(R.id.poi_grid_item_menu);
                if(menuView!=null){
                    menuView.setImageResource(R.drawable.menu_grid_128_blue);
                    if(hideMenu)
                        menuView.setVisibility(ImageView.GONE);
                    else
                        menuView.setVisibility(ImageView.VISIBLE);
                    
                }
                // Grid cells wrap their content, and that content is sized below from the column
                // width.
                LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                card.setLayoutParams(params);
                // Only grid cells get the click listener, so comment cells are not clickable.
                card.setOnClickListener(this);
                View layout = root.findViewById(R.id.cellPoi);
                layout.setPadding(
                    (int)(0 * cellPadding),
                    (int)(0 * cellPadding),
                    (int)(0 * cellPadding),
                    (int)(0 * cellPadding));


                // The picture and title share the column width, with the picture half as tall and
                // the title 18% as tall. For a 300 px column this gives a 300×150 picture and a
                // 300×54 title.
                int width = (int)gridConfig.columnWidth;
                pictureView.getLayoutParams().width = width;
                titleText.getLayoutParams().width = width;

                pictureView.getLayoutParams().height = (int)(width * 0.5);
                titleText.getLayoutParams().height = (int)(width * 0.18);
                titleText.setBackgroundColor(titleBackgroundColor);
                titleText.setTextColor(titleTextColor);
            }
        }

        @Override
        public void onClick(View v) {
            // The view's context must implement ViewTextCallback, or the cast throws
            // ClassCastException. The id comes from the item bound to this holder most recently.
            ViewTextCallback vc = (ViewTextCallback)v.getContext();
            vc.onViewTextChosen(v, journal.getId());
        }
    }

    @Override
    public void onBindViewHolder(
            JournalViewHolder holder,
            int              position) {
        PoiItem item = items.get(position);
        bindPoi(holder, item, activity, position);
    }

    /**
     * Bind a POI to a viewholder.
     */
    private void 
        bindPoi(JournalViewHolder holder, PoiItem item, Context a, int position) {
        // Any exception during binding is logged and swallowed, which can leave the cell partly
        // filled.
        try{
            holder.journal = item;
            // The default margins are half of counter on each side, none on top and the full
            // counter below. For example, counter 20 gives 10, 0, 10 and 20.
            ViewGroup.LayoutParams params = holder.card.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)params).leftMargin = AGActionBarActivity.counter / 2;
                ((ViewGroup.MarginLayoutParams)params).topMargin = 0;
                ((ViewGroup.MarginLayoutParams)params).rightMargin = AGActionBarActivity.counter / 2;
                ((ViewGroup.MarginLayoutParams)params).bottomMargin = AGActionBarActivity.counter;
                // The margins are changed in place on the existing params, so requestLayout is
                // needed for them to take effect.
                holder.card.requestLayout();
            }
            // This is the same test as the holder constructor's. It matches because the view type
            // is the category, as long as showComments has not changed since the holder was
            // created.
            if(item.getCategory() == 2 && showComments){
                if(holder.infoText !=null)
                    holder.infoText.setText(item.getTitle());
                // Comment cells also get a top margin equal to counter.
                if (params instanceof ViewGroup.MarginLayoutParams) {

                    ((ViewGroup.MarginLayoutParams)params).leftMargin = AGActionBarActivity.counter / 2;
                    ((ViewGroup.MarginLayoutParams)params).topMargin = AGActionBarActivity.counter;
                    ((ViewGroup.MarginLayoutParams)params).rightMargin = AGActionBarActivity.counter / 2;
                    ((ViewGroup.MarginLayoutParams)params).bottomMargin = AGActionBarActivity.counter;
                    holder.card.requestLayout();
                }
            }else{
                // Positions below columnCount form the first row and get a 74 dp top margin (148
                // px at density 2) when the host is HotelInfoPOICommentsGridActivity or comments
                // are off.
                if (position < gridConfig.columnCount && (a instanceof HotelInfoPOICommentsGridActivity || !showComments)){

                    ViewGroup.LayoutParams params1 = holder.card.getLayoutParams();
                    if (params1 instanceof ViewGroup.MarginLayoutParams) {

                        ((ViewGroup.MarginLayoutParams)params1).leftMargin = AGActionBarActivity.counter / 2;
                        ((ViewGroup.MarginLayoutParams)params1).topMargin = (int)(74 * displayMetrics.density) ;
                        ((ViewGroup.MarginLayoutParams)params1).rightMargin = AGActionBarActivity.counter / 2;
                        ((ViewGroup.MarginLayoutParams)params1).bottomMargin = AGActionBarActivity.counter;
                        holder.card.requestLayout();
                    }
                }

                 // extra bottom margin for cells in the last row
                if(a instanceof HotelInfoPOIGridActivity && showComments && position >= items.size() - gridConfig.columnCount)
                {
                    
                    // Here the count is shifted by one. If (size − 1) is a multiple of
                    // columnCount, each of the last columnCount positions gets the extra margin;
                    // otherwise only a position whose (position − 1) row index exceeds the number
                    // of full rows gets it. With 8 items and 3 columns, positions 5–7 pass the
                    // first test, 7 % 3 = 1 and rows = 2, so only position 7 qualifies, because
                    // (6/3)+1 = 3 > 2.
                    int rows;
                    ViewGroup.LayoutParams params1 ;
                    if((items.size() - 1) % gridConfig.columnCount == 0){
                        params1 = holder.card.getLayoutParams();
                        if (params1 instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams)params1).bottomMargin = (int)(AGActionBarActivity.maxProgress*displayMetrics.density) ;
                            holder.card.requestLayout();
                        }
                    }else{
                        rows = (items.size() - 1) / gridConfig.columnCount;
                        if(((position - 1) / gridConfig.columnCount) + 1 > rows){
                            params1 = holder.card.getLayoutParams();
                            if (params1 instanceof ViewGroup.MarginLayoutParams) {
                                ((ViewGroup.MarginLayoutParams)params1).bottomMargin = (int)(AGActionBarActivity.maxProgress*displayMetrics.density) ;
                                holder.card.requestLayout();
                            }
                        }
                    }
                }else if(a instanceof HotelInfoPOICommentsGridActivity || !showComments){
                    // If the size divides evenly by columnCount, each of the last columnCount
                    // positions gets the extra bottom margin; otherwise only the positions in the
                    // partial row do. With 7 items and 3 columns, positions 4–6 pass this test and
                    // rows = 2, so only position 6 qualifies, because (6/3)+1 = 3 > 2.
                    if(position >= items.size() -  gridConfig.columnCount){
                        int rows;
                        ViewGroup.LayoutParams params1 ;
                        
                        if(items.size() % gridConfig.columnCount == 0){
                            params1 = holder.card.getLayoutParams();
                            if (params1 instanceof ViewGroup.MarginLayoutParams) {
                                ((ViewGroup.MarginLayoutParams)params1).bottomMargin = (int)(AGActionBarActivity.maxProgress*displayMetrics.density) ;
                                holder.card.requestLayout();
                            }
                        }else{
                            rows = items.size() / gridConfig.columnCount;
                            if((position / gridConfig.columnCount) + 1 > rows){
                                params1 = holder.card.getLayoutParams();
                                if (params1 instanceof ViewGroup.MarginLayoutParams) {
                                    ((ViewGroup.MarginLayoutParams)params1).bottomMargin = (int)(AGActionBarActivity.maxProgress*displayMetrics.density) ;
                                    holder.card.requestLayout();
                                }
                            }
                        }
                    }
                }

                holder.titleText.setText(item.getTitle());

                if(textSizeMode == 1 && item.getTitle().length() > 20){
                    holder.titleText.setTextSize(16);
                }

                // The label becomes id-deviceId when a device id is present (id 42 with device id
                // A7 gives 42-A7) and just the id otherwise.
                if((item.poi.getDeviceId() != null && !item.poi.getDeviceId().isEmpty())){
                    holder.poiIdText.setText(item.getId() + "-" + item.poi.getDeviceId());
                }else{
                    holder.poiIdText.setText(item.getId());
                }
                holder.poiIdText.setTag("Pos" + item.getId());
                holder.positionText.setText(position + "");
                holder.groupText.setText("journal_" + journalName + "_" +
                     item.poi.getDate() + "_" + item.poi.getDeviceId());

                // An image URL containing "city" is cut to start at that substring and marked as a
                // hotel image, which routes it through the REST lookup below.
                String image = item.getImageUrl();
                boolean isHotelImage = false;
                if (image != null) {
                    if (image.contains("city")) {
                        image = image.substring(image.indexOf("city"));
                        isHotelImage = true;
                    }
                }
                List<String> areaImages = item.getMobileUrls();
                // Falls back to the first mobile photo when there is no image URL. getMobileUrls()
                // never returns null.
                if ( (image == null) && (areaImages.size() > 0) ) {
                    image = areaImages.get(0);
                }
                Drawable picture = null;

                // This step also trims a mobile URL taken as a fallback. A URL that was already
                // trimmed starts with "city", so indexOf returns 0 and substring leaves it
                // unchanged.
                if (image != null && image.contains("city")) {
                    image = image.substring(image.indexOf("city"));
                    isHotelImage = true;
                }
                
                if(image != null){

                    // Hotel images are first fetched from REST with "mobile" replaced by "tablet"
                    // in the name. A null result falls through to the lookup by name below.
                    if (isHotelImage) {
                        image = image.replace("mobile", "tablet");
                        picture = AppData.getInstance().getImageByNameFromREST(image);
                        
                    }
                    if (picture == null) {
                        // Items that are not user-defined, and hotel images, are looked up by
                        // name. User-defined items are resolved to a file in the comments folder
                        // under the storage path, keeping only the text after the last slash, so
                        // a/b/x.jpg becomes <storage>/comments/x.jpg. When there is no slash, or
                        // the slash is at index 0, the name is used unchanged.
                        if (!item.isUserDefined() || isHotelImage) {
                            picture = AppData.getInstance().getImageByName(image, holder.pictureView);
                        }
                        else {
                            
                            int index = image.lastIndexOf("/");
                            if (index > 0){
                                image = AppState.getStoragePath() + File.separator +
                                        "comments" +
                                        File.separator + image.substring(index + 1);
                            }
                            picture = AppData.getInstance().getImageByName(image, holder.pictureView);
                        }

                    }
                }

                // Loaded pictures are centre-cropped. Otherwise a video icon is shown if the item
                // has video files, then a mic icon if it has audio files, and both icons are
                // centred inside the view.
                if (picture != null) {
                    holder.pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                else if (!item.getVideoFiles().isEmpty()) {
                    picture = a.getResources().getDrawable(R.drawable.videocam_128_blue);
                    holder.pictureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                else if (!item.getAudioFiles().isEmpty()) {
                    picture = a.getResources().getDrawable(R.drawable.mic_128_blue);
                    holder.pictureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                }else{
                    // The fixed id gets unknown_place, centre-cropped. Any other id gets the
                    // walking-man icon, which keeps whatever scale type the reused view last had.
                    if (item.getId().equals("000000000000")) {
                        picture = a.getResources().getDrawable(R.drawable.unknown_place);
                        holder.pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    else {
                        picture = a.getResources().getDrawable(R.drawable.walking_man_128_orange);
                    }
                }
                holder.pictureView.setImageDrawable(picture);
                holder.pictureView.setVisibility(ImageView.VISIBLE);
            }
        }catch(Exception e){
            Logger2.error("HotelInfoJournalGridAdapter", "Exception in bindPoi()!", e);
        }
    }
}
