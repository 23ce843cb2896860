/*
 * Reads one JSON object into an Entity of the type given at construction. The id comes from the
 * key that entytyTableNames lists for that type, and updatedAt is taken from "updated_at" as read.
 * An id still 0 yields null.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.Entity;

public class EntityParser extends JsonStreamParser {

	private int m_entityType;
	
	public EntityParser(int entityType) {
		m_entityType = entityType;
	}

	@Override
	protected Object read(JsonReader reader) throws IOException {
		// init
		reader.beginObject();
		final Entity entity = new Entity(m_entityType);
		// parse
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (JsonToken.NULL == reader.peek()) {
				reader.skipValue();
				continue;
			}
			final int len = key.length();
			// The id key is looked up again for every key. For type 6 it is "category_id", and
			// types 4, 7, 9 and 10 all use plain "id".
			if (equals(entityType2entityIdName(m_entityType), key, len)) {
				entity.id = reader.nextLong();
			} else if (equals("updated_at", key, len)) {
				entity.updatedAt = reader.nextLong();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// validate
		if (0 == entity.id) {
			return null;
		}
		return entity;
	}
	
	private static String[] entytyTableNames = new String [] {
	/*0*/	"organization_id",
	/*1*/	"event_id",
	/*2*/	"action_id",
	/*3*/	"news_id",
	/*4*/	"id",
	/*5*/	"button_id",
	/*6*/	"category_id",
	/*7*/	"id",
	/*8*/	"option_id",
	/*9*/	"id",
	/*10*/	"id",
	/*11*/	"organization_category",
	/*12*/	"about_id"
	};	
	
	private static String entityType2entityIdName(long type) {
		// A type at or past the table length throws RuntimeException. A negative type passes this
		// check and fails on the array index instead.
		if (entytyTableNames.length <= type) {
			throw new RuntimeException("Unknown entity type");
		}
		return entytyTableNames[(int)type];
	}
}
