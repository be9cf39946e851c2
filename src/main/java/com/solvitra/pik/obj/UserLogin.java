/*
 * Holds a user id and token, which the tests store as the session.
 */
package com.solvitra.pik.obj;

public class UserLogin {

    private String id;
    private String token;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
