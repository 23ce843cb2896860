/*
 * Reads a single event object by delegating to readEvent from EventsBaseParser.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class EventParser extends EventsBaseParser {

	@Override
	protected Object read(JsonReader reader) throws IOException {
		return readEvent(reader);
	}
}
