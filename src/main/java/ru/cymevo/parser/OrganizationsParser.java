/*
 * Reads a JSON array of organizations, hands each element to readOrganization from the base parser
 * and wraps the kept list in a Result.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import ru.cymevo.data.Organization;

public class OrganizationsParser extends OrganizationsBaseParser {
	/**
	 * Passed to readOrganization for every element, so setSkipDeleted must be called before
	 * parsing to take effect.
	 */
	protected boolean	skipDeleted;

	@Override
	protected Object read(JsonReader reader) throws IOException {
		reader.beginArray();

		Result result = new Result();
		ArrayList<Organization> organizations;

		if (_defaultObjectCount > 0) {
			organizations = new ArrayList<Organization>(_defaultObjectCount);
		} else {
			organizations = new ArrayList<Organization>();
		}

		while (reader.hasNext()) {
			Organization organization = readOrganization(reader, skipDeleted);
			// Entries with a negative id are not added.
			if (organization.id >= 0) {
				organizations.add(organization);
			}
		}
		reader.endArray();
		result.organizations = organizations;

		return result;
	}

	public void setSkipDeleted(boolean skipDeleted) {
		this.skipDeleted = skipDeleted;
	}

	public final static class Result {
		public ArrayList<Organization>	organizations;
	}
}
