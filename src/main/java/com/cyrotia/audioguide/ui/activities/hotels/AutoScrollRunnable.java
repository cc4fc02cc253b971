/*
 * Drives a timed demonstration on the start page: it opens the country item at adapterPosition and
 * then clicks its pictures one after another, scrolling each into view. Every call of run does one
 * step and posts itself again on the shared handler, so all progress lives in the fields between
 * calls (index, firstRun, offset, lastScroll). Mode 2 walks a horizontal strip of pictures, and
 * any other mode walks a two-column table of rows. A step that finds nothing to do returns without
 * posting, which ends the sequence, and so does any exception.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.adapter.CountryListAdapter;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import logging.Logger2;

public final class AutoScrollRunnable implements Runnable {
    /**
     * The activity supplies the recycler view, the views looked up by id, the resources and the
     * text sizes used for scroll sizes.
     */
    public final HotelInfoStartPageActivity activity;
    /**
     * Adapter position of the country item that is opened and whose pictures are stepped through.
     */
    public final int adapterPosition;
    /**
     * Set on the first grid step to the first row's height plus the margin_3 dimension.
     */
    public int childHeight;
    /**
     * Ensures the item itself is clicked only once, on the first run that finds its view holder.
     */
    public boolean clicked;
    public final LinearLayout container;
    /**
     * True until the first picture has been clicked; that first step waits for the whole picture
     * set and scrolls straight to the starting picture.
     */
    public boolean firstRun;
    public final Handler handler;
    /**
     * Index of the next picture to click; it starts at initialPosition and grows by one per click
     * until it reaches itemCount.
     */
    public int index;
    public final int initialPosition;
    public final int itemCount;
    /**
     * Horizontal scroll target of the last mode-2 animation.
     */
    public int lastScroll;
    public final int mode;
    /**
     * Left edge in pixels of the next mode-2 picture; 0 means not yet computed.
     */
    public int offset;

    public AutoScrollRunnable(HotelInfoStartPageActivity hotelInfoStartPageActivity, int i, int i2, int i3, int i4, Handler handler) {
        this.activity = hotelInfoStartPageActivity;
        this.initialPosition = i;
        this.adapterPosition = i2;
        this.mode = i3;
        this.itemCount = i4;
        this.handler = handler;
        this.clicked = false;
        this.index = i;
        this.firstRun = true;
        // Only its width is used, to decide when the next mode-2 picture would run past the
        // visible area.
        this.container = (LinearLayout) hotelInfoStartPageActivity.findViewById(R.id.containerLL);
        this.offset = 0;
        this.lastScroll = 0;
    }

    // Opens the item at adapterPosition and then clicks through its pictures one by one,
    // scrolling each into view and rescheduling itself until all pictures were shown.
    @Override // java.lang.Runnable
    public final void run() {
        try {
            // Returns null while the item is not laid out, which leads to the 500 ms retry at the
            // end.
            CountryListAdapter.CountryViewHolder viewHolder = (CountryListAdapter.CountryViewHolder) this.activity.countriesRecyclerView.findViewHolderForAdapterPosition(this.adapterPosition);
            if (viewHolder != null) {
                if (!this.clicked) {
                    viewHolder.itemView.callOnClick();
                    this.clicked = true;
                }
                Handler postHandler;
                long delay;
                if (this.mode == 2) {
                    if (!this.firstRun) {
                        ViewGroup imagesList = (LinearLayout) this.activity.findViewById(R.id.imagesList);
                        // Reaching itemCount returns without posting again, so the sequence ends
                        // here.
                        if (this.index >= this.itemCount) {
                            return;
                        }
                        HorizontalScrollView scrollView = (HorizontalScrollView) this.activity.findViewById(R.id.imagesScrollView);
                        View child = imagesList.getChildAt(this.index);
                        if (child == null) {
                            return;
                        }
                        View picture = (ImageView) child.findViewById(R.id.pictureIV);
                        if (picture == null) {
                            return;
                        }
                        // Only a picture whose load_image_number tag holds "loaded" is clicked;
                        // otherwise the same index is tried again in 1000 ms.
                        if (picture.getTag(R.integer.load_image_number) != null
                                && picture.getTag(R.integer.load_image_number) instanceof String
                                && ((String) picture.getTag(R.integer.load_image_number)).equals("loaded")) {
                            int width = child.getWidth();
                            if (this.offset == 0) {
                                // Computed once, on the first loaded picture, assuming equal
                                // widths: with initialPosition 2 and width 200 the offset is 600.
                                this.offset = (this.initialPosition + 1) * width;
                            }
                            int containerWidth = this.container.getWidth();
                            int offset = this.offset;
                            // Scrolls only when the picture's right edge would pass the container:
                            // with offset 600, width 200 and container 700, 700 < 800 gives
                            // scrollX = 600 + 220 - 700 = 120.
                            if (containerWidth < offset + width) {
                                int scrollX = offset + (int) (child.getWidth() * 1.1F) - this.container.getWidth();
                                int lastScroll = this.lastScroll;
                                ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollX",
                                        new int[]{this.lastScroll = scrollX - lastScroll + lastScroll});
                                animator.setDuration(800L);
                                animator.start();
                            }
                            // Advances the left edge by one picture width for the next step.
                            this.offset += width;
                            // The tag is set before callOnClick, so the click handler can read it
                            // during that click.
                            picture.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                            picture.callOnClick();
                            this.index++;
                            postHandler = this.handler;
                            delay = 3000L;
                        } else {
                            // Picture not loaded yet, try again shortly
                            postHandler = this.handler;
                            delay = 1000L;
                        }
                    } else {
                        ViewGroup imagesList = (LinearLayout) this.activity.findViewById(R.id.imagesList);
                        // Waits 1000 ms at a time until the strip exists and holds at least
                        // itemCount pictures.
                        if (imagesList == null || imagesList.getChildCount() < this.itemCount) {
                            postHandler = this.handler;
                            delay = 1000L;
                        } else {
                            HorizontalScrollView scrollView = (HorizontalScrollView) this.activity.findViewById(R.id.imagesScrollView);
                            // 17 is View.FOCUS_LEFT, so the strip first jumps to its start before
                            // any animation.
                            scrollView.fullScroll(17);
                            if (this.index > 1) {
                                // Dividing by 0.5F doubles the value: text size 40 at density 2
                                // gives an image width of 160 pixels.
                                int imageWidth = (int) (this.activity.getCityTextSizes()[1] * AGActionBarActivity.displayMetrics.density / 0.5F);
                                int step = (int) this.activity.getResources().getDimension(R.dimen.number_1) + imageWidth;
                                // With an image width of 160 and number_1 of 10 the step is 170,
                                // so index 3 scrolls to 340, or 420 when sidePadding is positive.
                                int scrollX = (this.index - 1) * step;
                                ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollX",
                                        new int[]{AGActionBarActivity.sidePadding > 0 ? scrollX + imageWidth / 2 : scrollX});
                                animator.setDuration(800L);
                                animator.start();
                            }
                            // getChildAt is not null-checked here; a missing child throws, goes to
                            // the catch block and ends the sequence.
                            View picture = (ImageView) imagesList.getChildAt(this.index).findViewById(R.id.pictureIV);
                            picture.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                            picture.callOnClick();
                            this.index++;
                            this.firstRun = false;
                            postHandler = this.handler;
                            delay = 5000L;
                        }
                    }
                } else {
                    // Default delay between grid steps after the first one.
                    delay = 3000L;
                    if (!this.firstRun) {
                        int current = this.index;
                        if (current >= this.itemCount) {
                            return;
                        }
                        // Two pictures per row: index 5 is in row 2, and an odd index takes the
                        // right cell.
                        int row = current / 2;
                        LinearLayout rowLayout = (LinearLayout) viewHolder.imagesTable.getChildAt(row);
                        View cell;
                        // Equivalent to index % 2 for non-negative indexes; only a step into a new
                        // row's left cell scrolls.
                        if ((this.index + 2) % 2 == 0) {
                            cell = rowLayout.getChildAt(0);
                            int rowHeight = rowLayout.getHeight() + (int) this.activity.getResources().getDimension(R.dimen.margin_3);
                            int adapterPosition = this.adapterPosition;
                            // Skips scrolling for the first four pictures of item 0 and the first
                            // two of item 1.
                            if (!(adapterPosition == 0 && this.index < 4) && !(adapterPosition == 1 && this.index < 2)) {
                                this.activity.countriesRecyclerView.smoothScrollBy(0, rowHeight);
                            }
                        } else {
                            cell = rowLayout.getChildAt(1);
                        }
                        if (cell == null) {
                            return;
                        }
                        View picture = (ImageView) cell.findViewById(R.id.pictureIV);
                        if (picture == null) {
                            return;
                        }
                        picture.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                        picture.callOnClick();
                        this.index++;
                        postHandler = this.handler;
                    } else {
                        ViewGroup imagesContainer = viewHolder.imagesTable;
                        // Waits 1000 ms at a time until the table exists, has rows and holds at
                        // least itemCount / 2 rows.
                        if (imagesContainer == null || imagesContainer.getChildCount() <= 0
                                || viewHolder.imagesTable.getChildCount() < this.itemCount / 2) {
                            postHandler = this.handler;
                            delay = 1000L;
                        } else {
                            int row = this.index / 2;
                            this.childHeight = ((LinearLayout) viewHolder.imagesTable.getChildAt(0)).getHeight();
                            float margin = this.activity.getResources().getDimension(R.dimen.margin_3);
                            int rowHeight = this.childHeight + (int) margin;
                            this.childHeight = rowHeight;
                            int adapterPosition = this.adapterPosition;
                            if (!(adapterPosition == 0 && this.index < 4) && !(adapterPosition == 1 && this.index < 2)) {
                                // Example with a row height of 300 (row height plus margin) and
                                // index 6 in row 3 of item 3: scrollBy is 600 and the list scrolls
                                // 600 + 300 + 150 = 1050; items above position 5 count one row
                                // more.
                                int scrollBy = (row - 1) * rowHeight;
                                if (adapterPosition > 5) {
                                    scrollBy = rowHeight * row;
                                }
                                if (row > 1) {
                                    this.activity.countriesRecyclerView.smoothScrollBy(0, scrollBy + rowHeight + rowHeight / 2);
                                } else {
                                    this.activity.countriesRecyclerView.smoothScrollBy(0, rowHeight / 2);
                                }
                            }
                            ViewGroup rowLayout = (LinearLayout) viewHolder.imagesTable.getChildAt(row);
                            View picture = (ImageView) ((this.index + 2) % 2 == 0 ? rowLayout.getChildAt(0)
                                    : rowLayout.getChildAt(1)).findViewById(R.id.pictureIV);
                            if (picture == null) {
                                return;
                            }
                            picture.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                            picture.callOnClick();
                            this.index++;
                            this.firstRun = false;
                            postHandler = this.handler;
                            delay = 5000L;
                        }
                    }
                }
                // Every branch that reaches here has picked a handler and a delay: 1000 ms to
                // retry, 3000 ms between pictures, or 5000 ms after the first picture.
                postHandler.postDelayed(this, delay);
            } else {
                // The item is not laid out yet
                this.handler.postDelayed(this, 500L);
            }
        } catch (Exception e) {
            // No post happens after an exception, so the auto-scroll stops.
            Logger2.error("HotelInfoStartPageActivity", "Exception!!!", e);
        }
    }
}
