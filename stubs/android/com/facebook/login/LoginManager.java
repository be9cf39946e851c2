// Stand-in for Facebook's SDK: keeps this device's access token from login until logOut.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.UUID;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken accessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized AccessToken logIn() {
        if (accessToken == null) {
            accessToken = new AccessToken("fb-" + UUID.randomUUID());
        }
        return accessToken;
    }

    public synchronized void logOut() {
        accessToken = null;
    }
}
