package ru.cymevo.remote.server.api.push;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import ru.cymevo.network.IRequestBody;

/**
 * DELETE request with no payload, used to remove a registered device.
 */
class DeleteDeviceBody
        implements IRequestBody
{
    @Override
	public void addHeaders(HttpURLConnection connection)
            throws IOException
    {
        connection.setRequestMethod("DELETE");
    }

    @Override
	public void writeBody(HttpURLConnection connection, OutputStream stream)
            throws IOException
    {
    }
}
