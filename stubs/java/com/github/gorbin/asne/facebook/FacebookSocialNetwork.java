// Stand-in for the ASNE social sign-in library's Facebook network, which no registry serves in
// the form this app calls: a plain SocialNetwork under ID 4; the scopes are taken and not used,
// as there is no provider to send them to.
package com.github.gorbin.asne.facebook;

import android.support.v4.app.FragmentActivity;

import com.github.gorbin.asne.core.SocialNetwork;

import java.util.List;

public class FacebookSocialNetwork extends SocialNetwork {

    public static final int ID = 4;

    public FacebookSocialNetwork(FragmentActivity activity, List<String> permissions) {
        super(activity);
    }

    @Override
    public int getID() {
        return ID;
    }
}
