package ru.cymevo.parser;

import android.text.format.DateUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.Event;

/**
 * Reads one event object; never returns null. Keys: date (s) plus the keys of readEventField,
 * which actions share: id, organization_id, type, title, avatar, site_title, photos (array of
 * URLs), address, latitude, longitude, phones, video, is_video_hidden, schedule (JSON text),
 * info, published, site, price, highlight, promoted, is_deleted, pictures (JSON text), created_at
 * (s), updated_at (stored raw). Flags are 0/1.
 */
public abstract class EventsBaseParser extends JsonStreamParser {

	protected Event readEvent(JsonReader reader) throws IOException {
		reader.beginObject();

		Event event = new Event();

		while (reader.hasNext()) {
			String name = reader.nextName();

			if (JsonToken.NULL == reader.peek()) {
				reader.skipValue();
				continue;
			}

			int len = name.length();

			if (equals("date", name, len)) {
				event.date = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
			} else if (!readEventField(reader, event, name, len)) {
				reader.skipValue();
			}
		}

		reader.endObject();

		return event;
	}

	/**
	 * Reads the value of a key shared by events and actions and returns true, or returns false
	 * without reading for any other key.
	 */
	static boolean readEventField(JsonReader reader, Event event, String name, int len) throws IOException {
		if (equals("id", name, len)) {
			event.id = reader.nextLong();
		} else if (equals("organization_id", name, len)) {
			event.organization_id = reader.nextLong();
		} else if (equals("type", name, len)) {
			event.type = reader.nextString();
		} else if (equals("title", name, len)) {
			event.title = reader.nextString();
		} else if (equals("avatar", name, len)) {
			event.avatar = reader.nextString();
		} else if (equals("site_title", name, len)) {
			event.site_title = reader.nextString();
		} else if (equals("photos", name, len)) {
			event.photos = readListAsString(reader);
		} else if (equals("address", name, len)) {
			event.address = reader.nextString();
		} else if (equals("latitude", name, len)) {
			event.latitude = reader.nextString();
		} else if (equals("longitude", name, len)) {
			event.longitude = reader.nextString();
		} else if (equals("phones", name, len)) {
			event.phones = reader.nextString();
		} else if (equals("video", name, len)) {
			event.video = reader.nextString();
		} else if (equals("is_video_hidden", name, len)) {
			event.is_video_hidden = 1 == reader.nextInt();
		} else if (equals("schedule", name, len)) {
			event.schedule = reader.nextString();
		} else if (equals("info", name, len)) {
			event.info = reader.nextString();
		} else if (equals("published", name, len)) {
			event.published = 1 == reader.nextInt();
		} else if (equals("site", name, len)) {
			event.site = reader.nextString();
		} else if (equals("price", name, len)) {
			event.price = reader.nextString();
		} else if (equals("highlight", name, len)) {
			event.highlight = 1 == reader.nextInt();
		} else if (equals("promoted", name, len)) {
			event.promoted = reader.nextInt();
		} else if (equals("is_deleted", name, len)) {
			event.deleted = 1 == reader.nextInt();
		} else if (equals("pictures", name, len)) {
			event.pictures = reader.nextString();
		} else if (equals("created_at", name, len)) {
			event.createdAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
		} else if (equals("updated_at", name, len)) {
			event.updatedAt = reader.nextLong();
		} else {
			return false;
		}
		return true;
	}
}
