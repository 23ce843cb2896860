/*
 * Uploads or removes the user's avatar at one endpoint, with POST carrying a file body and DELETE
 * carrying a credentials-only name-value body; both parse the reply as a JSON object.
 */
package ru.cymevo.remote.server.api;

import java.io.File;

import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.JsonObjectParser;

public class UserProfileApi {
    public static HttpClient.Result postAvatar(File[] files, String username, String password) {
        // Only the first file is uploaded; a null or empty array passes a null file.
        return HttpClient.execute("http://api.cityservice.example/api/v1_01/mobile-users/avatar",
                new FileRequestBody("POST", null, (files != null && 0 != files.length ? files[0] : null), username, password),
                new JsonObjectParser());
    }

    public static HttpClient.Result deleteAvatar(String username, String password) {
        return HttpClient.execute("http://api.cityservice.example/api/v1_01/mobile-users/avatar",
                new NameValueRequestBody("DELETE", username, password),
                new JsonObjectParser());
    }

}
