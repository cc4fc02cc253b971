package app.video;

import app.state.AppState;

import com.cyrotia.audioguide.ui.activities.chat.VideoConverter;

import java.io.File;

/**
 * Makes the upload copy of a travel-log video: comments/<time>.mp4 in the app's storage, with
 * the video and audio tracks of the original.
 */
public class VideoCompressor {

    /**
     * Returns the path of the written copy.
     */
    public String compress(File source, long time) throws Exception {
        File dir = new File(AppState.getStoragePath() + File.separator + "comments");
        dir.mkdirs();
        File dest = new File(dir, time + ".mp4");
        VideoConverter.remux(source, dest, false);
        return dest.getAbsolutePath();
    }
}
