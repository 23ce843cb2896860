/*
 * Request body for looking up a device by push token: it sets JSON POST headers and writes an
 * object whose only field is the token, with an exact content length.
 */
package ru.cymevo.remote.server.api.push;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import ru.cymevo.network.HttpClient;
import ru.cymevo.network.IRequestBody;

class PushGetDeviceBody
        implements IRequestBody
{
    private final String token;

    PushGetDeviceBody(String token)
    {
        this.token = token;
    }

    @Override
	public void addHeaders(HttpURLConnection connection)
            throws IOException
    {
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
    }

    @Override
	public void writeBody(HttpURLConnection connection, OutputStream stream)
            throws IOException
    {
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
        } catch (Throwable e) {
        	// If the JSON cannot be built, nothing is written and the stream is not closed here.
        	return;
        }

        byte[] s = json.toString().getBytes("UTF-8");
        // The length is the UTF-8 byte count, not the character count, and it must be set before
        // the first write.
        HttpClient.setFixedLengthStreamingMode(connection, s.length);
        stream.write(s);
        stream.close();
    }
}
