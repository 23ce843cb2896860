/*
 * Reads one JSON object into a Pair of its "name" string and a nested Pair of the "updated" and
 * "deleted" integers, in that order. Keys are matched through the inherited equals helper, and any
 * other key is skipped.
 */
package ru.cymevo.parser;

import android.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class CountEnhancedParser extends JsonStreamParser {

	private static final String UPDATED = "updated";
	private static final String DELETED = "deleted";	

	@Override
	protected Object read(JsonReader reader) throws IOException {
		// init
		String name = null;
		// Both counts stay 0 when their keys are missing or null, so {"name":"a","deleted":3}
		// gives ("a", (0, 3)).
		int updated = 0;
		int deleted = 0;
		// parse
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (JsonToken.NULL == reader.peek()) {
				reader.skipValue();
				continue;
			}
			final int len = key.length();
			if (equals("name", key, len)) {
				name = reader.nextString();
			} else if (equals(DELETED, key, len)) {
				deleted = reader.nextInt();
			} else if (equals(UPDATED, key, len)) {
				updated = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// validate
		if (null == name) {
			return null;
		}
		return new Pair<String, Pair<Integer, Integer>>(name, new Pair<Integer, Integer>(updated, deleted));
	}
}
