/*
 * Reads one JSON object into a Pair of its "name" string and its "count" integer, skipping other
 * keys and null values.
 */
package ru.cymevo.parser;

import android.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class CountNewestParser extends JsonStreamParser {

	@Override
	protected Object read(JsonReader reader) throws IOException {
		// init
		String name = null;
		int count = 0;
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
			} else if (equals("count", key, len)) {
				count = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// validate
		if (null == name) {
			return null;
		}
		return new Pair<String, Integer>(name, count);
	}
}
