// Stand-in for Google Play services' Api token, which no registry serves in a usable form (the
// served client only talks to the Play services app, which the host lacks): names one API a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
