/*
 * Sends an Action to the server as a multipart POST to the actions endpoint. Form fields carry the
 * text, dates, contacts and coordinates, and the action's pictures and the user id and token go
 * into a FileRequestBody. The server answer is read with a JsonObjectParser, and the raw
 * HttpClient result is returned without further checks.
 */
package ru.cymevo.remote.server.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.cymevo.data.Action;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.beldelix.NameValueItem;

public class ActionApi
{
    public static HttpClient.Result postAction(Action action, String userId, String token)
    {
        ArrayList<NameValueItem> data = new ArrayList<>();
        data.add(new NameValueItem("email", "stub@stub.example")); 
        data.add(new NameValueItem("title", action.title)); 
        data.add(new NameValueItem("address", action.address)); 
        data.add(new NameValueItem("info", action.info));
        // Both dates are treated as epoch milliseconds and formatted in the device's default time
        // zone, e.g. 0 in UTC becomes "1970-01-01 00:00:00".
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate = sd.format(new Date(action.date));
        data.add(new NameValueItem("date_since", strDate));
        strDate = sd.format(new Date(action.date_end));
        data.add(new NameValueItem("date_before", strDate));
        data.add(new NameValueItem("phones", action.phones)); 
        data.add(new NameValueItem("site", action.site)); 
        data.add(new NameValueItem("lat", action.latitude)); 
        data.add(new NameValueItem("lon", action.longitude)); 
        // platform name
        data.add(new NameValueItem("platform_name", "Android")); 
        StringBuilder sb = new StringBuilder("http://api.townhub.example")
        .append("/api/")
        .append("v1_01")
        .append("/actions");
        // Unlike most calls in this package, this one passes two timeout-style numbers together
        // with a FileRequestBody.
        final HttpClient.Result result = HttpClient.execute(sb.toString(),
                10000, 30000, new FileRequestBody("POST", data.toArray(new NameValueItem[data.size()]), action.pics, userId, token),
                new JsonObjectParser());
        return result;
    }

}
