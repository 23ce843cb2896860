/*
 * Posts one bug report. It sends the report's fields and a fixed platform name, and passes the
 * logged-in user's id and token to the request body.
 */
package ru.cymevo.remote.server.api;

import java.io.File;

import ru.cymevo.data.BugReport;
import ru.cymevo.data.EntityType;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.beldelix.NameValueItem;

public class BugReportApi {

   //============================================================================================
	public static HttpClient.Result postBugReport(BugReport bugReport, String loginUserId, String loginUserToken)
	//============================================================================================
	{
		String url = "http://api.service.example/api/v1_01/application-bugs";

		NameValueItem[] postItems = new NameValueItem[]{
				new NameValueItem("subject" , bugReport.subject),
				new NameValueItem("body" , bugReport.body),
				new NameValueItem("entity_name" , EntityType.entityType2entityHttpName(bugReport.entityType)),
				new NameValueItem("entity_id" , bugReport.entityId == null ? "" : String.valueOf(bugReport.entityId)),
				new NameValueItem("user_id" , bugReport.userId),
				new NameValueItem("platform_name" , "Android"),
				new NameValueItem("platform_version" , bugReport.platformVersion),
				new NameValueItem("device_model" , bugReport.deviceModel)
        };

        // An empty File array is passed, so the body carries only the name-value items. No timeout
        // argument is given here.
        final HttpClient.Result result = HttpClient.execute(
        		url,
				new FileRequestBody("POST", postItems, new File[0], loginUserId, loginUserToken),
				new JsonObjectParser());

		return result;
	}
}
