/*
 * Sends authorization requests to one auth endpoint and picks the flow by the social_network_id
 * field and the HTTP method. POST exchanges a social token or a phone code for a token, or asks
 * for a code. PUT stores a user's first and last name, and GET reads it back. Each public method
 * builds its parameters, runs HttpClient.execute with a parser and, except the code request,
 * passes the result through processResult, which sends a tracker event on success. Phone login
 * needs two calls in order: getConfirmationCodeByPhoneNumber with the phone, then
 * getTokenByConfirmationCode with the phone and the code.
 */
package ru.cymevo.remote.server.api;

import ru.cymevo.network.HttpClient;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.SocialNetworkAuthParser;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationController;
import ru.beldelix.NameValueItem;

public class AuthorizationApi {

    //==============================================================================================
    public static HttpClient.Result getTokenBySocialNetwork(final int social_network_id, final String social_token, final String baseUserId)
    //==============================================================================================
    {
        // When baseUserId is null or empty, the third slot holds null instead of an item, so the
        // array has three entries either way. String.valueOf turns a null token into the text
        // "null".
        NameValueItem[] postItems = new NameValueItem[]{
                new NameValueItem("social_network_id" , String.valueOf(social_network_id)),
                new NameValueItem("social_token", String.valueOf(social_token)),
                true == isPresent(baseUserId) ? new NameValueItem("base_user_id", baseUserId) : null,
        };

        // Unlike the other calls here, this one passes two timeout values, 10000 and 30000, and
        // parses the reply with SocialNetworkAuthParser.
        final HttpClient.Result result = HttpClient.execute("http://api.service.example/api/v1auth/auth",
                10000,
                30000,
                new NameValueRequestBody("POST", postItems),
                new SocialNetworkAuthParser()
                );

        // The caller's social_network_id is also the tracker type, so ids 1 to 4 get a label and
        // any other id gets an empty one.
        return processResult(social_network_id, result);
    }
    
    //==============================================================================================
    public static HttpClient.Result getConfirmationCodeByPhoneNumber(final String phone)
    //==============================================================================================
    {
        // Only the type and the phone are sent here. The code and base_user_id fields that
        // getTokenByConfirmationCode adds are absent.
        NameValueItem[] postItems = new NameValueItem[]{
                new NameValueItem("social_network_id" , String.valueOf(UserAuthorizationController.AuthorizationType.BY_PHONE_NUMBER)),
                new NameValueItem("phone", String.valueOf(phone)),
        };

        final HttpClient.Result result = HttpClient.execute("http://api.service.example/api/v1auth/auth",
                20 * 1000,
                new NameValueRequestBody("POST", postItems),
                new JsonObjectParser()
                );

        // Returned without processResult, so this request never fires a tracker event.
        return result;
    }
    
    //==============================================================================================
    public static HttpClient.Result getTokenByConfirmationCode(final String phone, final String confirmationCode, final String baseUserId)
    //==============================================================================================
    {
        // Same payload as the code request, plus the code and, when present, base_user_id.
        // Otherwise the last slot is null.
        NameValueItem[] postItems = new NameValueItem[]{
                new NameValueItem("social_network_id" , String.valueOf(UserAuthorizationController.AuthorizationType.BY_PHONE_NUMBER)),
                new NameValueItem("phone", String.valueOf(phone)),
                new NameValueItem("code", String.valueOf(confirmationCode)),
                true == isPresent(baseUserId) ? new NameValueItem("base_user_id", baseUserId) : null,
        };

        final HttpClient.Result result = HttpClient.execute("http://api.service.example/api/v1auth/auth",
                20 * 1000,
                new NameValueRequestBody("POST", postItems),
                new SocialNetworkAuthParser()
                );

        // Success is tracked under the phone-number type whatever fields were sent.
        return processResult(UserAuthorizationController.AuthorizationType.BY_PHONE_NUMBER, result);
    }


    //==============================================================================================
    public static HttpClient.Result putUserName(final String userId, final String token, final String firstName, final String lastName)
    //==============================================================================================
    {
        // Every value goes through String.valueOf, so a null name is sent as the text "null"
        // rather than being left out.
        NameValueItem[] putItems = new NameValueItem[]{
                new NameValueItem("social_network_id" , String.valueOf(UserAuthorizationController.AuthorizationType.BY_PHONE_NUMBER)),
                new NameValueItem("user_id" , String.valueOf(userId)),
                new NameValueItem("token" , String.valueOf(token)),
                new NameValueItem("first_name" , String.valueOf(firstName)),
                new NameValueItem("last_name" , String.valueOf(lastName)),
        };

        // The method is PUT, and userId and token reach the request body twice: as items and as
        // separate constructor arguments.
        final HttpClient.Result result = HttpClient.execute("http://api.service.example/api/v1auth/auth",
                                                            20 * 1000,
                                                            new NameValueRequestBody("PUT", putItems, userId, token),
                                                            new JsonObjectParser()
                                                            );

        return processResult(UserAuthorizationController.AuthorizationType.BY_PHONE_NUMBER, result);
    }
    
    
    //==============================================================================================
    public static HttpClient.Result getUserName(final String userId, final String token)
    //==============================================================================================
    {
        String url = "http://api.service.example/api/v1auth/auth";
        // The type here is the literal 4, while the other methods take it from
        // AuthorizationType.BY_PHONE_NUMBER.
        url += "?social_network_id=4";
        // userId is concatenated without encoding, so it must hold no characters that have meaning
        // in a query string.
        url += "&user_id=" + userId;
        // The token goes only in the request's headers, never in the address.

        final HttpClient.Result result = HttpClient.execute(url,
                                                            20 * 1000,
                                                            new NameValueRequestBody("GET", null, userId, token),
                                                            new JsonObjectParser()
                                                            );

        return processResult(UserAuthorizationController.AuthorizationType.BY_PHONE_NUMBER, result);
    }


    /**
     * Returns result unchanged. Only a non-null result with rc 0 triggers the "app"/"auth" tracker
     * event, labelled with the type string.
     */
    private static HttpClient.Result processResult(final int mycityAuthorizationType, final HttpClient.Result result)
    {
        if (result != null && result.rc == 0) {

            TrackerEventHelper.sendEventStatistics(
                    new TrackerEvent(
                            TrackerHelper.getTracker(GlobalContext.getApplication()),
                            "app",
                            "auth",
                            mycityAuthorizationType2mycityAuthorizationTypeString(mycityAuthorizationType)));
        }
        return result;
    }


    /**
     * True for any non-null string of length one or more, so a string of only spaces counts as
     * present.
     */
    private static boolean isPresent(String str)
    { return str != null && false == str.isEmpty(); }


    /**
     * Maps the type to a fixed label: 1, 2, 3 and 4 give "VK", "OK", "FB" and "PHONE". Any other
     * value matches no case and yields the empty string.
     */
    private static String mycityAuthorizationType2mycityAuthorizationTypeString(int mycityAuthorizationType)
    {
        String str = "";
        switch (mycityAuthorizationType)
        {
            case 1:
            {
                str = "VK";
                break;
            }

            case 2:
            {
                str = "OK";
                break;
            }

            case 3:
            {
                str = "FB";
                break;
            }

            case 4:
            {
                str = "PHONE";
                break;
            }

        }

        return str;
    }
}
