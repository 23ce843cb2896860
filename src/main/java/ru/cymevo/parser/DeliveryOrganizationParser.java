/*
 * Reads one JSON object into a DeliveryOrganization, dispatching each key through a JsonEnumerator
 * over the same reader and passing unknown keys to its skip. Scalar fields are read directly. The
 * phones, payment lists and kitchen ids are read by GenericArrayParser instances that wrap small
 * per-item parsers and move the same reader through each nested array. Weekday hours go into the
 * organization's workSchedule, and OrganizationPhoneParser turns each phone entry into an
 * OrganizationPhone or null.
 */
package ru.cymevo.parser;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.OrganizationPhone;

public class DeliveryOrganizationParser extends JsonStreamParser {
	private static final String CURRENCY = "currency";
	private static final String VOTES_RATING = "votes_rating";
	private static final String VOTES_COUNT = "votes_count";
	
	@Override
	protected Object read(JsonReader reader) throws IOException {
		reader.beginObject();
		DeliveryOrganization organization = new DeliveryOrganization();
		JsonEnumerator enumerator = new JsonEnumerator(reader);
		// The array parsers are rebuilt on every call and read only from the reader passed to
		// them. Null items returned by an item parser are left out of the resulting lists.
		final JsonStreamParser organizationPhoneParser = new GenericArrayParser<OrganizationPhone>(new OrganizationPhoneParser());
		// Item parser for arrays of JSON strings, shared by payment_methods and payment_card.
		final JsonStreamParser stringParser = new GenericArrayParser<String>(new JsonStreamParser() {
			@Override
			protected Object read(JsonReader reader) throws IOException {
				return reader.nextString();
			}
		});
		// Item parser for arrays of JSON numbers read as longs, used for kitchen_ids.
		final JsonStreamParser longParser = new GenericArrayParser<Long>(new JsonStreamParser() {
			@Override
			protected Object read(JsonReader reader) throws IOException {
				return reader.nextLong();
			}
		});
		while (true == enumerator.next()) {
			if (true == enumerator.nameEquals("id")) {
				organization.id = reader.nextLong();
			
			} else if (true == enumerator.nameEquals("directory_organization_id")) {
				organization.organization_id = reader.nextLong();
				
			} else if (true == enumerator.nameEquals("email")) {
				organization.email = reader.nextString();
				
			} else if (true == enumerator.nameEquals("title")) {
				organization.title = reader.nextString();
			
			} else if (true == enumerator.nameEquals("info")) {
				organization.info = reader.nextString();
			
			} else if (true == enumerator.nameEquals("payment_methods")) {
				// The cast holds because GenericArrayParser.read always returns an ArrayList.
				organization.payment_methods = (ArrayList<String>)stringParser.read(reader);
				
			} else if (true == enumerator.nameEquals("payment_card")) {
				organization.payment_cards = (ArrayList<String>)stringParser.read(reader);
			
			} else if (true == enumerator.nameEquals("work_time")) {
				organization.work_time = reader.nextString();
			
			} else if (true == enumerator.nameEquals("work_monday")) {
				organization.workSchedule.work_monday = reader.nextString();
			
			} else if (true == enumerator.nameEquals("work_tuesday")) {
				organization.workSchedule.work_tuesday = reader.nextString();
			
			} else if (true == enumerator.nameEquals("work_wednesday")) {
				organization.workSchedule.work_wednesday = reader.nextString();
			
			} else if (true == enumerator.nameEquals("work_thursday")) {
				organization.workSchedule.work_thursday = reader.nextString();
				
			} else if (true == enumerator.nameEquals("work_friday")) {
				organization.workSchedule.work_friday = reader.nextString();
				
			} else if (true == enumerator.nameEquals("work_saturday")) {
				organization.workSchedule.work_saturday = reader.nextString();
				
			} else if (true == enumerator.nameEquals("work_sunday")) {
				organization.workSchedule.work_sunday = reader.nextString();
				
			} else if (true == enumerator.nameEquals("work_always")) {
				// Flags are true only for exactly 1; 0, 2 or any other integer gives false.
				organization.workSchedule.work_always = 1 == reader.nextInt();
			
			} else if (true == enumerator.nameEquals("highlight")) {
				organization.highlight = 1 == reader.nextInt();
				
			} else if (true == enumerator.nameEquals("promoted")) {
				// promoted keeps the raw integer, unlike the 0/1 flags above.
				organization.promoted = reader.nextInt();
				
			} else if (true == enumerator.nameEquals("min_order_price")) {
				// The double is narrowed to float, so prices keep only about seven significant
				// digits.
				organization.min_order_price = (float)DeliveryOrganizationParser.readDouble(reader);
			
			} else if (true == enumerator.nameEquals("delivery_price")) {
				organization.delivery_price = (float)DeliveryOrganizationParser.readDouble(reader);
			
			} else if (true == enumerator.nameEquals("delivery_time")) {
				organization.delivery_time = reader.nextInt();
				
			} else if (true == enumerator.nameEquals("rating")) {
				organization.rating = reader.nextInt();
				
			} else if (true == enumerator.nameEquals("address")) {
				organization.address = reader.nextString();
			
			} else if (true == enumerator.nameEquals("phones")) {
				organization.phones = (ArrayList<OrganizationPhone>)organizationPhoneParser.read(reader);
			
			} else if (true == enumerator.nameEquals("website")) {
				organization.website = reader.nextString();
				
			} else if (true == enumerator.nameEquals("logo")) {
				organization.logo = reader.nextString();
			
			} else if (true == enumerator.nameEquals("bg_image")) {
				organization.bg_image = reader.nextString();
			
			} else if (true == enumerator.nameEquals("created_at")) {
				// created_at arrives in seconds and is stored in milliseconds, so 1000 becomes
				// 1000000.
				organization.createdAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
				
			} else if (true == enumerator.nameEquals("updated_at")) {
				organization.updatedAt = reader.nextLong();
			
			} else if (true == enumerator.nameEquals("published")) {
				organization.published = reader.nextInt();
			
			} else if (true == enumerator.nameEquals("position")) {
				organization.position = reader.nextInt();
				
			} else if (true == enumerator.nameEquals("is_deleted")) {
				organization.is_deleted = 1 == reader.nextInt();
				
			} else if (true == enumerator.nameEquals("latitude")) {
				// Coordinates are stored as integer millionths of a degree: 55.75 * 1000000 gives
				// 55750000. The int cast truncates toward zero, so digits past the sixth decimal
				// are lost.
				organization.latitude = (int)(DeliveryOrganizationParser.readDouble(reader) * 1000000);
				
			} else if (true == enumerator.nameEquals("longitude")) {
				organization.longitude = (int)(DeliveryOrganizationParser.readDouble(reader) * 1000000);
				
			} else if (true == enumerator.nameEquals("kitchen_ids")) {
				organization.kitchen_ids = (ArrayList<Long>)longParser.read(reader);
			
			} else if (true == enumerator.nameEquals(CURRENCY)) {
				// The currency is kept only as its code string here, not as a parsed Currency
				// object.
				organization.currency_code = reader.nextString(); 
				
			} else if (true == enumerator.nameEquals(VOTES_RATING)) {
				organization.votes_rating = reader.nextDouble();
				
			} else if (true == enumerator.nameEquals(VOTES_COUNT)) {
				organization.votes_count = reader.nextLong();
			
			} else {
				enumerator.skip();
			}
		}
		reader.endObject();
		// validate
		if (0 == organization.id) {
			return null;
		}
		return organization;
	}
	
	/**
	 * Reads one {"phone", "description"} object. An entry with a null or empty phone yields null,
	 * which GenericArrayParser then leaves out of the phones list.
	 */
	private static class OrganizationPhoneParser extends JsonStreamParser {
		
		@Override
		protected Object read(JsonReader reader) throws IOException {
			OrganizationPhone phone = new OrganizationPhone();
			reader.beginObject();
			JsonEnumerator enumerator = new JsonEnumerator(reader);
			while (true == enumerator.next()) {
				if (true == enumerator.nameEquals("phone")) {
					phone.phone = reader.nextString();
				
				} else if (true == enumerator.nameEquals("description")) {
					phone.description = reader.nextString();
				
				} else {
					enumerator.skip();
				}
			}
			reader.endObject();
			// validate
			if (true == TextUtils.isEmpty(phone.phone)) {
				return null;
			}
			return phone;
		}
	}
}
