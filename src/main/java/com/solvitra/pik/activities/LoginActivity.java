/*
 * Signs the user in with Facebook, then with the Pik server. The Facebook login button reports
 * back through a CallbackManager, which only receives the result because onActivityResult forwards
 * to it. On Facebook success the access token is sent to the server with the phone's main email,
 * the notifications token and the platform. The returned user id and token are saved to shared
 * preferences, then the user's profile is fetched and saved. The activity finishes once that fetch
 * completes, whether it succeeded or failed. A failed server login leaves the user on this screen.
 */
package com.solvitra.pik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.solvitra.pik.R;
import com.solvitra.pik.network.PikRestAdapter;
import com.solvitra.pik.obj.User;
import com.solvitra.pik.obj.UserLogin;
import com.solvitra.pik.utils.PhoneInfoUtils;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private CallbackManager callbackManager;
    private LoginButton fbLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, which inflates the Facebook LoginButton from the layout.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.login);

        configureFacebook();

        Toolbar tbMenu = (Toolbar) findViewById(R.id.tbMenu);
        setSupportActionBar(tbMenu);

        // UP Enabled
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void configureFacebook() {
        // Created before the callback is registered and read later in onActivityResult, so
        // onCreate must have run configureFacebook first.
        callbackManager = CallbackManager.Factory.create();
        fbLoginButton = (LoginButton) findViewById(R.id.fbLoginButton);
        // Read permissions the LoginButton requests from Facebook when the user logs in.
        fbLoginButton.setReadPermissions("email", "public_profile", "user_friends");
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "facebook login success!");
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "fb_login_success").build());
                // Only the access token string is passed on to the Pik server login.
                loginWithPikServer(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook login cancelled");
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "fb_login_cancelled").build());
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, "facebook login error", exception);
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "fb_login_error").build());
                Snackbar.make(findViewById(android.R.id.content), R.string.facebook_login_failed, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void loginWithPikServer(final String fbToken) {
        // The server login receives the Facebook token, the phone's main email, the stored
        // notifications token and the platform.
        PikRestAdapter.getInstance(this).fbLogin(fbToken, PhoneInfoUtils.getPhoneMainEmail(this), PikSharedPreferences.getInstance().getNotificationsToken(this), PhoneInfoUtils.getPhonePlatform(), new Callback<UserLogin>() {
            @Override
            public void success(UserLogin userLogin, Response response) {
                Log.d(TAG, "User successfully logged in against Pik server!");

                // Save User Token and ID in Shared Preferences
                PikSharedPreferences.getInstance().saveUserId(LoginActivity.this, userLogin.getId());
                PikSharedPreferences.getInstance().saveUserToken(LoginActivity.this, userLogin.getToken());

                // Load User Info
                getUserInfo(userLogin.getId());

                // Show info that user has logged
                Profile currentFbProfile = Profile.getCurrentProfile();
                // The welcome snackbar appears only for a non-blank Facebook profile name. It
                // lasts only until getUserInfo's response finishes the activity.
                if (currentFbProfile != null && currentFbProfile.getName() != null && !currentFbProfile.getName().trim().equals("")) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.welcome_user, currentFbProfile.getName()), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError re) {
                // Nothing is saved and the activity stays open, so the user can try the login
                // button again.
                Log.e(TAG, "Error login against Pik server", re);

                // TODO: NOTIFY ERROR
            }
        });
    }

    private void getUserInfo(final String userId) {
        // Ends the login flow. The activity closes on both the success and the failure path.
        PikRestAdapter.getInstance(this).getUserInfo(userId, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Save User info in Shared Preferences
                PikSharedPreferences.getInstance().saveUserInfo(LoginActivity.this, user);
                // Finishing returns to the caller; EntryCommentsActivity then puts back any
                // comment text parked before login.
                finish();
            }

            @Override
            public void failure(RetrofitError re) {
                // The activity still finishes, leaving the saved id and token without saved user
                // info.
                Log.e(TAG, "Error loading user info", re);
                // TODO: SHOW THAT USER INFO IS NOT AVAILABLE. TRY AGAIN LATER
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the Facebook SDK can deliver the login outcome to the callback
        // registered in configureFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
