/*
 * Reads one JSON value as an int and returns it boxed as an Integer.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class IntegerParser extends JsonStreamParser {

	@Override
	Object read(JsonReader reader) throws IOException {
		return reader.nextInt();
	}
	
}
