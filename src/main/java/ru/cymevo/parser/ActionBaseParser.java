/*
 * Reads one action object from a streaming JsonReader into an Action. It turns the two second
 * timestamps into milliseconds and keeps life_time_type. It hands every other key to
 * EventsBaseParser.readEventField, and skips any key that method does not know.
 */
package ru.cymevo.parser;

import android.text.format.DateUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.Action;

/**
 * Reads one action object; never returns null. Keys: date_since (s), date_before (s),
 * life_time_type, plus the event keys of EventsBaseParser.readEventField.
 */
public abstract class ActionBaseParser extends JsonStreamParser {

    protected Action readAction(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        Action a = new Action();

        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();

            // A JSON null is skipped, so the field keeps the Action default; nextLong or nextInt
            // would throw on a null token.
            if (JsonToken.NULL == jsonReader.peek()) {
                jsonReader.skipValue();
                continue;
            }

            int len = name.length();

            if (equals("date_since", name, len)) {
                // Seconds to milliseconds, e.g. 1500 gives 1500000.
                a.date = jsonReader.nextLong() * DateUtils.SECOND_IN_MILLIS;
            } else if (equals("date_before", name, len)) {
                a.date_end = jsonReader.nextLong() * DateUtils.SECOND_IN_MILLIS;
            } else if (equals("life_time_type", name, len)) {
                a.life_time_type = jsonReader.nextInt();
            } else if (!EventsBaseParser.readEventField(jsonReader, a, name, len)) {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();

        return a;
    }
}
