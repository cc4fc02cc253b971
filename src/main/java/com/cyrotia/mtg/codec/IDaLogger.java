package com.cyrotia.mtg.codec;

/**
 * Logger used by the codec classes, so they do not depend on a platform logger directly.
 */
public interface IDaLogger {

	public void d(String tag, String msg);

	public void e(String tag, String msg);

	public void e(String tag, String msg, Throwable tr);
}
