package com.cyrotia.mtg.codec;

import java.util.List;

/**
 * Strips html markup from a text.
 */
public interface IDaHtmlCleaner {

	/**
	 * Strips all tags.
	 */
	public String clean(String html);

	/**
	 * Strips all tags except those in the list.
	 */
	public String clean(String html, List<String> list);
}
