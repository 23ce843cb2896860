/*
 * Builds a JSON request body for an HttpURLConnection. addHeaders sets the method, the two user
 * headers and the JSON content type, and writeBody then serializes the parameters as UTF-8 and
 * streams them with a fixed length. addHeaders is meant to run first, because HttpURLConnection
 * rejects method and header changes once it has connected.
 */
package ru.cymevo.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class JsonRequestBody implements IRequestBody {
    protected final String m_httpMethod;
    protected final JSONObject m_parameters;
    protected final String m_userId;
    protected final String m_apiAccessToken;
    
    public JsonRequestBody(String httpMethod, JSONObject parameters, String userId, String apiAccessToken) {
        m_httpMethod = httpMethod;
        m_parameters = parameters;
        m_userId = userId;
        m_apiAccessToken = apiAccessToken;
    }

    @Override
    public void addHeaders(HttpURLConnection conn) throws IOException {
        if (m_httpMethod != null) {
            conn.setRequestMethod(m_httpMethod);
        }
        
        if (null != m_userId) {
            conn.setRequestProperty("X-Moygorod-User-Id", m_userId);
        }
        
        if (null != m_apiAccessToken) {
            conn.setRequestProperty("X-Moygorod-User-Token", m_apiAccessToken);
        }
        
        // Output and the JSON content type are enabled only when parameters exist, so a null
        // object means a request with no body.
        if (null != m_parameters) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
        }
    }

    @Override
    public void writeBody(HttpURLConnection conn, OutputStream out) throws IOException {
        if (null == m_parameters) {
            return;
        }
      
        // An empty JSONObject still gives a two-byte body, "{}".
        byte[] body = m_parameters.toString().getBytes("UTF-8");
        
        // The length comes from the encoded bytes, not the string, so multi-byte UTF-8 characters
        // are counted correctly.
        HttpClient.setFixedLengthStreamingMode(conn, body.length);
        
        // The stream is closed even when the write throws.
        try {
            out.write(body);
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }
}
