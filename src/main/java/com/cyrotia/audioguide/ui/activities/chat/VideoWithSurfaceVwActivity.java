/*
 * Records a camera clip with the legacy Camera and MediaRecorder APIs. The surface callbacks own
 * the camera: surfaceCreated opens it and starts the preview, and surfaceDestroyed stops any
 * recording and frees it. startRecording unlocks the camera and hands it to a new MediaRecorder.
 * stopRecording stops the recorder and relocks the camera, then either returns the file to the
 * caller or deletes it and re-arms Start. The recording flag makes repeated stops from back,
 * pause, surface loss or the time limit act only once.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotia.audioguide.london.R;

import java.io.File;

/**
 * Records a chat video with the camera into CHAT_DIRECTORY/<justGeneratedRandomString>-original.mp4,
 * showing the camera picture on a SurfaceView. Stop ends the recording with RESULT_OK; back
 * cancels it and deletes the file. Recordings stop by themselves after 3 minutes.
 */
public class VideoWithSurfaceVwActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * 3 × 60 × 1000 = 180000 ms. This value is passed to setMaxDuration, and reaching it fires the
     * info listener that stops the recording and keeps it.
     */
    public static final int MAX_DURATION_MS = 3 * 60 * 1000;

    public String randomString;
    public File outputFile;
    public SurfaceView surfaceView;
    public View startButton;
    public View stopButton;
    public Chronometer chronometer;
    public Camera camera;
    public MediaRecorder recorder;
    /**
     * True only between a successful recorder.start() and the next stopRecording, because it is
     * set after start; a failed prepare or start leaves it false.
     */
    public boolean recording;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_with_surface);
        randomString = getIntent().getStringExtra("justGeneratedRandomString");
        // The output file name is built from this extra, so without it the screen returns
        // RESULT_CANCELED at once.
        if (randomString == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        new File(ChatHistoryActivity.CHAT_DIRECTORY).mkdirs();
        outputFile = new File(ChatHistoryActivity.CHAT_DIRECTORY, randomString + "-original.mp4");
        surfaceView = findViewById(R.id.myVideo);
        startButton = findViewById(R.id.recordStartButton);
        stopButton = findViewById(R.id.recordStopButton);
        chronometer = findViewById(R.id.recordProgress);
        surfaceView.getHolder().addCallback(this);
        // Stop stays disabled until a recording runs. startRecording swaps the two buttons, and
        // the discarding branch of stopRecording swaps them back.
        stopButton.setEnabled(false);
        startButton.setOnClickListener(v -> startRecording());
        stopButton.setOnClickListener(v -> stopRecording(true));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null on a device without a back-facing camera, and
            // startRecording does nothing while camera is null.
            camera = Camera.open();
            if (camera != null) {
                // Rotates the preview by 90 degrees; setOrientationHint(90) in startRecording
                // gives the recorded file the same rotation.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            Log.e("VideoWithSurfaceVw", "camera", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recording is stopped first so that releaseRecorder relocks the camera before
        // releaseCamera frees it; the clip is discarded.
        stopRecording(false);
        releaseCamera();
    }

    public final void startRecording() {
        if (recording || camera == null) {
            return;
        }
        try {
            // MediaRecorder.setCamera needs an unlocked camera, and releaseRecorder locks it again
            // afterwards.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder requires the sources before setProfile, and setProfile before the
            // output file, max duration and prepare; these calls follow that order.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setMaxDuration(MAX_DURATION_MS);
            recorder.setOrientationHint(90);
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            // Reaching the limit keeps the clip, just like pressing Stop.
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording(true);
                }
            });
            recorder.prepare();
            recorder.start();
            recording = true;
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        } catch (Exception e) {
            Log.e("VideoWithSurfaceVw", "record", e);
            // Frees the partly set-up recorder and relocks the camera; recording is still false,
            // so Start can be tried again.
            releaseRecorder();
            com.stfalcon.chatkit.sample.utils.AppUtils.showToast(this, R.string.something_went_wrong, false);
        }
    }

    /**
     * Ends a running recording; keep returns the file to the chat, otherwise it is deleted.
     */
    public final void stopRecording(boolean keep) {
        if (!recording) {
            return;
        }
        // Cleared first, so a second call, for example from onPause after onBackPressed, returns
        // at once.
        recording = false;
        chronometer.stop();
        boolean ok = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // instance after a very short clip; that file is then treated as unusable.
            recorder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        releaseRecorder();
        // Only a kept recording that stopped cleanly is returned, with both the random name and
        // the absolute path in the result.
        if (keep && ok) {
            Intent data = new Intent();
            data.putExtra("justGeneratedRandomString", randomString);
            data.putExtra("videoPath", outputFile.getAbsolutePath());
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // Covers both a discarded recording and one whose stop failed.
            outputFile.delete();
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // Nulling the recorder after release stops releaseRecorder from resetting or releasing
            // it a second time.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Nulling the camera makes startRecording refuse until a new surface opens it again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Any running clip is discarded before the result is set to cancelled.
        stopRecording(false);
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving mid-recording discards the clip instead of keeping a partial file.
        stopRecording(false);
    }
}
