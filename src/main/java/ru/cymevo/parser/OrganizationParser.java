/*
 * Reads one organization through the inherited readOrganization, passing false as its second
 * argument.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class OrganizationParser extends OrganizationsBaseParser {
	
	@Override				
	protected Object read (JsonReader reader) throws IOException {
		return readOrganization (reader, false);
	}
	
}
