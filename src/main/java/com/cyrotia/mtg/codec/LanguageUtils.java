package com.cyrotia.mtg.codec;

/**
 * Transliteration between Cyrillic and Latin letters for street names: transliterate gives the
 * English spelling, transliterate_De the German one, deTransliterateIntoRu turns a Latin spelling
 * back into Cyrillic. Characters without a mapping are kept as they are; a null text gives null.
 */
public class LanguageUtils {

	private static final String CYR = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";

	private static final String[] LAT_EN = { "a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k",
			"l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e",
			"yu", "ya" };

	private static final String[] LAT_DE = { "a", "b", "w", "g", "d", "e", "jo", "sch", "s", "i", "i", "k",
			"l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "ch", "z", "tsch", "sch", "schtsch", "", "y", "",
			"e", "ju", "ja" };

	/**
	 * Latin letter groups and their Cyrillic letters, longest groups first so that "shch" is read
	 * before "sh" and "h".
	 */
	private static final String[][] LAT_TO_CYR = { { "shch", "щ" }, { "sch", "щ" }, { "zh", "ж" },
			{ "kh", "х" }, { "ts", "ц" }, { "ch", "ч" }, { "sh", "ш" }, { "yu", "ю" }, { "ya", "я" },
			{ "yo", "ё" }, { "ye", "е" }, { "iy", "ий" }, { "yy", "ый" }, { "ay", "ай" }, { "oy", "ой" },
			{ "ey", "ей" }, { "uy", "уй" }, { "a", "а" }, { "b", "б" }, { "v", "в" }, { "w", "в" },
			{ "g", "г" }, { "d", "д" }, { "e", "е" }, { "z", "з" }, { "i", "и" }, { "y", "ы" }, { "j", "й" },
			{ "k", "к" }, { "l", "л" }, { "m", "м" }, { "n", "н" }, { "o", "о" }, { "p", "п" }, { "r", "р" },
			{ "s", "с" }, { "t", "т" }, { "u", "у" }, { "f", "ф" }, { "h", "х" }, { "c", "ц" }, { "x", "кс" },
			{ "q", "к" } };

	public static String transliterate(String text) {
		return toLatin(text, LAT_EN);
	}

	public static String transliterate_De(String text) {
		return toLatin(text, LAT_DE);
	}

	private static String toLatin(String text, String[] table) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() * 2);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			char lower = Character.toLowerCase(c);
			int idx = CYR.indexOf(lower);
			if (idx < 0) {
				sb.append(c);
				continue;
			}
			String lat = table[idx];
			if (c != lower && !lat.isEmpty()) {
				lat = Character.toUpperCase(lat.charAt(0)) + lat.substring(1);
			}
			sb.append(lat);
		}
		return sb.toString();
	}

	/**
	 * Text that already holds Cyrillic letters is taken as Russian and returned unchanged.
	 */
	public static String deTransliterateIntoRu(String text) {
		if (text == null) {
			return null;
		}
		for (int i = 0; i < text.length(); i++) {
			if (CYR.indexOf(Character.toLowerCase(text.charAt(i))) >= 0) {
				return text;
			}
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (!Character.isLetter(c)) {
				sb.append(c);
				i++;
				continue;
			}
			boolean upper = Character.isUpperCase(c);
			String rest = text.substring(i).toLowerCase();
			String cyr = null;
			int len = 1;
			for (String[] pair : LAT_TO_CYR) {
				// A "y" before a vowel starts the next letter ("kaya" is "кая"), so "ay", "oy" ... don't
				// take it.
				if (pair[1].endsWith("й") && rest.length() > 2 && "aeiouy".indexOf(rest.charAt(2)) >= 0) {
					continue;
				}
				if (rest.startsWith(pair[0])) {
					cyr = pair[1];
					len = pair[0].length();
					break;
				}
			}
			if (cyr == null) {
				sb.append(c);
				i++;
				continue;
			}
			if (upper) {
				cyr = Character.toUpperCase(cyr.charAt(0)) + cyr.substring(1);
			}
			sb.append(cyr);
			i += len;
		}
		return sb.toString();
	}
}
