/*
 * Reads a JSON array of option objects into a list of Option, matching member names by hand and
 * skipping null-valued and unknown members. Only options that end with a nonzero id and a non-null
 * key are kept.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

import ru.cymevo.data.Option;

public class OptionsParser extends JsonStreamParser {
	
	private static final String OPTION_ID = "option_id";
	private static final String KEY = "key";
	private static final String VALUE = "value";
	
	@Override
	protected Object read (JsonReader reader) throws IOException {
		reader.beginArray ();
		
		ArrayList<Object> arr = new ArrayList<Object> ();
		
		while (reader.hasNext ()) {
			reader.beginObject ();
			Option v = new Option ();
			
			while (reader.hasNext ()) {
				String currentName = reader.nextName ();
				
				JsonToken token = reader.peek ();
				// Null values are skipped here, so the nextString, nextInt and nextLong reads
				// below never meet a JSON null.
				if (JsonToken.NULL == token) {
					reader.skipValue ();
					continue;
				}
				
				int len = currentName.length ();
				
				if (true == equals (OPTION_ID, currentName, len)) {
					v.id = reader.nextLong ();
				} else if (null == v.key && true == equals (KEY, currentName, len)) {
					v.key = reader.nextString ();
				} else if (null == v.type && true == equals ("type", currentName, len)) {							
					v.type = reader.nextString ();
				} else if (null == v.value && true == equals (VALUE, currentName, len)) {
					v.value = reader.nextString ();
				} else if (true == equals ("is_deleted", currentName, len)) {
					v.deleted = (1 == reader.nextInt ())? true : false;
				} else if (true == equals ("updated_at", currentName, len)) {
					v.updatedAt = reader.nextLong ();
				} else {
					reader.skipValue ();
				}
			}
			reader.endObject ();									
			
			// An empty array, or one where every option lacks an id or key, returns an empty list
			// rather than null.
			if (0 != v.id && null != v.key) {
				arr.add (v);
			}
		}
		
		reader.endArray ();
		return arr;
	}
	
}
