package com.cyrotia.mtg.codec;

/**
 * Language codes of the instruction codec; each constant is the upper-cased name of a
 * com.cyrotia.mtg.model.misc.Language constant.
 */
public enum LanguageCode {
	EN, DE, FR, IT, RU, NL, PT, TR, ZH, SP, DU, CS, PL, TW, JP, KR, AR, ES, UK
}
