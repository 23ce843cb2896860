/*
 * Reads and writes ratings of an entity type, whose path segment comes from
 * EntityType.entityType2entityHttpName. The first getRatings builds a query from optional sort,
 * filter, status, page and ownership parts; the second only reorders its arguments into the first;
 * the third derives a page from a start position and can keep only published, not deleted ratings
 * on the client. All three replace failed or past-the-end data with an empty list. postRating and
 * postRatingRequest send user id, score and note, the latter with pictures in a multipart body.
 */
package ru.cymevo.remote.server.api;

import java.util.ArrayList;

import ru.cymevo.data.EntityType;
import ru.cymevo.data.Rating;
import ru.cymevo.data.RatingRequest;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.GenericArrayParser;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.RatingParser;
import ru.beldelix.NameValueItem;

/**
  Class encapsulating interaction with MyCity rating REST-API.

 */
public class RatingApi {
    // page 0 omits the page parameter
    public static HttpClient.Result getRatings(
            int entityType, Long entityId, int not_deleted,
            String sortname, boolean descending,
            String filterCondition, long filterValue, String filterName,
            String status,
            int per_page, int page,
            boolean myRatings){
        StringBuilder url = new StringBuilder(200);
        url.append("http://api.cityservice.example/api/v1_01/");
        url.append(EntityType.entityType2entityHttpName(entityType));
        // Without an entity id the path is the type-wide collection, for example type/ratings
        // instead of type/7/ratings.
        if(entityId != null){
            url.append('/');
            url.append(entityId);
        }
        url.append("/ratings");

        url.append("?not_deleted=");
        url.append(not_deleted);
        url.append("&append_columns=entity_title,author_name");
        // A descending sort adds a minus sign, giving sort=-name; an empty or null name adds no
        // sort at all.
        if(sortname != null && sortname.length() != 0){
            url.append("&sort");
            if(descending)
                url.append("=-");
            else
                url.append('=');
            url.append(sortname);
        }
        // The filter is written as name=condition followed by the value, so name created_at,
        // condition gt: and value 100 give &created_at=gt:100; both name and condition must be
        // non-null.
        if(filterName != null && filterCondition != null) {
            url.append('&');
            url.append(filterName);
            url.append('=');
            url.append(filterCondition);
            url.append(String.valueOf(filterValue));
        }

        url.append("&per-page=");
        url.append(per_page);

        if(page != 0) {
            url.append("&page=");
            url.append(String.valueOf(page));
        }

        if(status != null){
            url.append("&status=");
            url.append(status);
        }

        // Restricts the list to ratings owned by the authenticated user.
        if(myRatings)
            url.append("&user_owns=1");

        HttpClient.Result result = HttpClient.execute(url.toString(), 20*1000, true, new GenericArrayParser<Rating>( new RatingParser()));
        if(result.rc != 0 || result.parseData == null)
            result.parseData = new ArrayList<Rating>();
        // A parsed page lower than the requested one means the request went past the last page, so
        // its rows are discarded.
        if(result.rc == 0
                && true == result.currentPageParsed
                && result.currentPage < page)
            result.parseData = new ArrayList<Rating>();
        return result;
    }

    /**
     * Same parameters as the overload above with status moved after page; it only forwards in the
     * other order.
     */
    public static HttpClient.Result getRatings(
            int entityType, Long entityId, int not_deleted,
            String sortname, boolean descending,
            String filterCondition, long filterValue, String filterName,
            int per_page, int page,
            String status,
            boolean myRatings) {
        return getRatings(
                entityType, entityId, not_deleted,
                sortname, descending,
                filterCondition, filterValue, filterName,
                status, per_page, page,
                myRatings);
    }
    
    /**
     * The suppression covers the cast of parseData to ArrayList<Rating> below.
     */
    @SuppressWarnings("unchecked")
    static public HttpClient.Result getRatings(int entityType, Long entityId, int per_page, int startPosition,
                                               int timeout, Long updatedAt, int notDeleted, boolean filterOnlyApproved) {

        // With per_page 20 and startPosition 45, page is 3 and the remainder 45-40=5 goes to
        // GenericArrayParser as its second argument.
        int page = startPosition/per_page + 1;
        // Always asks for every status, newest created first; the updated_at filter is added only
        // when updatedAt is non-null.
        HttpClient.Result result = HttpClient.execute("http://api.cityservice.example/api/v1_01/" +
                        EntityType.entityType2entityHttpName(entityType) +
                        (entityId != null ? "/" + entityId.toString() : "") +
                        "/ratings" +
                        "?not_deleted=" + notDeleted +
                        "&per-page=" + per_page +
                        "&page=" + page +
                        "&append_columns=entity_title,author_name" +
                        "&sort=-created_at" +
                        (updatedAt != null ? "&updated_at=gt:" + updatedAt : "") +
                        "&status=all"
                ,
                timeout, true,
                new GenericArrayParser<Rating>(new RatingParser(), startPosition-(page-1)*per_page));
        if(result == null || result.rc != 0 || result.parseData == null ||
                (result.currentPageParsed && result.currentPage < page)) {
            result.parseData = new ArrayList<Rating>();
        }

        /*
         keep only approved, not deleted ratings
          */
        if(filterOnlyApproved && result != null && result != null && result.rc == 0) {
            // Filtering runs only after a successful request, so error results keep their empty
            // list.
            ArrayList<Rating> rating = (ArrayList<Rating>)result.parseData;

            if(rating != null) {
                int size = rating.size();
                if(size != 0) {
                    ArrayList<Rating> newRatings = new ArrayList<Rating>(size);
                    for(Rating rat:rating){
                        // A rating survives only if its status equals Rating.STATUS_PUBLISHED and
                        // its deleted flag is false.
                        if(rat.status == Rating.STATUS_PUBLISHED && rat.deleted == false)
                            newRatings.add(rat);
                    }

                    // An empty source list is left as it is; otherwise parseData is swapped for
                    // the filtered copy.
                    result.parseData = newRatings;
                }
            }
        }

        return result;

    }

    public static HttpClient.Result postRating(Rating rating, String userName, String password){
        // The rating's id field supplies the entity segment of the path.
        String url = "http://api.cityservice.example/api/v1_01/"+ EntityType.entityType2entityHttpName(rating.entityType) + "/" + rating.id + "/ratings";

        NameValueItem[] nameValueItems = new NameValueItem[] {
                new NameValueItem("user_id", rating.userId),
                new NameValueItem("rating", String.valueOf(rating.rating)),
                new NameValueItem("note", rating.note),
        };

        // Sent as plain form fields, with no files attached.
        HttpClient.RequestBody fileRequestBody = new NameValueRequestBody("POST", nameValueItems, userName, password);
        return HttpClient.execute(url, fileRequestBody, new JsonObjectParser());        
    }

    public static HttpClient.Result postRatingRequest(String userName, String password, RatingRequest ratingRequest){
        String url = "http://api.cityservice.example/api/v1_01/"+ EntityType.entityType2entityHttpName(ratingRequest.entityType) + "/" + ratingRequest.entityId + "/ratings";

        NameValueItem[] nameValueItems = new NameValueItem[] {
                new NameValueItem("user_id", ratingRequest.userId),
                new NameValueItem("rating", String.valueOf(ratingRequest.rating)),
                new NameValueItem("note", ratingRequest.note),
        };

        // Same three fields as postRating, plus the request's pictures in a multipart body.
        HttpClient.RequestBody fileRequestBody = new FileRequestBody("POST", nameValueItems, ratingRequest.pictures, userName, password);
        return HttpClient.execute(url, fileRequestBody, new JsonObjectParser());
    }
}
