// Stand-in for Google Play services' ConnectionResult, which no registry serves in a usable form
// (the served client only talks to the Play services app, which the host lacks): the outcome of
// connecting a GoogleApiClient.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
