/*
 * Inflates a recording card, wires an AudioRecorder to its start and stop images, and turns each
 * finished recording into an audio comment on the map. The recorder's listener drives the UI:
 * onStart picks a new output file and starts the chronometer, onSave stops the timer, hides the
 * card and passes the file to CommentHelper, and onReset hides the whole view. The close image
 * only stops the recorder, so state flows through recorder.outputPath and these callbacks.
 */
package com.cyrotia.audioguide.ui.components;

import util.FileNameSuffixes;

import audio.AudioRecorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import util.PathUtils;

import com.cyrotia.audioguide.data.couch.CommentHelper;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.FastMapHolder;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.io.File;
import java.util.Date;

import app.state.AppState;

public class SoundRecorder extends LinearLayout {

    public ImageView startImage;
    public ImageView stopImage;
    public Chronometer progressChronometer;
    public ImageButton indicatorButton;
    public ImageView closeImage;
    public CardView cardView;
    public AudioRecorder recorder;

    public SoundRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sound_recorder_layout, this);

        // In the layout editor the views are inflated but no fields are bound and no recorder is
        // created.
        if (isInEditMode()) {
            return;
        }

        cardView = (CardView) findViewById(R.id.recorderCardView);
        startImage = (ImageView) findViewById(R.id.recordStartImage);
        stopImage = (ImageView) findViewById(R.id.recordStopImage);
        progressChronometer = (Chronometer) findViewById(R.id.recordProgress);
        indicatorButton = (ImageButton) findViewById(R.id.recordIndicator);
        closeImage = (ImageView) findViewById(R.id.closeSoundRecorder);

        closeImage.setImageResource(R.drawable.ic_cancel_white);

        indicatorButton.setEnabled(false);
        // The context is cast to Activity, so inflating this view from any other kind of context
        // throws ClassCastException.
        recorder = new AudioRecorder((Activity)getContext(), startImage, stopImage, null);
        recorder.listener = new AudioRecorder.RecorderListener() {
            @Override
            public void onStart() {
                Long time = new Date().getTime();
                // Recordings go to a comments folder under the app storage path, and mkdirs
                // creates it on first use.
                String outputFolderPath = PathUtils.joinPath(new StringBuilder().append(AppState.instance.getStoragePath()), File.separator, "comments");
                new File(outputFolderPath).mkdirs();

                // The file name is the current epoch time in milliseconds plus .mp4, so recordings
                // started in different milliseconds get different names.
                String filePath =FileNameSuffixes.buildFilePath(outputFolderPath, File.separator, time + ".mp4");
                recorder.outputPath = filePath;
                // Setting the base to now makes the chronometer count up from 00:00; the indicator
                // stays enabled only until onSave or onReset.
                progressChronometer.setBase(SystemClock.elapsedRealtime());
                progressChronometer.start();
                indicatorButton.setEnabled(true);
            }

            @Override
            public void onSave() {
                progressChronometer.stop();
                indicatorButton.setEnabled(false);
                cardView.setVisibility(View.GONE);
                progressChronometer.setText("00:00");

                String outputPath = recorder.outputPath;
                // A null path means onStart never set one; the card is still hidden but nothing is
                // saved.
                if(outputPath != null) {
                    File myFile = new File(outputPath);

                    FastMapHolder fastMapHolder = FastMapHolder.INSTANCE;

                    ((BitmapDrawable)getResources().getDrawable(R.drawable.mic_144_blue)).getBitmap();
                    // The tracking mode is read before saving and applied again only after a
                    // successful save.
                    TrackingMode trackingMode = fastMapHolder.getMapComponent().getUserLocationTrackingMode();
                    LatLng mapCenter = fastMapHolder.getMapComponent().getMapCenter();
                    // A new LatLng is built from the last known location's coordinates instead of
                    // reusing the AppState object.
                    LatLng currentLocation = AppState.instance.getLastLocation();
                    // the current location is preferred, the map center is the fallback
                    Comment comment = CommentHelper.saveMarker(currentLocation != null ? new LatLng(currentLocation.getLat(), currentLocation.getLng()) : mapCenter, myFile, Comment.CommentMimeType.AUDIO, null);

                    // A null result from saveMarker means the save failed, and the toast text
                    // comes from the map holder's activity resources.
                    if(comment == null){
                        AGActionBarActivity.showToast(fastMapHolder.activity.getResources().getString(R.string.save_comment_failed));
                    } else {
                        fastMapHolder.getMapComponent().setUserLocationTrackingMode(trackingMode);
                    }
                }
            }

            @Override
            public void onReset() {
                // Unlike onSave, which hides only the card, onReset hides this whole view.
                setVisibility(GONE);
                cardView.setVisibility(View.GONE);
                progressChronometer.stop();
                indicatorButton.setEnabled(false);
                progressChronometer.setText("00:00");
            }
        };
        recorder.prepare();

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only calls recorder.stop(true); any hiding of views is left to the
                // listener callbacks.
                if(recorder != null)
                    recorder.stop(true);
            }
        });
    }


    private void setRecordImagesSet(boolean setRecord){
    }
}
