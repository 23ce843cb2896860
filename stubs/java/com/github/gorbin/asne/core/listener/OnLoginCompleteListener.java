// Stand-in for the ASNE social sign-in library, which no registry serves in the form this app
// calls: the answer to SocialNetwork.requestLogin().
package com.github.gorbin.asne.core.listener;

public interface OnLoginCompleteListener {
    void onLoginSuccess(int socialNetworkID);

    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
