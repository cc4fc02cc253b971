/*
 * Shares one static logger and one html cleaner with the codec classes. The logger forwards each
 * call to android.util.Log with the same tag.
 */
package com.cyrotia.mtg.codec;

import android.util.Log;

import app.imageloader.HtmlCleaner;

/**
 * Hands the codec classes their logger and html cleaner.
 */
public class LoggerObtainer {

	private static final IDaLogger logger = new IDaLogger() {
		@Override
		public void d(String tag, String msg) {
			// String.valueOf passes a null msg on as the text "null" rather than as null; both e
			// methods do the same.
			Log.d(tag, String.valueOf(msg));
		}

		@Override
		public void e(String tag, String msg) {
			Log.e(tag, String.valueOf(msg));
		}

		@Override
		public void e(String tag, String msg, Throwable tr) {
			Log.e(tag, String.valueOf(msg), tr);
		}
	};

	/**
	 * Created once when the class loads and returned by every getCleaner call.
	 */
	private static final IDaHtmlCleaner cleaner = new HtmlCleaner();

	public static IDaLogger getLogger() {
		return logger;
	}

	public static IDaHtmlCleaner getCleaner() {
		return cleaner;
	}
}
