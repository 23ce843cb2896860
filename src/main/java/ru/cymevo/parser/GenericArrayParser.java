/*
 * Reads a JSON array by passing each element to the wrapped item parser on the same reader. It
 * drops null results and an optional number of leading items, and returns an ArrayList.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class GenericArrayParser<Entity> extends JsonStreamParser {

	private JsonStreamParser m_entityParser;
	private int m_skipCount;

	public GenericArrayParser(JsonStreamParser entityParser) throws RuntimeException {
		this(entityParser, 0);
	}

	public GenericArrayParser(JsonStreamParser entityParser, int itemsToSkip) throws RuntimeException {
		m_skipCount = itemsToSkip;
		m_entityParser = entityParser;
	}

	@Override
	protected Object read(JsonReader reader) throws IOException {
		reader.beginArray();
		int index = 0;
		final ArrayList<Entity> array = _defaultObjectCount > 0 ? 
				new ArrayList<Entity>(_defaultObjectCount) : new ArrayList<Entity>();
		while (reader.hasNext()) {
			Object object = m_entityParser.read(reader);
			// the first m_skipCount non-null items are dropped
			if (null != object && m_skipCount < ++index) {
				array.add((Entity)object);
			}
		}
		reader.endArray();
		return array;
	}
}
