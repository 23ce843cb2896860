/*
 * Submits a user-created event in one POST. The request carries its text fields, a single schedule
 * entry, coordinates and picture files, and is sent with the logged-in user's id and token.
 */
package ru.cymevo.remote.server.api;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.cymevo.data.EventRequest;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.beldelix.NameValueItem;

public class EventApi {
	
	//============================================================================================
	public static HttpClient.Result postEventRequest(EventRequest eventRequest, String loginUserId, String loginUserToken)
	//============================================================================================
	{
		String url = "http://api.service.example/api/v1_01/events";

		// Dates use the device's default time zone and locale, because SimpleDateFormat is built
		// without either.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// date_to is null when the end equals the start, so an event at a single moment sends only
		// date_from. The email value is fixed.
		NameValueItem[] postItems = new NameValueItem[]{
				new NameValueItem("email" , "stub@stub.com"),
				new NameValueItem("title" , eventRequest.title),
				new NameValueItem("address" , eventRequest.address),
				new NameValueItem("info" , eventRequest.info),
				new NameValueItem("schedule[0][date_from]" , format.format(new Date(eventRequest.date))),
				new NameValueItem("schedule[0][date_to]" , (eventRequest.date_end == eventRequest.date ? null : format.format(new Date(eventRequest.date_end)))),
				new NameValueItem("phones" , eventRequest.phones),
				new NameValueItem("site" , eventRequest.site),
				new NameValueItem("lat" , eventRequest.latitude),
				new NameValueItem("lon" , eventRequest.longitude),
				new NameValueItem("platform_name", "Android")
        };


        // eventRequest.pics goes to the body as the files, next to the name-value items.
        final HttpClient.Result result = HttpClient.execute(url,
                                                            new FileRequestBody("POST", postItems, eventRequest.pics, loginUserId, loginUserToken),
                                                            new JsonObjectParser());

		return result;
	}
	
}
