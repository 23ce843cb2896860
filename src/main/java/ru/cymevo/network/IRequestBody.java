/*
 * Extends HttpClient.RequestBody with two steps: addHeaders configures the connection, then
 * writeBody streams the body into the given output.
 */
package ru.cymevo.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public interface IRequestBody extends HttpClient.RequestBody {
	public void addHeaders(HttpURLConnection urlConnection) throws IOException ;

	public void writeBody(HttpURLConnection urlConnection, OutputStream out_put) throws IOException;
}
