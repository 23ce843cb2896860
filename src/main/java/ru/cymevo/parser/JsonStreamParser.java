package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import ru.cymevo.data.Common;

/**
 * Base of the streaming JSON parsers. parse wraps an InputStream (UTF-8) or a String in a
 * JsonReader, returns what read gives and closes the reader. Read errors are thrown unchecked.
 */
public abstract class JsonStreamParser implements IParser {

	/**
	 * Capacity hint for parsers that build lists. Zero or a negative value means no hint.
	 */
	protected int _defaultObjectCount;

	public JsonStreamParser() {
	}

	abstract Object read(JsonReader reader) throws IOException;

	@Override
	public boolean selfClose() {
		return true;
	}

	@Override
	public boolean supportStream() {
		return true;
	}

	@Override
	public Object parse(Object data) {
		try {
			JsonReader reader = new JsonReader(data instanceof String ? new StringReader((String)data)
					: new InputStreamReader((InputStream)data, "UTF-8"));
			try {
				return read(reader);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same result as String.equals, as JsonEnumerator.equals. Callers pass (CONSTANT, name,
	 * name.length()).
	 */
	protected static boolean equals(String expected, String actual, int actualLength) {
		return actualLength == expected.length() && expected.regionMatches(0, actual, 0, actualLength);
	}

	/**
	 * Reads a JSON number or a numeric string, where ',' may stand for the decimal point. An
	 * empty string gives 0.
	 */
	protected static double readDouble(JsonReader reader) throws IOException {
		if (JsonToken.NUMBER == reader.peek()) {
			return reader.nextDouble();
		}
		String value = reader.nextString().replace(',', '.');
		return 0 == value.length() ? 0 : Double.parseDouble(value);
	}

	/**
	 * Joins an array of scalars with Common.LIST_DELIMITER, e.g. ["a", 2] gives "a|2". A JSON null
	 * gives null.
	 */
	protected static String readListAsString(JsonReader reader) throws IOException {
		if (JsonToken.NULL == reader.peek()) {
			reader.nextNull();
			return null;
		}
		StringBuilder sb = new StringBuilder();
		reader.beginArray();
		for (int i = 0; reader.hasNext(); ++i) {
			if (0 != i) {
				sb.append(Common.LIST_DELIMITER);
			}
			sb.append(reader.nextString());
		}
		reader.endArray();
		return sb.toString();
	}
}
