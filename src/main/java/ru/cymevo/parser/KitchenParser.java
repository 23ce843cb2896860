/*
 * Builds a Kitchen from one JSON object by matching member names through JsonEnumerator. It reads
 * known fields and skips unknown ones, and null-valued members never reach these reads.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Kitchen;

public class KitchenParser extends JsonStreamParser {

	@Override
	protected Object read (JsonReader reader) throws IOException {
		reader.beginObject ();
		Kitchen v = new Kitchen ();			
		
		JsonEnumerator enumerator = new JsonEnumerator (reader);
		
		while (true == enumerator.next ()) {
			if (true == enumerator.nameEquals ("id")) {
				v.id = reader.nextLong ();
			} else if (true == enumerator.nameEquals ("created_at")) {
				// created_at is multiplied by 1000 while updated_at is kept as read, so 1500
				// becomes 1500000.
				v.createdAt = 1000 * reader.nextLong ();
			} else if (true == enumerator.nameEquals ("updated_at")) {					
				v.updatedAt = reader.nextLong ();
			} else if (true == enumerator.nameEquals ("name")) {
				v.name = reader.nextString ();					
			} else if (true == enumerator.nameEquals ("code")) {
				v.code = reader.nextString ();					
			} else if (true == enumerator.nameEquals ("is_deleted")) {					
				// Only the integer 1 marks the kitchen deleted, and 0 or 2 give false.
				v.isDeleted = (1 == reader.nextInt ())? true : false;
			} else if (true == enumerator.nameEquals ("published")) {					
				v.published = reader.nextInt ();
			} else if (true == enumerator.nameEquals ("position")) {					
				v.position = reader.nextInt ();
			} else {
				enumerator.skip ();
			}
		}
		
		reader.endObject ();
		
		// A missing or zero id yields null instead of a Kitchen.
		if (0 == v.id) {
			return null;
		} else {
			return v;
		}
	}
	
}
