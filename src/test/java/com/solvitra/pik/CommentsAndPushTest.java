/*
 * Robolectric tests for the entry comments screen and for push notifications. The comment tests
 * create a challenge, a user and an uploaded entry, open EntryCommentsActivity with that entry as
 * JSON, and publish through the screen's text box and send button. They then check the list, the
 * API's copy, and the entry returned in the screen's result. A failed publish must remove only its
 * own row, and a publish without a user must start LoginActivity for a result and keep the text
 * for after the login. The push test starts PikGcmListenerService with a payload and inspects the
 * notification and the back stack it opens.
 */
package com.solvitra.pik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.solvitra.pik.activities.EntryCommentsActivity;
import com.solvitra.pik.activities.HomeActivity;
import com.solvitra.pik.activities.LoginActivity;
import com.solvitra.pik.notifications.PikGcmListenerService;
import com.solvitra.pik.obj.Comment;
import com.solvitra.pik.obj.Entry;
import com.solvitra.pik.obj.ErrorResponse;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class CommentsAndPushTest extends PikTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The comments of the newest entry, with one comment already on the API. */
    private static EntryCommentsActivity openComments(Entry entry) {
        // The comment is added over the API before the screen opens, so the first load must show
        // exactly one row.
        call(Comment.class, cb -> api().commentEntry(entry.getId(), "First!", cb));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryCommentsActivity.class)
                .putExtra("entry_info", new Gson().toJson(entry));
        EntryCommentsActivity comments = Robolectric.buildActivity(EntryCommentsActivity.class, intent).setup().get();
        waitFor(() -> list(comments).getCount() == 1);
        return comments;
    }

    private static ListView list(EntryCommentsActivity comments) {
        return comments.findViewById(R.id.lvComments);
    }

    /**
     * Types the text and taps send without waiting; the first test expects the row in the list at
     * once, before the API answers.
     */
    private static void publish(EntryCommentsActivity comments, String text) {
        ((EditText) comments.findViewById(R.id.etComment)).setText(text);
        comments.findViewById(R.id.fabSendComment).performClick();
    }

    /**
     * Reads the comment count from the entry JSON the screen hands back as its result, the same
     * extra HomeActivity reads under VIEW_COMMENTS.
     */
    private static int commentsInResult(EntryCommentsActivity comments) {
        return new Gson().fromJson(shadowOf(comments).getResultIntent().getStringExtra("entry_info"), Entry.class).getComments();
    }

    @Test
    public void commentsAreListedAndAPublishedOneCountsInTheResult() throws Exception {
        newChallenge("Comments");
        newUser();
        upload();
        Entry entry = latestEntry();
        EntryCommentsActivity comments = openComments(entry);

        publish(comments, "Nice light");
        // These are checked right after the tap: the list, the result count and the emptied box
        // must all be updated before any wait.
        assertEquals(2, list(comments).getCount());
        assertEquals(2, commentsInResult(comments));
        assertEquals("", ((EditText) comments.findViewById(R.id.etComment)).getText().toString());
        waitFor(() -> logged("EntryCommentsActivity", "Comment successfully published"));
        List<Comment> onApi = call(List.class, cb -> api().getEntryComments(entry.getId(), cb));
        // The new comment is at index 1 because openComments made the first one.
        assertEquals("Nice light", onApi.get(1).getComment());
    }

    @Test
    public void aFailedCommentIsTakenBackAndWithoutLoginTheTextWaitsForTheLogin() throws Exception {
        newChallenge("Failed comment");
        newUser();
        upload();
        Entry entry = latestEntry();
        EntryCommentsActivity comments = openComments(entry);

        // Two in a row, the first failing: only the failed one is taken back
        withApiDown(() -> publish(comments, "Lost"));
        publish(comments, "Kept");
        // The wait ends once Kept is published and the failed Lost row is gone, leaving First! and
        // Kept.
        waitFor(() -> logged("EntryCommentsActivity", "Comment successfully published") && list(comments).getCount() == 2);

        // Deleting the entry makes the next publish fail, so its row appears at once as the third
        // and is then taken back.
        call(ErrorResponse.class, cb -> api().deleteEntry(entry.getId(), cb));
        publish(comments, "Too late");
        assertEquals(3, list(comments).getCount());
        waitFor(() -> list(comments).getCount() == 2);
        assertEquals("Kept", ((Comment) list(comments).getItemAtPosition(1)).getComment());
        // The failed comment is also left out of the count handed back.
        assertEquals(2, commentsInResult(comments));

        // Without a user, send must start LoginActivity for a result and add no row.
        PikSharedPreferences.getInstance().clearUser(app);
        publish(comments, "After login");
        ShadowActivity.IntentForResult login = shadowOf(comments).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(2, list(comments).getCount());

        // A new screen gets the text back when the login answers
        EntryCommentsActivity again = Robolectric.buildActivity(EntryCommentsActivity.class, comments.getIntent()).setup().get();
        // receiveResult matches the result to its request by the login intent; code 0 is
        // RESULT_CANCELED, and the text is expected back even so.
        shadowOf(again).receiveResult(login.intent, 0, null);
        assertEquals("After login", ((EditText) again.findViewById(R.id.etComment)).getText().toString());
    }

    /**
     * Starts the listener service with one message and returns the notification posted under id 1;
     * a null payload leaves that extra out.
     */
    private Notification push(String payload) {
        Intent message = new Intent().putExtra("from", "sender");
        if (payload != null) {
            message.putExtra("payload", payload);
        }
        Robolectric.buildService(PikGcmListenerService.class, message).create().startCommand(0, 1);
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void pushMessagesPostANotificationAndACommentOpensItsEntry() {
        Notification comment = push("{\"type\":\"comment\",\"title\":\"New comment\",\"desc\":\"Nice light\",\"id1\":\"e7\"}");
        assertEquals("New comment", shadowOf(comment).getContentTitle());
        assertEquals("Nice light", shadowOf(comment).getContentText());
        // The content intent carries a back stack, with HomeActivity first and the entry's
        // comments screen above it.
        Intent[] stack = shadowOf(comment.contentIntent).getSavedIntents();
        assertEquals(HomeActivity.class.getName(), screen(stack[0]));
        assertEquals(EntryCommentsActivity.class.getName(), screen(stack[1]));
        assertEquals("e7", new Gson().fromJson(stack[1].getStringExtra("entry_info"), Entry.class).getId());

        Notification challenge = push("{\"type\":\"challenge\",\"title\":\"New challenge\",\"desc\":\"Bridges\"}");
        assertEquals("New challenge", shadowOf(challenge).getContentTitle());
        stack = shadowOf(challenge.contentIntent).getSavedIntents();
        assertEquals(1, stack.length);
        assertEquals(HomeActivity.class.getName(), screen(stack[0]));

        // A message without a payload must post nothing new, so id 1 still holds the challenge
        // notification.
        assertTrue(push(null) == challenge);
    }
}
