package com.cyrotia.mtg.model.misc;

/**
 * How a poi is shown.
 */
public enum PoiViewType {
	standard, audio, picture, web, business, node
}
