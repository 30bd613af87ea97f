/*
 * Gson TypeAdapter for Boolean fields: read peeks at the next token and accepts a null, a JSON
 * boolean or text, so one field copes with the manager's mixed spellings. Write always emits a
 * JSON boolean.
 */
package com.company.product.libs.vme.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a flag that the manager writes as a JSON boolean or as the strings "on"/"off",
 * "true"/"false" or "1"/"0"; JSON null stays null. Writes a JSON boolean.
 */
public class FlagAdapter extends TypeAdapter<Boolean> {

	@Override
	public void write(JsonWriter out, Boolean value) throws IOException {
		// JsonWriter.value(Boolean) writes JSON null when the flag is null.
		out.value(value);
	}

	@Override
	public Boolean read(JsonReader in) throws IOException {
		JsonToken token = in.peek();
		if (token == JsonToken.NULL) {
			// The null token must be consumed, or the reader would stay on it.
			in.nextNull();
			return null;
		}
		if (token == JsonToken.BOOLEAN) {
			return in.nextBoolean();
		}
		// nextString also returns a JSON number in its text form, so a numeric 1 reaches the check
		// below as "1".
		String text = in.nextString().trim();
		// Any other text reads as false. The words ignore case, so " ON " is true after the trim,
		// while "1" must match exactly.
		return "on".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text) || "1".equals(text);
	}
}
