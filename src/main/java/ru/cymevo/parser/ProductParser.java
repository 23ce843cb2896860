/*
 * Reads one product JSON object into a Product through a JsonEnumerator, mapping known keys to
 * fields and skipping the rest with e.skip(). Timestamps, price and flags are converted on the way
 * in, and a product whose id is 0 yields null.
 */
package ru.cymevo.parser;

import android.text.format.DateUtils;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Product;

public class ProductParser extends JsonStreamParser {
	private final static String	MAIN_IMAGE	= "main_image";
	private final static String	DISCOUNT	= "discount";

	@Override
	protected Object read(JsonReader reader) throws IOException {
		reader.beginObject();

		Product product = new Product();

		JsonEnumerator e = new JsonEnumerator(reader);

		while (true == e.next()) {
			if (true == e.nameEquals("id")) {
				product.id = reader.nextLong();
			} else if (true == e.nameEquals("created_at")) {
				// Seconds to milliseconds, so 1500 becomes 1,500,000; updated_at below is not
				// scaled.
				product.createdAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
			} else if (true == e.nameEquals("updated_at")) {
				product.updatedAt = reader.nextLong();
			} else if (true == e.nameEquals("title")) {
				product.title = reader.nextString();
			} else if (true == e.nameEquals("title_medium")) {
				product.title_medium = reader.nextString();
			} else if (true == e.nameEquals("is_deleted")) {
				product.isDeleted = (1 == reader.nextInt());
			} else if (true == e.nameEquals("price")) {
				// Read as a double by the base-class helper and narrowed to float, so a price
				// keeps only about seven significant digits.
				product.price = (float) readDouble(reader);
			} else if (true == e.nameEquals(DISCOUNT)) {
				product.discount = reader.nextInt();
			} else if (true == e.nameEquals("organization_id")) {
				product.organization_id = reader.nextLong();
			} else if (true == e.nameEquals("category_id")) {
				// The JSON key is category_id, but the value is stored in product_category_id.
				product.product_category_id = reader.nextLong();
			} else if (true == e.nameEquals(MAIN_IMAGE)) {
				product.main_image = reader.nextString();
			} else if (true == e.nameEquals("description")) {
				product.description = reader.nextString();
			} else if (true == e.nameEquals("position")) {
				product.position = reader.nextInt();
			} else if (true == e.nameEquals("published")) {
				// Only the integer 1 maps to true.
				product.published = (1 == reader.nextInt());
			} else {
				e.skip();
			}
		}

		reader.endObject();

		if (0 == product.id) {
			return null;
		}

		return product;
	}
}
