/*
 * Robolectric tests that run the app's screens and its API client, using PikTestSupport helpers
 * such as call, api, waitFor, logged and snackbarText. Work done in callbacks finishes later, so
 * tests poll with waitFor until a log line, a finishing activity or a snackbar appears. The
 * session lives in PikSharedPreferences: tests write a user id and token into it directly, or read
 * them back to check a login or logout. One test saves the pik.api system property and points the
 * app back at it when done.
 */
package com.solvitra.pik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.solvitra.pik.activities.HomeActivity;
import com.solvitra.pik.activities.LoginActivity;
import com.solvitra.pik.activities.MainApplication;
import com.solvitra.pik.activities.RankingActivity;
import com.solvitra.pik.obj.AuctionPrize;
import com.solvitra.pik.obj.Challenge;
import com.solvitra.pik.obj.ChallengeCreation;
import com.solvitra.pik.obj.UserLogin;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import retrofit.RetrofitError;

public class AppTest extends PikTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();
    private final PikSharedPreferences preferences = PikSharedPreferences.getInstance();

    /**
     * Startup must have set the analytics tracker and, once the registration log line appears,
     * stored a non-empty push token.
     */
    @Test
    public void startRegistersForNotificationsAndSendsTheTokenToTheApi() {
        assertNotNull(MainApplication.TRACKER);
        waitFor(() -> logged("NotificationsManager", "successfully registered on server"));
        assertFalse(preferences.getNotificationsToken(app).isEmpty());
    }

    /**
     * After the click the screen finishes; by then a user must be stored, and the saved id must
     * match the saved user info.
     */
    @Test
    public void loginWithFacebookThenPikStoresTheUserAndFinishes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fbLoginButton).performClick();
        waitFor(login::isFinishing);

        assertTrue(preferences.isLogged(app));
        assertEquals(preferences.getUserId(app), preferences.getUserInfo(app).getId());
    }

    @Test
    public void logoutFromHomeEndsTheSessionEverywhere() {
        newChallenge("Logout");
        // The token is kept so it can be sent again after logout.
        UserLogin user = newUser();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        shadowOf(home).clickMenuItem(R.id.mniLogout);
        waitFor(() -> logged("NotificationsManager", "GCM unregistration succeeded"));
        assertFalse(preferences.isLogged(app));
        // Unregistering is expected to leave the stored token empty rather than null.
        assertEquals("", preferences.getNotificationsToken(app));

        // The API no longer knows the token
        preferences.saveUserToken(app, user.getToken());
        preferences.saveUserId(app, user.getId());
        try {
            call(Void.class, cb -> api().logout(cb));
            // Reaching this line would mean the API still accepted the token.
            fail();
        }
        catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }
    }

    /**
     * With a token the API doesn't accept, the logout call gets an unauthorized answer; the screen
     * must then open LoginActivity, show the not-logged message and keep no user.
     */
    @Test
    public void unauthorizedAnswerClearsTheUserAndOpensLogin() {
        newChallenge("Expired");
        preferences.saveUserId(app, "u0");
        preferences.saveUserToken(app, "expired");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        shadowOf(home).clickMenuItem(R.id.mniLogout);
        // The error handler runs on Retrofit's thread: the snackbar reaches the main looper on its own time
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null && snackbarText(home) != null);
        // peekNextStartedActivity in the wait leaves the intent in place, so
        // getNextStartedActivity can take it here.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(preferences.isLogged(app));
        assertEquals(app.getString(R.string.error_not_logged), snackbarText(home));
    }

    /**
     * First, an address with no server should give the no-network message; then a local server
     * answering 200 with HTML should give the generic message, since its body is not JSON.
     */
    @Test
    public void noNetworkAndUnreadableAnswersShowTheirMessage() throws Exception {
        String api = System.getProperty("pik.api");
        // Port 0 lets the system pick a free port, which getAddress reads back to build the URL.
        HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        junk.createContext("/", exchange -> {
            byte[] body = "<html>not json</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        junk.start();
        try {
            pointAppAt(closedApi());
            RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
            waitFor(() -> app.getString(R.string.error_no_network).equals(snackbarText(ranking)));

            pointAppAt("http://127.0.0.1:" + junk.getAddress().getPort());
            RankingActivity unreadable = Robolectric.buildActivity(RankingActivity.class).setup().get();
            waitFor(() -> app.getString(R.string.error_something_wrong).equals(snackbarText(unreadable)));
        }
        finally {
            // This runs even when a wait fails, so later tests use the saved API address again.
            pointAppAt(api);
            junk.stop(0);
        }
    }

    @Test
    public void serviceCallsWithoutAScreen() {
        // ChallengeCreation has no getter, so the answer goes back through a Gson JSON tree to
        // read challenge.id; AuctionPrize is read the same way below.
        JsonObject created = new Gson().toJsonTree(call(ChallengeCreation.class, cb -> api().createChallenge("Bridges", cb))).getAsJsonObject();
        String id = created.getAsJsonObject("challenge").get("id").getAsString();

        Challenge byId = call(Challenge.class, cb -> api().getChallengeById(id, cb));
        assertEquals("Bridges", byId.getDescription());
        // The challenge just created is expected to be today's.
        assertEquals(id, call(Challenge.class, cb -> api().getTodayChallenge(cb)).getId());

        // The price the API answers is expected to equal this property's value.
        System.setProperty("pik.stub.auctionPrice", "4.99");
        assertEquals("4.99", new Gson().toJsonTree(call(AuctionPrize.class, cb -> api().getAuctionPrize(cb))).getAsJsonObject().get("price").getAsString());
        // Calls whose answer type is Void come back as null.
        assertNull(call(Void.class, cb -> api().paymentSuccess(cb)));
        assertNull(call(Void.class, cb -> api().paymentError(cb)));
    }
}
