/*
 * Records an audio comment into a fixed file under the app's external data folder and returns its
 * path to the activity that opened this screen. onCreate builds the path and passes the start and
 * stop buttons to an AudioRecorder. It also sets a listener whose callbacks run an on-screen
 * chronometer and end the activity with a result. Saving returns RESULT_OK with the file path in
 * the "path" extra, and cancelling returns RESULT_CANCELED. The back button stops a running
 * recording instead of simply leaving.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.File;

import audio.AudioRecorder;

public class HotelInfoCommentRecordActivity extends AGActionBarActivity {

    /**
     * Created in onCreate; onBackPressed checks it for null before asking whether it is recording.
     */
    public AudioRecorder recorder;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_comment_record);
        String title = getResources().getString(R.string.hotel_info_comment_title);
        setupToolbar(title);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final View buttonStart = findViewById(R.id.recordStartButton);
        final View buttonStop = findViewById(R.id.recordStopButton);
        final Chronometer chronometer = (Chronometer) findViewById(R.id.chronometer);
        // Builds <external storage>/Android/data/<package name>/comments. mkdirs creates any
        // missing folders, and every recording from this activity uses the same Audio.mp4 name
        // inside that folder.
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().toString());
        sb.append(File.separator);
        sb.append("Android");
        sb.append(File.separator);
        sb.append("data");
        sb.append(File.separator);
        sb.append(getPackageName());
        sb.append(File.separator);
        sb.append("comments");
        String commentsDir = sb.toString();
        new File(commentsDir).mkdirs();
        String audioName = commentsDir + File.separator + "Audio.mp4";
        recorder = new AudioRecorder(this, buttonStart, buttonStop, audioName);
        // The chronometer is shown and started when recording begins. It is stopped and hidden on
        // both cancel and save, before the result is set and the activity finishes.
        recorder.listener = new AudioRecorder.RecorderListener() {
            @Override
            public void onRecordingStarted() {
                chronometer.setVisibility(View.VISIBLE);
                chronometer.start();
            }

            @Override
            public void onCancel() {
                chronometer.stop();
                chronometer.setVisibility(View.GONE);
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }

            @Override
            public void onSave() {
                chronometer.stop();
                chronometer.setVisibility(View.GONE);
                Intent returnIntent = new Intent();
                // the caller stores the recording as a comment
                returnIntent.putExtra("path", audioName);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        };
        
        // The listener is assigned before this call.
        recorder.start();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onBackPressed() {
        // While a recording is running, back stops it; otherwise the activity is finished.
        // super.onBackPressed runs in both cases.
        if (recorder!=null && recorder.recording) {
            recorder.stopRecording();
        } else {
            finish();
        }
        super.onBackPressed();
    }
}
