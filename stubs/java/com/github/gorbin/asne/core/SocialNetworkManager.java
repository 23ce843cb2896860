// Stand-in for the ASNE social sign-in library, which no registry serves in the form this app
// calls: a headless support Fragment that holds the app's social networks by ID.
package com.github.gorbin.asne.core;

import android.support.v4.app.Fragment;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworkManager extends Fragment {

    private final SparseArray<SocialNetwork> socialNetworks = new SparseArray<SocialNetwork>();

    public SocialNetworkManager() {
    }

    /**
     * The network with this ID, or null when none was added.
     */
    public SocialNetwork getSocialNetwork(int id) {
        return socialNetworks.get(id);
    }

    /**
     * Adds a network; one with the same ID must not be added yet.
     */
    public void addSocialNetwork(SocialNetwork socialNetwork) {
        if (socialNetworks.get(socialNetwork.getID()) != null) {
            throw new IllegalArgumentException("Social network with id = " + socialNetwork.getID() + " already exists");
        }
        socialNetworks.put(socialNetwork.getID(), socialNetwork);
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        final List<SocialNetwork> result = new ArrayList<SocialNetwork>(socialNetworks.size());
        for (int i = 0; i < socialNetworks.size(); i++) {
            result.add(socialNetworks.valueAt(i));
        }
        return result;
    }
}
