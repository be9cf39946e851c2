package com.solvitra.pik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solvitra.pik.network.PikRestAdapter;
import com.solvitra.pik.network.PikService;
import com.solvitra.pik.obj.Challenge;
import com.solvitra.pik.obj.ChallengeCreation;
import com.solvitra.pik.obj.Entry;
import com.solvitra.pik.obj.User;
import com.solvitra.pik.obj.UserLogin;
import com.solvitra.pik.stubs.PikApiServer;
import com.solvitra.pik.utils.PikSharedPreferences;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The app under Robolectric, pointed at the Pik API stand-in, which one process shares: each test
 * makes its own challenge and users.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PikTestSupport {

    @BeforeClass
    public static void startApi() throws IOException {
        PikApiServer.startForApp();
    }

    /** Runs the main looper until the condition holds; calls answer on background threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    public static PikService api() {
        return PikRestAdapter.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A PikService call made as the app makes it, waited for; a failure is thrown. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Class<? super T> answer, Consumer<Callback<T>> request) {
        final Object[] outcome = new Object[2];
        request.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                outcome[0] = t;
                outcome[1] = Boolean.TRUE;
            }

            @Override
            public void failure(RetrofitError error) {
                outcome[1] = error;
            }
        });
        waitFor(() -> outcome[1] != null);
        if (outcome[1] instanceof RetrofitError) {
            throw (RetrofitError) outcome[1];
        }
        return (T) outcome[0];
    }

    /** Logs a new user in with the Pik API and stores it as the app's user, as LoginActivity does. */
    public static UserLogin newUser() {
        UserLogin login = call(UserLogin.class, cb -> api().fbLogin("fb-" + UUID.randomUUID(), "", "", "ANDROID", cb));
        PikSharedPreferences.getInstance().saveUserId(RuntimeEnvironment.getApplication(), login.getId());
        PikSharedPreferences.getInstance().saveUserToken(RuntimeEnvironment.getApplication(), login.getToken());
        User user = call(User.class, cb -> api().getUserInfo(login.getId(), cb));
        PikSharedPreferences.getInstance().saveUserInfo(RuntimeEnvironment.getApplication(), user);
        return login;
    }

    public static void newChallenge(String description) {
        call(ChallengeCreation.class, cb -> api().createChallenge(description, cb));
    }

    /** The newest entry of today's challenge, as the API sends it. */
    public static Entry latestEntry() {
        String challengeId = call(Challenge.class, cb -> api().getTodayChallenge(cb)).getId();
        List<Entry> entries = call(List.class, cb -> api().getChallengeEntries(challengeId, 1, cb));
        return entries.get(0);
    }

    /** A JPEG of the given size, filled with one colour. */
    public static File jpeg(int width, int height) throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1E6FB8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Uploads a photo to today's challenge as the stored user. */
    public static void upload() throws IOException {
        File photo = jpeg(40, 40);
        call(Void.class, cb -> api().uploadEntry(new TypedFile("image/jpeg", photo), cb));
    }

    public static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(message));
    }

    /** PikRestAdapter reads the API's address once, when it builds its service. */
    public static void pointAppAt(String url) throws Exception {
        Field service = PikRestAdapter.class.getDeclaredField("pikService");
        service.setAccessible(true);
        service.set(null, null);
        System.setProperty("pik.api", url);
    }

    /** An address where nothing answers. */
    public static String closedApi() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Runs the step with the app pointed where nothing answers, then back at the API. */
    public static void withApiDown(Runnable step) throws Exception {
        String api = System.getProperty("pik.api");
        pointAppAt(closedApi());
        try {
            step.run();
        }
        finally {
            pointAppAt(api);
        }
    }

    /**
     * Like waitFor, moving the looper's clock too, which animations and Picasso's hand-over of
     * loaded images (in batches that wait 200 ms of it) need.
     */
    public static void waitWhileTimePasses(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The text of the snackbar shown in the activity, or null. */
    public static String snackbarText(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
