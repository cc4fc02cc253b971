/*
 * Holds the resource configuration: base mappings, a default file, disk directories and aliases.
 * getCanonicalMappings builds, once, an immutable copy of the base mappings in which every key and
 * value ends in a slash, and returns that copy on later calls.
 */
package app.web.resources;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.validation.constraints.NotNull;

@JsonDeserialize(builder = ResourceConfig.Builder.class)
public final class ResourceConfig {

	public Map<String, String> baseMappings;
	public String defaultFile;
	@NotNull
	public Map<String, String> directories;
	@NotNull
	public Map<String, String> aliases;
	public ImmutableMap cachedMappings;

	{
		// The initializer runs before the constructor body, so these empty maps are only defaults
		// that the constructor replaces with unmodifiable views.
		baseMappings =  Maps.newHashMap();
		defaultFile = null;
		directories =  Maps.newHashMap();
		aliases =  Maps.newHashMap();
	}

	/**
	 * E.g. null gives "/", "static" gives "static/", and "static/" stays as it is.
	 */
	public final String withTrailingSlash(String string) {
		if (string != null) {
			if (!string.endsWith("/")) {
				string = string + "/";
			}
		} else {
			string = "/";
		}

		return string;
	}

	public final Map<String, String> getCanonicalMappings() {
		// Built once on first call; later calls return the cached map.
		if (this.cachedMappings == null) {
			com.google.common.collect.ImmutableMap.Builder builder = com.google.common.collect.ImmutableMap.builder();
			Iterator iterator = this.baseMappings.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry mapping = (Map.Entry) iterator.next();
				builder.put(this.withTrailingSlash((String) mapping.getKey()), this.withTrailingSlash((String) mapping.getValue()));
			}

			// ImmutableMap's builder throws on duplicate keys, e.g. "a" and "a/" both become "a/".
			this.cachedMappings = builder.build();
		}

		return this.cachedMappings;
	}

	public ResourceConfig(Map baseMappings, Map aliases, Map directories) {
		super();
		// Each argument is wrapped in an unmodifiable view, so callers cannot change the maps
		// through this object.
		this.baseMappings = Collections.unmodifiableMap(baseMappings);
		this.aliases = Collections.unmodifiableMap(aliases);
		this.directories = Collections.unmodifiableMap(directories);
	}

	public static final class Builder {

	}
}
