// Stand-in for the ASNE social sign-in library, which no registry serves in the form this app
// calls. Sign-in is an outside service, so this is a plain stand-in: requestLogin() signs in at
// once with a new random access token, kept in the network's SharedPreferences until logout();
// the token and the current person are handed out only while signed in.
package com.github.gorbin.asne.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.persons.SocialPerson;

import java.util.UUID;

public abstract class SocialNetwork {

    private static final String REQUEST_ACCESS_TOKEN = "SocialNetwork.REQUEST_ACCESS_TOKEN";
    private static final String REQUEST_GET_CURRENT_PERSON = "SocialNetwork.REQUEST_GET_CURRENT_PERSON";

    private static final String PREFERENCES_NAME = "social_networks";

    private final SharedPreferences sharedPreferences;
    private OnLoginCompleteListener onLoginCompleteListener;

    protected SocialNetwork(FragmentActivity activity) {
        sharedPreferences = activity.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public abstract int getID();

    private String tokenKey() {
        return "access_token_" + getID();
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public boolean isConnected() {
        return sharedPreferences.getString(tokenKey(), null) != null;
    }

    /**
     * The token of the current sign-in, or null when signed out.
     */
    public AccessToken getAccessToken() {
        final String token = sharedPreferences.getString(tokenKey(), null);
        return token == null ? null : new AccessToken(token);
    }

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        onLoginCompleteListener = listener;
    }

    /**
     * Signs in (keeping an existing sign-in) and reports success to the login listener.
     */
    public void requestLogin() {
        if (!isConnected()) {
            sharedPreferences.edit()
                    .putString(tokenKey(), UUID.randomUUID().toString().replace("-", ""))
                    .apply();
        }
        if (onLoginCompleteListener != null) {
            onLoginCompleteListener.onLoginSuccess(getID());
        }
    }

    public void logout() {
        sharedPreferences.edit().remove(tokenKey()).apply();
    }

    public void requestAccessToken(OnRequestAccessTokenCompleteListener listener) {
        final AccessToken accessToken = getAccessToken();
        if (accessToken == null) {
            listener.onError(getID(), REQUEST_ACCESS_TOKEN, "Not logged in", null);
        } else {
            listener.onRequestAccessTokenComplete(getID(), accessToken);
        }
    }

    public void requestCurrentPerson(OnRequestSocialPersonCompleteListener listener) {
        if (!isConnected()) {
            listener.onError(getID(), REQUEST_GET_CURRENT_PERSON, "Not logged in", null);
        } else {
            listener.onRequestSocialPersonSuccess(getID(), new SocialPerson());
        }
    }
}
