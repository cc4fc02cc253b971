/*
 * Drives two capture paths of the journal grid. The voice-note path starts the record screen and
 * hands back a result carrying a file path, after which AppData holds an audio comment. The photo
 * path first grants both location permissions, turns on the GPS provider and makes sure
 * LocationTracker.instance exists, then clicks the photo button and expects the photo screen to
 * start. Started intents are read from the application's shadow.
 */
package com.cyrotia.audioguide.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoCommentRecordActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoTakePhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.location.LocationTracker;

/**
 * Journal capture (jobs, hotel guest area II): the journal's photo button, with location allowed and on,
 * opens the photo screen that makes the new comment; a voice note saved on the record screen becomes the
 * journal's new audio comment.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalCaptureTest {

    @Test
    public void aVoiceNoteSavedOnTheRecordScreenBecomesAnAudioComment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HotelInfoPOIGridActivity journal = Robolectric.buildActivity(HotelInfoPOIGridActivity.class).setup().get();
        // A real file is created so that the path returned in the result points to something on
        // disk.
        java.io.File note = java.io.File.createTempFile("Audio", ".mp4");

        journal.setupSoundRecorder(journal);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HotelInfoCommentRecordActivity.class.getName(), opened.getComponent().getClassName());
        // receiveResult delivers RESULT_OK and the path extra back to the journal for the intent
        // it started; handling that result is what makes the comment.
        shadowOf(journal).receiveResult(opened, android.app.Activity.RESULT_OK, new Intent().putExtra("path", note.getPath()));

        Comment made = AppData.getInstance().getJustMadeComment();
        assertNotNull("no comment made", made);
        assertEquals(Comment.CommentMimeType.AUDIO, made.getMimeType());
        // AppData is a singleton, so the comment is cleared for later tests.
        AppData.getInstance().setJustMadeComment(null);
    }

    @Test
    public void thePhotoButtonOpensThePhotoScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // LocationTracker.instance is static and may be left from an earlier test, so it is
        // created only when missing.
        if (LocationTracker.instance == null) {
            LocationTracker.instance = new LocationTracker();
        }
        HotelInfoPOIGridActivity journal = Robolectric.buildActivity(HotelInfoPOIGridActivity.class).setup().get();

        journal.findViewById(R.id.comment_photo_button).performClick();
        // Idling runs what the click posted to the main looper before the started intent is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened", opened);
        assertEquals(HotelInfoTakePhotoActivity.class.getName(), opened.getComponent().getClassName());
    }
}
