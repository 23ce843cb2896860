// Stand-in for the ASNE social sign-in library, which no registry serves in the form this app
// calls: the access token a network hands out after sign-in.
package com.github.gorbin.asne.core;

public class AccessToken {

    public final String token;

    public AccessToken(String token) {
        this.token = token;
    }
}
