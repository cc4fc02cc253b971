/*
 * Builds a short German spoken instruction from an HtmlInstructions record. decode joins a verb
 * from spellInstructionCode with a direction word from spellDirectionCode, then appends
 * makeDirectionPhrase. That method only logs and returns "", so the output carries no address
 * text. The logger and cleaner are static and shared.
 */
package com.cyrotia.mtg.codec;

import com.cyrotia.mtg.model.mobile.HtmlInstructions;

public class SimpleDeDecoderHelper implements IDecoderHelperForLanguage {

	private static final String TAG = "SimpleDeDecoderHelper";
	
	public static IDaHtmlCleaner cleaner = LoggerObtainer.getCleaner();
	public static IDaLogger logger = LoggerObtainer.getLogger();
	
	public IDecoderHelperForLanguage compoundDeDecoderHelper = new DeDecoderHelper();
	
	@Override
	public String makeDirectionPhrase(int value, String address1, String address2, int instructionCode,
			boolean useSpaceBeforePhrase) {
		logger.d(TAG, "\n --------");
		logger.d(TAG, "deMakeDirectionPhraseFor: value=" + value + " address1=[" + address1
				+ "] address2=[" + address2 + "] instructionCode=" + instructionCode);
		// Because this method always returns "", decode's result is just the verb plus the
		// direction word, for example "Biegen Sie rechts" for code 2 with direction 32.
		return "";
	}

	@Override
	public String spellInstructionCode(int code) {
		String inSpeechCodeInInfinitive = "";
		// rand in 0..3999 is used only by case 1: below 2000 it gives "Gehen Sie nach", otherwise
		// "Folgen Sie nach".
		int rand = (int) (Math.random() * 4000);
		switch (code) {
		case 1:
			inSpeechCodeInInfinitive = (rand < 2000 ? "Gehen" : "Folgen");
			inSpeechCodeInInfinitive += " Sie nach";
			break;
		case 2:
			inSpeechCodeInInfinitive = "Biegen Sie";
			break;
		case 3:
			inSpeechCodeInInfinitive = "Biegen Sie";
			break;
		case 4:
			inSpeechCodeInInfinitive = "Biegen Sie leicht";
			break;
		case 5:
			inSpeechCodeInInfinitive = "Gehen Sie Weiter";
			break;
		default:
			String msg = "spellInstructionCode: unexpected main code: " + code;
			logger.e(TAG, msg);
			throw new IllegalArgumentException(msg);
		}
		return inSpeechCodeInInfinitive;
	}

	@Override
	public String decode(HtmlInstructions htmlInstr) {
		String deAsDitcated = "";
		int code = htmlInstr.getInstructionCode();
		try {
			String spellAndAddressInSpeech;
			int dirCode = htmlInstr.getDirectionCode();
			// Instruction code 1 combined with a direction that isSideOfTheWorld accepts is spoken
			// with code 5's verb. makeDirectionPhrase still receives the original code.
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
			deAsDitcated = spellAndAddressInSpeech;
			// Collapsing double spaces and then trimming removes the trailing space left when
			// dirCode is 0. For example, code 4 with dirCode 0 gives "Biegen Sie leicht".
			deAsDitcated = deAsDitcated.replaceAll("  +", " ");
			deAsDitcated = deAsDitcated.trim();
		} catch (IllegalArgumentException ex) {
			logger.e(TAG, ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return deAsDitcated;
	}

	@Override
	public String spellDirectionCode(int directionCode) {
		// All eight compass codes give the same word, "Weiter", and only 48 and 32 distinguish a
		// side. Unknown codes are logged and return "".
		switch (directionCode) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 12:
			return "Weiter";
		case 48:
			return "links";
		case 32:
			return "rechts";
		default:
			logger.e(TAG, "spellDirectionCode: unexpected sub code: " + directionCode);
		}
		return "";
	}
}
