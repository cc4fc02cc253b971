/*
 * Drives one microphone recording at a time from two views. A click on the start view runs
 * startRecording, which builds, prepares and starts a MediaRecorder and then enables only the stop
 * view. A click on the stop view runs stop(true). Stopping frees the recorder through stopRecorder
 * and then either reports the saved file or goes through cancelled, which deletes the file,
 * restores the views and sends the cancel callbacks. The recording flag gates both paths, so extra
 * clicks are ignored.
 */
package audio;

import android.app.Activity;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.View;

import java.io.File;

/**
 * Records the microphone into outputPath (AAC in an MPEG-4 file) driven by a start view and a
 * stop view. The listener is told when recording starts (it may set outputPath then), when it is
 * saved and when it is cancelled; release(true) cancels and deletes the unfinished file.
 */
public class AudioRecorder {

    /**
     * Callbacks of a recording; every one is optional.
     */
    public abstract static class RecorderListener {
        public void onStart() { }

        public void onStarted() { }

        public void onRecordingStarted() { }

        public void onSave() { }

        public void onSaved() { }

        public void onFinished() { }

        public void onCancel() { }

        public void onCancelled() { }

        public void onReset() { }
    }

    public final Activity activity;
    public final View startView;
    public final View stopView;
    public String outputPath;
    public RecorderListener listener;
    /**
     * Set only after the recorder has started; startRecording, stop and release read it to ignore
     * calls that do not fit the current state.
     */
    public volatile boolean recording;
    /**
     * When false, startRecording does nothing; setRecordingActive keeps the start view's enabled
     * state in line with it.
     */
    public boolean active = true;
    public MediaRecorder mediaRecorder;

    public AudioRecorder(Activity activity, View startView, View stopView, String outputPath) {
        this.activity = activity;
        this.startView = startView;
        this.stopView = stopView;
        this.outputPath = outputPath;
    }

    /**
     * Wires the start and stop views.
     */
    public void initialize() {
        if (startView != null) {
            startView.setOnClickListener(v -> startRecording());
        }
        if (stopView != null) {
            stopView.setOnClickListener(v -> stop(true));
            // Starts disabled, since there is nothing to stop until startRecording enables it.
            stopView.setEnabled(false);
        }
    }

    public void prepare() {
        initialize();
    }

    public void start() {
        initialize();
    }

    public void setRecordingActive(boolean active) {
        this.active = active;
        // Switching off during a recording cancels it, so the unfinished file is deleted and the
        // listener gets the cancel callbacks.
        if (!active && recording) {
            release(true);
        }
        if (startView != null) {
            startView.setEnabled(active);
        }
    }

    public void startRecording() {
        if (recording || !active) {
            return;
        }
        if (listener != null) {
            listener.onStart();
            listener.onStarted();
        }
        // Checked after the start callbacks, so a listener can still supply the path in onStart.
        if (outputPath == null) {
            Log.e("AudioRecorder", "no output path");
            return;
        }
        try {
            File parent = new File(outputPath).getParentFile();
            if (parent != null) {
                // The result is not checked; a folder that cannot be made shows up as an exception
                // from the recorder, caught below.
                parent.mkdirs();
            }
            MediaRecorder r = new MediaRecorder();
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(outputPath);
            r.prepare();
            r.start();
            // The field and flag are set only once start succeeded, so a failure leaves nothing
            // for stopRecorder to stop.
            mediaRecorder = r;
            recording = true;
            if (startView != null) {
                startView.setEnabled(false);
            }
            if (stopView != null) {
                stopView.setEnabled(true);
            }
            if (listener != null) {
                listener.onRecordingStarted();
            }
        } catch (Exception e) {
            Log.e("AudioRecorder", "cannot start recording", e);
            // With recording still false, this only runs cancelled: the partial file is removed
            // and the views and listener are reset.
            release(true);
        }
    }

    /**
     * Ends a running recording; save keeps the file and reports it, otherwise it is cancelled.
     */
    public void stop(boolean save) {
        if (!recording) {
            return;
        }
        boolean ok = stopRecorder();
        // A recorder that threw on stop, with nothing recorded, is treated as cancelled even when
        // save was asked for.
        if (save && ok) {
            if (startView != null) {
                startView.setEnabled(true);
            }
            if (stopView != null) {
                stopView.setEnabled(false);
            }
            if (listener != null) {
                listener.onSave();
                listener.onSaved();
                listener.onFinished();
            }
        } else {
            cancelled();
        }
    }

    public void stopRecording() {
        stop(true);
    }

    /**
     * Frees the recorder; cancel drops an unfinished recording and tells the listener.
     */
    public void release(boolean cancel) {
        if (recording) {
            stopRecorder();
        }
        if (cancel) {
            cancelled();
        }
    }

    private boolean stopRecorder() {
        boolean ok = true;
        recording = false;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when nothing was recorded
                ok = false;
            }
            // Released whether or not stop threw, and the field is cleared so the same recorder is
            // not released again.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        return ok;
    }

    private void cancelled() {
        if (outputPath != null) {
            new File(outputPath).delete();
        }
        if (startView != null) {
            startView.setEnabled(true);
        }
        if (stopView != null) {
            stopView.setEnabled(false);
        }
        if (listener != null) {
            listener.onCancel();
            listener.onCancelled();
            listener.onReset();
        }
    }
}
