/*
 * Robolectric tests of the home screen, run against the API server that PikTestSupport starts.
 * Each test first creates its own challenge, users and uploads through the API, then builds
 * HomeActivity and drives it through clicks, touches, menus and activity results. It then checks
 * the entries list, the adapter's Entry objects, the intents started, the dialogs shown and the
 * log lines. Network answers arrive off the main thread, so each check that depends on one goes
 * through waitFor or waitWhileTimePasses, which keep idling the main looper until the condition
 * holds.
 */
package com.solvitra.pik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvitra.pik.activities.HomeActivity;
import com.solvitra.pik.activities.LoginActivity;
import com.solvitra.pik.obj.Challenge;
import com.solvitra.pik.obj.Entry;
import com.solvitra.pik.obj.ErrorResponse;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

public class HomeTest extends PikTestSupport {

    /**
     * setup() runs the activity through its creation and resume before the list is read. The wait
     * is for an exact count, so a test that expects 0 entries returns as soon as the adapter is
     * empty, even if no page has loaded yet.
     */
    private static HomeActivity open(Intent intent, int entries) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor(() -> list(home).getCount() == entries);
        return home;
    }

    private static ListView list(HomeActivity home) {
        return home.findViewById(R.id.lvEntries);
    }

    private static Entry entry(HomeActivity home, int position) {
        return (Entry) list(home).getItemAtPosition(position);
    }

    /**
     * getChildAt takes an index among the laid-out children, not an adapter position. The position
     * is first scrolled into view, then offset by the first visible one; for example, position 9
     * with position 7 first on screen is child 2.
     */
    private static View row(HomeActivity home, int position) {
        ListView list = list(home);
        list.setSelection(position);
        waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Counts every "successfully voted" line under the EntriesListAdapter tag. Both a vote and an
     * unvote add one, which is why the vote test waits for 1 and then for 2.
     */
    private static long votesLogged() {
        return ShadowLog.getLogsForTag("EntriesListAdapter").stream().filter(log -> log.msg.contains("successfully voted")).count();
    }

    @Test
    public void homeShowsTodaysChallengeAndTheNextPageAtTheEnd() throws Exception {
        newChallenge("Shadows");
        newUser();
        for (int i = 0; i < 12; i++) {
            upload();
        }
        // Twelve entries exist, but the first page holds ten, so the wait is for 10.
        HomeActivity home = open(null, 10);
        assertEquals("Shadows", home.getSupportActionBar().getTitle());

        // The next page fails at first; scrolling again asks for it again
        withApiDown(() -> {
            // Selecting the last row of the first page asks for page 2 while the app points where
            // nothing answers, so the request fails and is logged.
            list(home).setSelection(9);
            waitFor(() -> logged("HomeActivity", "Error loading page 2"));
        });
        // The API is reachable again, and each round re-selects a row near the end so another
        // request goes out; 12 is the ten already shown plus the two left.
        waitFor(() -> {
            list(home).setSelection(8);
            return list(home).getCount() == 12;
        });
    }

    @Test
    public void voteAndUnvoteShowAtOnceAndAFailedVoteIsUndone() throws Exception {
        newChallenge("Votes");
        newUser();
        upload();
        HomeActivity home = open(null, 1);

        // The count and the flag are checked straight after the click, with no wait, so the app
        // must change them before the API answers.
        row(home, 0).findViewById(R.id.tvLikes).performClick();
        assertEquals(1, entry(home, 0).getVotes());
        assertTrue(entry(home, 0).isHasVoted());
        // A fresh row, built with no view to reuse, shows how the adapter now binds the count and
        // its colour.
        TextView likes = (TextView) list(home).getAdapter().getView(0, null, list(home)).findViewById(R.id.tvLikes);
        assertEquals("1", likes.getText().toString());
        assertEquals(home.getResources().getColor(R.color.orange_pik), likes.getCurrentTextColor());
        waitFor(() -> votesLogged() == 1);

        // A double tap on the photo unvotes
        int[] at = new int[2];
        // Touches go to the window's decor view, 10 px inside the photo's top-left corner, using
        // the window coordinates read here.
        row(home, 0).findViewById(R.id.sivPhoto).getLocationInWindow(at);
        View window = home.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        // A second ACTION_DOWN 150 ms after the first, at the same point, completes the double
        // tap; no second ACTION_UP is sent before the checks.
        window.dispatchTouchEvent(MotionEvent.obtain(time + 150, time + 150, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        assertEquals(0, entry(home, 0).getVotes());
        assertFalse(entry(home, 0).isHasVoted());
        waitFor(() -> votesLogged() == 2);

        // The entry is gone from the API: the vote fails and is taken back
        call(ErrorResponse.class, cb -> api().deleteEntry(entry(home, 0).getId(), cb));
        row(home, 0).findViewById(R.id.tvLikes).performClick();
        // The vote still shows at once (1); once the API rejects it, the count goes back to 0 and
        // the flag is cleared.
        assertEquals(1, entry(home, 0).getVotes());
        waitFor(() -> entry(home, 0).getVotes() == 0);
        assertFalse(entry(home, 0).isHasVoted());
    }

    @Test
    public void votingAndAddingNeedALoginAndAClosedChallengeIgnoresVotes() throws Exception {
        newChallenge("Closed soon");
        newUser();
        upload();
        // The first challenge is captured while it is still today's; creating "Open" next makes it
        // a past one.
        Challenge closed = call(Challenge.class, cb -> api().getTodayChallenge(cb));
        newChallenge("Open");
        upload();
        // Clearing the stored user logs the app out, so votes and uploads must ask for a login.
        PikSharedPreferences.getInstance().clearUser(RuntimeEnvironment.getApplication());

        HomeActivity home = open(null, 1);
        row(home, 0).findViewById(R.id.tvLikes).performClick();
        assertEquals(0, entry(home, 0).getVotes());
        // The vote changes nothing and starts an activity for a result under request code 2.
        assertEquals(2, shadowOf(home).getNextStartedActivityForResult().requestCode);
        home.findViewById(R.id.fabAddEntry).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        newUser();
        // Clears what the first activity started, so the null check further down sees only starts
        // from the second one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The "challenge_info" extra carries the captured challenge as JSON; the activity treats
        // that challenge as closed.
        HomeActivity previous = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("challenge_info", new Gson().toJson(closed)), 1);
        assertTrue(previous.isChallengeClosed());
        assertEquals(View.GONE, previous.findViewById(R.id.fabAddEntry).getVisibility());
        // Even with a user logged in, a vote on a closed challenge changes no count and starts
        // nothing.
        row(previous, 0).findViewById(R.id.tvLikes).performClick();
        assertEquals(0, entry(previous, 0).getVotes());
        assertNull(shadowOf(previous).getNextStartedActivity());
    }

    /** Android's media scanner, which turns the camera's file into a uri for an app of target 22. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call with a Bundle whose EXTRA_STREAM is a file Uri for the path passed as
         * arg; the method name and the extras are ignored.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The rest of the provider contract is inert here: queries and types give null, and writes
         * report zero rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void photoFromTheCameraIsDownsampledRotatedAndUploaded() throws Exception {
        // Registered under the "media" authority before the activity is built, so the app's call
        // to the scanner reaches this class.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        newChallenge("Upload");
        newUser();
        HomeActivity home = open(null, 0);

        home.findViewById(R.id.fabAddEntry).performClick();
        // The camera intent names, in EXTRA_OUTPUT, the file the app expects the camera to write;
        // the test writes that file itself.
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(jpeg(1600, 1200).toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // EXIF orientation 6 means the picture must be turned 90 degrees clockwise to show
        // upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // RESULT_OK with no data, as a camera that wrote to EXTRA_OUTPUT returns it.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> list(home).getCount() == 1);
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(entry(home, 0).getPhoto()).openStream());
        // The 1600 x 1200 shot comes back with each side halved and the two swapped by the
        // rotation: 600 wide, 800 tall.
        assertEquals(600, uploaded.getWidth());
        assertEquals(800, uploaded.getHeight());
    }

    /** Opens the entry's options and picks one; false when the option is not offered. */
    private static boolean pickOption(HomeActivity home, int position, int option) {
        // Clicking the row's more-options icon shows a popup; the newest popup shown in the
        // application is taken as that one.
        row(home, position).findViewById(R.id.ivMoreOptions).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content view may wrap its list, so the list is found by searching the tree.
        ListView options = findList(popup.getContentView());
        for (int i = 0; i < options.getCount(); i++) {
            // Options are matched by menu item id, not by position, since the set offered differs
            // between entries.
            if (((MenuItem) options.getItemAtPosition(i)).getItemId() == option) {
                options.performItemClick(null, i, options.getAdapter().getItemId(i));
                return true;
            }
        }
        // Dismissed so that the next pick opens and finds a new popup.
        popup.dismiss();
        return false;
    }

    /**
     * Depth-first search that returns the first ListView found, or null. A view that is not a
     * ViewGroup ends the loop at once.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void entryOptionsShareReportAndDeleteOnlyOnesOwn() throws Exception {
        newChallenge("Options");
        newUser();
        upload();
        newUser();
        upload();
        HomeActivity home = open(null, 2);
        // The second user, who is the stored one, uploaded last; the entry at position 0 is that
        // user's own.
        String mine = entry(home, 0).getId();

        assertTrue(pickOption(home, 0, R.id.mniShare));
        // The activity started is a chooser; the share intent itself travels in its EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.share_entry_body, mine), share.getStringExtra(Intent.EXTRA_TEXT));

        // Reports the other user's entry; a snackbar thanks the user once the report is done.
        assertTrue(pickOption(home, 1, R.id.mniReport));
        waitFor(() -> home.getString(R.string.thanks_reporting).equals(snackbarText(home)));

        // Delete is not offered on another user's entry, so pickOption closes the popup and
        // returns false.
        assertFalse(pickOption(home, 1, R.id.mniDelete));
        assertTrue(pickOption(home, 0, R.id.mniDelete));
        // Removing the row needs the looper clock to advance, not just idling, so time is moved
        // forward while waiting.
        waitWhileTimePasses(() -> list(home).getCount() == 1);
        assertFalse(mine.equals(entry(home, 0).getId()));
    }

    @Test
    @Config(instrumentedPackages = "com.solvitra.pik.utils")
    public void ratingPromptADayAfterFirstUseAWeekAfterLaterNeverAfterDontRate() {
        newChallenge("Rating");
        open(null, 0);
        // No prompt is shown on first use.
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        open(null, 0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The neutral button defers the prompt.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(6));
        open(null, 0);
        // Six days after deferring, no new dialog has been shown; the total is still one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        open(null, 0);
        // On the seventh day after deferring, a second prompt is shown. The negative button then
        // declines for good.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(30));
        open(null, 0);
        // Even 30 days later, no third prompt is shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    @Config(instrumentedPackages = "com.solvitra.pik.utils")
    public void rateFromTheMenuOpensTheStoreAndStopsThePrompt() {
        newChallenge("Rate now");
        HomeActivity home = open(null, 0);
        shadowOf(home).clickMenuItem(R.id.mniRate);
        assertEquals(Uri.parse("market://details?id=com.solvitra.pik"), shadowOf(home).getNextStartedActivity().getData());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        open(null, 0);
        // Two days later, past the one-day wait, no prompt is shown, because rating from the menu
        // stopped it.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
