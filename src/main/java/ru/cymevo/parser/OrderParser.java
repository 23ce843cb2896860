/*
 * Builds an Order from one JSON object, storing id and order_number in the cms fields along with
 * both timestamps. Other members and null-valued ones are skipped through JsonEnumerator.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Order;

public class OrderParser extends JsonStreamParser {
	
	@Override
	protected Object read (JsonReader reader) throws IOException {
		reader.beginObject ();
		Order v = new Order ();			
		JsonEnumerator enumerator = new JsonEnumerator (reader);
		
		while (true == enumerator.next ()) {
			if (true == enumerator.nameEquals ("id")) {
				v.cms_order_id = reader.nextLong ();
			} else if (true == enumerator.nameEquals ("created_at")) {
				// created_at is multiplied by 1000, and updated_at is kept as read.
				v.createdAt = 1000 * reader.nextLong ();
			} else if (true == enumerator.nameEquals ("updated_at")) {
				v.updatedAt = reader.nextLong ();
			} else if (true == enumerator.nameEquals ("order_number")) {
				v.cms_order_number = reader.nextString ();
			} else {
				enumerator.skip ();
			}
		}
		
		reader.endObject ();
		
		// An object without a nonzero id returns null.
		if (0 == v.cms_order_id) {
			return null;
		} else {
			return v;
		}
	}
	
}
