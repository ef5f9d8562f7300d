// Stand-in for the ArcGIS Runtime API (no registry serves it): holds the sign-in challenge handler.
package com.esri.arcgisruntime.security;

/** A static holder of the challenge handler. */
public final class AuthenticationManager {
    private static DefaultAuthenticationChallengeHandler challengeHandler;

    private AuthenticationManager() {
    }

    public static void setAuthenticationChallengeHandler(DefaultAuthenticationChallengeHandler handler) {
        challengeHandler = handler;
    }
}
