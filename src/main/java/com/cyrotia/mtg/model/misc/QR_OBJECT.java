package com.cyrotia.mtg.model.misc;

/**
 * Kind of object that user votes are about.
 */
public enum QR_OBJECT {
	hotel
}
