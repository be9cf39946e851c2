/*
 * Registers and unregisters the device for Google Cloud Messaging push notifications. Each call
 * runs its blocking Instance ID work on a fresh AsyncTask, so callers can invoke it from the main
 * thread. Registration fetches a token, stores it through PikSharedPreferences and, when the token
 * is non-empty, passes it with the platform string to the app's REST adapter. Unregistration
 * deletes the token and stores an empty string in its place. Outcomes are only logged, so callers
 * get no result and cannot tell success from failure.
 */
package com.solvitra.pik.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solvitra.pik.network.PikRestAdapter;
import com.solvitra.pik.utils.PhoneInfoUtils;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationsManager {

    private static final String TAG = "NotificationsManager";

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static void register(final Context context) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Log.d(TAG, "Registering on GCM...");

                    InstanceID instanceID = InstanceID.getInstance(context);
                    // getToken does network I/O and blocks, which is why it runs in
                    // doInBackground. deleteToken in unregister uses the same sender and scope, so
                    // it revokes this token.
                    String token = instanceID.getToken(SENDER_ID,
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    // The token is stored before the emptiness check, so getNotificationsToken
                    // later reads whatever getToken returned.
                    PikSharedPreferences.getInstance().saveNotificationsToken(context, token);

                    if (token != null && !token.equals("")) {
                        Log.d(TAG, "GCM registration succeeded");
                        sendTokenToServer(context, token);
                    }
                    else {
                        Log.d(TAG, "GCM registration failed");
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "GCM registration failed", e);
                }

                return null;
            }
        }.execute();
    }

    public static void unregister(final Context context) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Log.d(TAG, "Unregistering on GCM...");

                    InstanceID instanceID = InstanceID.getInstance(context);
                    instanceID.deleteToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                    // The empty string matches the default that getNotificationsToken returns when
                    // no token was ever saved. This path sends nothing to the server.
                    PikSharedPreferences.getInstance().saveNotificationsToken(context, "");
                    Log.d(TAG, "GCM unregistration succeeded");
                }
                catch (Exception e) {
                    Log.e(TAG, "GCM unregistration failed", e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * The Retrofit callback arrives asynchronously after this method returns. Success and failure
     * are only logged, and there is no retry.
     */
    private static void sendTokenToServer(Context context, String token) {

        PikRestAdapter.getInstance(context).registerNotificationsToken(
                token,
                PhoneInfoUtils.getPhonePlatform(),
                new Callback<Void>() {
                    @Override
                    public void success(Void nothing, Response response) {
                        Log.d(TAG, "Notifications token successfully registered on server");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "Notifications token registration on server failed");
                    }
                });

    }
}
