/*
 * Checks that one turn instruction becomes text in the guide's language, with English as the
 * fallback for a language that has no decoder of its own and for null. It also checks that an
 * unrecognised first constructor value gives an empty string, and that street names are
 * transliterated from Cyrillic to Latin (English and German spellings) and back. The tests share
 * one immutable instruction and call only pure methods, so they can run in any order.
 */
package com.cyrotia.mtg.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyrotia.mtg.model.mobile.HtmlInstructions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Spoken turn instructions: the decoder is chosen by the guide's language, English for the rest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app's own Application class is not part of these jobs
public class HtmlInstructionsCodecTest {

    /**
     * The street name is given in Cyrillic. The English and German texts are expected to carry its
     * Latin spelling, and the Russian text keeps the original.
     */
    private static final HtmlInstructions TURN_RIGHT_ONTO_ARBAT = new HtmlInstructions(2, 32, 4, "Арбат", null, null);

    @Test
    public void instructionIsSpokenInTheGuideLanguage() {
        String en = TURN_RIGHT_ONTO_ARBAT.makeText(LanguageCode.EN);
        assertEquals("Turn right onto Arbat", en);
        String ru = TURN_RIGHT_ONTO_ARBAT.makeText(LanguageCode.RU);
        assertTrue(ru, ru.contains("направо") && ru.contains("Арбат"));
        String de = TURN_RIGHT_ONTO_ARBAT.makeText(LanguageCode.DE);
        assertTrue(de, de.contains("rechts") && de.contains("Arbat"));
        // French has no decoder of its own, so its text must equal the English one exactly, and so
        // must the text for a null language.
        assertEquals(en, TURN_RIGHT_ONTO_ARBAT.makeText(LanguageCode.FR));
        assertEquals(en, TURN_RIGHT_ONTO_ARBAT.makeText(null));
    }

    @Test
    public void unknownInstructionCodeGivesNoText() {
        // The arguments match the shared instruction except the first, which is 9 instead of 2.
        // The result is the empty string, not null and not an exception.
        assertEquals("", new HtmlInstructions(9, 32, 4, "Арбат", null, null).makeText(LanguageCode.EN));
    }

    @Test
    public void streetNamesAreTransliteratedBothWays() {
        assertEquals("Zhukovka", LanguageUtils.transliterate("Жуковка"));
        assertEquals("Schukowka", LanguageUtils.transliterate_De("Жуковка"));
        assertEquals("Жуковка", LanguageUtils.deTransliterateIntoRu("Zhukovka"));
        // Digits and spaces pass through the reverse transliteration unchanged.
        assertEquals("Кутузовский 5", LanguageUtils.deTransliterateIntoRu("Kutuzovskiy 5"));
        assertEquals("Тверская", LanguageUtils.deTransliterateIntoRu("Tverskaya"));
        // Text already in Cyrillic is returned as it is.
        assertEquals("Арбат", LanguageUtils.deTransliterateIntoRu("Арбат"));
    }
}
