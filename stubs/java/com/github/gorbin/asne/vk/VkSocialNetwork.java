// Stand-in for the ASNE social sign-in library's VK network, which no registry serves in the form
// this app calls: a plain SocialNetwork under ID 5; the app id and scopes are taken and not used,
// as there is no provider to send them to.
package com.github.gorbin.asne.vk;

import android.support.v4.app.FragmentActivity;

import com.github.gorbin.asne.core.SocialNetwork;

public class VkSocialNetwork extends SocialNetwork {

    public static final int ID = 5;

    public VkSocialNetwork(FragmentActivity activity, String appId, String[] permissions) {
        super(activity);
    }

    @Override
    public int getID() {
        return ID;
    }
}
