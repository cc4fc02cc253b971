package app.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.Logger2;

/**
 * VideoView that also plays a video handed over as a stream (from the data archive): the stream
 * is copied to a cache file, which is played.
 */
public class PlayableVideoView extends VideoView {

    public PlayableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Plays the stream when there is one, otherwise the path or URL.
     */
    public void setVideoStream(InputStream stream, String url) {
        if (stream == null) {
            if (url != null) {
                setVideoPath(url);
            }
            return;
        }
        File file = new File(getContext().getCacheDir(), "playable_video_" + getId() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                stream.close();
            }
            setVideoPath(file.getPath());
        } catch (IOException e) {
            Logger2.error("PlayableVideoView", "copying the video stream failed", e);
            if (url != null) {
                setVideoPath(url);
            }
        }
    }

    public void setVideoSource(InputStream stream, String path) {
        setVideoStream(stream, path);
    }
}
