// Stand-in for Facebook's SDK: the stand-in sign-in knows no name, so there is no profile.
package com.facebook;

public class Profile {

    public static Profile getCurrentProfile() {
        return null;
    }

    public String getName() {
        return null;
    }
}
