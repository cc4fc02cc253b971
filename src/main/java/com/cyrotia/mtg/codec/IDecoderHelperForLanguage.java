package com.cyrotia.mtg.codec;

import com.cyrotia.mtg.model.mobile.HtmlInstructions;

/**
 * Turns the codes of HtmlInstructions into the text of one language.
 */
public interface IDecoderHelperForLanguage {

	public String decode(HtmlInstructions htmlInstructions);

	public String makeDirectionPhrase(int prepositionConstructionCode, String address1, String address2,
			int instructionCode, boolean useSpaceBeforePhrase);

	public String spellInstructionCode(int code);

	public String spellDirectionCode(int directionCode);
}
