// Stand-in for the ASNE social sign-in library's Odnoklassniki network, which no registry serves
// in the form this app calls: a plain SocialNetwork under ID 6; the app id, keys and scopes are
// taken and not used, as there is no provider to send them to.
package com.github.gorbin.asne.odnoklassniki;

import android.support.v4.app.FragmentActivity;

import com.github.gorbin.asne.core.SocialNetwork;

public class OkSocialNetwork extends SocialNetwork {

    public static final int ID = 6;

    public OkSocialNetwork(FragmentActivity activity, String appId, String appPublicKey, String appSecretKey, String[] permissions) {
        super(activity);
    }

    @Override
    public int getID() {
        return ID;
    }
}
