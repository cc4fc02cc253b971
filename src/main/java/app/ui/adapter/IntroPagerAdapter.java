/*
 * Builds the pages of an intro ViewPager, one per screen item, each with a title, an HTML
 * description and an optional background image. When the description links an mp4 file, the page
 * also gets a tappable poster that loads the video into a WebView. The constructor reads whether
 * the current destination uses tablet view mode, which decides how page images are loaded. Text
 * sizes and margins follow screenWidth, contentWidth and spacing. Each page view is returned as
 * its own key, so isViewFromObject compares views directly and destroyItem removes that same view.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import adapters.PagerAdapterBase;
import app.settings.AppPreferences;
import app.state.AppState;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.components.hotels.ScreenItem;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IntroPagerAdapter extends PagerAdapterBase {
    public Context context;
    public List<ScreenItem> screens;
    public int screenWidth;
    public float contentWidth;
    /**
     * True only when the stored citiesViewMode map gives "100" for the current destination id. An
     * empty destination id leaves it false.
     */
    public boolean tabletMode;
    public int spacing;

    /**
     * These three video fields belong to the adapter rather than to a page, so each page with a
     * video resets them when it is instantiated.
     */
    public WebView videoView;
    public boolean videoLoaded;
    public RelativeLayout videoContainer;

    public IntroPagerAdapter(Context context, List<ScreenItem> screens, int screenWidth, float contentWidth, int spacing) {
        this.context = context;
        this.screens = screens;
        this.screenWidth = screenWidth;
        this.contentWidth = contentWidth;
        this.spacing = spacing;
        AppState.isConnectionUsable();
        tabletMode = false;
        String destinationId = AppPreferences.instance.getDestinationId();
        if (! destinationId.isEmpty()) {
            HashMap<String, String> viewModeMap = (HashMap<String, String>) AppPreferences.instance.getJsonMap("citiesViewMode");
            // Checks for null before calling equals, so destinations absent from the map stay in
            // non-tablet mode.
            if (viewModeMap.get(destinationId) != null && viewModeMap.get(destinationId).equals("100")) {
                tabletMode = true;
            }
        }
    }

    @Override
    public int getCount() {
        return screens.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_intro_screen, null);
        LinearLayout introLayout = layout.findViewById(R.id.intro_LL);

        ImageView imgSlide = layout.findViewById(R.id.intro_img);
        TextView title = layout.findViewById(R.id.intro_title);
        title.setText(screens.get(position).title);

        LinearLayout webContainer = layout.findViewById(R.id.web_container);
        TextView description = new TextView(context);
        description.setContentDescription("Intro text");
        description.setTextColor(context.getResources().getColor(R.color.color_blue_popup_menu));
        String content = screens.get(position).description;

        // Steps up with screen width: 600, for example, passes the 340 and 500 checks and ends at
        // 22, short of 26.
        description.setTextSize(14);
        if (screenWidth >= 340) {
            description.setTextSize(16);
        }
        if (screenWidth >= 500) {
            description.setTextSize(22);
        }
        if (screenWidth >= 800) {
            description.setTextSize(26);
        }
        String videoUrl = null;
        // Captures lazily up to the first mp4 href and appends "mp4" back; only the first match
        // counts.
        Pattern pattern = Pattern.compile("href=\"(.*?)mp4\"", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            videoUrl = matcher.group(1) + "mp4";
            break;
        }
        if (videoUrl != null) {
            final String finalVideoUrl = videoUrl;
            videoLoaded = false;
            int width = (int) contentWidth;
            // The cast applies to contentWidth before the division, so 350.7 becomes 350, then 350
            // / 16 = 21, times 9 = 189px.
            int height = (int) contentWidth / 16 * 9;
            videoContainer = new RelativeLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                    height);
            // The bottom margin separates the video box from the description added after it.
            params.setMargins(0, 0, 0, spacing * 4);
            videoContainer.setLayoutParams(params);
            final float scale = context.getResources().getDisplayMetrics().density;
            final ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.help_intro_2);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);
            imageView.setLayoutParams(imageParams);

            videoContainer.addView(imageView);

            webContainer.addView(videoContainer);

            webContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Loads at most once. Offline taps show a toast and leave videoLoaded false,
                    // so a later tap can retry.
                    if (! videoLoaded) {
                        if (AppState.isConnectionUsable()) {
                            videoView = new WebView(context);
                            videoView.setBackgroundColor(0xFF000000);

                            videoView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                            videoContainer.addView(videoView);
                            // The video URL is passed as the base URL, with empty data of type
                            // video/mp4.
                            videoView.loadDataWithBaseURL(finalVideoUrl, "", "video/mp4", "utf-8", null);

                            videoLoaded = true;
                        } else {
                            AGActionBarActivity.showToast(context.getResources().getString(R.string.network_unavailable));
                        }
                    }
                }
            });
        }


        // Added after the video box, so the text appears below it.
        webContainer.addView(description);

        // The description is wrapped as an HTML document and rendered with Html.fromHtml, using
        // the overload that takes a flag on API 24 and above.
        String htmlText = "<html><body>" + content + "</body></html>";

        Spanned span;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            span = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            span = Html.fromHtml(htmlText);
        }
        description.setText(span);

        String image = screens.get(position).subtitle;

        if (image != null && !image.isEmpty()) {
            Drawable bkgImage = null;
            if (tabletMode) {
                if (AppData.getInstance().isSmallDevice()) {
                    // replaceAll treats "tablet" as a regex, but it has no special characters, so
                    // this acts as a plain replacement.
                    image = image.replaceAll("tablet", "mobile");
                }
                bkgImage = AppData.getInstance().getImageByName(image);
            } else {
                bkgImage = AppData.getInstance().getBackgroundImageByUrlAsIs(image, imgSlide);
            }
            if (bkgImage != null) {
                imgSlide.setBackground(bkgImage);
                // Height follows the image's own ratio at full content width, e.g. a 400x200 image
                // at width 300 gets height 150.
                float imageAspectRatio = (float) bkgImage.getIntrinsicHeight() / (float) bkgImage.getIntrinsicWidth();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, (int) (contentWidth * imageAspectRatio));

                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                imgSlide.setLayoutParams(lp);
            }
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Without a video, the whole intro block gets side margins. With a video, the block spans
        // full width so the video fills it, and the side margins go to the title and description
        // instead.
        if (videoUrl == null) {
            layoutParams.setMargins(spacing * 4, spacing, spacing * 4, 0);
            if (screens.size() == 1) {
                layoutParams.setMargins(spacing * 4, spacing, spacing * 4, 0);
            }
        } else {
            layoutParams.setMargins(0, spacing, 0, 0);
            // The description takes the title's own LayoutParams object, so both share one set of
            // margins.
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) title.getLayoutParams();
            layoutParams2.setMargins(spacing * 4, 0, spacing * 4, 0);
            description.setLayoutParams(layoutParams2);
        }
        introLayout.setLayoutParams(layoutParams);

        title.setTextSize(22);
        // The title uses strict thresholds, unlike the description, so at exactly 500 the title
        // stays at 22.
        if (screenWidth > 500) {
            title.setTextSize(32);
        }
        if (screenWidth > 800) {
            title.setTextSize(36);
        }

        // space below the title

        title.setPadding(0, 0, 0, spacing);

        // The same view is added to the pager and returned as the page key.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
