/*
 * Builds an OrganizationColor from one JSON object by comparing each member name against known
 * keys and reading the matching field. Null-valued and unknown members are skipped, and the result
 * is null unless a nonzero id was read.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.OrganizationColor;

public class OrganizationColorParser extends JsonStreamParser {
	
	private static final String CODE = "code";
	private static final String COLOR_START = "color_start";
	private static final String COLOR_END = "color_end";
	
	@Override
	protected Object read (JsonReader reader) throws IOException {
		reader.beginObject ();
		OrganizationColor v = new OrganizationColor ();
		
		while (reader.hasNext ()) {
			String currentName = reader.nextName ();
			
			JsonToken token = reader.peek ();
			if (JsonToken.NULL == token) {
				reader.skipValue ();
				continue;
			}
			
			// The length is computed once per member and reused by each equals comparison below.
			int len = currentName.length ();
			
			if (true == equals ("id", currentName, len)) {
				v.id = reader.nextLong ();
			} else if (true == equals ("title", currentName, len)) {
				v.title = reader.nextString ();
			} else if (true == equals (CODE, currentName, len)) {							
				v.code = reader.nextString ();
			} else if (true == equals (COLOR_START, currentName, len)) {
				v.colorStart = reader.nextString ();
			} else if (true == equals (COLOR_END, currentName, len)) {
				v.colorEnd = reader.nextString ();
			} else if (true == equals ("is_deleted", currentName, len)) {
				// is_deleted stays the raw integer here, and created_at is stored as read without
				// being multiplied by 1000.
				v.isDeleted = reader.nextInt ();
			} else if (true == equals ("created_at", currentName, len)) {
				v.createdAt = reader.nextLong ();
			} else if (true == equals ("updated_at", currentName, len)) {
				v.updatedAt = reader.nextLong ();
			} else {
				reader.skipValue ();
			}
		}
		reader.endObject ();									
		
		if (0 == v.id) {
			return null;
		} else {
			return v;
		}
	}
	
}
