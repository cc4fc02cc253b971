/*
 * Holds one decoder per supported language in an EnumMap filled by the constructor, and sends each
 * decode call through getDecoder, which falls back to the English decoder. The static helpers turn
 * numeric instruction, direction and preposition-construction codes into fixed English names and
 * return "unknown" for any code they do not list.
 */
package com.cyrotia.mtg.codec;

import com.cyrotia.mtg.model.mobile.HtmlInstructions;

import java.util.EnumMap;
import java.util.Map;

/**
 * Names of the instruction codes, and the codec that picks the decoder of a language: Russian and
 * German have their own, every other language is spoken in English.
 */
public class HtmlInstructionsCodecHelper {

	private static final String TAG = "HtmlInstructionsCodecHelper";

	/**
	 * EnumMap keyed by LanguageCode. A lookup of a language not put in the constructor returns
	 * null, which getDecoder replaces with the default.
	 */
	private final Map<LanguageCode, IDecoderHelperForLanguage> decoders =
			new EnumMap<LanguageCode, IDecoderHelperForLanguage>(LanguageCode.class);

	/**
	 * The EN entry holds this same instance, so English and every unmapped language share one
	 * decoder.
	 */
	private final IDecoderHelperForLanguage defaultDecoder = new EnDecoderHelper();

	public HtmlInstructionsCodecHelper() {
		decoders.put(LanguageCode.EN, defaultDecoder);
		decoders.put(LanguageCode.RU, new RuDecoderHelper());
		decoders.put(LanguageCode.DE, new DeDecoderHelper());
	}

	public IDecoderHelperForLanguage getDecoder(LanguageCode languageCode) {
		// Example: FR has no entry, so get gives null and the English decoder is returned. A null
		// language takes the same path without touching the map.
		IDecoderHelperForLanguage decoder = languageCode == null ? null : decoders.get(languageCode);
		return decoder != null ? decoder : defaultDecoder;
	}

	public String decode(LanguageCode languageCode, HtmlInstructions htmlInstructions) {
		LoggerObtainer.getLogger().d(TAG, "decode(" + languageCode + ", " + htmlInstructions + ")");
		return getDecoder(languageCode).decode(htmlInstructions);
	}

	/**
	 * Direction codes 1 to 12 are the compass sides; 32 (right) and 48 (left) are turns.
	 */
	public static boolean isSideOfTheWorld(int directionCode) {
		// Only these eight codes count as compass sides. 7, 9, 10 and 11 return false, as do 0,
		// 32, 48 and any other value.
		switch (directionCode) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 12:
			return true;
		default:
			return false;
		}
	}

	public static String icode2string(int instructionCode) {
		switch (instructionCode) {
		case 1:
			return "head";
		case 2:
			return "turn";
		case 3:
			return "sharp";
		case 4:
			return "slight";
		case 5:
			return "continue";
		default:
			return "unknown";
		}
	}

	public static String dcode2string(int directionCode) {
		switch (directionCode) {
		case 0:
			return "none";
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
			return "unknown";
		}
	}

	public static String vcode2string(int prepositionConstructionCode) {
		switch (prepositionConstructionCode) {
		case 0:
			return "none";
		case 1:
			return "on";
		case 2:
			return "toward";
		case 3:
			return "on-toward";
		case 4:
			return "onto";
		case 5:
			return "at";
		case 6:
			return "to stay on";
		default:
			return "unknown";
		}
	}
}
