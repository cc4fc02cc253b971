/*
 * Wraps a shared speech synthesizer: text is split at punctuation into chunks, each queued as a
 * separate utterance whose id is the caller's tag, the separator and the chunk index. A
 * ChunkListener turns engine callbacks into PlaybackListener calls carrying the tag, and signals
 * the end when the last chunk's id finishes. applyLocale selects the engine language and records
 * in SpeechSynthesizer.languageReady whether speech can proceed.
 */
package app.tts;

import android.speech.tts.UtteranceProgressListener;

import app.imageloader.BitmapDecoder;
import app.imageloader.LanguageUtils;
import logging.Logger2;
import app.state.AppState;

import java.util.Locale;

/**
 * Singleton wrapper around the TTS engine.
 * It splits the passed text into 'text chunks' and queues them on the engine as separate
 * utterances, reporting the progress through a {@link PlaybackListener}.
 */
public final class TtsHelper {

    /** separator between the utterance preamble and the chunk index */
    private static final String DEF_UTTERANCE_PREAMBLE = "##############";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object; the engine field starts null and must be set before speaking or applying a locale.
     */
    public static volatile TtsHelper instance;
    /** singleton's tts engine */
    public SpeechSynthesizer engine;

    /**
     * retrieve singleton instance
     */
    public static TtsHelper getInstance() {
        if (instance == null) {
            synchronized (TtsHelper.class) {
                if (instance == null) {
                    instance = new TtsHelper();
                }
            }
        }
        return instance;
    }

    public final TextChunk buildChunks(String text, int startingIndex, PlaybackListener callback, String utterancePreamble) {
        // Splits on , 、 . 。 ? ! unless the mark follows a digit or a word-start capital plus one
        // or two word characters: "Hello, Mr. Smith. Bye" gives "Hello", " Mr. Smith", " Bye", and
        // "3.5" stays whole. The marks are removed and trailing empty pieces are dropped.
        String pattern = "(?<!\\b\\p{Lu}\\w{1,2}|\\d)[\\,\\\u3001\\.\u3002\\?\\!]"; //split points: [,、.。?!]
        String[] chunks = text.split(pattern);
        // Index of the last chunk; the start offset is clamped into 0..docLength, so with three
        // chunks an offset of 7 becomes 2, and empty text still yields one empty chunk.
        int docLength = chunks.length -1;
        if (startingIndex < 0) startingIndex = 0;
        if (startingIndex > docLength) startingIndex = docLength;
        // id of the last chunk, used to detect the end of the text
        String utterance = utterancePreamble + DEF_UTTERANCE_PREAMBLE + docLength;
        ChunkListener listener = new ChunkListener(callback, utterancePreamble, utterance);
        TextChunk textChunk = new TextChunk(chunks, listener, startingIndex, utterancePreamble);
        return textChunk;
    }

    /**
     * A null locale falls back to the default. If the engine already uses the locale, or
     * setLanguage returns anything except -1 or -2, the language is marked ready; a negative
     * availability returns early and leaves the flag unchanged, while -1, -2 or a missing tts
     * object mark it not ready.
     */
    public final void applyLocale(Locale loc) {
        SpeechSynthesizer synthesizer = engine;
        if (loc == null) {
            loc = LanguageUtils.DEFAULT_LOCALE;
        }
        if (synthesizer.tts != null) {
            Locale current = synthesizer.getCurrentLocale();
            if (current != null && current.equals(loc)) {
                SpeechSynthesizer.languageReady = true;
                return;
            }
            AppState state = AppState.instance;
            BitmapDecoder.isEmpty(state.availableVoices);
            int availability = synthesizer.tts.isLanguageAvailable(loc);
            synthesizer.setLanguageAvailability(availability);
            if (availability < 0) {
                synthesizer.tts.getDefaultEngine();
                return;
            }
            // Any non-zero result is logged with a reason; a code outside the switch is logged as
            // unknown, e.g. 1 gives "unknown reason with code [1]", yet it still counts as ready
            // below.
            int result = synthesizer.tts.setLanguage(loc);
            if (result != 0) {
                StringBuilder builder = new StringBuilder("TTS locale ").append(loc.getLanguage()).append("_")
                        .append(loc.getCountry()).append(" initialisation failed due to ");
                String reason;
                switch (result) {
                    case -9:
                        reason = "a failure caused by an unfinished download of the voice data";
                        break;
                    case -8:
                        reason = "a failure caused by an invalid request";
                        break;
                    case -7:
                        reason = "a failure caused by network timeout";
                        break;
                    case -4:
                        reason = "a TTS service failure";
                        break;
                    case -2:
                        reason = "there is no support for the language (or TTS engine is yet not ready)";
                        break;
                    case -1:
                        reason = "a generic TTS operation failure or because of there is no necessary TTS data";
                        break;
                    default:
                        builder.append("unknown reason with code [");
                        builder.append(result);
                        reason = "]";
                        break;
                }
                Logger2.warn("TTS Helper", builder.append(reason).toString());
            }
            if (result != -1 && result != -2) {
                synthesizer.getCurrentLocale().toString();
                SpeechSynthesizer.languageReady = true;
                return;
            }
        }
        SpeechSynthesizer.languageReady = false;
    }

    /**
     * applyLocale for a language code such as "de".
     */
    public final void setLanguage(String language) {
        applyLocale(LanguageUtils.toLocale(language));
    }

    /**
     * Queues the chunks from the clamped start to the end and returns the total chunk count, not
     * the number queued: three chunks from offset 1 queue the ids tag+separator+1 and
     * tag+separator+2 and return 3.
     */
    public final int speak(String text, int offset, PlaybackListener callback, String utterancePreamble) {
        TextChunk chunk = buildChunks(text, offset, callback, utterancePreamble);
        for (int i = chunk.start; i < chunk.chunks.length; i++) {
            // utterance id: preamble + separator + chunk index
            String utterance = chunk.tag + DEF_UTTERANCE_PREAMBLE + i;
            engine.speakAdd(chunk.chunks[i], chunk.listener, utterance);
        }
        return chunk.chunks.length;
    }

    public final class TextChunk {
        public String[] chunks;
        public UtteranceProgressListener listener;
        public int start;
        public String tag;

        public TextChunk(String[] chunks, UtteranceProgressListener listener, int start, String tag) {
            this.chunks = chunks;
            this.listener = listener;
            this.start = start;
            this.tag = tag;
        }
    }

    /**
     * Each finished chunk calls onSpeak with the tag, the chunk whose id equals doneId also calls
     * onStop, and each started chunk calls onSpeakQueued; nothing is called when the callback is
     * null.
     */
    public final class ChunkListener extends UtteranceProgressListener {
        public PlaybackListener callback;
        public String tag;
        public String doneId;

        public ChunkListener(PlaybackListener callback, String tag, String doneId) {
            this.callback = callback;
            this.tag = tag;
            this.doneId = doneId;
        }

        /**
         * Reads the number after the last separator run, e.g. "x##############12" gives 12; an id
         * without the separator gives 0, and a non-numeric tail throws NumberFormatException.
         */
        public final int parseIndex(String utteranceId) {
            int index = utteranceId.lastIndexOf(DEF_UTTERANCE_PREAMBLE);
            if (index < 0) return 0;
            index += DEF_UTTERANCE_PREAMBLE.length();
            return Integer.parseInt(utteranceId.substring(index));
        }

        @Override
        public final void onDone(String utteranceId) {
            if (callback != null) {
                parseIndex(utteranceId);
                callback.onSpeak(this.tag);
                if (utteranceId.equals(doneId)) {
                    callback.onStop();
                }
            }
        }

        @Override
        public final void onError(String utteranceId) {
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        public final void onStart(String utteranceId) {
            if (callback != null) {
                parseIndex(utteranceId);
                callback.onSpeakQueued(this.tag);
            }
        }
    }
}
