/*
 * Reads one JSON object into a Currency, filling the text fields from strings and both timestamps
 * from seconds converted to milliseconds. Keys are dispatched through a JsonEnumerator over the
 * same reader, and unmatched keys go to its skip.
 */
package ru.cymevo.parser;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Currency;

public class CurrencyParser extends JsonStreamParser {

	@Override
	protected Object read(JsonReader reader) throws IOException {
		reader.beginObject();
		Currency currency = new Currency();
		JsonEnumerator enumerator = new JsonEnumerator(reader);
		while (true == enumerator.next()) {
			if (true == enumerator.nameEquals("created_at")) {
				// The server value is in seconds, so 1500 becomes 1500 * 1000 = 1500000 ms.
				currency.createdAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
				
			
			} else if (true == enumerator.nameEquals("updated_at")) {
				currency.updatedAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
				
			} else if (true == enumerator.nameEquals("code")) {
				currency.code = reader.nextString();
			
			} else if (true == enumerator.nameEquals("title")) {
				currency.title = reader.nextString();
			
			} else if (true == enumerator.nameEquals("symbol")) {
				currency.symbol = reader.nextString();
			
			} else if (true == enumerator.nameEquals("short_title")) {
				currency.short_title = reader.nextString();
				
			} else {
				enumerator.skip();
			}
		}
		reader.endObject();
		// validate
		if (true == TextUtils.isEmpty(currency.code)) {
			return null;
		}
		return currency;
	}
}
