/*
 * Builds the slide-show pages on demand as the pager asks for them. instantiateItem looks each id
 * up in CommentDB and makes a page of one of two kinds: a media page with a video view, play
 * button, seek bar and time text wired to the activity's listeners, or a photo page. The page's
 * PlaybackHolder is stored as the page view's tag. setPrimaryItem reads that tag back into
 * currentView and currentHolder, and destroyItem stops playback and clears them when the page
 * shown now is dropped. A page must be built by instantiateItem before the pager passes it to
 * setPrimaryItem, since the tag is what links the two.
 */
package adapters;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.sqllite.CommentDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowCommentActivity;
import com.cyrotia.audioguide.ui.components.AspectRatioVideoView;
import com.cyrotia.audioguide.ui.components.AudioSeekBar;

import app.imageloader.BitmapDecoder;
import app.state.AppState;
import logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Pages of the comment slide show, one per comment id. A photo comment shows its stored picture
 * (comments/&lt;id&gt;-tablet.jpg); a video or audio comment gets a player with a play button, a
 * seek bar and a time text. The page the pager shows is kept in currentView and its views and
 * media data in the holder returned by getCurrentHolder().
 */
public class CommentPagerAdapter extends PagerAdapter {
    private static final String TAG = "CommentPagerAdapter";

    public final SlideShowCommentActivity activity;
    /**
     * Raw list whose elements are cast to String in instantiateItem, so it must hold comment ids
     * only; a null list gives an empty pager.
     */
    public final ArrayList ids;
    public final LayoutInflater inflater;
    /**
     * One instance is set on the play button of every media page built here.
     */
    public final SlideShowCommentActivity.PlayClickListener playClickListener;
    /**
     * One instance is set on the seek bar of every media page built here.
     */
    public final SlideShowCommentActivity.SeekBarListener seekBarListener;

    /** The page the pager shows now; null until the pager has set one. */
    public View currentView;
    /**
     * The tag of currentView; it is set and cleared together with it.
     */
    public SlideShowCommentActivity.PlaybackHolder currentHolder;

    public CommentPagerAdapter(SlideShowCommentActivity activity, ArrayList ids, LayoutInflater inflater,
                               SlideShowCommentActivity.PlayClickListener playClickListener,
                               SlideShowCommentActivity.SeekBarListener seekBarListener) {
        this.activity = activity;
        this.ids = ids;
        this.inflater = inflater;
        this.playClickListener = playClickListener;
        this.seekBarListener = seekBarListener;
    }

    /**
     * Null before the pager has set a primary page, and again after that page is destroyed.
     */
    public SlideShowCommentActivity.PlaybackHolder getCurrentHolder() {
        return currentHolder;
    }

    @Override
    public int getCount() {
        return ids == null ? 0 : ids.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is the whole
        // test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast throws if the list holds anything but strings.
        String commentId = (String) ids.get(position);
        SlideShowCommentActivity.PlaybackHolder holder = new SlideShowCommentActivity.PlaybackHolder();
        holder.commentId = commentId;
        FrameLayout page = new FrameLayout(activity);
        holder.container = page;

        Comment comment = null;
        // A failed lookup is only logged; comment stays null and the page falls through to the
        // photo branch.
        try {
            comment = CommentDB.getInstance().getComment(commentId);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }

        // Only VIDEO and AUDIO get a player; any other type, and a missing comment, get a photo
        // page.
        if (comment != null && (comment.getMimeType() == Comment.CommentMimeType.VIDEO
                || comment.getMimeType() == Comment.CommentMimeType.AUDIO)) {
            holder.filePath = comment.getFileName();
            // mediaPath is set in both branches, so the holder names the file its page shows
            // whatever the kind.
            holder.mediaPath = holder.filePath;
            if (holder.filePath != null) {
                holder.durationMs = new File(holder.filePath).length();
            }
            // Audio comments also get this video view as their player.
            holder.videoView = new AspectRatioVideoView(activity, null);
            // With no file name the page still gets its player and controls, only without a
            // source.
            if (holder.filePath != null) {
                holder.videoView.setVideoPath(holder.filePath);
            }
            // Views are added back to front: the video fills the page, the play button sits over
            // its centre and the controls go on top along the bottom.
            page.addView(holder.videoView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            holder.playButton = new ImageButton(activity);
            // Colour 0 is fully transparent, so only the icon shows over the video.
            holder.playButton.setBackgroundColor(0);
            holder.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            holder.playButton.setOnClickListener(playClickListener);
            page.addView(holder.playButton, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            holder.controls = new LinearLayout(activity);
            holder.controls.setOrientation(LinearLayout.HORIZONTAL);
            holder.seekBar = new AudioSeekBar(activity, null);
            holder.seekBar.setOnPlayPauseListener(seekBarListener);
            holder.timeText = new TextView(activity);
            // Width 0 with weight 1 lets the seek bar take whatever room the time text leaves.
            holder.controls.addView(holder.seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            holder.controls.addView(holder.timeText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            page.addView(holder.controls, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        } else {
            // Photo comment: the picture stored beside the comment, shown whole.
            holder.thumbnail = new ImageView(activity);
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // For example id abc gives <storage>/comments/abc-tablet.jpg.
            String picture = AppState.getStoragePath() + File.separator + "comments" + File.separator
                    + commentId + "-tablet.jpg";
            holder.mediaPath = picture;
            InputStream in = null;
            try {
                // A missing file leaves the ImageView empty instead of throwing.
                if (new File(picture).exists()) {
                    in = new FileInputStream(picture);
                    // Width and height 0 decode the picture at full size, without subsampling.
                    Drawable drawable = BitmapDecoder.decode(picture, in, 0, 0);
                    if (drawable != null) {
                        holder.thumbnail.setImageDrawable(drawable);
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!!", e);
            } finally {
                // The stream is closed whether decoding worked or failed; an error on close is
                // ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            page.addView(holder.thumbnail, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // setPrimaryItem and destroyItem get the holder back through this tag.
        page.setTag(holder);
        // The page is added to the container here, and the same view is returned as its key.
        container.addView(page);
        return page;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this on each settle, so the fields follow the page shown.
        currentView = (View) object;
        currentHolder = (SlideShowCommentActivity.PlaybackHolder) currentView.getTag();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View page = (View) object;
        SlideShowCommentActivity.PlaybackHolder holder = (SlideShowCommentActivity.PlaybackHolder) page.getTag();
        // Photo pages have no video view; on media pages playback is stopped so a dropped page
        // keeps nothing playing.
        if (holder != null && holder.videoView != null) {
            holder.videoView.stopPlayback();
        }
        // Clearing the fields keeps a removed page from being reported as current.
        if (page == currentView) {
            currentView = null;
            currentHolder = null;
        }
        container.removeView(page);
    }
}
