/*
 * Request body for updating an already registered device: the same nested device object as
 * registration (token, user_id, external_id, device_name), sent with PUT to the device's own URL.
 * PushApplicationApi picks it when a stored push id is 0 or more.
 */
package ru.cymevo.remote.server.api.push;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import ru.cymevo.network.HttpClient;
import ru.cymevo.network.IRequestBody;
import ru.cymevo.utils.JSONHelper;
import ru.beldelix.Device;

class PushUpdateDeviceBody
        implements IRequestBody
{
    private final String token;
    private final String userId;
    private final String externalId;

    PushUpdateDeviceBody(String token, String userId, String externalId)
    {
        this.token = token;
        this.userId = userId;
        this.externalId = externalId;
    }

    @Override
	public void addHeaders(HttpURLConnection connection)
            throws IOException
    {
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        // PUT targets the existing device resource whose id is in the URL chosen by
        // PushApplicationApi.
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
    }

    @Override
	public void writeBody(HttpURLConnection connection, OutputStream stream)
            throws IOException
    {
        JSONObject json = new JSONObject();
        try {
            JSONObject device = new JSONObject();

            JSONHelper.put(device, "token", token);
            JSONHelper.put(device, "user_id", userId);
            JSONHelper.put(device, "external_id", externalId);

            // The device name is taken at write time, so it reflects the current device.
            JSONHelper.put(device, "device_name", Device.getDeviceName());

            json.put("device", device);
        } catch (Throwable e) {
        	// If building the JSON throws, the method returns without writing or closing the
        	// stream.
        	return;
        }

        byte[] s = json.toString().getBytes("UTF-8");
        // Must precede the write, because the connection then expects exactly s.length bytes.
        HttpClient.setFixedLengthStreamingMode(connection, s.length);
        stream.write(s);
        stream.close();
    }
}
