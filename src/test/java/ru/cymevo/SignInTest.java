/*
 * Robolectric tests of stored-login handling. In one, the server rejects a stored token with 401
 * and processAuthorizationError clears the token but keeps the network id. In the other,
 * doActionWithUserPromptAuthorization shows the sign-in screen to a signed-out user and, once
 * signed in, runs the action at once with the current login. setUp starts the server and marks a
 * returning user without interests; tearDown stops it and resets the push id and login.
 */
package ru.cymevo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.fragment.InternalBrowser;
import ru.cymevo.fragment.UserAuthorizationFragment;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.AuthorizationApi;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;

/**
 * Sign-in on later runs: the stored login, the server rejecting it, and the sign-in gate that
 * screens ask before an action for the signed-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // null stores no "usp", only the intro flag.
        StandIn.returningUser(null);
    }

    @After
    public void tearDown() {
        standIn.stop();
        StandIn.forgetDeviceAndUser();
    }

    /** A later run: the splash loads the start data, then the main screen shows. */
    private MainActivity start() throws Exception {
        return StandIn.startMain(null).get();
    }

    @Test
    public void aTokenTheServerRejectsSignsTheUserOut() throws Exception {
        // a login stored on an earlier run, whose token the server no longer knows
        SocialNetworkAuthData stored = new SocialNetworkAuthData(1);
        stored.userId = "1001";
        stored.apiAccessToken = "forgotten";
        stored.socialNetworkAccessToken = "vk-token";
        // Stored before start() so that the app reads this login while it starts.
        StandIn.storeLogin(stored);
        MainActivity main = start();
        assertTrue(UserAuthorizationHelper.isAuthorized());
        assertEquals("1001", GlobalContext.getUserId());

        HttpClient.Result result = AuthorizationApi.getUserName(GlobalContext.getUserId(), GlobalContext.getUserToken());
        // The direct call proves the server answers this token with 401.
        assertEquals(401, result.httpResultCode);
        // The handler must report true for this 401, and it clears the login before the assertions
        // below.
        assertTrue(UserAuthorizationHelper.processAuthorizationError(result.error, result, main));
        idle();

        assertFalse(UserAuthorizationHelper.isAuthorized());
        assertNull(GlobalContext.getUserToken());
        assertNull(GlobalContext.getSocialNetAuthData().socialNetworkAccessToken);
        // the network stays known, for the next sign-in to ask it again
        assertEquals(1, GlobalContext.getSocialNetAuthData().socialNetworkId);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theGateAsksASignedOutUserAndLetsASignedInOneThrough() throws Exception {
        MainActivity main = start();
        // Drops the activities recorded during start so that they cannot be mistaken for ones the
        // gate starts.
        shadowOf(main).clearNextStartedActivities();
        assertFalse(UserAuthorizationHelper.isAuthorized());
        // any screen can ask; here the in-app browser
        main.openUrl("http://news.example/today", "Новости", false);
        idle();
        InternalBrowser browser = (InternalBrowser) main.getSupportFragmentManager().findFragmentByTag(InternalBrowser.FRAGMENT_TAG);

        // A one-slot array lets the anonymous listener record the data it receives.
        final SocialNetworkAuthData[] completed = new SocialNetworkAuthData[1];
        UserAuthorizationController.AuthorizationCompleteListener action = new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(SocialNetworkAuthData data, Throwable error) {
                completed[0] = data;
            }
        };
        UserAuthorizationHelper.doActionWithUserPromptAuthorization(browser, "Новости", action);
        idle();
        // Signed out, the action is not run yet; the prompt shows instead.
        assertNull(completed[0]);
        assertNotNull(main.findViewById(R.id.button_login_ok));
        assertTrue(main.findViewById(R.id.button_login_ok).performClick());
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return completed[0] != null;
            }
        });
        // The confirmed sign-in reports network 2, and the server logs a login from it.
        assertEquals(2, completed[0].socialNetworkId);
        assertTrue(UserAuthorizationHelper.isAuthorized());
        assertTrue(standIn.logged("from social network 2"));
        idle();
        // The sign-in fragment is gone once the action has completed.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(UserAuthorizationFragment.NAME));

        // signed in, the next action runs at once
        completed[0] = null;
        UserAuthorizationHelper.doActionWithUserPromptAuthorization(browser, "Новости", action);
        // Signed in, the action runs synchronously and receives the very object GlobalContext
        // holds, checked by identity.
        assertTrue(completed[0] == GlobalContext.getSocialNetAuthData());
    }
}
