/*
 * Reads a single news item by handing the reader to the inherited readNew.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class OneNewsParser extends NewsBaseParser {

	@Override
	protected Object read (JsonReader reader) throws IOException {
		return readNew (reader);
	}

}
