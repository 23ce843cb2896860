/*
 * Reads a JSON array of organization-category link objects into a list of OrganizationCategory,
 * mapping each known key to a field and skipping any other key. The list is presized from
 * _defaultObjectCount when that is positive, and entries whose id is negative after reading are
 * dropped.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import ru.cymevo.data.OrganizationCategory;

public class OrganizationsCategoriesParser extends JsonStreamParser {

	@Override
	protected Object read(JsonReader reader) throws IOException {
		reader.beginArray();

		ArrayList<OrganizationCategory> organizations;

		// Capacity hint only; zero or a negative count falls back to a default-sized list.
		if (_defaultObjectCount > 0) {
			organizations = new ArrayList<OrganizationCategory>(_defaultObjectCount);
		} else {
			organizations = new ArrayList<OrganizationCategory>();
		}

		while (reader.hasNext()) {
			OrganizationCategory organizationCategory = new OrganizationCategory();

			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();

				int length = name.length();

				if (equals("id", name, length)) {
					organizationCategory.id = reader.nextLong();
				} else if (equals("pos", name, length)) {
					organizationCategory.pos = reader.nextInt();
				} else if (equals("category_id", name, length)) {
					organizationCategory.categoryId = reader.nextLong();
				} else if (equals("organization_id", name, length)) {
					organizationCategory.organizationId = reader.nextLong();
				} else if (equals("updated_at", name, length)) {
					organizationCategory.updatedAt = reader.nextLong();
				} else if (equals("is_deleted", name, length)) {
					// The deletion flag arrives as an integer and only 1 means deleted, so 0 or 2
					// both give false.
					int isDeleted = reader.nextInt();
					organizationCategory.deleted = (1 == isDeleted);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();

			// An object with no "id" key keeps whatever id OrganizationCategory starts with, so it
			// is kept or dropped by that value.
			if (organizationCategory.id >= 0) {
				organizations.add(organizationCategory);
			}
		}
		reader.endArray();
		return organizations;
	}
}
