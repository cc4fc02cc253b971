/*
 * Remuxes a chat video into an MP4 without re-encoding: a MediaExtractor reads compressed samples
 * from the source, and a MediaMuxer writes them unchanged into the destination. convert creates
 * the chat directory first and always asks remux to require audio. remux maps each source track to
 * a muxer track and applies the audio rule. It then copies samples until the extractor runs dry
 * and releases both objects on success or failure.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a chat video into the chat directory as an MPEG-4 file: the video track and the audio
 * track of the source are copied into a new MP4 container. A video without an audio track is
 * refused ("AudioTrackMissing").
 */
public class VideoConverter {

    /**
     * Converts source into CHAT_DIRECTORY/fileName.
     */
    public void convert(File source, String fileName) throws IOException {
        new File(ChatHistoryActivity.CHAT_DIRECTORY).mkdirs();
        remux(source, new File(ChatHistoryActivity.CHAT_DIRECTORY, fileName), true);
    }

    /**
     * Copies the video and audio tracks of source into an MP4 file at dest.
     */
    public static void remux(File source, File dest, boolean audioRequired) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int trackCount = extractor.getTrackCount();
            // Maps each source track index to its muxer track index, with -1 for any track whose
            // MIME type starts with neither video/ nor audio/.
            int[] targetTracks = new int[trackCount];
            boolean hasAudio = false;
            // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE among the selected
            // tracks. For example, a track that declares 2097152 raises the buffer to 2 MiB.
            int bufferSize = 1024 * 1024;
            muxer = new MediaMuxer(dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                targetTracks[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    hasAudio |= mime.startsWith("audio/");
                    extractor.selectTrack(i);
                    // Tracks have to be added before muxer.start(), and addTrack returns the index
                    // that writeSampleData uses later.
                    targetTracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            // Checked after every track has been scanned and before start, so a refused source
            // never has any samples written.
            if (audioRequired && !hasAudio) {
                throw new IOException("AudioTrackMissing: " + source.getName());
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.offset = 0;
                // readSampleData returns a negative size once no samples remain, and that ends the
                // loop.
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                int track = extractor.getSampleTrackIndex();
                info.presentationTimeUs = extractor.getSampleTime();
                // Of the extractor flags, only the sync flag is carried over, translated to the
                // codec's key-frame flag.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                // Writes only samples whose track was mapped; the extractor advances past every
                // sample either way.
                if (track >= 0 && targetTracks[track] >= 0) {
                    muxer.writeSampleData(targetTracks[track], buffer, info);
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                // An IllegalStateException from release is swallowed, so it cannot replace an
                // exception already thrown from the try block.
                try {
                    muxer.release();
                } catch (IllegalStateException ignored) {
                    // not started
                }
            }
        }
    }
}
