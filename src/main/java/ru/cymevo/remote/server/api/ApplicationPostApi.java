/*
 * Static wrappers for the posts, comments, votes and tags endpoints. Each method builds a URL from
 * the base address and the v1_01 segment, runs HttpClient.execute with a matching parser and
 * returns the HttpClient.Result. List calls also normalise the result: a null result becomes rc -3
 * with an empty list. A failed call, missing data, or a server page lower than the one asked for
 * also ends with an empty parseData list, so paging loops stop cleanly. Write calls take login and
 * password into the request body; the toggle calls use LikeBody, which reads credentials from
 * GlobalContext.
 */
package ru.cymevo.remote.server.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.network.IRequestBody;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.CommentsParser;
import ru.cymevo.parser.GenericArrayParser;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.PostsParser;
import ru.cymevo.parser.TagsParser;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.NameValueItem;

public class ApplicationPostApi
{

    /**
     * Returns the server's total count of published, non-deleted posts, or -1 when rc is non-zero,
     * so a failure is not mistaken for zero posts.
     */
    public static int getUnreadPostsCount()
    {
        StringBuilder sb = new StringBuilder(300);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications/posts");
        // One item per page keeps the response small; only totalCount from the result is used.
        sb.append("?status=published&sort=-id&per-page=1&page=1&not_deleted=1");        

        final HttpClient.Result result = HttpClient.
                execute(sb.toString(),
                        2000, 5000, false,
                        true, null, new JsonObjectParser(1));
        final int unreadCount;
        if(result.rc == 0)
        {
            unreadCount = result.totalCount;
        }
        else
        {
            unreadCount = -1;
        }
        return unreadCount;
    }

    /**
     * Get list of posts.
     *
     *
     * @param updatedDate        Last post update date
     * @param status             Posts status
     * @param limit              Limit parameter
     * @param offset             Offset
     * @return                   Request result with posts data
     */
    public static HttpClient.Result getPosts(Long updatedDate, String status, int limit, int offset)
    {
        // The item offset is turned into a 1-based page: limit 20 and offset 40 give page 3, and
        // offset 45 also gives 3 through integer division. A limit of 0 or less gives page 1 and
        // per-page=-1.
        int page = limit > 0 ? offset / limit + 1 : 1;

        StringBuilder sb = new StringBuilder(160);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications/posts");
        sb.append("?sort=updated_at");

        if(status != null)
        {
            sb.append("&status=").append(status);
        }
        if(updatedDate != null)
        {
            // Asks only for posts updated strictly after updatedDate.
            sb.append("&updated_at=gt:").append(String.valueOf(updatedDate));
        }
        if(limit > 0)
        {
            sb.append("&per-page=").append(String.valueOf(limit));
        }
        else
        {
            sb.append("&per-page=-1");
        }
        // The page is 1 or more for any non-negative offset; a negative offset of at least one
        // full page (e.g. -40 with limit 20 gives -1) drops the parameter.
        if(page > 0)
        {
            sb.append("&page=").append(String.valueOf(page));
        }
        sb.append("&append_columns=author");


        final HttpClient.Result result = HttpClient.
                execute(sb.toString(),
                        20000, true, new GenericArrayParser(new PostsParser()));

        // A null result is replaced by a new one with rc -3 and an empty list, so callers never
        // receive null.
        if(result == null)
        {
            HttpClient.Result r = new HttpClient.Result();
            r.rc = -3;
            r.parseData = new ArrayList<>();
            return r;
        }
        // && binds tighter than ||, so the page test only applies when currentPageParsed is true.
        // For example, asking for page 4 when the server reports page 3 gives an empty list, which
        // ends paging.
        if( result.rc != 0  ||result.parseData == null || result.currentPageParsed && result.currentPage < page)
        {
            result.parseData = new ArrayList<>();
        }
        return result;
    }

    /**
     * Here offset is passed straight through as the page number, not an item offset, and 0 omits
     * the page parameter entirely.
     */
    public static HttpClient.Result getPosts1(String sort_field, String criteria, long sort_data, int limit, int offset)
    {

        StringBuilder sb = new StringBuilder(160);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications/posts");
        sb.append("?status=all");
        sb.append("&append_columns=author");
        sb.append("&sort=").append(String.valueOf(sort_field));
        // The sort field is also the filter key: "updated_at", "gt:" and 100 produce
        // sort=updated_at&updated_at=gt:100.
        sb.append("&").append(String.valueOf(sort_field)).append("=").append(criteria).append(String.valueOf(sort_data));

        sb.append("&per-page=").append(String.valueOf(limit));
        if(offset != 0)
        {
            sb.append("&page=").append(String.valueOf(offset));
        }

        final HttpClient.Result result = HttpClient.
                execute(sb.toString(),
                        20000, true, new GenericArrayParser(new PostsParser()));
        if(result.rc != 0  ||result.parseData == null)
        {
            result.parseData = new ArrayList<>();
        }
        // Same end-of-pages rule as getPosts: a server page below the requested one clears the
        // data.
        if(result.rc == 0 && result.currentPage < offset && result.currentPageParsed)
        {              
            result.parseData = new ArrayList<>();
        }


        return result;
    }


    /**
     * Returns a single post parsed with PostsParser, with no normalisation of the result.
     */
    public static HttpClient.Result getPost(long postId)
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications/posts");
        sb.append("/").append(String.valueOf(postId));

        return HttpClient.execute(sb.toString(), 20000, true, new PostsParser());
    }

    public static HttpClient.Result getPostComments(long postId, long starWithCommentId,
                                                    String sort, boolean byMe, String state,
                                                    boolean showRemoved, int per_page, int from)
    {
        // Same page derivation as getPosts: per_page 10 and from 25 give page 3.
        int page = per_page > 0 ? from / per_page + 1 : 1;

        // descending sort ("-field") starts below the given comment, ascending above it
        final String prefix[] = {"gt:", "lt:"};
        int k = 0;
        // Only the first character is examined, so sort must be non-null and non-empty: "-id"
        // selects lt: and "id" selects gt:.
        if(sort.charAt(0) == '-')
        {
            k = 1;
        }

        StringBuilder sb = new StringBuilder(150);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications_posts").append('/');
        if(byMe)
        {
            // The comments asked for are the user's own: the path uses post id 0 and user_owns=1
            // is added below.
            sb.append('0');
        }
        else
        {
            sb.append(String.valueOf(postId));
        }
        sb.append("/comments?append_columns=author");

        if(state != null && state.length() != 0)
        {
            sb.append("&status=").append(state);
        }
        if(byMe)
        {
            sb.append("&user_owns=1");
        }
        sb.append("&sort=").append(sort);

        sb.append("&start_with=").append(prefix[k]).append(String.valueOf(starWithCommentId));
        if(per_page > 0)
        {
            sb.append("&per-page=").append(String.valueOf(per_page));
        }
        else
        {
            sb.append("&per-page=-1");
        }

        if(page > 0)
        {
            sb.append("&page=").append(String.valueOf(page));
        }
        // Deleted comments are filtered out unless showRemoved is true.
        if(showRemoved != true)
        {
            sb.append("&not_deleted=1");
        }

        final HttpClient.Result result = HttpClient.
                execute(sb.toString(),
                        20000, true, new GenericArrayParser(new CommentsParser()));
        // Same null and end-of-pages normalisation as getPosts.
        if(result == null)
        {
            HttpClient.Result r = new HttpClient.Result();
            r.rc = -3;
            r.parseData = new ArrayList<>();
            return r;
        }
        if( result.rc != 0  ||
                result.parseData == null ||
                result.currentPageParsed && result.currentPage < page)
        {
            result.parseData = new ArrayList<>();
        }

        return result;

    }

    /** Get the comment.
     *
     * @param commentId Identifier of comment to get.
     * @return Comment to get.
     */
    public static HttpClient.Result getPostComment(long commentId)
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("comments").append('/').append(commentId);

        // A single comment, read with CommentsParser and returned as is.
        return HttpClient.execute(sb.toString(), 20000, true, new CommentsParser());
    }

    /**
     * Update comment.
     *
     * @param login              User login
     * @param pass               User password
     * @param postId             Posts id
     * @param commentId          Comment id
     * @param parentId           Comments parent Id
     * @param text               Comments text
     * @param isAnonymous        Whether the comment is anonymous
     * @param pics               Comments pictures data
     * @return                   Request result
     */
    public static HttpClient.Result putPostComment(String login, String pass, long postId, long commentId,
                                                   long parentId, String text,
                                                   boolean isAnonymous,
                                                   File pics[])
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications_posts").append('/').append(String.valueOf(postId));
        sb.append("/comments/").append(String.valueOf(commentId));

        ArrayList<NameValueItem> post_data = new ArrayList<NameValueItem>();
        // A parentId of 0 sends no parent_id field at all, so the comment is saved without a
        // parent.
        if(0 != parentId)
        {
            post_data.add(new NameValueItem("parent_id", String.valueOf(parentId)));
        }
        post_data.add(new NameValueItem("text", text));
        // The flag is sent as the string "1" or "0".
        post_data.add(new NameValueItem("is_anonymous", true == isAnonymous ? "1" : "0"));

        final HttpClient.Result res =
                HttpClient.execute(sb.toString(),
                        new FileRequestBody("PUT", post_data.toArray(new NameValueItem[post_data.size()]), pics, login, pass), new JsonObjectParser());

        return res;
    }


    /**
     * Create comment attached to a post.
     *
     * @param login              User login
     * @param pass               User password
     * @param postId             Post id
     * @param parentId           Comments parent Id
     * @param text               Comments text
     * @param isAnonymous        Whether the comment is anonymous
     * @param pics               Comments pictures data
     * @return                   Request result with the created comment
     */
    public static HttpClient.Result postPostComment(String login, String pass, long postId,
                                                    long parentId, String text,
                                                    boolean isAnonymous,
                                                    File[] pics)
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications_posts").append('/').append(String.valueOf(postId));
        sb.append("/comments");

        ArrayList<NameValueItem> post_data = new ArrayList<NameValueItem>();
        if(0 != parentId)
        {
            post_data.add(new NameValueItem("parent_id", String.valueOf(parentId)));
        }
        post_data.add(new NameValueItem("text", text));
        post_data.add(new NameValueItem("is_anonymous", true == isAnonymous ? "1" : "0"));

        // The server's answer is read with CommentsParser, so parseData holds the created comment.
        final HttpClient.Result res =
                HttpClient.execute(sb.toString(),
                        10000, 30000, new FileRequestBody("POST", post_data.toArray(new NameValueItem[post_data.size()]), pics, login, pass),
                        new CommentsParser());

        return res;
    }
    /** Delete a comment.
     *
     * @param login Login to server.
     * @param password Password to server
     * @param postId Post id.
     * @param commetnId Identifier of a comment to delete.
     * @return Server answer.
     */
    public static HttpClient.Result deletePostComment(String login, String password, long postId, long commetnId)
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications_posts").append('/').append(String.valueOf(postId));
        sb.append("/comments/").append(String.valueOf(commetnId));

        // A DELETE with no form fields; the credentials travel in the request body object.
        return HttpClient.execute(sb.toString(), new NameValueRequestBody("DELETE", null, login, password), new JsonObjectParser());
    }

    /**
     * Make or remove vote.
     *
     * @param login              User login
     * @param pass               User password
     * @param postId             post id
     * @param like               true to like, false to remove the vote
     */
    public static HttpClient.Result postPostVote(String login, String pass, long postId, boolean like)
    {

        // Removing a like goes through deletePostVote, a DELETE on the same application-post-votes
        // path.
        if(false == like)
        {
            return deletePostVote(login, pass, postId);
        }

        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("application-post-votes").append('/');
        sb.append(String.valueOf(postId));

        ArrayList<NameValueItem> post_data = new ArrayList<NameValueItem>(1);
        post_data.add(new NameValueItem("like", "1"));

        return HttpClient.execute(sb.toString(), new NameValueRequestBody("POST", post_data.toArray(new NameValueItem[post_data.size()]), login, pass), new JsonObjectParser());

    }

    /**
     * Posts like=1 to comment-votes with explicit credentials, while the overload below toggles
     * the vote using GlobalContext credentials.
     */
    public static HttpClient.Result postCommentLike(String login, String pass, long id)
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("comment-votes").append('/');
        sb.append(id);

        ArrayList<NameValueItem> post_data = new ArrayList<NameValueItem>(1);
        post_data.add(new NameValueItem("like", "1"));

        return HttpClient.execute(sb.toString(), new NameValueRequestBody("POST", post_data.toArray(new NameValueItem[post_data.size()]), login, pass), new JsonObjectParser());
    }

    /** Toggle the like of a comment. */
    public static HttpClient.Result postCommentLike(long commentId)
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("comment-votes-toggle").append('/');
        sb.append(commentId);

        // LikeBody sends no body; the user id and token go in request headers.
        return HttpClient.execute(sb.toString(), new LikeBody(), new JsonObjectParser());
    }

    /**
     * Toggle the vote of a post.
     *
     * @param postId             post id
     */
    public static HttpClient.Result postPostVote(long postId)
    {

        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("application-post-votes-toggle").append('/');
        sb.append(String.valueOf(postId));

        // Same headers-only request as the comment toggle.
        return HttpClient.execute(sb.toString(), new LikeBody(), new JsonObjectParser());

    }

    /**
     * Delete vote.
     *
     * @param login              User login
     * @param pass               User password
     * @param postId             post id
     */
    public static HttpClient.Result deletePostVote(String login, String pass, long postId)
    {

        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("application-post-votes").append('/');
        sb.append(String.valueOf(postId));

        return HttpClient.execute(sb.toString(), new NameValueRequestBody("DELETE", null, login, pass), new JsonObjectParser());
    }

    public static HttpClient.Result postPostShare(String login, String pass, long id, int count)
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications/posts").append('/');
        sb.append(id).append("/shared");

        ArrayList<NameValueItem> post_data = new ArrayList<NameValueItem>(1);
        // The count is sent as its decimal string.
        post_data.add(new NameValueItem("share_count", String.valueOf(count)));

        HttpClient.Result res = HttpClient.execute(sb.toString(), new NameValueRequestBody("POST", post_data.toArray(new NameValueItem[post_data.size()]), login, pass), new JsonObjectParser());

        return  res;
    }

    /**
     * Adds one form field per tag, using 1-based keys: {7, 9} gives tags[1]=7 and tags[2]=9. The
     * array must be non-null and contain no null element, because Long.toString unboxes each tag.
     */
    static void addTags(Long[] _tags, ArrayList<NameValueItem> postData)
    {
        for (int i = 0; i < _tags.length; i++)
        {
            postData.add(new NameValueItem("tags[" + Integer.toString(i + 1) + "]", Long.toString(_tags[i])));
        }
    }
    /**
     * Builds a JSON array of quoted ids: {7, 9} gives ["7","9"], and a null array gives [].
     */
    private static String getDataAsJsonArray(Long[] _tags)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        if(_tags != null)
        {
            String delim = "";
            for (Long tag: _tags)
            {
                sb.append(delim).append('"').append(String.valueOf(tag)).append('"');
                delim = ",";
            }
        }
        sb.append(']');
        return sb.toString();
    }

    public static HttpClient.Result getPostTags(long updatedDate, int limit, int offset)
    {
        // limit must be non-zero, or this throws ArithmeticException. The page is only compared
        // with currentPage, because the URL always asks for per-page=-1 and sends no page.
        int page = offset / limit + 1;

        // The capacity is only an initial size; the builder grows when the URL is longer.
        StringBuilder sb = new StringBuilder(50 + 10 + 40 + 60 + (2 * (7 + 3 + 3 + 3) + 6 * 5));

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("application-post-tags");

        sb.append("?not_deleted=0");
        sb.append("&per-page=-1");
        sb.append("&sort=updated_at");
        sb.append("&updated_at=gt:").append(updatedDate);

        final HttpClient.Result result = HttpClient.
                execute(sb.toString(),
                        20000, true, new GenericArrayParser(new TagsParser(0)));

        if(result == null)
        {
            HttpClient.Result r = new HttpClient.Result();
            r.rc = -3;
            r.parseData = new ArrayList<>();
            return r;
        }
        if( result.rc != 0  ||
                result.parseData == null ||
                (result.currentPageParsed && result.currentPage < page))
        {
            result.parseData = new ArrayList<>();
        }

        return result;
    }

    /**
     * Create post.
     *
     * @param login            User login
     * @param pass             User password
     * @param text             Post text
     * @param isAnonymous      Whether the post is anonymous
     * @param pics             Post pictures data, only the first one is sent
     * @param tags             Post tag ids
     * @return                 Request result
     */
    public static HttpClient.Result postPost(String login, String pass, String text,
                                             boolean isAnonymous,
                                             File pics[], Long[] tags)
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/").append("applications/posts");

        ArrayList<NameValueItem> post_data = new ArrayList<NameValueItem>();
        post_data.add(new NameValueItem("text", text));

        post_data.add(new NameValueItem("is_anonymous", true == isAnonymous ? "1" : "0"));
        addTags(tags, post_data);


        // Only the first picture is sent; a null or empty array sends no picture.
        File pic = null;
        if(pics != null && 0 != pics.length)
        {
            pic = pics[0];
        }
        final HttpClient.Result res =
                HttpClient.execute(sb.toString(),
                        new FileRequestBody("POST", post_data.toArray(new NameValueItem[post_data.size()])
                                , pic, login, pass),
                        new JsonObjectParser());

        return res;

    }

    /**
     * Request body for the toggle endpoints. It takes credentials from GlobalContext at send time
     * rather than from the caller, and it writes no payload.
     */
    private static final class LikeBody implements IRequestBody
    {
        LikeBody()
        {
        }

        @Override
        public void addHeaders(HttpURLConnection connection) throws IOException
        {
            String userId = GlobalContext.getUserId();
            // The user id header is sent only when the id is non-empty; the token header below is
            // sent whenever the token is non-null, even when it is empty.
            if(userId != null && userId.length() != 0)
            {
                connection.setRequestProperty("X-Moygorod-User-Id", userId);
            }
            String userToken = GlobalContext.getUserToken();
            if(userToken != null)
            {
                connection.setRequestProperty("X-Moygorod-User-Token", userToken);
            }
            connection.setRequestMethod("POST");
            // With output disabled, no request body stream is opened, which matches the empty
            // writeBody.
            connection.setDoOutput(false);
        }

        @Override
        public void writeBody(HttpURLConnection connection, OutputStream stream) throws IOException
        {
        }
    }
}
