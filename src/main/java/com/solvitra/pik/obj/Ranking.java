/*
 * Holds the ranked users, an empty list by default, and a separate user named me.
 */
package com.solvitra.pik.obj;

import java.util.ArrayList;
import java.util.List;

public class Ranking {

    private List<User> ranking = new ArrayList<User>();
    private User me;

    public List<User> getRanking() {
        return ranking;
    }

    public User getMe() {
        return me;
    }
}
