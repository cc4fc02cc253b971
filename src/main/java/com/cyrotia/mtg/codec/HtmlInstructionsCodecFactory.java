package com.cyrotia.mtg.codec;

/**
 * Gives the codec that turns HtmlInstructions into text.
 */
public class HtmlInstructionsCodecFactory {

	private static HtmlInstructionsCodecHelper codec;

	public static synchronized HtmlInstructionsCodecHelper getHtmlInstructionsCodec() {
		if (codec == null) {
			codec = new HtmlInstructionsCodecHelper();
		}
		return codec;
	}
}
