/*
 * Owns the shared TextToSpeech engine and speaks text with it on the music stream. initialize
 * creates the engine, and the engine's onInit callback sets the language and initStatus before
 * dispatching a GuideUtils event through RouteController, also on failure. speakFlush replaces
 * queued speech and speakAdd appends to it; both attach the caller's progress listener and a
 * volume taken from the mute and volume preferences. Until an engine exists, and after a failed
 * initialisation, the speak and stop calls do nothing.
 */
package app.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.cyrotia.audioguide.AGApplication;

import java.util.HashMap;
import java.util.Locale;

import app.imageloader.LanguageUtils;
import app.player.RouteController;
import app.settings.AppPreferences;
import app.state.AppState;
import app.ui.GuideUtils;
import logging.Logger2;

public final class SpeechSynthesizer implements TextToSpeech.OnInitListener {
    /**
     * Status of the TTS engine
     * -1 - means still initilizing
     * 0 is good
     * 1 - No Engine installed on the Android Device
     */
    public static volatile int initStatus = -1;
    public static volatile boolean enabled = false;
    /** whether the engine speaks the language TtsHelper.applyLocale last asked for */
    public static volatile boolean languageReady = false;

    public static final class InstanceHolder {
        /**
         * Each INSTANCE copies the instance field when its holder class loads, so both normally
         * refer to the object built here.
         */
        public static volatile SpeechSynthesizer instance = new SpeechSynthesizer();
        public static final SpeechSynthesizer INSTANCE = instance;
    }

    public static final class Holder {
        public static final SpeechSynthesizer INSTANCE = InstanceHolder.instance;
    }

    public TextToSpeech tts;
    /** the engine's last answer to isLanguageAvailable */
    public int languageAvailability;

    public SpeechSynthesizer() {
    }

    public static void initialize(Context context) {
        SpeechSynthesizer instance = InstanceHolder.instance;

        // With the flag set, any speech is stopped and an existing engine shut down before a new
        // one is built for the engine package named here, so only one engine stays alive. Without
        // the flag, an existing engine is kept and only a missing one is created, using the
        // default engine.
        if (AppState.instance.hasTtsEngine()) {
            instance.stopSpeaking();
            if (instance.tts != null) {
                instance.tts.shutdown();
                instance.tts = null;
            }
            instance.tts = new TextToSpeech(context, instance, "com.google.android.tts");
        } else {
            if (instance.tts == null) {
                instance.tts = new TextToSpeech(context, instance);
            }
        }

        // No engine is installed, so status 1 and a GuideUtils event go out straight away.
        if (instance.tts.getEngines().isEmpty()) {
            initStatus = 1;
            RouteController.getInstance().dispatchEvent(new GuideUtils());
        }
    }

    public final String getVolumeString() {
        // Muted gives "0"; otherwise a level of 90 gives 1 - ln 10 / ln 100 = 0.5, so "0.5".
        if (AppPreferences.instance.isMute()) {
            return "0";
        }

        int volume = AppPreferences.instance.getAudioVolume();
        // capped at 1.0 like the audio player's curve: level 100 would give log(0), i.e. infinity
        float linearVolume = (float) Math.min(1.0, 1 - (Math.log(100 - volume) / Math.log(100)));
        return Float.toString(linearVolume);
    }

    /**
     * Speaks the specified text, replacing anything already queued.
     */
    public void speakFlush(String message, UtteranceProgressListener listener, String utteranceId) {
        if (tts != null) {
            HashMap<String, String> params = new HashMap<>();
            // The parameters send speech to the music stream, tag it with the caller's utterance
            // id for progress callbacks, and set the per-utterance volume.
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, getVolumeString());
            // The progress listener belongs to the whole engine, so it replaces the one given with
            // any earlier call, including for utterances still queued.
            tts.setOnUtteranceProgressListener(listener);
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    public void setLanguageAvailability(int availability) {
        languageAvailability = availability;
    }

    /**
     * True once an engine object exists, which can be before onInit has reported success; onInit
     * clears it again on failure.
     */
    public boolean isReady() {
        return this.tts != null;
    }

    /**
     * This stops playing
     */
    public void stopSpeaking() {
        if (tts != null) {
            tts.stop();
        }
    }

    public void speakAdd(String message, UtteranceProgressListener listener, String utteranceId) {
        if (tts != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, getVolumeString());
            tts.setOnUtteranceProgressListener(listener);
            // QUEUE_ADD appends after utterances already pending instead of dropping them.
            tts.speak(message, TextToSpeech.QUEUE_ADD, params);
        }
    }

    @Override
    public void onInit(int status) {

        RouteController dispatcher = RouteController.getInstance();
        GuideUtils event = new GuideUtils();
        if (status == TextToSpeech.SUCCESS) {
            String appName = AGApplication.instance.getPackageName();
            if (appName != null && !appName.isEmpty()) {
                appName.split(".");
                appName.endsWith("hotels");
            }
            Locale locale = null;
            // The language comes from the destination_language preference when one is stored,
            // otherwise from the device configuration, and falls back to
            // LanguageUtils.DEFAULT_LOCALE if both give null.
            String lang = AppPreferences.instance.prefs.getString("destination_language", null);
            locale = AGApplication.instance.getResources().getConfiguration().locale;
            if (lang != null) {
                locale = LanguageUtils.parseLocale(lang);
            }

            if (locale == null) {
                locale = LanguageUtils.DEFAULT_LOCALE;
            }
            // the engine speaks the chosen destination language from the start
            tts.setLanguage(locale);

            Class<?> appClass = AGApplication.appClass;

            // Status 0 is set only after the language has been applied.
            initStatus = 0;
        } else {
            // Initilization failed.
            Logger2.error("TTS Helper", "TTS Initilization Failed");
            // Dropping the engine makes isReady false and turns later speak and stop calls into
            // no-ops; initStatus keeps its earlier value.
            tts = null;
        }

        // Dispatched on success and failure alike, so listeners learn that initialisation has
        // finished and can check initStatus and isReady.
        dispatcher.dispatchEvent(event);
    }

    public String describeSupportCode(int supportCode) {
        String suppStr;
        // Turns a TextToSpeech language support code into its constant name; any other value is
        // reported with its number, for example "Unknown support code 7".
        switch (supportCode) {
            case TextToSpeech.LANG_AVAILABLE:
                suppStr = "LANG_AVAILABLE";
                break;
            case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                suppStr = "LANG_COUNTRY_AVAILABLE";
                break;
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                suppStr = "LANG_COUNTRY_VAR_AVAILABLE";
                break;
            case TextToSpeech.LANG_MISSING_DATA:
                suppStr = "LANG_MISSING_DATA";
                break;
            case TextToSpeech.LANG_NOT_SUPPORTED:
                suppStr = "LANG_NOT_SUPPORTED";
                break;
            default:
                suppStr = "Unknown support code " + supportCode;
        }
        return suppStr;
    }

    @SuppressLint("NewApi")
    public Locale getCurrentLocale() {
        // Returns null when there is no engine. Otherwise it prefers the locale of the current
        // voice, and falls back to the engine language when there is no voice or the voice lookup
        // throws an Exception.
        Locale vl = null;
        if (tts != null) {
            try {
                if (tts.getVoice() == null) {
                    vl = tts.getLanguage();
                } else {
                    vl = tts.getVoice().getLocale();
                }
            } catch (Exception noSupport) {
                // Device probably doesn't support voices.
                Logger2.error("TTS Helper", "Current TTS Engine doesn't support Voices!!", noSupport);
                vl = tts.getLanguage();
            }
        }
        return vl;
    }
}
