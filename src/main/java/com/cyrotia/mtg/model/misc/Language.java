package com.cyrotia.mtg.model.misc;

import com.cyrotia.mtg.codec.LanguageCode;

/**
 * An enum for the languages.
 * 
 * 
 */
public enum Language {
	en,
	de,
	fr,
	it,
	ru,
	nl,
	pt,
	tr,
	zh,
	sp,
	du,
	cs,
	pl,
	tw,	// Traditional Chinese
	jp,	// Japanese
	kr,	// Korean
	ar,	// Arabic
	es,
	uk;

	/**
	 * Maps by upper-cased constant name, for example en to EN. Enum.valueOf throws
	 * IllegalArgumentException if LanguageCode has no constant with that name.
	 */
	public LanguageCode getLanguageCode() {
		return LanguageCode.valueOf(this.name().toUpperCase());
	}
}
