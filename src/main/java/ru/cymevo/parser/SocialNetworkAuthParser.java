/*
 * Reads a social-network sign-in response into SocialNetworkAuthData, then makes the name fields
 * agree with each other. Recognised keys are copied as strings, longs or ints; JSON nulls and
 * unknown keys are skipped. After the object ends, a non-empty display name fills a missing first
 * or last name. When the display name is missing or empty, it is instead rebuilt from the first
 * and last names. The result is returned even when every field is absent.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.SocialNetworkAuthData;

public class SocialNetworkAuthParser extends JsonStreamParser
{
    @Override
    protected Object read(JsonReader jr) throws IOException
    {
        jr.beginObject();
        final SocialNetworkAuthData result = new SocialNetworkAuthData();
        while (jr.hasNext())
        {
            final String key = jr.nextName();
            // Null values are skipped before the typed reads, so a null name leaves the field null
            // and sends it to the rebuild branch below.
            if (JsonToken.NULL == jr.peek())
            {
                jr.skipValue();
                continue;
            }
            final int keyLength = key.length();
            if (equals("user_id", key, keyLength))
            {
                result.userId = jr.nextString();
                continue;
            }
            if (equals("shardIndex", key, keyLength))
            {
                result.shardIndex = jr.nextLong();
                continue;
            }
            if (equals("token", key, keyLength))
            {
                result.apiAccessToken = jr.nextString();
                continue;
            }
            if (equals("social_network_id", key, keyLength))
            {
                result.socialNetworkId = jr.nextInt();
                continue;
            }
            if (equals("social_token", key, keyLength))
            {
                result.socialNetworkAccessToken = jr.nextString();
                continue;
            }
            if (equals("social_network_user_id", key, keyLength))
            {
                // Read as a long, unlike user_id and base_user_id, which are kept as strings.
                result.socialNetworkUserId = jr.nextLong();
                continue;
            }
            if (equals("userpic", key, keyLength))
            {
                result.userpicUrl = jr.nextString();
                continue;
            }
            if (equals("name", key, keyLength))
            {
                result.socialNetworkUserName = jr.nextString();
                continue;
            }
            if (equals("base_user_id", key, keyLength))
            {
                result.baseUserId = jr.nextString();
                continue;
            }
            if (equals("first_name", key, keyLength))
            {
                result.firstName = jr.nextString();
                continue;
            }
            if (equals("last_name", key, keyLength))
            {
                result.lastName = jr.nextString();
                continue;
            }
            jr.skipValue();
        }
        jr.endObject();
        // calc first name/last name
        if (null != result.socialNetworkUserName && true != result.socialNetworkUserName.isEmpty())
        {
            // FIO full
            String[] fio = result.socialNetworkUserName.split("[\\s]");

            // The split is on single whitespace characters: "John Smith" gives first "John" and
            // last "Smith", and "John  Smith" (two spaces) gives an empty second token. A name
            // made only of whitespace can split into an empty array, which the length checks guard
            // against. Names sent explicitly in first_name or last_name are never overwritten.
            if ((null == result.firstName || true == result.firstName.isEmpty()) && 1 <= fio.length)
            {
                result.firstName = fio[0];
            }
            // A one-word name such as "Madonna" leaves lastName as it was.
            if ((null == result.lastName || true == result.lastName.isEmpty()) && 2 <= fio.length)
            {
                result.lastName = fio[1];
            }
        }
        else
        {
            // FIO not full
            StringBuffer sb = new StringBuffer();
            // A missing first name becomes an empty string.
            sb.append(null == result.firstName ? "" : result.firstName);
            // The last name brings its own leading space, so first null and last "Smith" gives "
            // Smith", and both null gives "".
            sb.append(null == result.lastName ? "" : " " + result.lastName);
            result.socialNetworkUserName = sb.toString();
        }
        return result;
    }
}
