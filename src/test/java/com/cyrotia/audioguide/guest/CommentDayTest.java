/*
 * Checks when a just-made comment counts as expired on a day's comments grid, and how the journal
 * grid reacts to one. The activities are built but never created. The hand-off goes through the
 * AppData singleton's just-made comment: a test sets it, runs a polling runnable on its own
 * thread, then reads the grid's fields, the started intent or the cleared comment. tearDown clears
 * the singleton so that one test's comment is never picked up by the next.
 */
package com.cyrotia.audioguide.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.ui.activities.hotels.CommentPollingRunnable;
import com.cyrotia.audioguide.ui.activities.hotels.GridCommentPollingRunnable;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOICommentsGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIGridActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Journal comments (jobs, hotel guest area II): a comment made while a day's comments grid is open belongs
 * to that day only while the day is today; a day before today has expired. A comment made from the journal
 * grid opens its day's comments grid at the end, where the new comment stands.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentDayTest {

    /**
     * 24 × 60 × 60 × 1000 = 86 400 000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void tearDown() {
        AppData.getInstance().setJustMadeComment(null);
    }

    @Test
    public void aDayBeforeTodayHasExpiredTodayAndLaterHaveNot() {
        HotelInfoPOICommentsGridActivity grid = Robolectric.buildActivity(HotelInfoPOICommentsGridActivity.class).get();
        long now = System.currentTimeMillis();

        // UTC has no daylight-saving shift, so now - DAY always falls on the previous UTC calendar
        // day at any time of day, and the result does not depend on when the test runs.
        assertTrue(grid.isExpired(UserDb.getDateInUTC(now - DAY)));
        assertTrue(grid.isExpired(UserDb.getDateInUTC(now - 30 * DAY)));
        assertFalse(grid.isExpired(UserDb.getDateInUTC(now)));
        assertFalse(grid.isExpired(UserDb.getDateInUTC(now + DAY)));
    }

    @Test
    public void aCommentMadeWhileYesterdaysGridIsOpenMarksItExpired() throws Exception {
        HotelInfoPOICommentsGridActivity grid = Robolectric.buildActivity(HotelInfoPOICommentsGridActivity.class).get();
        long now = System.currentTimeMillis();
        // The grid shows yesterday while the comment is dated now, so the poll sees a comment
        // outside the open day.
        grid.userPoiDate = now - DAY;
        AppData.getInstance().setJustMadeComment(comment("c-yesterday", now));

        // expired is read right after the join, with no main-looper idle in between.
        poll(new CommentPollingRunnable(grid));

        assertTrue(grid.expired);
    }

    @Test
    public void aCommentMadeWhileTodaysGridIsOpenIsNotExpired() throws Exception {
        HotelInfoPOICommentsGridActivity grid = Robolectric.buildActivity(HotelInfoPOICommentsGridActivity.class).get();
        long now = System.currentTimeMillis();
        grid.userPoiDate = now;
        AppData.getInstance().setJustMadeComment(comment("c-today", now));

        poll(new CommentPollingRunnable(grid));

        assertFalse(grid.expired);
    }

    @Test
    public void aCommentMadeFromTheJournalOpensItsDaysGridAtTheEnd() throws Exception {
        HotelInfoPOIGridActivity journal = Robolectric.buildActivity(HotelInfoPOIGridActivity.class).get();
        long made = System.currentTimeMillis();
        AppData.getInstance().setJustMadeComment(comment("c-new", made));

        poll(new GridCommentPollingRunnable(journal));
        // The journal's poll sends its result back to the main looper, so the looper is idled
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(journal).getNextStartedActivity();
        assertEquals(HotelInfoPOICommentsGridActivity.class.getName(), opened.getComponent().getClassName());
        // userPoiDate is the UTC day value of the comment's date, compared as a long; 0 is the
        // fallback if the extra is missing.
        assertEquals(UserDb.getDateInUTC(made).longValue(), opened.getLongExtra("userPoiDate", 0));
        assertTrue(opened.getBooleanExtra("scrollToEnd", false));
        // found once: the next poll does not open it again
        assertNull(AppData.getInstance().getJustMadeComment());
    }

    @Test
    public void aFailedCaptureOpensNothing() throws Exception {
        HotelInfoPOIGridActivity journal = Robolectric.buildActivity(HotelInfoPOIGridActivity.class).get();
        // A comment whose id is "error" must open nothing, yet it must still be taken out of
        // AppData.
        AppData.getInstance().setJustMadeComment(comment("error", System.currentTimeMillis()));

        poll(new GridCommentPollingRunnable(journal));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(journal).getNextStartedActivity());
        assertNull(AppData.getInstance().getJustMadeComment());
    }

    private static Comment comment(String id, long date) {
        Comment c = new Comment();
        c.setId(id);
        c.setDate(date);
        return c;
    }

    /** The grids run their polls on a background thread (an executor); results come back to the main looper. */
    private static void poll(Runnable poller) throws InterruptedException {
        // Runs the poller on a plain thread rather than the grids' executor; join returns after at
        // most 10 s whether or not the poller has finished.
        Thread t = new Thread(poller);
        t.start();
        t.join(10000);
    }
}
