/*
 * Turns one HtmlInstructions record into a Russian spoken route instruction. decode joins three
 * parts: a verb from spellInstructionCode, a direction word from spellDirectionCode, and an
 * address phrase from makeDirectionPhrase. The address phrase is built by a preposition builder,
 * picked by the construction code, that reshapes the address with GeoNamesLanguageUtils and
 * LanguageUtils before adding the preposition. The logger and cleaner are static, so every
 * instance shares them.
 */
package com.cyrotia.mtg.codec;

import com.cyrotia.mtg.model.mobile.HtmlInstructions;

public class RuDecoderHelper implements IDecoderHelperForLanguage {

	private static final String TAG = "RuDecoderHelper";
	
	public static IDaHtmlCleaner cleaner = LoggerObtainer.getCleaner();
	public static IDaLogger logger = LoggerObtainer.getLogger();

	/**
	 * Builds the phrase headed by "к". It lowercases service words, applies the street dictionary
	 * fix, puts the address in the dative case, transliterates it into Russian and then swaps the
	 * street-name order. The case change runs before transliteration here.
	 */
	public static String ru_k(String address1) {
		logger.d(TAG, "ru_k(" + address1 + ")...");
		address1 = GeoNamesLanguageUtils.serviceWordsToLowerCase(address1);
		address1 = GeoNamesLanguageUtils.streetDictionaryEnRuFix(address1);
		logger.d(TAG, "streetDictionaryEnRuFix="+address1);
		address1 = GeoNamesLanguageUtils.ruToDativeGrammarCase(address1);
		logger.d(TAG, "ruToDativeGrammarCase="+address1);
		address1 = LanguageUtils.deTransliterateIntoRu(address1);
		address1 = GeoNamesLanguageUtils.swapStreetName(address1);
		return "к " + address1;
	}

	/**
	 * Unlike ru_k and ru_po, this builder transliterates into Russian first. It then uses the
	 * accusative case and the accusative variant of the street-name swap.
	 */
	private static String ru_na(String address1) {
		address1 = LanguageUtils.deTransliterateIntoRu(address1);
		address1 = GeoNamesLanguageUtils.serviceWordsToLowerCase(address1);
		address1 = GeoNamesLanguageUtils.streetDictionaryEnRuFix(address1);
		address1 = GeoNamesLanguageUtils.ruToAccusativeGrammarCase(address1);
		address1 = GeoNamesLanguageUtils.swapStreetName_Accusative(address1);
		return "на " + address1;
	}

	/**
	 * Runs the same steps in the same order as ru_k but prefixes "по", so the two differ only in
	 * the preposition.
	 */
	private static String ru_po(String address1) {
		address1 = GeoNamesLanguageUtils.serviceWordsToLowerCase(address1);
		address1 = GeoNamesLanguageUtils.streetDictionaryEnRuFix(address1);
		address1 = GeoNamesLanguageUtils.ruToDativeGrammarCase(address1);
		address1 = LanguageUtils.deTransliterateIntoRu(address1);
		address1 = GeoNamesLanguageUtils.swapStreetName(address1);
		return "по " + address1;
	}

	/**
	 * Uses the same first three steps as ru_po but skips the street-name swap. Transliteration is
	 * applied only to the address, after the case change, and the result forms a continuation
	 * clause rather than a bare prepositional phrase.
	 */
	private static String ru_tostayon(String address1) {
		logger.d(TAG, "ru_tostayon(" + address1 + ")...");
		address1 = GeoNamesLanguageUtils.serviceWordsToLowerCase(address1);
		address1 = GeoNamesLanguageUtils.streetDictionaryEnRuFix(address1);
		logger.d(TAG, "streetDictionaryEnRuFix="+address1);
		address1 = GeoNamesLanguageUtils.ruToDativeGrammarCase(address1);
		logger.d(TAG, "ruToDativeGrammarCase="+address1);
		return "и продолжайте движение по " + LanguageUtils.deTransliterateIntoRu(address1);
	}
	
	@Override
	public String makeDirectionPhrase(int prepositionConstructionCode, String address1, String address2, 
			int instructionCode, boolean useSpaceBeforePhrase) {
		String ruPrepositionPhrase = "";
		logger.d(TAG, "\n --------");
		logger.d(TAG, "makeDirectionPhraseFor: value=" + prepositionConstructionCode + " address1=[" + address1
				+ "] address2=[" + address2 + "] instructionCode=" + instructionCode);

		// The construction code maps as follows: 1 gives "по" with address1, 2 gives "к", 3 gives
		// "по" address1 followed by "к" address2, 4 and 5 give "на", and 6 gives the continuation
		// clause. Any other code yields an empty phrase.
		switch (prepositionConstructionCode) {
		case 1:
			ruPrepositionPhrase = ru_po(address1);
			break;
		case 2:
			// For instruction code 1 the target is address2. Every other instruction code under
			// construction 2 uses address1.
			if (instructionCode == 1) {
				ruPrepositionPhrase = ru_k(address2);
				break;
			}
			ruPrepositionPhrase = ru_k(address1);
			break;
		case 3:
			ruPrepositionPhrase = ru_po(address1) + " " + ru_k(address2);
			break;
		case 4:
			if (instructionCode == 5) {
				ruPrepositionPhrase = ru_po(address1);
				break;
			}
			// otherwise handled like case 5
		case 5:
			ruPrepositionPhrase = ru_na(address1);
			break;
		case 6:
			ruPrepositionPhrase = ru_tostayon(address1);
			break;
		default:
			ruPrepositionPhrase = "";
			break;
		}
		// The leading space is added only to a non-empty phrase, so the default case returns
		// exactly "".
		if (!ruPrepositionPhrase.isEmpty()) {
			String firstSign = !useSpaceBeforePhrase ? "" : " ";
			ruPrepositionPhrase = firstSign + ruPrepositionPhrase;
		}
		return ruPrepositionPhrase;
	}

	/**
	 * Picks one of several phrasings at random.
	 */
	@Override
	public String spellInstructionCode(int code) {
		String inSpeechCodeInInfinitive = "";
		StringBuilder sb = new StringBuilder();
		// rand falls in 0..3999, and each 1000-wide band picks a variant. For example, rand 2500
		// with code 1 gives "Идите на". Codes 2 and 3 split at 2000, and code 5 takes its first
		// variant half the time.
		int rand = (int) (Math.random() * 4000);
		switch (code) {
		case 1:
			sb.append(rand < 1000 ? "Следуйте" : rand < 2000 ? "Двигайтесь" : rand < 3000 ? "Идите" : "Направляйтесь");
			sb.append(" на");
			break;
		case 2:
			sb.append(rand < 2000 ? "Поверните" : "Сверните");
			break;
		case 3:
			sb.append(rand < 2000 ? "Поверните" : "Сверните");
			break;
		case 4:
			sb.append("Плавно ");
			sb.append(rand < 1000 ? "поверните" : rand < 2000 ? "сверните" : rand < 3000 ? "поворачивайте" : "сворачивайте");
			break;
		case 5:
			sb.append(rand < 2000 ? "Продолжайте движение" : rand < 3000 ? "Двигайтесь" : "Идите");
			break;
		default:
			String msg = "spellInstructionCode: unexpected main code: " + code;
			logger.e(TAG, msg);
			// The exception reaches decode, which catches it and returns an empty string.
			throw new IllegalArgumentException(msg);
		}
		inSpeechCodeInInfinitive = sb.toString();
		return inSpeechCodeInInfinitive;
	}

	/**
	 * Decodes HTML instructions into the "dressed-up" string
	 */
	@Override
	public String decode(HtmlInstructions htmlInstr) {
		String deAsDitcated = "";

		// This read sits outside the try, so a null htmlInstr throws NullPointerException to the
		// caller.
		int code = htmlInstr.getInstructionCode();
		try {
			int dirCode = htmlInstr.getDirectionCode();
			String inSpeechCodeInInfinitive = spellInstructionCode(code);
			// When dirCode is 0 no direction word follows, which leaves this space next to the
			// phrase's own leading space.
			inSpeechCodeInInfinitive += " ";
			if (dirCode != 0) {
				inSpeechCodeInInfinitive += spellDirectionCode(dirCode);
			}

			String spellAndAddressInSpeech = inSpeechCodeInInfinitive;
			String addressPart = 
				makeDirectionPhrase(htmlInstr.getPrepositionConstructionCode(), 
						htmlInstr.getAddress1(), htmlInstr.getAddress2(), code, true);
			spellAndAddressInSpeech += addressPart;
			deAsDitcated = spellAndAddressInSpeech;
			// Collapses runs of spaces. For example, "Поверните " plus " к X" becomes "Поверните к
			// X". There is no trim, so a lone trailing space stays when both the direction word
			// and the phrase are empty.
			deAsDitcated = deAsDitcated.replaceAll("  +", " ");
		} catch (IllegalArgumentException ex) {
			// The instruction is logged and "" is returned.
			logger.e(TAG, ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return deAsDitcated;
	}

	@Override
	public String spellDirectionCode(int directionCode) {
		// Only the ten listed codes have words. Any other code is logged and gives "", so decode
		// still outputs the verb and the address phrase.
		switch (directionCode) {
		case 1:
			return "восток";
		case 2:
			return "север";
		case 3:
			return "северовосток";
		case 4:
			return "юг";
		case 5:
			return "юговосток";
		case 6:
			return "северозапад";
		case 8:
			return "запад";
		case 12:
			return "югозапад";
		case 32:
			return "направо";
		case 48:
			return "налево";
		default:
			logger.e(TAG, "spellDirectionCode: unexpected direction code: " + directionCode);

		}
		return "";
	}
}
