/*
 * Plays one point of interest at a time, either as media tracks through AudioPlayer or as
 * sentences spoken through PlaybackQueue, and keeps a state (FREE, PLAYING, PAUSED) and a mode
 * (MEDIA, TTS, NONE). startPoi stores the POI, announces it and then calls playCurrentPoi, which
 * prefers media over text. Media completion drives playNextTrack until the tracks run out. Speech
 * completion and stopAll end in reset, which frees the player and tells end listeners such as
 * PlaybackController.
 */
package player;

import android.speech.tts.TextToSpeech;
import android.text.Html;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.model.AudioFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.player.RouteController;

import events2.CodeMessageResult;

import app.poi.PoiItem;
import app.settings.AppPreferences;
import speech.SpeechCallback;
import app.tts.PlaybackQueue;
import app.tts.SpeechSynthesizer;
import app.tts.TtsHelper;
import app.ui.GuideUtils;
import logging.Logger2;

/**
 * POI-level playback controller
 */
public final class PoiPlayer implements
        MediaEventDispatcher.CompletionListener,
        PlaybackQueue.OnCompleteListener2,
        MediaEventDispatcher.PreparedListener {

    /**
     * MEDIA or TTS tells togglePauseOrPlay which engine to pause or resume; reset sets NONE.
     */
    public PlaybackMode mode;

    public static PoiPlayer instance = new PoiPlayer();
    public ArrayList<StateChangeListener> stateListeners;
    public PlayerState state;
    public ArrayList<StartListener> startListeners;
    public ArrayList<PlaybackEndListener> endListeners;
    /**
     * Index into currentPoi's audio files. startPoi sets -1 because playNextTrack increments
     * before reading, so its first call plays index 0.
     */
    public int trackIndex;
    public PoiItem currentPoi;

    public PoiPlayer() {
        MediaEventDispatcher dispatcher = MediaEventDispatcher.getInstance();
        if (dispatcher.completionListeners == null) {
            dispatcher.completionListeners = new ArrayList<>();
        }
        dispatcher.completionListeners.add(this);
        MediaEventDispatcher preparedDispatcher = MediaEventDispatcher.getInstance();
        if (preparedDispatcher.preparedListeners == null) {
            preparedDispatcher.preparedListeners = new ArrayList<>();
        }
        preparedDispatcher.preparedListeners.add(this);
        PlaybackQueue queue = PlaybackQueue.Holder.INSTANCE;
        if (queue.finishListeners == null) {
            queue.finishListeners = new ArrayList<>();
        }
        queue.finishListeners.add(this);
        state = PlayerState.FREE;
        mode = PlaybackMode.NONE;
    }

    public boolean isFree() {
        return PlayerState.FREE == state;
    }

    public boolean isPaused() {
        return PlayerState.PAUSED == state;
    }

    @Override
    public void onReady() {
        // Re-enables AudioPlayer after prepare cleared it. In PAUSED state the prepared track is
        // not started, because pause acts only on a playing player.
        AudioPlayer.enabled = true;
        if (!isPaused()) {
            AudioPlayer.instance.resume();
        } else {
            AudioPlayer.instance.pause();
        }
    }

    public void playPoi(PoiItem poi) {
        poi.getTitle();
        // Normal play sets PLAYING first, so onReady starts the media and the text path does not
        // flush speech.
        setState(PlayerState.PLAYING);
        startPoi(poi, false);
    }

    public void startPoi(final PoiItem poi, final boolean longText) {
        poi.getTitle();
        currentPoi = poi;
        trackIndex = -1;
        RouteController.getInstance().dispatchEvent(new CodeMessageResult(0, poi.getId()));
        // notify start listeners
        for (StartListener l : getStartListeners()) {
            l.onStart();
        }
        // When speech is on, a 2000 ms silence is queued, then a one-space utterance whose done
        // callback starts the content, so the content begins only after both.
        if (SpeechSynthesizer.enabled) {
            // short silence before speaking
            TextToSpeech tts = SpeechSynthesizer.Holder.INSTANCE.tts;
            if (tts != null) {
                tts.playSilence(2000, TextToSpeech.QUEUE_ADD, null);
            }
            GuideUtils.normalizeTitle(poi.getTitle());
            TtsHelper.getInstance().speak(" ", 0, new SpeechCallback() {
                @Override
                public void onSpeechDone() {
                    playCurrentPoi(longText);
                }
            }, null);
        } else {
            playCurrentPoi(longText);
        }
    }

    @Override
    public void onComplete2() {
        playNextTrack();
    }

    @Override
    public void onComplete() {
        // PlaybackQueue has finished all sentences, so the POI is done.
        reset();
    }

    public void playNextTrack() {
        trackIndex++;
        if (currentPoi != null) {
            // A POI whose id is "poi" and that has audio keeps trackIndex at 0, so each call
            // prepares its first track again.
            if (currentPoi.getId().equals("poi")
                    && !currentPoi.getAudioFiles().isEmpty()) {
                trackIndex = 0;
            }
        }
        if (currentPoi != null && currentPoi.getAudioFiles().size() > trackIndex) {
            AudioFile audioFile = (AudioFile) currentPoi.getAudioFiles().get(trackIndex);
            try {
                String audioFileUrlValid = audioFile.getUrl();
                // Relative names are looked up in five media maps in this order: city-language,
                // hotel-language, city, hotel, cityads; the first hit is a prefix. For example, if
                // the city-language map gives prefix P for "a.mp3", prepare gets P + "a.mp3". With
                // no hit, the bare name goes to prepare, which tries a local asset and then the
                // base URL.
                if (!audioFileUrlValid.startsWith("http")) {
                    String resourceUrl = AppData.getInstance().getContainer().cityLangMediaUrls.get(audioFileUrlValid);
                    if (resourceUrl == null) {
                        resourceUrl = AppData.getInstance().getContainer().hotelLangMediaUrls
                                .get(audioFileUrlValid);
                    }
                    if (resourceUrl == null) {
                        resourceUrl = AppData.getInstance().getContainer().cityMediaUrls
                                .get(audioFileUrlValid);
                    }
                    if (resourceUrl == null) {
                        resourceUrl = AppData.getInstance().getContainer().hotelMediaUrls
                                .get(audioFileUrlValid);
                    }
                    if (resourceUrl == null) {
                        resourceUrl = AppData.getInstance().getContainer().cityadsMediaUrls
                                .get(audioFileUrlValid);
                    }
                    if (resourceUrl != null) {
                        audioFileUrlValid = resourceUrl + audioFileUrlValid;
                    }
                }
                AudioPlayer.instance.prepare(audioFileUrlValid);
            } catch (IllegalArgumentException | IllegalStateException e) {
                Logger2.error("PoiPlayer", "MediaHandler.INSTANCE.prepareAndPlay(audioFile.getUrl()) " +
                        "in PoiPlayer.playNextMediaTrack() failed for currentTrack=" +
                        trackIndex, e);
            } catch (IOException e) {
                Logger2.error("PoiPlayer", "MediaHandler.INSTANCE.prepareAndPlay(audioFile.getUrl()) " +
                        "in PoiPlayer.playNextMediaTrack() for currentTrack=" +
                        trackIndex, e);
            }
        } else {
            // no more tracks
            reset();
        }
    }

    public void playCurrentPoi(final boolean longText) {
        // With media check
        if (currentPoi.getAudioFiles().size() > 0) {
            mode = PlaybackMode.MEDIA;

            playNextTrack();
        }
        // With TTS
        else if (currentPoi.getBody() != null && !currentPoi.getBody().isEmpty()) {
            mode = PlaybackMode.TTS;
            PlaybackQueue queue = PlaybackQueue.Holder.INSTANCE;
            PoiItem poi = currentPoi;
            queue.flushSpeech();
            String text;
            // The short body text is used unless longText is set or the long_text preference is
            // on. The long form joins body and bodyLong and converts that HTML to plain text,
            // giving an empty string when both are missing.
            if (!longText && !AppPreferences.instance.prefs.getBoolean("long_text", false)) {
                text = poi.getBodyText().toString();
            } else {
                String body = poi.getBody();
                String bodyLong = poi.poi.getBodyLong();
                StringBuffer buffer = new StringBuffer();
                if (body != null) {
                    buffer.append(body);
                }
                if (bodyLong != null) {
                    buffer.append(bodyLong);
                }
                text = (!buffer.toString().equals("") ? Html.fromHtml(buffer.toString()) : "").toString();
            }
            // split at punctuation, except after digits and short capitalized abbreviations
            String[] sentences = GuideUtils.normalizeTitle(text).split("(?<!\\b\\p{Lu}\\w{1,2}|\\d)[\\,\\\u3001\\.\u3002\\?\\!]");
            // For example, the split above turns "Mr. Lee came. Then rain" into "Mr. Lee came" and
            // " Then rain", because the dot after "Mr" follows a capital and one letter; the
            // matched marks themselves are dropped.
            queue.sentences.clear();
            for (String sentence : sentences) {
                queue.sentences.add(sentence);
            }
            // Speech starts at sentence 0. If the player is PAUSED, the speech just queued is
            // flushed at once, and the sentence list stays in place for a later resume.
            queue.index = 0;
            queue.playNext();
            if (isPaused()) {
                PlaybackQueue.Holder.INSTANCE.flushSpeech();
            }
        }
    }

    public void playNextQueued() {
        // Instructions are spoken only when no POI is active. Precondition: pending is non-empty,
        // since both callers either check it or have just added an item.
        if (!isFree()) {
            return;
        }
        PlaybackQueue queue = PlaybackQueue.Holder.INSTANCE;
        String text = PlayerQueue.getInstance().pending.poll().text;
        TtsHelper.getInstance().speak(text, 0, queue.playbackListener, "#instruction");
    }

    public void stopAll() {
        // Media is paused, queued speech flushed and sentences dropped before reset notifies end
        // listeners, so PlaybackController can move on to the next item.
        if (AudioPlayer.instance.isPlaying()) {
            AudioPlayer.instance.pause();
        }
        PlaybackQueue queue = PlaybackQueue.Holder.INSTANCE;
        queue.flushSpeech();
        queue.sentences.clear();
        reset();
    }

    public void reset() {
        // Runs at every end: last track, last sentence or stopAll. Listeners see FREE and a null
        // currentPoi when notified.
        mode = PlaybackMode.NONE;
        currentPoi = null;
        setState(PlayerState.FREE);
        if (endListeners == null) {
            endListeners = new ArrayList<>();
        }
        for (PlaybackEndListener l : endListeners) {
            l.onPlaybackEnd();
        }
    }

    public boolean isPlaying() {
        return PlayerState.PLAYING == state;
    }

    public void togglePauseOrPlay() {
        // PAUSED resumes and PLAYING pauses the engine named by mode; FREE replays currentPoi if
        // one is still set.
        switch (state) {
            case PAUSED:
                setState(PlayerState.PLAYING);
                if (mode == PlaybackMode.TTS) {
                    PlaybackQueue.Holder.INSTANCE.playNext();
                } else if (mode == PlaybackMode.MEDIA) {
                    AudioPlayer.instance.resume();
                }
                break;
            case PLAYING:
                setState(PlayerState.PAUSED);
                if (mode == PlaybackMode.TTS) {
                    PlaybackQueue.Holder.INSTANCE.flushSpeech();
                } else if (mode == PlaybackMode.MEDIA) {
                    AudioPlayer.instance.pause();
                }
                break;
            case FREE:
                if (currentPoi != null) {
                    currentPoi.getTitle();
                    playPoi(currentPoi);
                }
                break;
            default:
                Logger2.warn("PoiPlayer", "togglePauseOrPlayCurrentPoi(): UNEXPECTED PoiPlayer STATE!!!: " + state);
        }
    }

    public void togglePause() {
        // Only pauses: from PLAYING it pauses, from FREE it reaches the FREE branch above, and
        // from PAUSED it does nothing.
        if (!isPaused()) {
            togglePauseOrPlay();
        }
    }

    public void setState(PlayerState newState) {
        this.state = newState;
        for (StateChangeListener l : getStateListeners()) {
            l.onStateChanged();
        }
    }

    public List<StateChangeListener> getStateListeners() {
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
        }
        return stateListeners;
    }

    public List<StartListener> getStartListeners() {
        if (startListeners == null) {
            startListeners = new ArrayList<>();
        }
        return startListeners;
    }

    public interface PlaybackEndListener {
        void onPlaybackEnd();
    }

    public interface StartListener {
        void onStart();
    }

    public interface StateChangeListener {
        void onStateChanged();
    }

    public enum PlayerState {
        PLAYING, FREE, PAUSED
    }

    public enum PlaybackMode {
        TTS, MEDIA, NONE
    }
}
