// Stand-in for the ArcGIS Runtime API (no registry serves it): a user name and password.
package com.esri.arcgisruntime.security;

/** A user name and password. */
public class UserCredential {
    private final String username;
    private final String password;

    public UserCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
