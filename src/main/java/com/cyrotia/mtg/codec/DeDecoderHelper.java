/*
 * Turns a parsed route instruction into a German sentence. decode spells the main instruction code
 * as a German verb phrase. When the sub code is non-zero it adds a compass or turn word. It then
 * appends a prepositional phrase that makeDirectionPhrase builds from one or two street names,
 * each first passed through toDe. An unknown main code makes decode return an empty string, while
 * unknown sub or preposition codes only drop their words.
 */
package com.cyrotia.mtg.codec;

import com.cyrotia.mtg.model.mobile.HtmlInstructions;

public class DeDecoderHelper implements IDecoderHelperForLanguage {
  private static final String TAG = "DeDecoderHelper";
  public static IDaHtmlCleaner cleaner = LoggerObtainer.getCleaner();
  public static IDaLogger logger = LoggerObtainer.getLogger();

  private static String de_auf_ab(String text) {
    return "auf " + toDe(text) + " ab";
  }

  private static String de_on(String text) {
    String textDe = toDe(text);
    // The water check runs on the already converted name, so a waterway reads "X entlang" and
    // anything else reads "durch X".
    return de_isWater(textDe) ? textDe + " entlang" : "durch " + textDe;
  }

  private static String de_richtung(String text) {
    return "Richtung " + toDe(text);
  }

  private static String de_richtung_ab(String text) {
    return "Richtung " + toDe(text) + " ab";
  }

  private static String de_tostayon(String value) {
    return "###[to stay on]######################################## " + value;
  }

  @Override
  public String makeDirectionPhrase(int preposition, String address1, String address2,
      int mainCode, boolean addSpace) {
    logger.d(TAG, "\n --------");
    logger.d(TAG, "deMakeDirectionPhraseFor: value=" + preposition + " address1=[" + address1
        + "] address2=[" + address2 + "] instructionCode=" + mainCode);
    String result = "";
    // Codes not matched below leave the result empty, and an empty result gets no leading space.
    switch (preposition) {
      case 0:
        // Code 0 adds only the particle "ab", and only for main codes 2, 3 and 4.
        if (mainCode == 4 || mainCode == 2 || mainCode == 3) {
          result = "ab";
        }
        break;
      case 1:
        result = de_on(address1);
        break;
      case 2:
        // Main code 1 names the second address after "Richtung"; every other main code uses the
        // first address and a trailing "ab".
        if (mainCode == 1) {
          result = de_richtung(address2);
        } else {
          result = de_richtung_ab(address1);
        }
        break;
      case 3:
        result = de_on(address1) + " " + de_richtung(address2);
        break;
      case 4:
        // With main code 5 this gives the same phrase as code 1; any other main code continues
        // into case 5 and produces "auf X ab".
        if (mainCode == 5) {
          result = de_on(address1);
          break;
        }
      case 5:
        result = de_auf_ab(address1);
        break;
      case 6:
        result = de_tostayon(address1);
        break;
    }
    if (!result.isEmpty()) {
      result = (addSpace ? " " : "") + result;
    }
    return result;
  }

  @Override
  public String spellInstructionCode(int code) {
    // dice falls in 0..3999, so code 1 picks "Gehen" or "Folgen" with roughly equal odds: random
    // 0.3 gives dice 1200 and "Gehen Sie nach".
    double random = Math.random();
    int dice = (int) (4000 * random);
    String result;
    switch (code) {
      case 1:
        result = dice < 2000 ? "Gehen" : "Folgen";
        return result + " Sie nach";
      case 2:
      case 3:
        return "Biegen Sie";
      case 4:
        return "Biegen Sie leicht";
      case 5:
        return "Gehen Sie Weiter";
    }
    // Reached only for codes outside 1 to 5; decode catches the thrown exception.
    String errorMessage = "spellInstructionCode: unexpected main code: " + code;
    logger.e(TAG, errorMessage);
    throw new IllegalArgumentException(errorMessage);
  }

  private static boolean de_isWater(String normalize) {
    // Matching ignores case through the lowercased copy; " kai" must end the name, while the other
    // markers may appear anywhere.
    String value = normalize.toLowerCase();
    return value.endsWith(" kai") || value.contains("набережная") || value.contains("канал")
        || value.contains("канавка") || value.contains("kanal") || value.contains("fluss");
  }

  private static String toDe(String text) {
    logger.d(TAG, "toDe(" + text + ")");
    // The conversions apply innermost first, each taking the previous step's output, so reordering
    // them changes which form of the name each step sees; the logged value is the raw input.
    return GeoNamesLanguageUtils.de_serviceWordsToEnd(LanguageUtils
        .transliterate_De(GeoNamesLanguageUtils
            .serviceWordsToDe((GeoNamesLanguageUtils.ruObjectNameToNominativeGrammarCase(
                GeoNamesLanguageUtils.streetDictionaryEnRuFix(
                    GeoNamesLanguageUtils.serviceWordsToLowerCase(text)))))));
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
      // Collapsing runs of spaces removes the double space left by a zero or unknown sub code:
      // main 2, sub 0, preposition 1 gives "Biegen Sie " plus " durch X", which becomes "Biegen
      // Sie durch X".
      return (directionCode + directionPhrase).replaceAll("  +", " ");
    } catch (IllegalArgumentException e) {
      logger.e(TAG, e.getMessage(), e);
      e.printStackTrace();
      return "";
    }
  }

  @Override
  public String spellDirectionCode(int directionCode) {
    // Unlisted codes log an error and return an empty string rather than failing, and decode's
    // space collapsing absorbs the gap.
    switch (directionCode) {
      case 1:
        return "Osten";
      case 2:
        return "Norden";
      case 3:
        return "Nordosten";
      case 4:
        return "Süden";
      case 5:
        return "Südosten";
      case 6:
        return "Nordwesten";
      case 8:
        return "Westen";
      case 12:
        return "Südwesten";
      case 32:
        return "rechts";
      case 48:
        return "links";
      default:
        logger.e(TAG, "spellDirectionCode: unexpected sub code: " + directionCode);
        return "";
    }
  }

}
