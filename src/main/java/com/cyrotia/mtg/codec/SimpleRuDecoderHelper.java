/*
 * Builds a short Russian spoken instruction from an HtmlInstructions record. It has the same
 * decode flow as RuDecoderHelper but uses different wording. Code 1 has no trailing preposition,
 * code 5 adds "дальше", every compass direction becomes "прямо", and makeDirectionPhrase returns
 * "", so no address is spoken. The result is trimmed, and the logger and cleaner are static and
 * shared.
 */
package com.cyrotia.mtg.codec;

import com.cyrotia.mtg.model.mobile.HtmlInstructions;

public class SimpleRuDecoderHelper implements IDecoderHelperForLanguage {

	private static final String TAG = "SimpleRuDecoderHelper";

	public static IDaHtmlCleaner cleaner = LoggerObtainer.getCleaner();
	public static IDaLogger logger = LoggerObtainer.getLogger();

	public IDecoderHelperForLanguage compoundRuDecoderHelper = new RuDecoderHelper();

	/**
	 * Picks one of several phrasings at random.
	 */
	@Override
	public String spellInstructionCode(int code) {
		String inSpeechCodeInInfinitive = "";
		StringBuilder sb = new StringBuilder();
		// rand in 0..3999 selects a variant band. For example, rand 2500 with code 5 gives
		// "Двигайтесь дальше", while anything below 2000 gives "Продолжайте движение дальше".
		int rand = (int) (Math.random() * 4000);
		switch (code) {
		case 1:
			sb.append(rand < 1000 ? "Следуйте" : rand < 2000 ? "Двигайтесь" : rand < 3000 ? "Идите" : "Направляйтесь");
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
			// The word "дальше" is appended after every code 5 variant.
			sb.append(" дальше");
			break;
		default:
			String msg = "spellInstructionCode: unexpected main code: " + code;
			logger.e(TAG, msg);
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

		int code = htmlInstr.getInstructionCode();
		try {
			int dirCode = htmlInstr.getDirectionCode();
			// Unlike the German and English helpers, code 1 is never swapped for code 5 here,
			// whatever the direction.
			String inSpeechCodeInInfinitive = spellInstructionCode(code);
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
			// Collapsing and trimming remove the trailing space that remains because the address
			// phrase is empty. For example, code 2 with dirCode 48 gives "Поверните налево" or
			// "Сверните налево".
			deAsDitcated = deAsDitcated.replaceAll("  +", " ");
			deAsDitcated = deAsDitcated.trim();
		} catch (IllegalArgumentException ex) {
			logger.e(TAG, ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return deAsDitcated;
	}

	@Override
	public String makeDirectionPhrase(int value, String address1, String address2, int instructionCode,
			boolean useSpaceBeforePhrase) {
		logger.d(TAG, "\n --------");
		logger.d(TAG, "makeDirectionPhraseFor: value=" + value + " address1=[" + address1
				+ "] address2=[" + address2 + "] instructionCode=" + instructionCode);
		// The arguments are only logged. The empty result keeps decode's output to the verb and
		// the direction word.
		return "";
	}
	
	@Override
	public String spellDirectionCode(int directionCode) {
		// The eight compass codes all give "прямо", so only 32 and 48 name a side. Unknown codes
		// are logged and return "".
		switch (directionCode) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 12:
			return "прямо";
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
