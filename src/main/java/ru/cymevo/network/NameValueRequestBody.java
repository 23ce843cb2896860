/*
 * Sends name/value parameters as an application/x-www-form-urlencoded body. addHeaders applies the
 * method, the optional user id and token headers, and the form content type, and writeBody
 * serializes the items into a "name=value&name=value" string and streams it as UTF-8 with a fixed
 * length. Both methods treat a null or empty parameter array as "no body", so they stay
 * consistent.
 */
package ru.cymevo.network;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import ru.beldelix.NameValueItem;

public class NameValueRequestBody implements IRequestBody {
    protected final NameValueItem[] parameters;
    protected final String userId;
    protected final String apiAccessToken;
    protected final String httpMethod;
    
    /**
     * Each constructor leaves the fields it does not take as null, and addHeaders and writeBody
     * skip whatever is null.
     */
    public NameValueRequestBody(String httpMethod) {
        this.parameters = null;
        this.userId = null;
        this.apiAccessToken = null;
        this.httpMethod = httpMethod;
    }

    public NameValueRequestBody(String httpMethod, NameValueItem[] parameters) {
        this.parameters = parameters;
        this.userId = null;
        this.apiAccessToken = null;
        this.httpMethod = httpMethod;
    }
    
    public NameValueRequestBody(String httpMethod, String userId, String apiAccessToken) {
        this.parameters = null;
        this.userId = userId;
        this.apiAccessToken = apiAccessToken;
        this.httpMethod = httpMethod;
    }
    
    public NameValueRequestBody(String httpMethod, NameValueItem[] parameters, String userId, String apiAccessToken) {
        this.parameters = parameters;
        this.userId = userId;
        this.apiAccessToken = apiAccessToken;
        this.httpMethod = httpMethod;
    }

    @Override
    public void addHeaders(HttpURLConnection conn) throws IOException {
        if (httpMethod != null) {
            conn.setRequestMethod(httpMethod);
        }
        
        if (null != userId) {
            conn.setRequestProperty("X-Moygorod-User-Id", userId);
        }
        
        if (null != apiAccessToken) {
            conn.setRequestProperty("X-Moygorod-User-Token", apiAccessToken);
        }
        
        // Unlike the JSON body, an empty array counts the same as null here, and no output or
        // content type is set.
        if (null != parameters && 0 != parameters.length) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
    }

    @Override
    public void writeBody(HttpURLConnection conn, OutputStream out) throws IOException {
        // This must match the check in addHeaders: writing a body without setDoOutput having been
        // enabled would fail.
        if (null == parameters || 0 == parameters.length) {
            return;
        }
      
        StringBuilder sbPostParams = new StringBuilder();
        postParametersToString(parameters, sbPostParams);
        
        // If every item is skipped during serialization, this is a zero-byte body sent with the
        // form content type already set.
        byte[] body = sbPostParams.toString().getBytes("UTF-8");
        
        HttpClient.setFixedLengthStreamingMode(conn, body.length);
        
        try {
            out.write(body);
        } finally {
            // out is closed whether or not the write succeeds.
            out.close();
        }
    }
    
    private void postParametersToString(NameValueItem[] params, BufferedWriter writer) throws IOException {
        boolean canAddDelimiter = false;

        for (NameValueItem p : params) {
            if (p == null) {
                continue;
            }
            
            if (null == p.value) {
                continue;
            }
            
            String value = p.value.trim();
            if (value.length() != 0) {
                if (canAddDelimiter) {
                    writer.append('&');
                } else {
                    canAddDelimiter = true;
                }
                writer.write(p.name);
                writer.write('=');
                writer.write(URLEncoder.encode(value, "UTF-8"));
            }
        }
    }
    
    /**
     * Skips null items, null values and values that are empty after trimming. The trimmed value is
     * URL-encoded and the name is appended as given. For items a=" x y ", b=null and c="", the
     * result is "a=x+y".
     */
    private void postParametersToString(NameValueItem[] params, StringBuilder writer) throws IOException {
        // Set only after the first pair is written, so skipped items never leave a leading or
        // doubled '&'.
        boolean canAddDelimiter = false;

        for (NameValueItem p : params) {
            if (p == null) {
                continue;
            }
            
            if (null == p.value) {
                continue;
            }
            
            String value = p.value.trim();
            if (value.length() != 0) {
                if (canAddDelimiter) {
                    writer.append('&');
                } else {
                    canAddDelimiter = true;
                }
                // Names are not URL-encoded, so they must already be form-safe.
                writer.append(p.name);
                writer.append('=');
                writer.append(URLEncoder.encode(value, "UTF-8"));
            }
        }
    }
}
