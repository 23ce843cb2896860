/*
 * Walks the members of a JSON object already opened with beginObject and skips members whose value
 * is null. It leaves the reader at each remaining value, so the caller must read that value or
 * call skip before calling next again.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class JsonEnumerator {
	
	JsonReader m_reader;
	
	String m_currentName;
	int m_currentNameLength;
	
	public JsonEnumerator (JsonReader reader) {
		m_reader = reader;
	}
	
	/**
	 * Returns false once the object has no members left, and the caller then closes it with
	 * endObject.
	 */
	public boolean next () throws IOException {
		while (m_reader.hasNext ()) {
			m_currentName = m_reader.nextName ();
			
			JsonToken token = m_reader.peek ();
			
			if (JsonToken.NULL != token) {
				m_currentNameLength = m_currentName.length ();
				return true;
			} else {
				m_reader.skipValue ();
			}
		}
		return false;
	}
	
	public void skip () throws IOException {
		m_reader.skipValue ();
	}
	
	public boolean nameEquals (String checked) {
		return JsonEnumerator.equals (checked, m_currentName, m_currentNameLength);
	}
	
	protected static boolean equals (String checked, String expected, int length) {
		return length == checked.length () && checked.regionMatches (0, expected, 0, length);
	}
}
