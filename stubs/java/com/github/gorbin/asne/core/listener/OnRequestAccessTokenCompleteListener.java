// Stand-in for the ASNE social sign-in library, which no registry serves in the form this app
// calls: the answer to SocialNetwork.requestAccessToken().
package com.github.gorbin.asne.core.listener;

import com.github.gorbin.asne.core.AccessToken;

public interface OnRequestAccessTokenCompleteListener {
    void onRequestAccessTokenComplete(int socialNetworkID, AccessToken accessToken);

    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
