/*
 * Robolectric tests that call the app's API classes over HTTP against a StubServer, started once
 * for the class with its base URL set as HttpClient's server property and cleared afterwards.
 * Phone sign-in reads the confirmation code from the server's log and returns a user id and token.
 * Those feed the post, user-name and basket-and-order calls, each test using its own phone number
 * on the one shared server. Other tests page through news, register, update and reregister a push
 * device whose id GlobalContext keeps, and check that an error status fills the error fields.
 */
package ru.cymevo.remote.server.api;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cymevo.Config;
import ru.cymevo.data.Basket;
import ru.cymevo.data.BasketItem;
import ru.cymevo.data.News;
import ru.cymevo.data.Order;
import ru.cymevo.data.Post;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.push.PushApplicationApi;
import ru.cymevo.utils.GlobalContext;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The API classes against the stand-in server, reached through HttpClient's
 * server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty(HttpClient.SERVER_PROPERTY, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared before the server stops, so later test classes do not send
        // requests to a server that is gone.
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }

    /** Signs in by phone as the app does: code, token, then the name. */
    private static SocialNetworkAuthData signInByPhone(String phone) throws Exception {
        // rc 0 is the success result checked throughout these tests.
        assertEquals(0, AuthorizationApi.getConfirmationCodeByPhoneNumber(phone).rc);
        String code = null;
        // Matches the phone number, then any run of non-digits, then exactly four digits, which
        // become the code. For example, a log line "+79001112233 code 1234" gives "1234".
        // Pattern.quote keeps the "+" literal, and the loop keeps the last match, so the newest
        // code for that phone wins.
        Pattern pattern = Pattern.compile(Pattern.quote(phone) + "\\D*(\\d{4})");
        for (String line : server.getLog()) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                code = m.group(1);
            }
        }
        assertNotNull("the code is in the server's log", code);
        HttpClient.Result result = AuthorizationApi.getTokenByConfirmationCode(phone, code, null);
        assertEquals(0, result.rc);
        return (SocialNetworkAuthData) result.parseData;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newsListPages() {
        // The three calls differ only in the page argument (1, 2, 50). Page 1 must report itself
        // as parsed page 1 and hold three items, newest first.
        HttpClient.Result first = NewsApi.getNews(0, 99, 0, 3, 1, false, 20000);
        assertEquals(0, first.rc);
        ArrayList<News> page1 = (ArrayList<News>) first.parseData;
        assertEquals(3, page1.size());
        assertTrue(first.currentPageParsed);
        assertEquals(1, first.currentPage);
        assertTrue(page1.get(0).date >= page1.get(1).date);

        ArrayList<News> page2 = (ArrayList<News>) NewsApi.getNews(0, 99, 0, 3, 2, false, 20000).parseData;
        assertTrue(page2.size() > 0);
        // Page 2 starts with a different item and none newer than the last item on page 1, so
        // paging continues in date order.
        assertNotEquals(page1.get(0).id, page2.get(0).id);
        assertTrue(page1.get(2).date >= page2.get(0).date);

        // past the last page the API gives an empty list
        assertEquals(0, ((ArrayList<News>) NewsApi.getNews(0, 99, 0, 3, 50, false, 20000).parseData).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void postCreatedThenListed() throws Exception {
        SocialNetworkAuthData auth = signInByPhone("+79001112233");
        // The post is created with tag id 11, and the listed post must carry the tag text
        // "Вопрос".
        HttpClient.Result created = ApplicationPostApi.postPost(auth.userId, auth.apiAccessToken,
                "Где купить свежий хлеб?", false, null, new Long[]{11L});
        assertEquals(0, created.rc);
        long id = ((JSONObject) created.parseData).getLong("id");

        ArrayList<Post> posts = (ArrayList<Post>) ApplicationPostApi.getPosts1("created_at", "gte:", 0, -1, 0).parseData;
        Post found = null;
        // The new post is found by its id rather than by its position in the listing.
        for (Post post : posts) {
            if (post.id == id) {
                found = post;
            }
        }
        assertNotNull(found);
        assertEquals("Где купить свежий хлеб?", found.postText);
        assertEquals("Вопрос", found.tagsList);
    }

    @Test
    public void cartThenOrder() throws Exception {
        SocialNetworkAuthData auth = signInByPhone("+79004445566");
        // The MarketApi calls take no token, so the signed-in data is set in GlobalContext first.
        // The finally block resets it to an empty SocialNetworkAuthData so that later tests do not
        // run signed in.
        GlobalContext.setSocialNetAuthData(auth);
        try {
            Basket basket = new Basket();
            basket.basketItems = new ArrayList<>();
            BasketItem item = new BasketItem();
            item.product_id = 1;
            item.quantity_of_product = 2;
            basket.basketItems.add(item);
            HttpClient.Result cart = MarketApi.postBasket(basket);
            assertEquals(0, cart.rc);
            assertTrue(((JSONObject) cart.parseData).has("id"));

            // The order is placed after the basket under the same sign-in, and it must come back
            // with a positive cms_order_id.
            HttpClient.Result order = MarketApi.postOrder("Анна", "+79004445566", "ул. Ленина, 5", "");
            assertEquals(0, order.rc);
            assertTrue(((Order) order.parseData).cms_order_id > 0);
        } finally {
            GlobalContext.setSocialNetAuthData(new SocialNetworkAuthData());
        }
    }

    @Test
    public void phoneSignInGivesTokenAndKeepsTheName() throws Exception {
        SocialNetworkAuthData auth = signInByPhone("+79007778899");
        assertNotNull(auth.userId);
        assertNotNull(auth.apiAccessToken);
        assertEquals(4, auth.socialNetworkId);

        assertEquals(0, AuthorizationApi.putUserName(auth.userId, auth.apiAccessToken, "Иван", "Петров").rc);
        JSONObject name = (JSONObject) AuthorizationApi.getUserName(auth.userId, auth.apiAccessToken).parseData;
        // Only checks that the returned JSON text contains the first name that was just written.
        assertTrue(name.toString().contains("Иван"));
    }

    @Test
    public void pushDeviceRegisteredThenUpdated() {
        SharedPreferences preferences = Config.getSharedPreferences(RuntimeEnvironment.getApplication());
        // Clears any stored push id so that the first registration creates a new device.
        GlobalContext.deletePushId();
        assertEquals(PushApplicationApi.RC_OK, PushApplicationApi.registerDevice(preferences, "token-1", null, "device-1"));
        long id = GlobalContext.getPushId();
        assertTrue(id >= 0);
        assertNotNull(preferences.getString("pth21", null));

        // a known device is updated under the same id
        assertEquals(PushApplicationApi.RC_OK, PushApplicationApi.registerDevice(preferences, "token-2", null, "device-1"));
        assertEquals(id, (long) GlobalContext.getPushId());

        // once the server has forgotten it, the app must register again
        assertTrue(PushApplicationApi.deleteDevice(id));
        GlobalContext.setPushId(id);
        assertEquals(PushApplicationApi.RC_NEED_REGISTER, PushApplicationApi.registerDevice(preferences, "token-2", null, "device-1"));
        assertEquals(PushApplicationApi.RC_OK, PushApplicationApi.registerDevice(preferences, "token-2", null, "device-1"));
        assertNotEquals(id, (long) GlobalContext.getPushId());
    }

    @Test
    public void errorStatusGivesErrorAndErrorResult() {
        // A code that was never requested for this phone fails, and both error and errorResult
        // with its message are filled. The HTTP status must be in the 4xx range.
        HttpClient.Result result = AuthorizationApi.getTokenByConfirmationCode("+79000000000", "0000", null);
        assertNotEquals(0, result.rc);
        assertNotNull(result.error);
        assertNotNull(result.errorResult);
        assertNotNull(result.errorResult.message);
        assertTrue(result.getStatus() >= 400 && result.getStatus() < 500);
    }
}
