/*
 * Turns a parsed route instruction into an English sentence such as "Turn right on X". decode
 * spells the main code as a verb and, for a non-zero sub code, adds a compass or turn word. It
 * then appends a phrase from makeDirectionPhrase, in which every street name first passes through
 * ruStreetIntoEnStreetText. An unknown main code makes decode return an empty string, while
 * unknown sub or preposition codes only drop their words.
 */
package com.cyrotia.mtg.codec;

import com.cyrotia.mtg.model.mobile.HtmlInstructions;

public class EnDecoderHelper implements IDecoderHelperForLanguage {
  private static final String TAG = "EnDecoderHelper";
  public static IDaHtmlCleaner cleaner = LoggerObtainer.getCleaner();
  public static IDaLogger logger = LoggerObtainer.getLogger();

  private static String en_at(String str) {
    return "at " + ruStreetIntoEnStreetText(str);
  }

  private static String en_on(String str) {
    String name = ruStreetIntoEnStreetText(str);
    return "on " + name;
  }

  private static String en_onto(String str) {
    String text = ruStreetIntoEnStreetText(str);
    return "onto " + text;
  }

  private static String en_tostayon(String str) {
    String text = ruStreetIntoEnStreetText(str);
    return "to stay on " + text;
  }

  private static String en_toward(String str) {
    String text = ruStreetIntoEnStreetText(str);
    return "toward " + text;
  }

  private static String ruStreetIntoEnStreetText(String text) {
    logger.d(TAG, "ruStreetIntoEnStreetText(" + text + ")");
    // The conversions apply innermost first, each taking the previous output, so the logged value
    // is the raw input and transliteration is the last step.
    return LanguageUtils.transliterate(GeoNamesLanguageUtils.streetObjectsRuEnTranslate(
        GeoNamesLanguageUtils.serviceWordsToEn(GeoNamesLanguageUtils.swapStreetNameEn(
            GeoNamesLanguageUtils.ru2EnAndEnOrderForTwoComponentNames(
                GeoNamesLanguageUtils.streetDictionaryEnRuFix(
                    GeoNamesLanguageUtils.serviceWordsToLowerCase(text)))))));
  }

  @Override
  public String makeDirectionPhrase(int prepositionConstructionCode, String address1,
      String address2, int instructionCode, boolean addSpace) {
    logger.d(TAG, "\n --------");
    logger.d(TAG, "makeDirectionPhraseFor: prepositionConstructionCode="
        + prepositionConstructionCode + " address1=[" + address1 + "] address2=[" + address2
        + "] instructionCode=" + instructionCode);
    String result = "";
    // Codes outside 1 to 6, including 0, leave the result empty, and an empty result gets no
    // leading space.
    switch (prepositionConstructionCode) {
      case 1:
        result = en_on(address1);
        break;
      case 2:
        // Main code 1 names the target by the second address; every other main code uses the
        // first.
        if (instructionCode == 1) {
          result = en_toward(address2);
        } else {
          result = en_toward(address1);
        }
        break;
      case 3:
        // Code 3 with addresses A and B yields " on A toward B", each name converted, with the
        // leading space only when addSpace is true.
        result = en_on(address1) + " " + en_toward(address2);
        break;
      case 4:
        result = en_onto(address1);
        break;
      case 5:
        result = en_at(address1);
        break;
      case 6:
        result = en_tostayon(address1);
        break;
    }
    if (!result.isEmpty()) {
      result = (addSpace ? " " : "") + result;
    }
    return result;
  }

  @Override
  public String spellInstructionCode(int code) {
    switch (code) {
      case 1:
        return "Head";
      case 2:
        return "Turn";
      case 3:
        return "Sharp";
      case 4:
        return "Slight";
      case 5:
        return "Continue";
    }
    // Reached only for codes outside 1 to 5; decode catches the exception.
    String errorMessage = "spellInstructionCode: unexpected main code: " + code;
    logger.e(TAG, errorMessage);
    throw new IllegalArgumentException(errorMessage);
  }

  @Override
  public String decode(HtmlInstructions met) {
    int mainCode = met.getInstructionCode();
    try {
      int subCode = met.getDirectionCode();
      String directionCodeString = spellInstructionCode(mainCode) + " ";
      String directionCode =
          subCode != 0 ? (directionCodeString + spellDirectionCode(subCode)) : directionCodeString;
      String directionPhrase = makeDirectionPhrase(met.getPrepositionConstructionCode(),
          met.getAddress1(), met.getAddress2(), mainCode, true);
      // Runs of spaces collapse to one, so a zero sub code, which leaves "Turn " followed by " on
      // X", still reads "Turn on X".
      return (directionCode + directionPhrase).replaceAll("  +", " ");
    } catch (IllegalArgumentException e) {
      logger.e(TAG, e.getMessage(), e);
      e.printStackTrace();
      return "";
    }
  }

  @Override
  public String spellDirectionCode(int directionCode) {
    // Unlisted codes log an error and return an empty string, which decode's space collapsing
    // absorbs.
    switch (directionCode) {
      case 1:
        return "east";
      case 2:
        return "north";
      case 3:
        return "northeast";
      case 4:
        return "south";
      case 5:
        return "southeast";
      case 6:
        return "northwest";
      case 8:
        return "west";
      case 12:
        return "southwest";
      case 32:
        return "right";
      case 48:
        return "left";
      default:
        logger.e(TAG, "spellDirectionCode: unexpected sub code: " + directionCode);
        return "";
    }
  }
}
