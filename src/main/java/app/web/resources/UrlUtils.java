package app.web.resources;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtils {
	// Turns a "zip:" URL pointing into a jar into an equivalent "jar:file:" URL
	public static URL toJarUrl(URL url) throws MalformedURLException {
		if ("zip".equals(url.getProtocol()) && url.getPath().contains(".jar!/")) {
			String file = url.getFile();
			// Ensures an absolute path, e.g. "C:/x.jar!/a" becomes "jar:file:/C:/x.jar!/a".
			if (!file.startsWith("/")) {
				file = "/" + file;
			}

			return new URL("jar:file:" + file);
		} else {
			return url;
		}
	}
}
