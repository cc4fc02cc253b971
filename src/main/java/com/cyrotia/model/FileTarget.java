package com.cyrotia.model;

/**
 * The variants a media file is kept in.
 */
public enum FileTarget {
	original, full, tablet, mobile, thumb
}
