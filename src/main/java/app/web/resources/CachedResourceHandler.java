/*
 * Loads resource bytes for a servlet and caches them in a Guava LoadingCache keyed by request
 * path. On a cache miss ResourceLoader matches the path against URI prefixes, tries the configured
 * disk directories first, then the classpath under the mapped base path. Resources read from disk
 * reload when the file's modification time changes, and classpath resources keep the bytes read at
 * load time. When the cache spec sets a maximum weight, entries weigh their byte length.
 * Extension-to-MIME mappings go into a Jetty MimeTypes table.
 */
package app.web.resources;

import com.google.common.base.CharMatcher;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.Weigher;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.common.net.MediaType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jetty.http.MimeTypes;

import app.net.UrlInfo;
import util.FileNameSuffixes;
import app.web.BaseServlet;

public final class CachedResourceHandler extends BaseServlet {
	/**
	 * Shared by the loader to trim leading and trailing slashes from mapping keys and paths.
	 */
	public static final CharMatcher slashMatcher;
	/**
	 * Each miss calls ResourceLoader.load with the request path.
	 */
	public final transient LoadingCache<String, Resource> cache;
	public final transient MimeTypes mimeTypes;

	static {
		MediaType defaultMediaType = MediaType.HTML_UTF_8;
		slashMatcher = CharMatcher.is('/');
	}

	/**
	 * pathMappings go from classpath base path to URI prefix; directoryMappings go from URI path
	 * to disk directory; mimeMappings go from extension to MIME type.
	 */
	public CachedResourceHandler(Iterable<Map.Entry<String, String>> pathMappings, String indexFileName, CacheBuilderSpec cacheSpec, Iterable<Map.Entry<String, String>> directoryMappings, Iterable<Map.Entry<String, String>> mimeMappings) {
		ResourceLoader resourceLoader = new ResourceLoader(pathMappings, indexFileName, directoryMappings);
		CacheBuilder cache = CacheBuilder.from(cacheSpec);
		// Guava refuses to build a cache that has maximumWeight and no weigher, or a weigher and
		// no maximumWeight, so the weigher is added only in the first case.
		if (cacheSpec.toParsableString().contains("maximumWeight=")) {
			cache.weigher(new ResourceWeigher());
		}

		this.cache = cache.build(resourceLoader);
		mimeTypes = new MimeTypes();
		addMimeMappings(mimeMappings);
	}

	/**
	 * Each entry adds its key as an extension mapped to the value as a MIME type.
	 */
	public final void addMimeMappings(Iterable<Map.Entry<String, String>> mimeMappings) {
		for (Map.Entry<String, String> mapping : mimeMappings) {
			mimeTypes.addMimeMapping(mapping.getKey(), mapping.getValue());
		}
	}

	/**
	 * Turns a request path into a Resource, returning null when no mapping yields one.
	 */
	public static final class ResourceLoader extends CacheLoader {
		public final String indexFile;
		public final Iterable<Map.Entry<String, String>> directoryMap;
		/**
		 * Normalized classpath base path mapped to its URI prefix.
		 */
		public final HashMap pathMappings = Maps.newHashMap();

		public ResourceLoader(Iterable pathMappings, String indexFile, Iterable directoryMap) {
			Iterator iterator = pathMappings.iterator();

			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				CharMatcher newPath = slashMatcher;
				// Slashes are trimmed from both ends and one trailing slash added, e.g. "/assets/"
				// becomes "assets/"; an empty result stays empty and means the classpath root.
				String basePath = newPath.trimFrom((CharSequence) entry.getKey());
				if (!basePath.isEmpty()) {
					basePath = FileNameSuffixes.ensureTrailing(basePath, '/');
				}

				newPath = slashMatcher;
				// Only trailing slashes are removed, e.g. "/static/" becomes "/static", and "/" or
				// "" becomes "/".
				String newPath1 = newPath.trimTrailingFrom((CharSequence) entry.getValue());
				if (newPath1.isEmpty()) {
					newPath1 = "/";
				}

				// Keys are compared after normalizing, so "/assets" and "assets/" count as the
				// same mapping and throw.
				if (!this.pathMappings.containsKey(basePath)) {
					this.pathMappings.put(basePath, newPath1);
				} else {
					throw new IllegalArgumentException("ResourcePathToUriMappings contains multiple mappings for " + basePath);
				}
			}

			this.indexFile = indexFile;
			this.directoryMap = directoryMap;
		}

		// Tries the directory mappings first, then falls back to classpath resources
		@Override
		public final Object load(Object obj) throws Exception {
			// HashMap order is unspecified, so with overlapping prefixes any matching mapping may
			// be tried first.
			String path = (String) obj;
			Iterator iterator = this.pathMappings.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (!path.startsWith((String) entry.getValue())) {
					continue;
				}

				Object found = null;
				// For each directory mapping, an exact key match uses the mapped file itself, and
				// a key that is a prefix of the path resolves the rest of the path under the
				// directory.
				for (Map.Entry<String, String> directoryMapping : this.directoryMap) {
					File file;
					if (directoryMapping.getKey().equals(path)) {
						file = new File(directoryMapping.getValue());
					} else if (path.startsWith(directoryMapping.getKey())) {
						File baseDir = new File(directoryMapping.getValue(), "");
						file = new File(directoryMapping.getValue(), path.substring(directoryMapping.getKey().length()));
						// Drops a candidate whose normalized path leaves the mapped directory,
						// e.g. a remainder of "../x".
						if (!isWithin(baseDir, file)) {
							file = null;
						}
					} else {
						file = null;
					}

					if (file == null || !file.exists()) {
						continue;
					}
					// A directory stands for its index file, which must also exist for the mapping
					// to match.
					if (file.isDirectory()) {
						file = new File(file, this.indexFile);
					}
					if (file.exists()) {
						found = new FileResource(file);
						break;
					}
				}
				if (found != null) {
					return found;
				}

				// E.g. path "/static/css/a.css" with mapping "assets/" to "/static" gives
				// "css/a.css", then resourcePath "assets/css/a.css".
				String newPath = slashMatcher.trimFrom(path.substring(((String) entry.getValue()).length()));
				String resourcePath = slashMatcher.trimFrom((String) entry.getKey() + newPath);

				try {
					// Guava's getResource throws IllegalArgumentException when nothing is found,
					// which the catch turns into trying the next mapping.
					URL resource1 = UrlUtils.toJarUrl(Resources.getResource(resourcePath));
					// A classpath directory is served only through its index file; without an
					// index file name this mapping is skipped.
					if (UrlInfo.isDirectory(resource1)) {
						if (this.indexFile == null) {
							continue;
						}

						resource1 = UrlUtils.toJarUrl(Resources.getResource(resourcePath + "/" + this.indexFile));
					}

					long millis = UrlInfo.getLastModified(resource1);
					if (millis < 1L) {
						millis = System.currentTimeMillis();
					}

					long lastModifiedSeconds = millis / 1000L;
					return new ByteArrayResource(Resources.toByteArray(resource1));
				} catch (IllegalArgumentException ignored) {
				}
			}

			// A null result makes Guava's LoadingCache throw InvalidCacheLoadException to the
			// caller instead of caching anything.
			return null;
		}

		/**
		 * Both paths are made absolute and normalized, so ".." segments are resolved before the
		 * check.
		 */
		private static boolean isWithin(File baseDir, File file) {
			java.nio.file.Path basePath = baseDir.getAbsoluteFile().toPath().normalize();
			java.nio.file.Path filePath = file.getAbsoluteFile().toPath().normalize();
			// Path.startsWith compares whole name elements, so "/a/bc" is not within "/a/b".
			return filePath.startsWith(basePath);
		}
	}

	public interface Resource {
		byte[] getBytes();
	}

	/**
	 * Keeps a file's bytes and the modification time they were read at, and refreshes them when
	 * the file changes.
	 */
	public static final class FileResource implements Resource {
		public final File file;
		public byte[] bytes;
		public long lastModified;

		public FileResource(File file) {
			this.file = file;
			this.reload();
		}

		/**
		 * On IOException the previous bytes and time are kept, so bytes stays null if the first
		 * read fails.
		 */
		public final synchronized void reload() {
			try {
				byte[] ex = Files.toByteArray(this.file);
				Hashing.murmur3_128().hashBytes(ex).toString();
				this.bytes = ex;
				this.lastModified = this.file.lastModified();
			} catch (IOException ignored) {
			}

		}

		public final byte[] getBytes() {
			synchronized (this) {
				// A failed reload leaves lastModified unchanged, so the next call retries the
				// read.
				if (this.lastModified != this.file.lastModified()) {
					reload();
				}
			}

			// Read outside the lock, after any reload has finished.
			return this.bytes;
		}
	}

	/**
	 * Weight equals byte count; Guava computes it when an entry is loaded, so a later reload does
	 * not change it.
	 */
	public static final class ResourceWeigher implements Weigher<String, Resource> {
		@Override
		public final int weigh(String key, Resource resource) {
			return resource.getBytes().length;
		}
	}
	/**
	 * Holds bytes read once from the classpath; they never change after construction.
	 */
	public static final class ByteArrayResource implements Resource {
		public final byte[] bytes;

		public ByteArrayResource(byte[] bytes) {
			this.bytes = bytes;
			Hashing.murmur3_128().hashBytes(bytes).toString();
		}

		public final byte[] getBytes() {
			return this.bytes;
		}
	}
}
