/*
 * Reads a JSON array of events through readEvent. It keeps those with a non-negative id and, when
 * actualOnly is set, a date not before the truncated current time.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import ru.cymevo.data.Event;
import ru.beldelix._DateUtils;

public class EventsParser extends EventsBaseParser {

	private final boolean actualOnly;	

	public EventsParser(boolean actualOnly) {
		this.actualOnly = actualOnly;
	}

	@Override
	protected Object read(JsonReader reader) throws IOException {
		// The cutoff is computed once, so every event in the array is compared against the same
		// time.
		final long truncatedTime = _DateUtils.getTruncatedTime(System.currentTimeMillis());
		reader.beginArray();
		final ArrayList<Event> list = new ArrayList<Event>(32);
		while (reader.hasNext()) {
			final Event event = readEvent(reader);
			if (event.id >= 0 && (!actualOnly || event.date >= truncatedTime)) {
				list.add(event);
			}
		}
		reader.endArray();
		return list;
	}
}
