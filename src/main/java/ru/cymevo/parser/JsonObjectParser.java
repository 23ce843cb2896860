package ru.cymevo.parser;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Parses a whole response body with org.json and returns the JSONObject or JSONArray it holds.
 * A blank body gives null.
 */
public class JsonObjectParser implements IParser {

	public JsonObjectParser() {
	}

	/**
	 * Callers pass 1 for an array body; the body itself decides the result type.
	 */
	public JsonObjectParser(int type) {
	}

	@Override
	public boolean selfClose() {
		return false;
	}

	@Override
	public boolean supportStream() {
		return false;
	}

	@Override
	public Object parse(Object data) {
		String text;
		if (data instanceof InputStream) {
			Scanner scanner = new Scanner((InputStream)data, "UTF-8").useDelimiter("\\A");
			text = scanner.hasNext() ? scanner.next() : null;
		} else {
			text = (String)data;
		}
		if (null == text || 0 == text.trim().length()) {
			return null;
		}
		try {
			return new JSONTokener(text).nextValue();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
