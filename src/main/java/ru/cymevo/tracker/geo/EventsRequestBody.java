/*
 * Serialises a batch of tracker events into a JSON array and writes it as an HTTP request body.
 * addHeaders prepares the connection; writeBody then renders all events to a string, encodes it as
 * UTF-8 and streams it with a fixed length. Each event becomes one object holding the device and
 * user identifiers, coordinates, the current Wi-Fi connection, selected event parameters and the
 * event time. Wi-Fi details are read once per body and shared by every object in it.
 */
package ru.cymevo.tracker.geo;

import android.content.Context;
import android.location.Location;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import ru.cymevo.network.HttpClient;
import ru.cymevo.network.IRequestBody;
import ru.cymevo.utils.GlobalContext;

class EventsRequestBody implements IRequestBody {

    private final static String DEVICE_ID = "device_id";
    private final static String USER_ID = "user_id";

    private final static String LATITUDE = "latitude";
    private final static String LONGITUDE = "longitude";
    private final static String H_ACCURACY = "h_accuracy";

    private final static String WIFI_POINT_DATA = "wifi_point_data";

    /**
     * These keys are looked up in each event's parameter map, and their values are written under
     * the plain names below.
     */
    private final static String CATEGORY_GA = "&ec";
    private final static String ACTION_GA = "&ea";
    private final static String LABEL_GA = "&el";
    private final static String VALUE_GA = "&ev";

    private final static String CATEGORY = "category";
    private final static String ACTION = "action";
    private final static String LABEL = "label";
    private final static String VALUE = "value";

    private final static String LOCATED_AT = "located_at";

    private final ArrayList<Event> events;
    private final String httpMethod;
    private final Context context;

    public EventsRequestBody(ArrayList<Event> events, Context context){
        this.events = events;
        this.context = context;
        // With no method set, addHeaders leaves the connection's own request method unchanged.
        this.httpMethod = null;
    }

    public EventsRequestBody(String httpMethod, ArrayList<Event> events, Context context){
        this.events = events;
        this.context = context;
        this.httpMethod = httpMethod;
    }

    private void writeBody(final Writer out) throws IOException {
        final JsonWriter writer = new JsonWriter(out);

        // Wi-Fi state is read once here, so every event in the batch carries the same Wi-Fi data,
        // taken at send time rather than at event time.
        final WifiInfo wifiInfo = getWifiInfo(context);
        final String wifiPointData = wifiInfo != null ? formatWiFiConnectionInfo(wifiInfo) : null;

        writer.beginArray();
        for(final Event event : events) {
            writeEvent(writer, event, wifiPointData);
        }
        writer.endArray();
    }

    private void writeEvent(final JsonWriter writer, final Event event, final String wiFiConnectionInfo) throws IOException {
        writer.beginObject();
        // device_id, user_id
        writer.name(DEVICE_ID).value(GlobalContext.getDeviceId());

        // write user ID
        String userID = GlobalContext.getUserId();
        // user_id is left out when the user id is null or empty.
        if(userID != null && userID.length() != 0) {
            writer.name(USER_ID).value(userID);
        }

        final Location location = event.location;
        // Without a location the object has no coordinate fields. Coordinates and accuracy are
        // written as JSON strings via Double.toString, not as numbers.
        if(location != null) {
            // latitude, longitude, h_accuracy
            writer.name(LATITUDE).value(Double.toString(location.getLatitude()));
            writer.name(LONGITUDE).value(Double.toString(location.getLongitude()));
            if(location.hasAccuracy()) {
                writer.name(H_ACCURACY).value(Double.toString(location.getAccuracy()));
            }
        }

        // Wi-Fi point data
        if(wiFiConnectionInfo != null) {
            writer.name(WIFI_POINT_DATA).value(wiFiConnectionInfo);
        }

        // parameters
        final Map<String, String> data = event.data;
        if (data != null) {
            // write event data
            String category = data.get(CATEGORY_GA);
            if (category != null && category.length() != 0) {
                writer.name(CATEGORY).value(category);
            }

            String action = data.get(ACTION_GA);
            if (action != null && action.length() != 0) {
                writer.name(ACTION).value(action);
            }

            String label = data.get(LABEL_GA);
            if (label != null && label.length() != 0) {
                if(label.length() > 100) {
                    label = label.substring(0, 100);
                }
                writer.name(LABEL).value(label);
            }

            String value = data.get(VALUE_GA);
            if (value != null && value.length() != 0) {
                writer.name(VALUE).value(value);
            }
        }

        // event at
        writer.name(LOCATED_AT).value(event.time);
        writer.endObject();
    }

    @Override
    public void addHeaders(final HttpURLConnection request) throws IOException {
        if(httpMethod != null) {
            request.setRequestMethod(httpMethod);
        }

        // setDoOutput(true) is required before the body stream can be written.
        request.setRequestProperty("Content-type", "application/json");
        request.setDoOutput(true);
    }

    @Override
    public void writeBody(final HttpURLConnection request, final OutputStream out) throws IOException {
        final StringWriter sw = new StringWriter(400);
        writeBody(sw);
        // The fixed length must be the UTF-8 byte count, which is larger than the character count
        // for non-ASCII text; for example, three Cyrillic letters take six bytes.
        final byte []chars = sw.toString().getBytes("UTF-8");
        HttpClient.setFixedLengthStreamingMode(request, chars.length);
        out.write(chars);
        out.close();
    }

    private WifiInfo getWifiInfo(final Context context) {
        final WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo info = manager.getConnectionInfo();
        // Only a connection whose supplicant state is COMPLETED counts; in any other state no
        // Wi-Fi data is sent.
        if(info != null && SupplicantState.COMPLETED == info.getSupplicantState()) {
            return info;
        }

        return null;
    }

    /**
     * Builds a brace-wrapped string such as {SSID:"Home",BSSID:"aa:bb:cc:dd:ee:ff"}. Quotes are
     * added around the SSID only where they are missing, so a raw and an already quoted SSID give
     * the same text. An SSID that is null or at most one character long yields null, which drops
     * the BSSID as well.
     */
    private String formatWiFiConnectionInfo(final WifiInfo info) {
        final StringBuilder builder = new StringBuilder(64);
        builder.append('{');

        String ssid = info.getSSID();

        if(ssid != null) {
            final int len = ssid.length();
            if(len > 1) {
                builder.append("SSID:");
                if(ssid.charAt(0) != '\"') {
                    builder.append('\"');
                }
                builder.append(ssid);
                if(ssid.charAt(len - 1) != '\"') {
                    builder.append('\"');
                }
            } else {
                ssid = null;
            }
        }

        if(ssid != null) {
            // BSSID
            final String bssid = info.getBSSID();
            if (bssid != null && bssid.length() != 0) {
                if(builder.length() > 1) {
                    builder.append(',');
                }
                builder.append("BSSID:\"").append(bssid);
                builder.append('\"');
            }

            return builder.append('}').toString();
        }

        return null;
    }
}
