// Stand-in for the ArcGIS Runtime API (no registry serves it): the default handler of sign-in challenges.
package com.esri.arcgisruntime.security;

import android.content.Context;

/** Holds the context it would prompt in; the stand-in never issues challenges (no network). */
public class DefaultAuthenticationChallengeHandler {
    private final Context context;

    public DefaultAuthenticationChallengeHandler(Context context) {
        this.context = context;
    }
}
