/*
 * Builds a terse English spoken instruction from an HtmlInstructions record. decode joins the verb
 * from spellInstructionCode, the direction word from spellDirectionCode and the phrase from
 * makeDirectionPhrase, then normalises the spacing. The phrase depends only on the instruction
 * code: addresses and the construction code are logged but never used. The logger and cleaner are
 * static and shared.
 */
package com.cyrotia.mtg.codec;

import com.cyrotia.mtg.model.mobile.HtmlInstructions;

public class SimpleEnDecoderHelper implements IDecoderHelperForLanguage {

	private static final String TAG = "SimpleEnDecoderHelper";

	public static IDaHtmlCleaner cleaner = LoggerObtainer.getCleaner();
	public static IDaLogger logger = LoggerObtainer.getLogger();

	public IDecoderHelperForLanguage compoundEnDecoderHelper = new EnDecoderHelper();

	@Override
	public String makeDirectionPhrase(int value, String address1, String address2, int instructionCode,
			boolean useSpaceBeforePhrase) {
		logger.d(TAG, "\n --------");
		logger.d(TAG, "makeDirectionPhraseFor: prepositionConstructionCode=" + value + " address1=["
				+ address1 + "] address2=[" + address2 + "] instructionCode=" + instructionCode);
		String enAsDirectedPhrase = "";
		// Only instruction code 5 adds text. For example, code 5 with direction 32 decodes to
		// "Continue right go forward", while code 2 with direction 48 gives "Turn left".
		if (instructionCode == 5) {
			enAsDirectedPhrase = "go forward";
		}
		// The leading space is added only to a non-empty phrase, so the other instruction codes
		// return exactly "".
		if (!enAsDirectedPhrase.isEmpty()) {
			String firstSign = useSpaceBeforePhrase ? " " : "";
			enAsDirectedPhrase = firstSign + enAsDirectedPhrase;
		}
		return enAsDirectedPhrase;
	}

	@Override
	public String spellInstructionCode(int code) {
		String inSpeechCodeInInfinitive = "";
		switch (code) {
		case 1:
			inSpeechCodeInInfinitive = "Head";
			break;
		case 2:
			inSpeechCodeInInfinitive = "Turn";
			break;
		case 3:
			inSpeechCodeInInfinitive = "Sharp";
			break;
		case 4:
			inSpeechCodeInInfinitive = "Slight";
			break;
		case 5:
			inSpeechCodeInInfinitive = "Continue";
			break;
		default:
			String msg = "spellInstructionCode: unexpected main code: " + code;
			logger.e(TAG, msg);
			throw new IllegalArgumentException(msg);
		}
		return inSpeechCodeInInfinitive;
	}

	/**
	 * Decodes HTML instructions into the "dressed-up" string
	 */
	@Override
	public String decode(HtmlInstructions htmlInstr) {
		String enAsDitcate = "";

		logger.d(TAG, "decode - instr=" + htmlInstr);
		int code = htmlInstr.getInstructionCode();
		try {
			String spellAndAddressInSpeech;
			int dirCode = htmlInstr.getDirectionCode();
			// A heading toward a side that isSideOfTheWorld accepts takes the verb "Continue".
			// makeDirectionPhrase still gets code 1, so "go forward" is not appended, and the
			// result reads like "Continue go ahead".
			if (code == 1
					&& HtmlInstructionsCodecHelper.isSideOfTheWorld(dirCode)) {
				// heading toward a compass side is spoken like instruction code 5
				spellAndAddressInSpeech = spellInstructionCode(5) + " ";
			} else {
				spellAndAddressInSpeech = spellInstructionCode(code) + " ";
			}
			if (dirCode != 0) {
				spellAndAddressInSpeech += spellDirectionCode(dirCode);
			}

			String addressPart = makeDirectionPhrase(htmlInstr.getPrepositionConstructionCode(),
					htmlInstr.getAddress1(), htmlInstr.getAddress2(), code, true);
			spellAndAddressInSpeech += addressPart;
			enAsDitcate = spellAndAddressInSpeech;
			// Collapsing and trimming leave single inner spaces with none at the ends. For
			// example, code 3 with dirCode 0 gives "Sharp".
			enAsDitcate = enAsDitcate.replaceAll("  +", " ");
			enAsDitcate = enAsDitcate.trim();
		} catch (IllegalArgumentException ex) {
			logger.e(TAG, ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return enAsDitcate;
	}

	@Override
	public String spellDirectionCode(int directionCode) {
		// Every compass code gives "go ahead", 48 gives "left" and 32 gives "right". Any other
		// code is logged and yields "", so the verb stands alone.
		switch (directionCode) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 12:
			return "go ahead";
		case 48:
			return "left";
		case 32:
			return "right";
		default:
			logger.e(TAG, "spellDirectionCode: unexpected sub code: " + directionCode);
		}
		return "";
	}

}
