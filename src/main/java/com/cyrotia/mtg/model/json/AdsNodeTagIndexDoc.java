package com.cyrotia.mtg.model.json;

import com.cyrotia.mtg.model.misc.AdsNodeTagIndex;

/**
 * Helper class for json parsing: the tag tree of the ads.
 */
public class AdsNodeTagIndexDoc {

	public AdsNodeTagIndex adsNodeTagIndex;
}
