/*
 * Parses one category object through the shared readCategory and returns it even when its id is
 * negative.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class CategoryParser extends CategoriesBaseParser {
    
    @Override
    protected Object read(JsonReader jsonReader) throws IOException {
        return readCategory(jsonReader);
    }

}
