/*
 * Static wrappers over a single default Gson, so every caller parses and prints with the same
 * field naming and null handling. The private constructor prevents instances.
 */
package com.company.product.libs.vme.util;

import com.google.gson.Gson;

/**
 * JSON reading and writing through one shared Gson instance, which is thread-safe.
 */
public final class JsonUtils {

	private static final Gson GSON = new Gson();

	private JsonUtils() {}

	/**
	 * An empty body gives null; a body that is not JSON of that shape throws Gson's
	 * JsonSyntaxException.
	 */
	public static <T> T fromJson(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	public static String toJson(Object value) {
		// Default Gson leaves null fields out of the output.
		return GSON.toJson(value);
	}
}
