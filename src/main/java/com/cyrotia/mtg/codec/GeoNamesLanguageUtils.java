/*
 * Translates and reorders Russian street names. Chains of replaceAll calls expand abbreviations
 * and transliterations, map type words (улица, набережная, проспект, мост and others) into English
 * or German, and change Russian endings for the dative and accusative cases. The swap methods
 * share one scheme: a regex splits the input into optional text before a type word, the type word,
 * and optional text after it. A per-case helper then decides whether the type goes after the name,
 * and a string with text on both sides of the type is returned unchanged. The German swap
 * translates that regex with serviceWordsToDe before matching, and tries a two-component
 * river/canal form first. Shared state is static: the logger and the translateStreetTypes switch
 * read by the two translation methods.
 */
package com.cyrotia.mtg.codec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Various functions related to processing strings from GeoNames
 */
public class GeoNamesLanguageUtils {
  /**
   * Tag passed as the first argument of every logger call in this class, so all of its messages
   * carry one name.
   */
  private static final String TAG = "GeoNamesLanguageUtils";
  private static IDaLogger    logger = LoggerObtainer.getLogger();
  private static IDaHtmlCleaner cleaner = LoggerObtainer.getCleaner();
  
  /**
   * Switch read by serviceWordsToDe and serviceWordsToEn; when it is false both return their input
   * untouched, which also leaves the pattern in de_serviceWordsToEnd in Russian. Only this
   * initializer assigns it in the code shown.
   */
  private static boolean translateStreetTypes = true;
  
  /**
   * Maps Russian type words to lower-case English words with plain replaceAll. The words have no
   * regex metacharacters, so they match literally and anywhere, e.g. "Садовая улица" becomes
   * "Садовая street".
   */
  public static String streetObjectsRuEnTranslate(String str) {
    str = str.replaceAll("улица", "street");
    str = str.replaceAll("набережная", "embankment");
    str = str.replaceAll("площадь", "square");
    // The spaces on both sides are part of the match and of the replacement, so "реки" is replaced
    // only between two words, not at the start or end of the string.
    str = str.replaceAll(" реки ", " river ");
    return str;
  }
  
  /**
   * Turns transliterated or abbreviated type words into full Russian ones. The steps run in
   * sequence, so each rule sees the output of the earlier ones.
   */
  public static String streetDictionaryEnRuFix(String street_en) {
    logger.d(TAG, "streetDictionaryEnRuFix(" + street_en + ")");
    String rv = street_en;
    rv = rv.replaceAll("ulitsa", "улица");
    // Must run before the "prospect" rule further down: "Nevsky pr." becomes "Nevsky prospect",
    // and then "Невский проспект" after the Nevsky and prospect rules.
    rv = rv.replaceAll(" pr\\.", " prospect");
    rv = rv.replaceAll("most", "мост");

    rv = rv.replaceAll("(naberegnaya|neberezhnaya|naberezhnaya)", "набережная");
    // In the Java string "\\'" becomes the regex \' which matches a plain apostrophe. Handling the
    // apostrophe forms first keeps the next rule from leaving "площадь'" behind, so "ploshchad'"
    // gives "площадь".
    rv = rv.replaceAll("ploshchad\\'|площадь\\'", "площадь");
    rv = rv.replaceAll("(Ploshchad|ploshchad|ploschad)", "площадь");
    rv = rv.replaceAll("^пр\\. ", "проспект ");
    // Anchored to the start; " *" eats any spaces after the dot and one space is put back, so
    // "ул.Садовая" and "ул.  Садовая" both give "улица Садовая". The next rule handles the
    // mid-string form and keeps its single leading space.
    rv = rv.replaceAll("^ул\\. *", "улица ");
    rv = rv.replaceAll(" ул\\.", " улица");
    rv = rv.replaceAll("^пл\\. *", "площадь ");
    rv = rv.replaceAll("^наб\\. *", "набережная ");
    // Unlike its neighbours this rule has no anchor, so "пер." is expanded wherever it appears.
    rv = rv.replaceAll("пер\\. *", "переулок ");

    rv = rv.replaceAll("(Engineering St|Inzhenernaya St)", "Инженерная улица");
    rv = rv.replaceAll("Nevsky", "Невский");
    // Runs after the " pr." and "Nevsky" rules, so both the expanded abbreviation and any literal
    // "prospect" end up in Russian.
    rv = rv.replaceAll("prospect", "проспект");
    rv = rv.replaceAll("пр-д", "проезд");
    rv = rv.replaceAll("Dvortsovyy", "Дворцовый");
    logger.d(TAG, "streetDictionaryEnRuFix: rv = [" + rv + "]");
    return rv;
  }
  
  /**
   * Replaces known two-word water names, written genitive-first in Russian, with fixed English
   * forms. The группа on the канала line also accepts the transliterated spelling, so both "канала
   * Грибоедова" and "kanala Griboyedova" give "Griboyedov channel".
   */
  public static String ru2EnAndEnOrderForTwoComponentNames(String str) {
    str = str.replaceAll("Фонтанки реки", "Fontanka river");
    str = str.replaceAll("Мойки реки", "Moika river");
    str = str.replaceAll("Лебяжьей канавки", "Lebyazh\'ya kanavka");
    str = str.replaceAll("(канала Грибоедова|kanala Griboyedova)", "Griboyedov channel");
    str = str.replaceAll("Крюкова канала", "Krukov channel");
    return str;
  }
  
  /**
   * Returns null when neither German marker occurs; de_serviceWordsToEnd reads null as "not
   * handled here" and goes on to its general pattern. A null str throws at the contains call.
   */
  public static String de2DeOrderForTwoComponentNames(String str) {
    String rv = null;
    if (str.contains("Kai Fluss ")) {
      // Drops the leading marker and appends it reversed, e.g. "Kai Fluss Moika" becomes "Moika
      // Fluss Kai". String.replace is literal, so no regex escaping is involved.
      rv = str.replace("Kai Fluss ", "").trim() + " Fluss Kai";
    } else if (str.contains("Kai Kanal ")) {
      rv = str.replace("Kai Kanal ", "").trim() + " Kanal Kai";
    }
    logger.d(TAG, "ruen2De2ComponentNames: return=" + rv);
    return rv;
  }
  
  // <editor-fold desc="Streets naming for RU/EN/DE">
  public static String de_serviceWordsToEnd(String str_de) {
    // Puts the German type word after the name. The two-component form is tried first and wins
    // whenever it returns non-null; otherwise the string is split around one type word, as in the
    // other swap methods.
    logger.d(TAG, "de_serviceWordsToEnd(" + str_de + ")");
    String fix2compNames = de2DeOrderForTwoComponentNames(str_de);
    if (fix2compNames != null) { return fix2compNames; }

    String pattern1 = "^(.* +)?(улица|набережная|переулок|мост|проезд|проспект|площадь)( +.*)?$";
    // The pattern is translated, not the input, so it matches German type words: улица,
    // набережная, площадь, переулок, проезд and проспект become Straße, Kai, Platz, Gasse, Gasse
    // and Prospekt. мост stays as it is, because serviceWordsToDe only replaces that word when a
    // space separates it from a string end.
    pattern1 = serviceWordsToDe(pattern1);
    Pattern pattern = Pattern.compile(pattern1);
    Matcher matcher = pattern.matcher(str_de);
    // Group 1 is either absent or ends in spaces, and group 3 is either absent or starts with
    // spaces. So a null group 1 means the type word opens the string, and a null group 3 means it
    // closes it. Group 1 is greedy, so when several type words occur the rightmost one that lets
    // the match succeed is taken.
    final boolean find = matcher.find();

    logger.d(TAG, "de_serviceWordsToEnd: pattern [" + pattern1 + "] was" + (find ? "" : " not") + " found in the string [" + str_de + "]");

    String rv = str_de;

    if (find) {
      String groupStreetType = matcher.group(2);
      String g3 = matcher.group(3);
      String g1 = matcher.group(1);
      logger.d(TAG,"de_serviceWordsToEnd: find: 1: " + g1 + " 2: " + groupStreetType + " 0: " + matcher.group(0) + " 3:" + g3);
      // Only the type word was found, with nothing around it, so the input is returned as is.
      if (g1 == null) {
        if (g3 == null) {
          logger.e(TAG,"de_serviceWordsToEnd: both 1 and 3 absent - wrong data?");
          return str_de;
        }
        logger.d(TAG,"de_serviceWordsToEnd: case 1");

        // The helper returns true for any arguments, so this branch always gives name then type:
        // "Prospekt Nevsky" becomes "Nevsky Prospekt".
        if (isStreetTypeShouldBeAfterStreetName_De(groupStreetType, g3)) {
          rv = g3.trim() + " " + groupStreetType;
        } else {
          rv = groupStreetType + " " + g3.trim();
        }

      } else if (g3 == null) {
        // Type word last, e.g. "Nevsky Prospekt": g1 "Nevsky " is trimmed and the result is the
        // same text.
        logger.d(TAG, "de_serviceWordsToEnd: case 2");
        logger.d(TAG,"de_serviceWordsToEnd: groupStreetType=" + groupStreetType);
        if (isStreetTypeShouldBeAfterStreetName_De(groupStreetType, g1)) {
          rv = g1.trim() + " " + groupStreetType;
        } else {
          rv = groupStreetType + " " + g1.trim();
        }

      } else {
        // With words on both sides the order is left alone, so rv keeps the original input.
        logger.e(TAG,"de_serviceWordsToEnd: both 1 and 3 present - unknown construction");
      }
    } else {
      logger.e(TAG,"de_serviceWordsToEnd: pattern not found");
    }

    return rv;
  }
  
  /**
   * Same split and reorder as de_serviceWordsToEnd, but on the untranslated Russian nominative
   * types and without the two-component step. Its helper returns true for any input, so "улица
   * Садовая" becomes "Садовая улица" and "Садовая улица" stays as is. Strings with words on both
   * sides of the type, or with no type word, come back unchanged.
   */
  public static String swapStreetNameEn(String str) {
    logger.d(TAG, "swapStreetNameEn(" + str + ")");
    String pattern1 = "^(.* +)?(улица|набережная|переулок|мост|проезд|проспект|площадь)( +.*)?$";
    String rv = str;
    Pattern pattern = Pattern.compile(pattern1);
    Matcher matcher = pattern.matcher(str);
    final boolean find = matcher.find();

    logger.d(TAG, "swapStreetNameEn: pattern [" + pattern1 + "] was" + (find ? "" : " not") + " found in the string [" + str + "]");

    if (find) {
      String groupStreetType = matcher.group(2);
      String g3 = matcher.group(3);
      String g1 = matcher.group(1);
      logger.d(TAG,"swapStreetNameEn: find: 1: " + g1 + " 2: "+groupStreetType + " 0: " + matcher.group(0) + " 3:" + g3);
      if (g1 == null) {
        if (g3 == null) {
          logger.e(TAG,"swapStreetName: both 1 and 3 absent - wrong data?");
          return str;
        }
        logger.d(TAG,"swapStreetNameEn: case 1");

        String tst = isStreetTypeShouldBeAfterStreetName_En(groupStreetType, g3) ?
            g3.trim() + " " + groupStreetType :
            groupStreetType + " " + g3.trim() ;
        rv = tst;

      } else if (g3 == null) {
        logger.d(TAG, "swapStreetNameEn: case 2");
        logger.d(TAG,"swapStreetNameEn: groupStreetType=[" + groupStreetType + "]");
        if (isStreetTypeShouldBeAfterStreetName_En(groupStreetType, g1.trim())) {
          rv = g1.trim() + " " + groupStreetType;
        } else {
          rv = groupStreetType + " " + g1.trim();
        }

      } else {
        logger.e(TAG,"swapStreetNameEn: both 1 and 3 present - unknown construction");
      }
    } else {
      logger.e(TAG,"swapStreetNameEn: pattern [" + pattern1 + "] not found in [" + str + "]");
    }
    return rv;
  }
  
  /**
   * Ignores both arguments and returns true, so every German swap places the type word after the
   * name.
   */
  private static boolean isStreetTypeShouldBeAfterStreetName_De(String groupStreetType, String g3) {
    return true;
  }
  
  /**
   * Ignores both arguments and returns true, so swapStreetNameEn always places the type word after
   * the name.
   */
  private static boolean isStreetTypeShouldBeAfterStreetName_En(String groupStreetType, String g3) {
    return true;
  }
  
  /**
   * Counts single space characters, not runs: "a  b" gives 2 and "" gives 0. Callers add one to
   * get a word count, which is only exact after spaces are collapsed and the string is trimmed.
   */
  public static int countBlanks(String str) {
    int start = str.indexOf(" ");
    int count = 0;
    while (start >= 0) {
      count++;
      start = str.indexOf(" ", start + 1);
    }
    return count;
  }
  
  /**
   * Decides the accusative order for swapStreetName_Accusative. The regex looks for a word ending
   * in -ую or -ий, followed by a space or the end; find() lets that word sit anywhere in g3.
   */
  private static boolean isStreetTypeShouldBeAfterStreetName_Accusative(String groupStreetType, String g3) {
    logger.d(TAG, "isStreetTypeShouldBeAfterStreetName_Accusative(" + groupStreetType + "," + g3 + ")");
    boolean recommended = false;
    Matcher matcher2 = Pattern.compile("(.*)(ую|ий)( |$)(.*)").matcher(g3);
    boolean matches = matcher2.find();
    if (matches) {
      logger.d(TAG,"isStreetTypeShouldBeAfterStreetName_Accusative: pattern has been found");
      // For набережную the type goes after the name only when the name is one word: "Дворцовую"
      // gives "Дворцовую набережную", while two words keep the type first. For types starting ули,
      // прос or площ, any match puts the type last. With no match the result stays false and the
      // type goes first.
      if (groupStreetType.startsWith("набе")) {
        // trim drops the leading spaces that group 3 carries, so " Садовую" counts as one word.
        int countWords = countBlanks(g3.trim()) + 1;
        logger.d(TAG, "isStreetTypeShouldBeAfterStreetName_Accusative: countWords=" + countWords + "(" + g3 + ")");
        recommended = countWords < 2;
      } else {
        if (groupStreetType.startsWith("ули") ||
            groupStreetType.startsWith("прос") ||
            groupStreetType.startsWith("площ") ) {
          recommended = true;
        }
      }
    } else {
      logger.d(TAG,"isStreetTypeShouldBeAfterStreetName_Accusative: pattern NOT found");
      if (groupStreetType.startsWith("ули")) {

      }
    }
    logger.d(TAG, "isStreetTypeShouldBeAfterStreetName_Accusative: recommended order: " +
        ((recommended ? "(type after name) " + g3 + " " + groupStreetType : "(name after type) " + groupStreetType + " " + g3)));
    return recommended;
  }
  
  /**
   * Dative counterpart used by swapStreetName; a word ending in -ой, -ей or -ому counts as an
   * adjective. For "улице Садовой", g3 " Садовой" matches -ой and the type starts with ули, so the
   * result is "Садовой улице". "улице Марата" has no such ending and stays type first.
   */
  private static boolean isStreetTypeShouldBeAfterStreetName_Dative(String groupStreetType, String g3) {
    logger.d(TAG, "isStreetTypeShouldBeAfterStreetName_Dative" + "(" + groupStreetType + "," + g3 + ")");
    boolean recommended = false;

    String pattern2 = "(.*)(ой|ей|ому)( |$)(.*)";
    Pattern pattern = Pattern.compile(pattern2);
    Matcher matcher = pattern.matcher(g3);
    boolean aya1 = matcher.find();

    if (aya1) {
      logger.d(TAG,"isStreetTypeShouldBeAfterStreetName_Dative: pattern [" + pattern2 + "] has been found");
      if (groupStreetType.startsWith("набе")) {
        int countWords = countBlanks(g3.trim()) + 1;
        logger.d(TAG, "isStreetTypeShouldBeAfterStreetName_Dative: countWords=" + countWords + "(" + g3 + ")");
        recommended = countWords < 2;
      } else {
        // Every listed dative type other than набережной goes after a matching adjective, so
        // "мосту Литейному" becomes "Литейному мосту".
        if (groupStreetType.startsWith("просп") ||
            groupStreetType.startsWith("ули") ||
            groupStreetType.startsWith("переул") ||
            groupStreetType.startsWith("мост") ||
            groupStreetType.startsWith("проез")) {
          recommended = true;
        }
      }
    } else {
      logger.d(TAG,"isStreetTypeShouldBeAfterStreetName_Dative: pattern [" + pattern2 + "] NOT found");
      // With no adjective ending, only мосту still goes last; every other type keeps its place in
      // front.
      if (groupStreetType.startsWith("мост")) {
        recommended = true;
      } else if (groupStreetType.startsWith("просп") ||
          groupStreetType.startsWith("ули")) {

      } else if (groupStreetType.startsWith("переул")) {

      }
    }

    logger.d(TAG, "isStreetTypeShouldBeAfterStreetName_Dative" + ": recommended order: " +
        ((recommended ? "(type after name) " + g3 + " " + groupStreetType : "(name after type) " + groupStreetType + " " + g3)));
    return recommended;
  }
  
  /**
   * Nominative counterpart used by swapStreetName_Nominative; adjectives are recognised by -ая or
   * -ый. "проспект Невский" has neither ending, so the no-match branch for прос gives "Невский
   * проспект". "мост Литейный" matches -ый, but мост has none of the listed stems, so it stays
   * "мост Литейный".
   */
  private static boolean isStreetTypeShouldBeAfterStreetName_Nominative(String groupStreetType, String g3) {
    logger.d(TAG, "isStreetTypeShouldBeAfterStreetName_Nominative(" + groupStreetType + "," + g3 + ")");
    boolean recommended = false;
    Matcher matcher2 = Pattern.compile("(.*)(ая|ый)( |$)(.*)").matcher(g3);
    boolean matches = matcher2.find();
    if (matches) {
      logger.d(TAG,"isStreetTypeShouldBeAfterStreetName_Nominative: pattern has been found");
      if (groupStreetType.startsWith("пере")) {
        recommended = true;
      } else if (groupStreetType.startsWith("набе")) {
        int countWords = countBlanks(g3.trim()) + 1;
        logger.d(TAG, "isStreetTypeShouldBeAfterStreetName_Accusative: countWords=" + countWords + "(" + g3 + ")");
        recommended = countWords < 2;
      } else {
        if (groupStreetType.startsWith("ули") ||
            groupStreetType.startsWith("прос")) {
          recommended = true;
        }
      }
    } else {
      logger.d(TAG,"isStreetTypeShouldBeAfterStreetName_Nominative: pattern NOT found");
      if (groupStreetType.startsWith("ули")) {

      } else if (groupStreetType.startsWith("прос")) {
        recommended = true;
      }
    }
    logger.d(TAG, "isStreetTypeShouldBeAfterStreetName_Nominative: recommended order: " +
        ((recommended ? "(type after name) " + g3 + " " + groupStreetType : "(name after type) " + groupStreetType + " " + g3)));
    return recommended;
  }
  // </editor-fold>
  
  public static String ruToDativeGrammarCase(String str) {
    // Builds the dative form in three stages. First the type word is lowercased and spaces are
    // collapsed, so the word count is reliable. Next the order and adjective endings are fixed for
    // улица, набережная or площадь. Last, a fixed chain of ending replacements runs.
    logger.d(TAG, "ruToDativeGrammarCase(" + str + ")");
    String str1 = serviceWordsToLowerCase(str);
    str1 = str1.replaceAll(" +", " ");
    int countWords = countBlanks(str1) + 1;
    // Two words: a -ая adjective right before the type becomes -ой, e.g. "Садовая улица" to
    // "Садовой улица", and the later улица rule finishes it as "Садовой улице".
    if (countWords <= 2) {
      str1 = str1.replaceAll("(ая|aya) (улица|набережная|площадь)", "ой $2");
    } else {
      // Three or more words: the type word is taken out, every -ая word in the rest becomes -ой,
      // and the type is put back last if any ending changed, first otherwise. "Большая Морская
      // улица" gives "Большой Морской улица"; "улица Петра Лаврова" has no -ая word and stays as
      // it is.
      int serviceWordLocation = 0;
      // Codes 1, 2 and 3 record which type was found, checked in this order, so when several occur
      // the first in this order is the one put back.
      if (str1.contains("улица")) { serviceWordLocation = 1;
      } else if (str1.contains("набережная")) { serviceWordLocation = 2;
      } else if (str1.contains("площадь")) { serviceWordLocation = 3;}
      if (serviceWordLocation > 0) {
        String str0 = str1.replaceAll("(улица|набережная|площадь)", "").trim();
        // "( |$)" limits the change to word ends; the space added to each replaced ending is why
        // trailing spaces are stripped next.
        String str2 = str0.replaceAll("(ая|aya)( |$)", "ой ");
        str2 = str2.replaceAll(" +$", "");
        str2 = str2.replaceAll(" +", " ");
        String tail1 = (serviceWordLocation == 1) ? "улица":
            (serviceWordLocation == 2) ? "набережная" : "площадь";
        // A type word taken from the middle leaves a double space in str0 that str2 no longer has,
        // so such a string counts as changed and gets the name-first order even without an -ая
        // word.
        if (str2.equals(str0)) {
          logger.d(TAG, "equals: [" + str0 + "]");
          str1 = tail1 + " " + str0;
        } else {
          logger.d(TAG, "changed: [" + str2 + "]");
          str1 = str2 + " " + tail1;
        }
      }
      logger.d(TAG, "ruToDativeGrammarCase - str1: " + str1);
    }
    // Catches type-first pairs that the two-word branch skipped. "набережная Английская" becomes "
    // Английской набережная", because group 2 keeps its leading space and the result therefore
    // starts with one. A later rule then gives " Английской набережной".
    str1 = str1.replaceAll("(улица|набережная|площадь)( +[a-zA-zа-яёА-ЯЁ]+)(ая|aya)", "$2ой $1");
    // Plain substring rules, run in order: -ский adjectives and each type noun get dative endings,
    // e.g. "Невский проспект" becomes "Невскому проспекту".
    str1 = str1.replaceAll("ский", "скому");
    str1 = str1.replaceAll("проспект", "проспекту");
    str1 = str1.replaceAll("набережная", "набережной");
    str1 = str1.replaceAll("площадь", "площади");
    str1 = str1.replaceAll("улица", "улице");
    str1 = str1.replaceAll("переулок", "переулку");
    str1 = str1.replaceAll("Марсово поле", "Марсову полю");
    str1 = str1.replaceAll("мост", "мосту");
    str1 = str1.replaceAll("проезд", "проезду");
    // Runs after мост became мосту; "мос" matches either form, so "Литейный мост" ends as
    // "Литейному мосту".
    str1 = str1.replaceAll("ый мос", "ому мос");
    return str1;
  }
  
  /**
   * Names are stored in the nominative, so only runs of spaces are collapsed and the type word
   * (переулок, мост, проезд, проспект) is put on the side where it is spoken.
   */
  public static String ruObjectNameToNominativeGrammarCase(String str) {
    logger.d(TAG, "ruObjectNameToNominativeGrammarCase(" + str + ")");
    // The trim matters: in "Невский проспект " group 3 would catch the lone trailing space, so
    // both sides would be present and swapStreetName_Nominative would return the input unchanged.
    String str1 = str.replaceAll(" +", " ").trim();
    return swapStreetName_Nominative(str1);
  }
  
  public static String ruToAccusativeGrammarCase(String str) {
    logger.d(TAG, "ruToAccusativeGrammarCase(" + str + ")");
    String str1 = str;
    // Strings without улица, набережная or площадь come back untouched, so adjectives elsewhere
    // are not rewritten. площадь has the same form in the accusative, so only its adjective
    // changes below: "Сенная площадь" gives "Сенную площадь".
    if (!str1.contains("улица") && !str1.contains("набережная") && !str1.contains("площадь")) { return str1; }
    
    str1 = str1.replaceAll("улица", "улицу");
    str1 = str1.replaceAll("набережная", "набережную");
    // Every word ending in -ая, followed by a space or the end, becomes -ую, and $2 puts that
    // space back. "Дворцовая набережная" passes through "Дворцовая набережную" to "Дворцовую
    // набережную".
    str1 = str1.replaceAll("(ая)($| )", "ую$2");
    return str1;
  }
  
  public static String swapStreetName(String str) {
    // Reorders a dative phrase with the dative helper. площади is not among the matched types, so
    // strings whose only type is площади are returned unchanged.
    logger.d(TAG, "swapStreetName(" + str + ")");
    String pattern1 = "^(.* +)?(улице|набережной|переулку|мосту|проезду|проспекту)( +.*)?$";
    
    String rv = str;
    Pattern pattern = Pattern.compile(pattern1);
    Matcher matcher = pattern.matcher(str);
    final boolean find = matcher.find();
    
    logger.d(TAG, "swapStreetName: pattern [" + pattern1 + "] was" + (find ? "" : " not") + " found");
    
    if (find) {
      String groupStreetType = matcher.group(2);
      String g3 = matcher.group(3);
      String g1 = matcher.group(1);
      logger.d(TAG,"swapStreetName: find: 1: [" + g1 + "] 2: ["+groupStreetType + "] 0: [" + matcher.group(0) + "] 3:[" + g3 + "]");
      if (g1 == null) {
        if (g3 == null) {
          logger.e(TAG,"swapStreetName: both 1 and 3 absent - wrong data?");
          return str;
        }
        logger.d(TAG,"swapStreetName: case 1");
        rv = isStreetTypeShouldBeAfterStreetName_Dative(groupStreetType, g3) ?
            g3.trim() + " " + groupStreetType :
            groupStreetType + " " + g3.trim() ;
      
      } else if (g3 == null) {
        logger.d(TAG, "swapStreetName: case 2");
        logger.d(TAG,"swapStreetName: groupStreetType=[" + groupStreetType + "]");
        
        if (isStreetTypeShouldBeAfterStreetName_Dative(groupStreetType, g1.trim())) {
          rv = g1.trim() + " " + groupStreetType;
        } else {
          rv = groupStreetType + " " + g1.trim();
        }
      
      } else {
        logger.e(TAG,"swapStreetName: both 1 and 3 present - unknown construction");
      }
    } else {
      logger.e(TAG,"swapStreetName: pattern [" + pattern1 + "] not found in [" + str + "]");
    }
    return rv;
  }
  
  /**
   * Переулок, мост, проезд, проспект
   */
  public static String swapStreetName_Nominative(String str) {
    // Only переулок, мост, проезд and проспект are matched here; other strings, and ones with
    // words on both sides of the type, come back as given.
    logger.d(TAG, "swapStreetName_Nominative(" + str + ")");
    String pattern1 = "^(.* +)?(переулок|мост|проезд|проспект)( +.*)?$";
    String rv = str;
    Pattern pattern = Pattern.compile(pattern1);
    Matcher matcher = pattern.matcher(str);
    boolean find = matcher.find();
    
    if (find) {
      String groupStreetType = matcher.group(2);
      String g3 = matcher.group(3);
      String g1 = matcher.group(1);
      logger.d(TAG,"swapStreetName_Nominative: find: 1: " + g1 + " 2: "+groupStreetType + " 0: " + matcher.group(0) + " 3:" + g3);
      if (g1 == null) {
        if (g3 == null) {
          logger.e(TAG,"swapStreetName_Nominative: both 1 and 3 absent - wrong data?");
          return str;
        }
        logger.d(TAG,"swapStreetName_Nominative: case 1");
        rv = isStreetTypeShouldBeAfterStreetName_Nominative(groupStreetType, g3) ?
            g3.trim() + " " + groupStreetType :
            groupStreetType + " " + g3.trim() ;
        
      } else if (g3 == null) {
        logger.d(TAG, "swapStreetName_Nominative: case 2");
        logger.d(TAG,"swapStreetName_Nominative: groupStreetType=" + groupStreetType);
        rv = isStreetTypeShouldBeAfterStreetName_Nominative(groupStreetType, g1) ?
              g1.trim() + " " + groupStreetType :
              groupStreetType + " " + g1.trim() ;
        
      } else {
        logger.e(TAG,"swapStreetName_Nominative: both 1 and 3 present - unknown construction");
        return str;
      }
    } else {
      logger.e(TAG,"swapStreetName_Nominative: pattern not found");
    }
    return rv;
  }
  
  public static String swapStreetName_Accusative(String str) {
    // Matches accusative улицу and набережную, plus площадь, whose accusative form is the same.
    // "улицу Садовую" becomes "Садовую улицу". A string with none of these words is handed to
    // swapStreetName_Nominative, so "проспект Невский" still becomes "Невский проспект".
    logger.d(TAG, "swapStreetName_Accusative(" + str + ")");
    String pattern1 = "^(.* +)?(улицу|набережную|площадь)( +.*)?$";
    String rv = str;
    Pattern pattern = Pattern.compile(pattern1);
    Matcher matcher = pattern.matcher(str);
    boolean find = matcher.find();
    
    logger.d(TAG, "swapStreetName_Accusative: pattern was" + (find ? "" : " not") + " found");
    
    if (find) {
      String groupStreetType = matcher.group(2);
      String g3 = matcher.group(3);
      String g1 = matcher.group(1);
      logger.d(TAG,"swapStreetName_Accusative: find: 1: " + g1 + " 2: "+groupStreetType + " 0: " + matcher.group(0) + " 3:" + g3);
      if (g1 == null) {
        if (g3 == null) {
          logger.e(TAG,"swapStreetName_Accusative: both 1 and 3 absent - wrong data?");
          return str;
        }
        logger.d(TAG,"swapStreetName_Accusative: case 1");
        rv = isStreetTypeShouldBeAfterStreetName_Accusative(groupStreetType, g3) ?
            g3.trim() + " " + groupStreetType :
            groupStreetType + " " + g3.trim() ;
        
      } else if (g3 == null) {
        logger.d(TAG, "swapStreetName_Accusative: case 2");
        logger.d(TAG,"swapStreetName_Accusative: groupStreetType=" + groupStreetType);
        if (isStreetTypeShouldBeAfterStreetName_Accusative(groupStreetType, g1)) {
          rv = g1.trim() + " " + groupStreetType;
        } else {
          rv = groupStreetType + " " + g1.trim();
        }
        
      } else {
        logger.e(TAG,"swapStreetName_Accusative: both 1 and 3 present - unknown construction");
        return str;
      }
    } else {
      logger.e(TAG,"swapStreetName_Accusative: pattern [" + pattern1 + "] not found in [" + str + "]");
      return swapStreetName_Nominative(str);
    }
    return rv;
  }
  
  public static String old_swapStreetName(String str) {
    // Group 2 (greedy) is the text before a dative type, and group 4 is the spaces or end after
    // it. If that text ends in -ая or -ой, the input is kept. Otherwise the type moves to the
    // front, so "Марата улице" gives "улице Марата".
    logger.d(TAG, "swapStreetName: " + str);
    String tst1;
    
    String pattern1 = "(^| +)(.+) +(улице|набережной|переулку|мосту|проезду|проспекту)( +|$)";
    Pattern pattern = Pattern.compile(pattern1);
    Matcher matcher = pattern.matcher(str);
    boolean find = matcher.find();
    tst1 = str;
    logger.d(TAG, "to swap: " + str);
    if (find) {
      logger.d(TAG,"find: 1: " + matcher.group(1)+" 2: "+matcher.group(2) + " 0: " + matcher.group(0) + " 4:" + matcher.group(4));
      tst1 = matcher.group(2).trim();
      if (tst1.endsWith("ая") || tst1.endsWith("ой")) {
        logger.d(TAG, "skip swap: " + tst1);
        tst1 = str;
      } else {
        tst1 = matcher.group(1) + matcher.group(3) + " " + matcher.group(2).trim() + matcher.group(4);
      }
    } else {
      logger.d(TAG, "nothing found");
      // When no name precedes a type, a type followed by a name ending in -ая is flipped the other
      // way: "улице Садовая" gives "Садовая улице". The result is built only from the matched
      // groups.
      String pattern2 = "(^| +)(улице|набережной) +(.+ая)( +|$)";
      Pattern pattern2p = Pattern.compile(pattern2);
      Matcher matcher2 = pattern2p.matcher(str);
      boolean aya1 = matcher2.find();
      if (aya1) {
        logger.d(TAG,"subject to backswap has been found");
        logger.d(TAG,"find: 1: " + matcher2.group(1)+" 2: "+matcher2.group(2) + " 0: " + matcher2.group(0) + " 4:" + matcher2.group(4));
        tst1 = matcher2.group(1) + matcher2.group(3) + " " + matcher2.group(2) + matcher2.group(4);
      }
    }
    return tst1;
  }
  
  /**
   * @return the string with the found street type in lower case, or the input unchanged if none was found
   */
  public static String serviceWordsToLowerCase(String str_ru) {
    // Group 1 is greedy, so only the last capitalised type word is lowercased: "Улица Набережная"
    // gives "Улица набережная". Plosch and Ploshc are stems, so only those letters change:
    // "Ploshchad" gives "ploshchad".
    logger.d(TAG, "serviceWordsToLowerCase" + "(" + str_ru + ")");
    Pattern pattern1 = Pattern.compile("^(.*)(Ulitsa|Улица|Набережная|Naberegnaya|Neberezhnaya|Naberezhnaya|Plosch|Ploshc|Площадь|Prospect|Проспект)(.*)$");
    Matcher matcher = pattern1.matcher(str_ru);
    boolean find = matcher.find();
    String rv = str_ru;
    if (find) {
      logger.d(TAG, "serviceWordsToLowerCase" + ": found: g1=[" + matcher.group(1) + "] g2=[" + matcher.group(2) + "] g3=[" + matcher.group(3) + "]");
      rv = matcher.group(1) + matcher.group(2).toLowerCase() + matcher.group(3);
    } else {
      logger.d(TAG, "serviceWordsToLowerCase" + ": pattern [" + pattern1 + "] not found in the string [" + str_ru + "] (it is ok if all service words (i.e. street types) are already in lowcase)");
    }
    return rv;
  }
  
  public static String serviceWordsToDe(String street_en) {
    logger.d(TAG, "serviceWordsToDe(" + street_en + ")");
    if (!translateStreetTypes) { return street_en; }
    
    String return_de = street_en;
    return_de = return_de.replaceAll("улица", "Straße"); // suff "a"
    return_de = return_de.replaceAll("набережная", "Kai"); // suff "aya"
    return_de = return_de.replaceAll("площадь", "Platz"); // suff "ad'"
    return_de = return_de.replaceAll("переулок", "Gasse");
    // мост is replaced only as the last or first word, and its neighbouring space is kept.
    return_de = return_de.replaceAll(" мост$", " Brücke");
    return_de = return_de.replaceAll("^мост ", "Brücke ");
    return_de = return_de.replaceAll("проезд", "Gasse");
    return_de = return_de.replaceAll("проспект", "Prospekt");

    // The leading space is matched and written back, so "Фонтанки реки" gives "Фонтанки Fluss";
    // both the -и and -а endings are covered.
    return_de = return_de.replaceAll(" рек(и|а)", " Fluss");
    
    return_de = return_de.replaceAll("kanala", "Kanal"); // Translate both RU and EN to DE
    // канала is handled before the bare "канал " rule, and канал alone is matched here only at the
    // end of the string, so "канала Грибоедова" gives "Kanal Грибоедова".
    return_de = return_de.replaceAll("(канала|канал$)", "Kanal");
    return_de = return_de.replaceAll("канал ", "Kanal ");
    return_de = return_de.replaceAll("канавк(и|а)", "Kanal"); // Swan canal / Лебяжья канавка
    
    return_de = return_de.replaceAll("поле", "Feld");

    logger.d(TAG, "serviceWordsToDe: return=" + return_de);
    return return_de;
  }
  
  public static String serviceWordsToEn(String str_en) {
    // English counterpart of serviceWordsToDe, gated by the same switch. Each replacement's
    // capitalisation goes into the output as written: Street, Square, Bridge and Prospect are
    // capitalised, while embankment, lane and passage are not. мост is replaced at any position
    // here.
    logger.d(TAG, "serviceWordsToEn(" + str_en + ")");
    if (!translateStreetTypes) { return str_en; }
    String rv = str_en;
    
    rv = rv.replaceAll("улица", "Street");
    rv = rv.replaceAll("набережная", "embankment"); // suff "aya"
    rv = rv.replaceAll("площадь", "Square"); // suff "ad'"
    rv = rv.replaceAll("переулок", "lane");
    rv = rv.replaceAll("мост", "Bridge");
    rv = rv.replaceAll("проезд", "passage");
    rv = rv.replaceAll("проспект", "Prospect");

    rv = rv.replaceAll(" рек(и|а)", "river");
    
    rv = rv.replaceAll("(канала|канал$)", "Channel");
    rv = rv.replaceAll("канал ", "Channel ");
    rv = rv.replaceAll("канавк(и|а)", "canal"); // Swan canal / Лебяжья канавка
    
    rv = rv.replaceAll("поле", "Field");
    
    return rv;
  }
}
