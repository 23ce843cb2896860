/*
 * Reads one organization object from a streaming JsonReader into an Organization. The object's
 * phone list is read by readPhone, and the seven work_* strings and work_always go into the
 * organization's workSchedule. After the object ends, readOrganization derives hasCoordinates from
 * latitude and longitude. When the caller asks, it marks a deleted item by setting its id to -1
 * rather than returning null. Unknown keys and JSON nulls are skipped, so a value the server
 * leaves out or sends as null keeps whatever the new Organization held.
 */
package ru.cymevo.parser;

import android.text.format.DateUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

import ru.cymevo.data.Organization;
import ru.cymevo.data.OrganizationPhone;

/**
 * Reads one organization object; never returns null. Keys: id, title, address, site, info,
 * pictures (JSON text), image, phones ([{phone, description}]), phones_count, votes_count,
 * votes_rating, pos, bg_color_id, has_discount, latitude, longitude, work_monday..work_sunday,
 * work_always, delivery_organization_id, is_deleted, created_at (s), updated_at (stored raw).
 * Flags are 0/1. With skipDeleted, is_deleted 1 gives id -1.
 */
public abstract class OrganizationsBaseParser extends JsonStreamParser {

	/**
	 * The skipDeleted check runs after endObject, so is_deleted may appear before or after id in
	 * the object.
	 */
	protected Organization readOrganization(JsonReader reader, boolean skipDeleted) throws IOException {
		reader.beginObject();

		Organization organization = new Organization();
		boolean deleted = false;

		while (reader.hasNext()) {
			String name = reader.nextName();

			// Typed reads such as nextInt throw on a null token, so nulls are dropped here and the
			// field keeps its default.
			if (JsonToken.NULL == reader.peek()) {
				reader.skipValue();
				continue;
			}

			int len = name.length();

			if (equals("id", name, len)) {
				organization.id = reader.nextLong();
			} else if (equals("title", name, len)) {
				organization.title = reader.nextString();
			} else if (equals("address", name, len)) {
				organization.address = reader.nextString();
			} else if (equals("site", name, len)) {
				organization.site = reader.nextString();
			} else if (equals("info", name, len)) {
				organization.info = reader.nextString();
			} else if (equals("pictures", name, len)) {
				organization.pictures = reader.nextString();
			} else if (equals("image", name, len)) {
				organization.image = reader.nextString();
			} else if (equals("phones", name, len)) {
				// Each call replaces the list, so an empty array gives an empty list. If the key
				// is absent or null, phones keeps the value the new Organization set.
				organization.phones = new ArrayList<OrganizationPhone>();
				reader.beginArray();
				while (reader.hasNext()) {
					organization.phones.add(readPhone(reader));
				}
				reader.endArray();
			} else if (equals("phones_count", name, len)) {
				organization.phones_count = reader.nextInt();
			} else if (equals("votes_count", name, len)) {
				organization.votes_count = reader.nextInt();
			} else if (equals("votes_rating", name, len)) {
				// Read as double and narrowed to float, e.g. 4.25 stays 4.25.
				organization.votes_rating = (float)reader.nextDouble();
			} else if (equals("pos", name, len)) {
				organization.pos = reader.nextInt();
			} else if (equals("bg_color_id", name, len)) {
				organization.bg_color_id = reader.nextInt();
			} else if (equals("has_discount", name, len)) {
				organization.has_discount = 1 == reader.nextInt();
			} else if (equals("latitude", name, len)) {
				// Coordinates are doubles here; JsonReader.nextDouble also accepts a quoted number
				// such as "55.75".
				organization.latitude = reader.nextDouble();
			} else if (equals("longitude", name, len)) {
				organization.longitude = reader.nextDouble();
			} else if (equals("work_monday", name, len)) {
				organization.workSchedule.work_monday = reader.nextString();
			} else if (equals("work_tuesday", name, len)) {
				organization.workSchedule.work_tuesday = reader.nextString();
			} else if (equals("work_wednesday", name, len)) {
				organization.workSchedule.work_wednesday = reader.nextString();
			} else if (equals("work_thursday", name, len)) {
				organization.workSchedule.work_thursday = reader.nextString();
			} else if (equals("work_friday", name, len)) {
				organization.workSchedule.work_friday = reader.nextString();
			} else if (equals("work_saturday", name, len)) {
				organization.workSchedule.work_saturday = reader.nextString();
			} else if (equals("work_sunday", name, len)) {
				organization.workSchedule.work_sunday = reader.nextString();
			} else if (equals("work_always", name, len)) {
				organization.workSchedule.work_always = 1 == reader.nextInt();
			} else if (equals("delivery_organization_id", name, len)) {
				organization.deliveryOrganizationId = reader.nextLong();
			} else if (equals("is_deleted", name, len)) {
				// The deleted flag lives only in this local; Organization gets no deleted field
				// from this method.
				deleted = 1 == reader.nextInt();
			} else if (equals("created_at", name, len)) {
				organization.createdAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
			} else if (equals("updated_at", name, len)) {
				organization.updatedAt = reader.nextLong();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

		// Both coordinates must be non-zero, e.g. latitude 55.75 with longitude 0 gives false, as
		// does a missing pair left at zero.
		organization.hasCoordinates = 0 != organization.latitude && 0 != organization.longitude;
		// Without skipDeleted a deleted organization keeps its real id and nothing marks it as
		// deleted.
		if (skipDeleted && deleted) {
			organization.id = -1;
		}
		return organization;
	}

	/**
	 * Reads one {phone, description} object; other keys and null values are skipped.
	 */
	private static OrganizationPhone readPhone(JsonReader reader) throws IOException {
		reader.beginObject();
		OrganizationPhone phone = new OrganizationPhone();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// The null check comes first in the same chain, so a null phone or description leaves
			// that field unset.
			if (JsonToken.NULL == reader.peek()) {
				reader.skipValue();
			} else if (equals("phone", name, name.length())) {
				phone.phone = reader.nextString();
			} else if (equals("description", name, name.length())) {
				phone.description = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return phone;
	}
}
