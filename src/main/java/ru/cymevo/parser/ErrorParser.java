/*
 * Reads an error response object into a Result, keeping name, status, type and message and
 * skipping other keys and null values. The message may be a plain string or an object or array of
 * any depth. readMessage and readArray call each other recursively to walk it, and the first
 * string met in document order becomes the message. A Result is always returned, even for an empty
 * object.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.R;
import ru.cymevo.utils.GlobalContext;

public class ErrorParser extends JsonStreamParser {

	private static final String MESSAGE = "message";
	private static final String TYPE = "type";
	private static final String STATUS = "status";
	private static final String NAME = "name";

	@Override
	protected Object read(JsonReader reader) throws IOException {
		final Result result = new Result();
		reader.beginObject();
		while (reader.hasNext()) {
			final String key = reader.nextName();
			// The token is peeked once and reused below to choose how the message value is read.
			final JsonToken token = reader.peek();
			if (JsonToken.NULL == token) {
				reader.skipValue();
				continue;
			}
			final int len = key.length();
			if (equals(NAME, key, len)) {
				result.name = reader.nextString();
			} else if (equals(STATUS, key, len)) {
				result.status = reader.nextInt();
			} else if (equals(TYPE, key, len)) {
				result.type = reader.nextString();
			} else if (equals(MESSAGE, key, len)) {
				if (token == JsonToken.STRING) {
					result.message = reader.nextString();
				} else if (token == JsonToken.BEGIN_OBJECT) {
					readMessage(reader, result);
				} else if (token == JsonToken.BEGIN_ARRAY) {
					readArray(token, reader, result);
				} else {
					reader.skipValue();
				}
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return result;
	}

	private void readMessage(JsonReader reader, final Result result) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			reader.nextName();
			final JsonToken token = reader.peek();
			if (JsonToken.NULL == token) {
				reader.skipValue();
				continue;
			}
			if (token == JsonToken.STRING) {
				final String message = reader.nextString();
				// Only the first string found is kept, so {"message":{"a":["x"],"b":"y"}} gives
				// "x".
				if (result.message == null) {
					result.message = message;
				}
			} else {
				if (token == JsonToken.BEGIN_OBJECT) {
					readMessage(reader, result);
				} else if (token == JsonToken.BEGIN_ARRAY) {
					readArray(token, reader, result);
				} else {
					reader.skipValue();
				}
			}
		}
		reader.endObject();
	}

	/**
	 * Walks one array, handing nested objects and arrays back to the recursive readers. A string
	 * element is taken only while no message is set, and numbers and booleans are skipped.
	 */
	private void readArray(final JsonToken token, JsonReader reader, final Result result) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			final JsonToken next = reader.peek();
			if (JsonToken.NULL == next) {
				reader.skipValue();
				continue;
			}
			if (next == JsonToken.BEGIN_OBJECT) {
				readMessage(reader, result);
			} else if (next == JsonToken.BEGIN_ARRAY) {
				readArray(next, reader, result);
			} else if (next == JsonToken.STRING) {
				final String message = reader.nextString();
				if (result.message == null) {
					result.message = message;
				}
			} else {
				reader.skipValue();
			}
		}
		reader.endArray();
	}

	public static final class Result {

		public String name;
		public int status;
		public String type;
		public String message;

		/**
		 * Adds the localized error string and the status in front of the message only when the
		 * message is non-empty and status is neither 0 nor -1. For status 404 and "Not found" this
		 * gives that string, a space, then "404. Not found". Otherwise the raw message is
		 * returned, which may be null or empty.
		 */
		public String getMessageText() {
			if (message != null) {
				int length = message.length();
				if (length != 0 && status != 0 && status != -1) {
					String error = GlobalContext.getApplication().getString(R.string.error);
					return new StringBuilder(length += 20)
					.append(error)
					.append(' ')
					.append(status)
					.append('.')
					.append(' ')
					.append(message)
					.toString();
				}
			}
			return message;
		}

		@Override
		public String toString() {
			return "Result{" +
					"name='" + name + '\'' +
					", status=" + status +
					", type='" + type + '\'' +
					", message='" + message + '\'' +
					'}';
		}
	}
}
