/*
 * Keeps the signed-in user's session in one private SharedPreferences file: user id, auth token,
 * the user object as Gson JSON and the push notifications token. The single instance holds no data
 * of its own; every call opens the file from the Context it is given. Every write uses commit,
 * which writes synchronously before returning. A missing string reads as "", which isLogged and
 * the notifications code treat as absent.
 */
package com.solvitra.pik.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvitra.pik.obj.User;
import com.google.gson.Gson;

public class PikSharedPreferences {

    private static final String TAG = "PikSharedPreferences";

    private static final String USER_PREFERENCES = "user_preferences";
    private static final String USER_TOKEN = "token";
    private static final String USER_ID = "user_id";
    private static final String USER_INFO = "user_info";
    private static final String NOTIFICATIONS_TOKEN = "notifications_token";

    private static PikSharedPreferences instance = null;

    private PikSharedPreferences() {}

    public static PikSharedPreferences getInstance() {

        // The instance is created on the first call. It carries no per-instance data, so every
        // method reaches the same file no matter which instance is used.
        if(instance == null) {
            instance = new PikSharedPreferences();
        }
        return instance;
    }

    public String getUserId(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(USER_ID, "");
    }

    public void saveUserId(Context ctx, String userId) {

        SharedPreferences sp =
                ctx.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USER_ID, userId);
        editor.commit();
    }

    public String getUserToken(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(USER_TOKEN, "");
    }

    public void saveUserToken(Context ctx, String token) {

        SharedPreferences sp =
                ctx.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USER_TOKEN, token);
        editor.commit();
    }

    public User getUserInfo(Context context) {

        SharedPreferences sp =
                context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);

        String userInfoString = sp.getString(USER_INFO, "");

        // An empty stored string means no user was saved. A fresh User is returned rather than
        // null, so callers always get an object.
        if(!userInfoString.equals("")) {
            return (new Gson()).fromJson(userInfoString, User.class);
        }
        else {
            return new User();
        }
    }

    public void saveUserInfo(Context ctx, User userInfo) {

        SharedPreferences sp =
                ctx.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USER_INFO, (new Gson()).toJson(userInfo));
        editor.commit();
    }

    public String getNotificationsToken(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(NOTIFICATIONS_TOKEN, "");
    }

    public void saveNotificationsToken(Context ctx, String notificationsToken) {

        SharedPreferences sp =
                ctx.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(NOTIFICATIONS_TOKEN, notificationsToken);
        editor.commit();
    }

    /**
     * The notifications token is cleared along with the session keys. Any other keys in the same
     * file are kept.
     */
    public void clearUser(Context ctx) {

        SharedPreferences sp =
                ctx.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(USER_TOKEN);
        editor.remove(USER_ID);
        editor.remove(USER_INFO);
        editor.remove(NOTIFICATIONS_TOKEN);
        editor.commit();
    }

    public boolean isLogged(Context context) {
        // Both id and token must be non-blank after trimming, so a whitespace-only value counts as
        // logged out.
        return !getUserId(context).trim().equals("") && !getUserToken(context).trim().equals("");
    }
}
