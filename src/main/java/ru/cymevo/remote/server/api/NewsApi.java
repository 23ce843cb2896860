/*
 * Static wrappers around HttpClient.execute for a server's news endpoints: posting a news item
 * with pictures, reading promoted and general news pages or news by tag, listing news tags, and
 * reading or replacing the user's subscribed tags. Read methods share one pattern: a null result
 * is replaced by a new Result with rc -3, and a failed, unparsed or past-the-end page gets an
 * empty list in parseData, so callers can iterate parseData without a null check. Write methods
 * pass the credentials inside the request body object and parse the reply as a JSON object. No
 * state is kept between calls.
 */
package ru.cymevo.remote.server.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.cymevo.data.NewsRequest;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.GenericArrayParser;
import ru.cymevo.parser.IntegerParser;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.NewsBaseParser;
import ru.cymevo.parser.TagsParser;
import ru.beldelix.NameValueItem;

public class NewsApi {
    public static HttpClient.Result postNews(NewsRequest newsRequest, String userName, String password) {
        // The date is a millisecond value formatted as "yyyy-MM-dd HH:mm:ss" in the device's
        // default time zone, and platform_name is always sent as "Android".
        NameValueItem[] nameValueItems = new NameValueItem[] {
                new NameValueItem("title", newsRequest.title),
                new NameValueItem("origin_title", newsRequest.origin_title),
                new NameValueItem("origin_link", newsRequest.origin_link),
                new NameValueItem("body", newsRequest.body),
                new NameValueItem("platform_name", "Android"),
                new NameValueItem("lat", newsRequest.latitude),
                new NameValueItem("lon", newsRequest.longitude),
                new NameValueItem("date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(newsRequest.date))),
                new NameValueItem("email", newsRequest.email),
        };
        // The multipart body carries the form fields, the picture files and the credentials
        // together.
        HttpClient.RequestBody fileRequestBody = new FileRequestBody("POST", nameValueItems, newsRequest.pictures, userName, password);

        return HttpClient.execute("http://api.cityservice.example/api/v1_01/news", fileRequestBody, new JsonObjectParser());
    }

    /**
     * Asks for page 1 with not_deleted false, which the longer overload sends as not_deleted=1.
     */
    public static HttpClient.Result getNews(int promotedDays, int generalDays, Integer maxPromoted, Integer maxGeneral, int timeout) {
        return getNews(promotedDays, generalDays, maxPromoted, maxGeneral, 1, false, timeout);
    }

    public static HttpClient.Result getNews(int promotedDays, int generalDays, Integer maxPromoted, Integer maxGeneral, int page, boolean not_deleted, int timeout) {
        // The flag maps inversely to the query value: true sends not_deleted=0 and false sends
        // not_deleted=1; a null maxPromoted or maxGeneral is sent as 0.
        HttpClient.Result result = HttpClient.execute("http://api.cityservice.example/api/v1_01/news/promoted?sort=-date" +
                (true == not_deleted ? "&not_deleted=0" : "&not_deleted=1") +
                "&promoted_days=" + String.valueOf(promotedDays) +
                "&general_days=" + String.valueOf(generalDays) +
                "&max_promoted=" + (maxPromoted != null ? String.valueOf(maxPromoted) : "0") +
                "&max_general=" + (maxGeneral != null ? String.valueOf(maxGeneral) : "0") +
                "&page=" + page, timeout, true,
                new GenericArrayParser(new NewsBaseParser()));
        if (result == null) {
            result = new HttpClient.Result();
            result.rc = -3;
        }
        // If the parsed current page is lower than the one requested (page 4 asked, page 3
        // parsed), the rows belong to an earlier page and are dropped.
        if (result.rc != 0 || result.parseData == null || (result.currentPageParsed && result.currentPage < page))
            result.parseData = new ArrayList<>();
        return result;
    }

    /**
     * Paging here is by count and offset, so no page-number check follows.
     */
    public static HttpClient.Result getNewsByTag(long tagId, int count, int offset, int timeout) {
        HttpClient.Result result = HttpClient.execute("http://api.cityservice.example/api/v1_01/news/by-tag?not_deleted=1" +
                "&tag_id=" + String.valueOf(tagId) +
                "&count=" + String.valueOf(count) +
                "&offset=" + String.valueOf(offset), timeout, true,
                new GenericArrayParser(new NewsBaseParser()));
        if (result == null) {
            result = new HttpClient.Result();
            result.rc = -3;
        }
        if (result.rc != 0 || result.parseData == null)
            result.parseData = new ArrayList<>();
        return result;
    }

    public static HttpClient.Result getNewsTags(long updatedAt, int perPage, int offset) {
        // Turns the offset into a 1-based page by integer division: offset 40 with perPage 20
        // gives page 3, and so does offset 45; perPage 0 throws ArithmeticException.
        int page = offset/perPage + 1;
        // Uses a fixed 20 second timeout and asks only for tags whose updated_at is greater than
        // the given value.
        HttpClient.Result result = HttpClient.execute("http://api.cityservice.example/api/v1_01/recommendation-system/tags?entity_name=news&sort=updated_at&updated_at=gt:" + updatedAt + "&per-page=" + perPage + "&page="+ page, 20*1000, true,
                new GenericArrayParser(new TagsParser(1)));
        if (result == null) {
            result = new HttpClient.Result();
            result.rc = -3;
        }
        if (result.rc != 0 || result.parseData == null || (result.currentPageParsed && result.currentPage < page))
            result.parseData = new ArrayList<>();
        return result;
    }

    /**
     * An authenticated GET with no form fields; each array element is parsed as an Integer.
     */
    public static HttpClient.Result getSubscribedNewsTags(String username, String password) {
        HttpClient.Result result = HttpClient.execute("http://api.cityservice.example/api/v1_01/recommendation-system/user-tags?entity_name=news", 20*1000, true,
                new NameValueRequestBody("GET", null, username, password),
                new GenericArrayParser<Integer>(new IntegerParser()));

        if (result == null) {
            result = new HttpClient.Result();
            result.rc = -3;
        }
        if (result.rc != 0 || result.parseData == null)
            result.parseData = new ArrayList<Integer>();
        return result;
    }

    public static HttpClient.Result subscribeOnNewsTags(long[] tagIds, String username, String password) {
        // Two fixed items come first, then one item per tag id, so a null tagIds array sends just
        // type and entity_name.
        NameValueItem[] nameValueItems = new NameValueItem[(tagIds != null ? tagIds.length : 0)+2];
        nameValueItems[0] = new NameValueItem("type", String.valueOf(3));
        nameValueItems[1] = new NameValueItem("entity_name", "news");

        // tag entries follow the two fixed items
        for(int i = 0; i < (tagIds != null ? tagIds.length : 0); i++)
            nameValueItems[i + 2] = new NameValueItem("tag_ids[" + String.valueOf(i) + "]", String.valueOf(tagIds[i]));
        // Sent as a plain name-value POST, with no files attached.
        HttpClient.RequestBody fileRequestBody = new NameValueRequestBody("POST", nameValueItems,username,password);

        return HttpClient.execute("http://api.cityservice.example/api/v1_01/recommendation-system/preferences", fileRequestBody, new JsonObjectParser());
    }

}
