/*
 * Parses a single action object through the shared readAction and returns it without any id check.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class ActionParser extends ActionBaseParser {

    @Override
    protected Object read(JsonReader jsonReader) throws IOException {
        return readAction(jsonReader);
    }
}
