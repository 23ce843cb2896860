/*
 * Puts a string into a JSON object only when it is non-null and non-empty; otherwise the key stays
 * absent.
 */
package ru.cymevo.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper
{
	public static void put(JSONObject jsonObject, String key, String value) throws JSONException
	{
		if (null != value && 0 != value.length()) jsonObject.put(key, value);
	}
}
