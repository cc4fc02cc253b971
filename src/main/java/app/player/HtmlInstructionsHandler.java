/*
 * Turns the HTML instructions of a directions step into spoken text and queues it on the shared
 * PlayerQueue. Text comes first from the destination's language, then from English, and last from
 * the raw HTML body. Steps without instructions are dropped.
 */
package app.player;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.mtg.codec.LanguageCode;
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.mtg.model.mobile.HtmlInstructions;

import events.Callback;
import events2.DirectionsStepResult;
import events.RouteEvent;
import logging.Logger;
import player.PlayerQueue;
import player.QueueItem;

import java.util.Objects;

public final class HtmlInstructionsHandler implements Callback {

    @Override
    public final void onEvent(RouteEvent event) {
        DirectionsStepResult event2 = (DirectionsStepResult) event;
        HtmlInstructions info = event2.step.getHtmlInstructions();
        Objects.toString(info);
        if (info != null) {
            String narration = null;
            if (info.isParsed()) {
                try {
                    // The destination's language name is resolved through Language.valueOf; an
                    // unknown name or any other failure falls back to English.
                    narration = info.makeText(Language.valueOf(AppData.getInstance().getDestination().getLanguage()).getLanguageCode());
                } catch (Exception e) {
                    narration = info.makeText(Language.en.getLanguageCode());
                }
            } else {
            	Logger.warn("PlayerController", "NOT PARSED HtmlInstructions DETECTED: " + info.getBody());
            }

            // This catches both unparsed instructions and a makeText call that returned null.
            if (narration == null) {
            	Logger.warn("PlayerController", "HtmlInstructions makeText failed: " + info.toString());
                narration = info.makeText(LanguageCode.EN);
            }
            {
                // If English text is also unavailable, the raw body is spoken, so a non-null
                // HtmlInstructions always queues something.
                if (narration == null)
                    narration = info.getBody();
                // spoken like the other instructions, once the player is free
                PlayerQueue.getInstance().enqueue(new QueueItem(narration));
            }

        }
    }

}
