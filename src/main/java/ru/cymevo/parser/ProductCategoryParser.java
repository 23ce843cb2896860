/*
 * Reads one product-category JSON object into a ProductCategory, walking its fields through a
 * JsonEnumerator and skipping unknown keys with e.skip(). created_at is scaled from seconds to
 * milliseconds while updated_at is kept as read, and a category whose id is 0 yields null.
 */
package ru.cymevo.parser;

import android.text.format.DateUtils;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.ProductCategory;

public class ProductCategoryParser extends JsonStreamParser {

	@Override
	protected Object read(JsonReader reader) throws IOException {
		reader.beginObject();

		ProductCategory category = new ProductCategory();

		JsonEnumerator e = new JsonEnumerator(reader);

		while (true == e.next()) {
			if (true == e.nameEquals("id")) {
				category.id = reader.nextLong();
			} else if (true == e.nameEquals("created_at")) {
				// 1500 seconds are stored as 1,500,000 ms.
				category.createdAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
			} else if (true == e.nameEquals("updated_at")) {
				category.updatedAt = reader.nextLong();
			} else if (true == e.nameEquals("title")) {
				category.title = reader.nextString();
			} else if (true == e.nameEquals("is_deleted")) {
				// Only the integer 1 counts as deleted.
				category.isDeleted = (1 == reader.nextInt());
			} else if (true == e.nameEquals("parent_id")) {
				category.parent_id = reader.nextLong();
			} else if (true == e.nameEquals("delivery_organization_id")) {
				category.delivery_organization_id = reader.nextLong();
			} else if (true == e.nameEquals("published")) {
				category.published = reader.nextInt();
			} else if (true == e.nameEquals("position")) {
				category.position = reader.nextInt();
			} else {
				e.skip();
			}
		}

		reader.endObject();

		if (0 == category.id) {
			return null;
		}

		return category;
	}
}
