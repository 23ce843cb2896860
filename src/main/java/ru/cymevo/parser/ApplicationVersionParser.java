/*
 * Reads one JSON object into an ApplicationVersion, taking version_number and version_name as
 * strings and skipping every other key, including nested values.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.ApplicationVersion;

public class ApplicationVersionParser extends JsonStreamParser {
    private static final String VERSION_NUMBER = "version_number";
    private static final String VERSION_NAME = "version_name";
    
    @Override
    protected Object read(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        
        ApplicationVersion applicationVersion = new ApplicationVersion();

        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            
            // A null value is consumed before the name is matched, so a null field keeps its
            // default instead of making nextString fail on a NULL token.
            if (JsonToken.NULL == jsonReader.peek()) {
                jsonReader.skipValue();
                continue;
            }
            
            int len = name.length();
            
            if (equals(VERSION_NUMBER, name, len)) {
                applicationVersion.version_number = jsonReader.nextString();
            } else if (equals(VERSION_NAME, name, len)) {
                applicationVersion.version_name = jsonReader.nextString();
            } else {
                // skipValue consumes a whole unknown value, even an object or array, so the loop
                // stays aligned on the next name.
                jsonReader.skipValue();
            }
        }
        
        jsonReader.endObject();
        
        return applicationVersion;
    }
}
