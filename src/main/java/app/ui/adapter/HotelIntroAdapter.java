/*
 * Lists intro screen items in a RecyclerView: items of kind 1 become a video header and every
 * other kind becomes a tappable title card. For a kind-1 item whose description holds an mp4 link,
 * bind shows a poster image in a 16:9 box and wires a VideoPlayClickListener. That listener later
 * swaps in a WebView through the holder's outer reference and sets the adapter's webView and
 * videoPlaying. Once webView exists, kind-1 rows are no longer rebound. If the video header cannot
 * be shown, firstBind turns false and the card at position 1 gains a top margin.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.state.AppState;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoIntroFromMenuActivity;
import com.cyrotia.audioguide.ui.components.hotels.ScreenItem;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HotelIntroAdapter extends RecyclerView.Adapter<HotelIntroAdapter.IntroViewHolder> {
    public final Activity activity;
    public final Integer layoutId;
    public final List<ScreenItem> items;
    public final DisplayMetrics displayMetrics;
    /**
     * Only compared against 0 here: 0 selects the smaller 12dp margins, and any positive value
     * makes bind size the arrow image.
     */
    public final int layoutMode;
    public final float availableWidth;
    public final float sidePadding;
    public WebView webView;
    /**
     * Set by VideoPlayClickListener once a WebView is loaded; further clicks do nothing while it
     * is true.
     */
    public boolean videoPlaying;

    public RelativeLayout videoContainer;
    /**
     * Stays true while the video header is shown. It turns false when the header is hidden, which
     * changes the top margin of the card at position 1.
     */
    public boolean firstBind;

    public HotelIntroAdapter(Activity activity, List<ScreenItem> items, final int layoutMode, float availableWidth, float sidePadding) {
        this.activity = activity;
        this.items = items;
        this.layoutId = R.layout.intro_item;
        this.displayMetrics = activity.getResources().getDisplayMetrics();
        this.layoutMode = layoutMode;
        this.availableWidth = availableWidth;
        this.sidePadding = sidePadding;
        this.firstBind = true;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's kind doubles as the view type, so onCreateViewHolder and the holder
        // constructor pick the video or card layout from it.
        return items.get(position).kind;
    }

    @NonNull
    @Override
    public IntroViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        LayoutInflater inflater = viewType == 1 ? LayoutInflater.from(parent.getContext()) : LayoutInflater.from(parent.getContext());
        int layout = viewType == 1 ? R.layout.layout_intro_screen : layoutId;

        View view = inflater.inflate(layout, parent, false);
        return new IntroViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull IntroViewHolder holder, int position) {
        try {
            holder.screenItem = items.get(position);
            if (holder.screenItem.kind == 1) {
                // Skipped once a WebView has been created, so rebinding does not rebuild a playing
                // video.
                if (webView == null) {
                    if (AppState.isConnectionUsable()) {
                        // Margins are density-scaled, e.g. 36px at density 2.0, or 24px when
                        // layoutMode is 0.
                        int padding = (int) (18 * displayMetrics.density);
                        if (layoutMode == 0) {
                            padding = (int) (12 * displayMetrics.density);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(padding, padding, padding, padding);
                        holder.videoLayout.setLayoutParams(params);
                        String videoUrl = null;
                        // Captures lazily up to the first mp4 href and appends "mp4" back, e.g.
                        // href="v/a.mp4" gives "v/a.mp4". Only the first match is used.
                        Pattern pattern = Pattern.compile("href=\"(.*?)mp4\"", Pattern.DOTALL);
                        String description = holder.screenItem.description;
                        Matcher matcher = pattern.matcher(description);
                        while (matcher.find()) {
                            videoUrl = matcher.group(1) + "mp4";
                            break;
                        }
                        if (videoUrl != null) {
                            final String finalVideoUrl = videoUrl;
                            videoPlaying = false;
                            holder.introImage.getLayoutParams().width = displayMetrics.widthPixels;
                            // Integer division runs first, so a 1080px screen gives 1080 / 16 =
                            // 67, times 9 = 603px rather than 607.
                            holder.introImage.getLayoutParams().height = displayMetrics.widthPixels / 16 * 9;
                            holder.introImage.setImageResource(R.drawable.help_intro_2);
                            holder.webContainer.getLayoutParams().width = displayMetrics.widthPixels;
                            holder.webContainer.getLayoutParams().height = displayMetrics.widthPixels / 16 * 9;

                            videoContainer = new RelativeLayout(activity);
                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    displayMetrics.widthPixels / 16 * 9);
                            videoContainer.setLayoutParams(params2);

                            holder.webContainer.addView(videoContainer);
                            holder.webContainer.setOnClickListener(new VideoPlayClickListener(holder, finalVideoUrl));
                            // Returning here keeps firstBind true and leaves the web container
                            // visible.
                            return;
                        }
                    }
                    // Reached when the connection is unusable or no mp4 link is found.
                    holder.webContainer.setVisibility(View.GONE);
                    firstBind = false;
                }
                return;
            }
            int padding = (int) (18 * displayMetrics.density);
            if (layoutMode == 0) {
                padding = (int) (12 * displayMetrics.density);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding, 0, padding, padding);
            // The top margin is normally 0 because the video header sits above. When the header
            // has been hidden, the card at position 1 gets spacing on top as well.
            if (!firstBind && position == 1) {
                params.setMargins(padding, padding, padding, padding);
            }
            holder.cardView.setLayoutParams(params);

            if (layoutMode > 0) {
                // Available width minus both side paddings, scaled by density. For example, 100
                // and 10 at density 2.0 give 160px, so the arrow is 91px wide and 160px high.
                float imageWidth = availableWidth - sidePadding * 2;
                imageWidth *= displayMetrics.density;
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) (imageWidth / 1.75f), (int) imageWidth);
                holder.arrow.setLayoutParams(params2);
            }
            holder.partnerTitle.setText(holder.screenItem.title);
        } catch (Exception e) {
            logging.Logger2.error("HotelInfoIntroFromMenuRecyclerAdapter", "Exception!", e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final class IntroViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CardView cardView;
        public TextView partnerTitle;
        public ImageView arrow;
        public ImageView introImage;
        public LinearLayout webContainer;
        public RelativeLayout videoLayout;
        public ScreenItem screenItem;
        // lets listeners outside the adapter reach its state
        final HotelIntroAdapter outer = HotelIntroAdapter.this;

        public IntroViewHolder(View itemView, int viewType) {
            super(itemView);
            // Only the views for the row's own kind are looked up; the rest stay null, so
            // onBindViewHolder must use only those matching the kind.
            if (viewType == 1) {
                videoLayout = itemView.findViewById(R.id.intro_RL);
                videoLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                videoLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                introImage = itemView.findViewById(R.id.intro_img);
                TextView titleView = itemView.findViewById(R.id.intro_title);
                webContainer = itemView.findViewById(R.id.web_container);
                titleView.setVisibility(View.GONE);
            } else {
                cardView = itemView.findViewById(R.id.cell);
                partnerTitle = itemView.findViewById(R.id.partnerTitle);
                arrow = itemView.findViewById(R.id.arrow);
                cardView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // An imageRes of 0 marks a card with nothing to open.
            if (screenItem.imageRes == 0) {
                return;
            }
            Context context = view.getContext();
            // Taps are forwarded, with imageRes as text, only when the hosting context is this
            // activity; otherwise they are ignored.
            if (context instanceof HotelInfoIntroFromMenuActivity) {
                ((HotelInfoIntroFromMenuActivity) context).onViewTextChosen(view, screenItem.imageRes + "");
            }
        }
    }
}
