/*
 * Reads one news object from a streaming JsonReader into a News. Timestamps in seconds become
 * milliseconds, and the tag id array becomes a long[]. The is_deleted flag is not stored on the
 * News; it only decides, with the id, whether readNew returns null. read hands the whole body to
 * readNew, so this parser's result is a single News or null.
 */
package ru.cymevo.parser;

import android.text.format.DateUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

import ru.cymevo.data.News;

/**
 * Reads one news object. Keys: id, title, body, origin_title, origin_link, date (s), pic,
 * pictures (JSON text), promoted, tags (array of ids), is_deleted, created_at (s), updated_at
 * (stored raw). readNew returns null for id 0 or is_deleted 1.
 */
public class NewsBaseParser extends JsonStreamParser {

	/**
	 * The result may be null, as readNew gives for an id of 0 or a deleted item.
	 */
	@Override
	protected Object read(JsonReader reader) throws IOException {
		return readNew(reader);
	}

	protected News readNew(JsonReader reader) throws IOException {
		reader.beginObject();

		News news = new News();
		boolean deleted = false;

		while (reader.hasNext()) {
			String name = reader.nextName();

			// Nulls are skipped before any typed read, which would throw on a null token.
			if (JsonToken.NULL == reader.peek()) {
				reader.skipValue();
				continue;
			}

			int length = name.length();

			if (equals("id", name, length)) {
				news.id = reader.nextLong();
			} else if (equals("title", name, length)) {
				news.title = reader.nextString();
			} else if (equals("body", name, length)) {
				news.body = reader.nextString();
			} else if (equals("origin_title", name, length)) {
				news.origin_title = reader.nextString();
			} else if (equals("origin_link", name, length)) {
				news.origin_link = reader.nextString();
			} else if (equals("date", name, length)) {
				// Seconds to milliseconds, e.g. 10 gives 10000.
				news.date = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
			} else if (equals("pic", name, length)) {
				news.pic = reader.nextString();
			} else if (equals("pictures", name, length)) {
				news.pictures = reader.nextString();
			} else if (equals("promoted", name, length)) {
				news.promoted = reader.nextInt();
			} else if (equals("tags", name, length)) {
				// The array length is unknown until endArray, so ids go into a list first and are
				// then copied into a long[], e.g. [3, 7] gives {3, 7} and [] gives an empty array.
				ArrayList<Long> tags = new ArrayList<Long>();
				reader.beginArray();
				while (reader.hasNext()) {
					tags.add(reader.nextLong());
				}
				reader.endArray();
				news.tagsIds = new long[tags.size()];
				for (int i = 0; i < news.tagsIds.length; ++i) {
					news.tagsIds[i] = tags.get(i);
				}
			} else if (equals("is_deleted", name, length)) {
				// The flag is kept in a local because News has no field for it here; it only
				// affects the return value.
				deleted = 1 == reader.nextInt();
			} else if (equals("created_at", name, length)) {
				news.createdAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
			} else if (equals("updated_at", name, length)) {
				news.updatedAt = reader.nextLong();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

		// Callers must handle null, which comes from id 0 or from is_deleted 1 whatever the order
		// of the keys.
		return 0 == news.id || deleted ? null : news;
	}
}
