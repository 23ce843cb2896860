/*
 * Asks the server for per-category counts and for deleted entities. The two count methods share
 * one scheme: each category's name and update value become indexed query parameters, the reply
 * array is parsed item by item, and the items are gathered into a map keyed by category name.
 * getDeletedEntities pages through deletions of one entity type after a timestamp. It returns an
 * empty list on any failure or when the requested page lies past the last one.
 */
package ru.cymevo.remote.server.api;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.cymevo.data.Entity;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.CountEnhancedParser;
import ru.cymevo.parser.CountNewestParser;
import ru.cymevo.parser.EntityParser;
import ru.cymevo.parser.GenericArrayParser;

public class CommonApi {

	//============================================================================================
	public static Map<String, Pair<String, Integer>> getCountNewest(Pair<String, Long>[] categories, long connectionTimeout)
	//============================================================================================
	{
		Map<String, Pair<String, Integer>> ret = new HashMap<>();

		// An empty array returns the empty map and makes no request.
		if (categories.length == 0) {
			return ret;
		}

		StringBuilder httpEntityRequest = new StringBuilder(100);

		httpEntityRequest.append("http://api.service.example/api/v1_01/");

		httpEntityRequest.append("entities/count-newest");

		// The first parameter begins with '?' and every later one with '&'. For categories (a,5)
		// and (b,7) the query becomes
		// ?entities[0][name]=a&entities[0][updated_at]=5&entities[1][name]=b&entities[1][updated_at]=7.
		char separator = '?';

		for (int i = 0; i < categories.length; ++i) {
			httpEntityRequest.append(separator);

			httpEntityRequest.append("entities[");
			httpEntityRequest.append(i);
			httpEntityRequest.append("][name]=");
			httpEntityRequest.append(categories[i].first);
			separator = '&';

			httpEntityRequest.append(separator);

			httpEntityRequest.append("entities[");
			httpEntityRequest.append(i);
			httpEntityRequest.append("][updated_at]=");
			httpEntityRequest.append(categories[i].second);
		}

		// connectionTimeout is cast to int, so a value above Integer.MAX_VALUE wraps.
		final HttpClient.Result result = HttpClient.execute(httpEntityRequest.toString(),
				(int) connectionTimeout,
				true,
				new GenericArrayParser(new CountNewestParser()));

		// A failed or unparsed reply yields the same empty map as an empty input.
		if (result != null && result.rc == 0 && result.parseData != null) {
			ArrayList<Pair<String, Integer>> parseData =
					(ArrayList<Pair<String, Integer>>) result.parseData;

			for (Pair<String, Integer> countNewest: parseData) {
				// If two items share a name, the later one replaces the earlier in the map.
				ret.put(countNewest.first, countNewest);
			}

		}
		return ret;
	}


	//============================================================================================
	public static Map<String, Pair<String, Pair<Integer, Integer>>> getCountEnhanced(Pair<String, Long>[] categories, long connectionTimeout)
	//============================================================================================
	{
		// Builds the query and the map the same way as getCountNewest. Only the path and the
		// parser differ, and each value holds a pair of counts.
		Map<String, Pair<String, Pair<Integer, Integer>>> ret = new HashMap<>();

		if (categories.length == 0) {
			return ret;
		}

		StringBuilder httpEntityRequest = new StringBuilder(100);

		httpEntityRequest.append("http://api.service.example/api/v1_01/");

		httpEntityRequest.append("entities/count-enhanced");

		char separator = '?';

		for (int i = 0; i < categories.length; ++i) {
			httpEntityRequest.append(separator);

			httpEntityRequest.append("entities[");
			httpEntityRequest.append(i);
			httpEntityRequest.append("][name]=");
			httpEntityRequest.append(categories[i].first);
			separator = '&';

			httpEntityRequest.append(separator);

			httpEntityRequest.append("entities[");
			httpEntityRequest.append(i);
			httpEntityRequest.append("][updated_at]=");
			httpEntityRequest.append(categories[i].second);
		}

		final HttpClient.Result result = HttpClient.execute(httpEntityRequest.toString(),
				(int) connectionTimeout,
				true,
				new GenericArrayParser(new CountEnhancedParser()));

		if (result != null && result.rc == 0 && result.parseData != null) {
			ArrayList<Pair<String, Pair<Integer, Integer>>> parseData =
					(ArrayList<Pair<String, Pair<Integer, Integer>>>) result.parseData;

			for (Pair<String, Pair<Integer, Integer>> countNewest: parseData) {
				ret.put(countNewest.first, countNewest);
			}

		}
		return ret;
	}

	public static ArrayList<Entity> getDeletedEntities(int entityType, int updatedIfNull, int perPage, long updateAtMs, long connectionTimeout)
	{
		String[] entityTypes = new String[]{
				"organizations",
				"events",
				"actions",
				"news",
				"organization_ratings",
				"buttons",
				"categories",
				"organization_bg_colors",
				"options",
				"organization_ratings",
				"organization_bg_colors"
		};

		// The type indexes entityTypes directly, so 1 selects "events". A value at or past the
		// length throws here, and a negative one throws ArrayIndexOutOfBoundsException at the
		// lookup below.
		if (entityTypes.length <= entityType) {
			throw new RuntimeException("Unknown entity type");
		}

		// updateAtMs is sent as updated_at=gt:<value> and updatedIfNull as the page number, sorted
		// by updated_at. For example, type 0, page 2, per-page 50 and time 1000 give
		// organizations/deleted?updated_at=gt:1000&per-page=50&page=2&sort=updated_at.
		String urlStr = new StringBuilder(100)
				.append("http://api.service.example/api/v1_01/")
				.append(entityTypes[entityType])
				.append("/deleted")
				.append("?updated_at=")
				.append("gt:")
				.append(updateAtMs)
				.append("&per-page=").append(perPage)
				.append("&page=").append(updatedIfNull)
				.append("&sort=").append("updated_at")
				.toString();

		final HttpClient.Result result = HttpClient.execute(urlStr, (int) connectionTimeout, true, new GenericArrayParser(new EntityParser(entityType)));
		if (result != null && result.rc == 0 && result.parseData != null)
		{
			// the server answered with an earlier page than requested: nothing more to read
			if (result.currentPageParsed && result.currentPage < updatedIfNull) {
				return new ArrayList<>();
			}
			// A raw cast: the list holds whatever EntityParser produced for each item.
			return (ArrayList) result.parseData;
		}

		return new ArrayList<>();
	}
}
