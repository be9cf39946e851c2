/*
 * Shows the comments on one entry, loaded from the server, and lets the user publish new ones. The
 * entry arrives as JSON in the "entry_info" extra. The activity keeps that copy's comment count in
 * step with the comments it shows, and re-serializes the entry as the activity result after each
 * change. Publishing is optimistic: a placeholder comment is shown and counted before the request,
 * and both are undone if the request fails. Without a login the text is parked in a static field
 * while LoginActivity runs, and it is put back in the input field on return. The floating button
 * swaps between a write icon and a send icon as the text field goes between empty and non-empty.
 */
package com.solvitra.pik.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.solvitra.pik.R;
import com.solvitra.pik.adapters.EntryCommentsAdapter;
import com.solvitra.pik.network.PikRestAdapter;
import com.solvitra.pik.obj.Comment;
import com.solvitra.pik.obj.Entry;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EntryCommentsActivity extends AppCompatActivity {

    private static final String TAG = "EntryCommentsActivity";

    /**
     * Decoded from the intent extra. Its comment count is adjusted here and handed back to the
     * caller through setResult.
     */
    private Entry entryInfo;

    private SwipeRefreshLayout srlSwipeRefresher;
    private ListView lvComments;
    private EntryCommentsAdapter entryCommentsAdapter;

    /**
     * Tracks whether the field currently holds text, so the icon animation runs only when the
     * field goes between empty and non-empty, not on every keystroke.
     */
    private boolean writting;
    private EditText etComment;
    private FloatingActionButton fabSendComment;

    /**
     * Request code for the LoginActivity started when a user who is not logged in tries to
     * publish; onActivityResult matches on it.
     */
    private static final int PUBLISH_COMMENT = 1;

    /**
     * Text the user tried to publish before logging in. Being static, it is shared by every
     * instance of this activity.
     */
    private static String COMMENT_TO_PUBLISH;

    /**
     * Comments published in this session and not rolled back. It rises before each request and
     * falls again when a request fails.
     */
    private int newCommentsCounter = 0;

    // New comments already added to the entry info comment count
    private int reportedCommentsCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve Entry info
        entryInfo = new Gson().fromJson(getIntent().getExtras().getString("entry_info"), Entry.class);

        // Default result is OK with the original entry info. Add extra when a new comment is published
        updateActivityResult();

        setContentView(R.layout.entry_comments);

        srlSwipeRefresher = (SwipeRefreshLayout) findViewById(R.id.srlSwipeRefresher);
        srlSwipeRefresher.setColorSchemeResources(R.color.orange_pik, R.color.blue_pik, R.color.yellow_pik);
        // The swipe gesture is turned off; the refresher only acts as a loading indicator driven
        // by setRefreshing.
        srlSwipeRefresher.setEnabled(false);

        writting = false;
        etComment = (EditText) findViewById(R.id.etComment);
        etComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as non-empty here and shows the send icon, while the
                // click handler treats such text as blank and only focuses the field.
                if (s.toString().equals("") && writting) {
                    // Change fab icon to write
                    changeFABIcon(R.drawable.ic_send_white_48dp, R.drawable.ic_create_white_48dp);
                    writting = false;
                }
                else if (s.toString().length() != 0 && !writting) {
                    // Change fab icon to send
                    changeFABIcon(R.drawable.ic_create_white_48dp, R.drawable.ic_send_white_48dp);
                    writting = true;
                }
            }
        });

        fabSendComment = (FloatingActionButton) findViewById(R.id.fabSendComment);
        fabSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = etComment.getText().toString();
                // Trimmed text decides the branch, so spaces alone never reach publishComment.
                if (comment == null || comment.trim().equals("")) {
                    // Start writting the comment
                    MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "start_writting_comment").build());

                    etComment.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
                }
                else {
                    // Publish comment in pik
                    MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "publish_comment").build());
                    publishComment(comment);
                }
            }
        });

        lvComments = (ListView) findViewById(R.id.lvComments);
        lvComments.setDividerHeight(0);
        // Shown by the ListView while the adapter has no comments, including before the first
        // response.
        lvComments.setEmptyView(findViewById(R.id.rlEmptyView));

        // Adapter
        entryCommentsAdapter = new EntryCommentsAdapter(this, new ArrayList<Comment>());
        // Automatic notification is off, so every mutation below is followed by an explicit
        // notifyDataSetChanged.
        entryCommentsAdapter.setNotifyOnChange(false);
        lvComments.setAdapter(entryCommentsAdapter);

        Toolbar tbMenu = (Toolbar) findViewById(R.id.tbMenu);
        setSupportActionBar(tbMenu);

        // UP Enabled
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Request latest comments
        requestEntryComments();
    }

    /**
     * Posts to the refresher's message queue instead of calling it directly, and logs rather than
     * propagates anything thrown by post.
     */
    private void setRefreshing(final boolean refreshing) {
        try {
            srlSwipeRefresher.post(new Runnable() {
                @Override
                public void run() {
                    srlSwipeRefresher.setRefreshing(refreshing);
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "Impossible to set refreshing to " + refreshing, e);
        }
    }

    /**
     * Adds only the difference not yet reported, so repeated calls do not double count. For
     * example, with 10 comments and both counters at 0, a publish makes the count 10 + 1 - 0 = 11
     * and reported 1. A later failure gives 11 + 0 - 1 = 10 and reported 0.
     */
    private void updateActivityResult() {
        // Apply only the change since the last update
        entryInfo.setComments(entryInfo.getComments() + newCommentsCounter - reportedCommentsCounter);
        reportedCommentsCounter = newCommentsCounter;
        Intent i = new Intent();
        i.putExtra("entry_info", new Gson().toJson(entryInfo));
        setResult(RESULT_OK, i);
    }

    /**
     * Scales the button down and, when that animation ends, sets toDrawable and scales it back up.
     * Only toDrawable is read.
     */
    private void changeFABIcon(final int fromDrawable, final int toDrawable) {
        Animation anim = AnimationUtils.loadAnimation(EntryCommentsActivity.this, R.anim.fab_scale_down_animation);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Swap the fab icon and scale it back up
                fabSendComment.setImageResource(toDrawable);
                Animation anim = AnimationUtils.loadAnimation(EntryCommentsActivity.this, R.anim.fab_scale_up_animation);
                fabSendComment.startAnimation(anim);
            }
        });
        fabSendComment.startAnimation(anim);
    }

    /**
     * Logged-in users get an immediate placeholder and a server request. Otherwise the text is
     * saved and the login screen opens.
     */
    private void publishComment(String comment) {
        if (PikSharedPreferences.getInstance().isLogged(this)) {
            // The placeholder id uses the counter before the increment. The failure handler
            // removes this same instance.
            final Comment newComment = new Comment("new_comment_" + newCommentsCounter, comment, new Date(), PikSharedPreferences.getInstance().getUserInfo(this));
            // Placeholder ids run new_comment_0, new_comment_1 and so on, in publish order within
            // this session.
            newCommentsCounter++;
            updateActivityResult();

            // Shown before the server answers; a success leaves the placeholder in place and does
            // not replace it with the returned comment.
            entryCommentsAdapter.add(newComment);
            entryCommentsAdapter.notifyDataSetChanged();
            // Clearing the field also flips the button back to the write icon through the
            // TextWatcher.
            etComment.setText("");
            scrollToLastComment();
            PikRestAdapter.getInstance(this).commentEntry(entryInfo.getId(), comment, new Callback<Comment>() {
                @Override
                public void success(Comment publishedComment, Response response) {
                    Log.d(TAG, "Comment successfully published");
                }

                @Override
                public void failure(RetrofitError re) {
                    Log.e(TAG, "Error publishing comment", re);

                    // Undoes the optimistic count, then removes this request's placeholder.
                    newCommentsCounter--;
                    updateActivityResult();

                    entryCommentsAdapter.remove(newComment);
                    entryCommentsAdapter.notifyDataSetChanged();
                }
            });
        }
        else {
            COMMENT_TO_PUBLISH = comment;

            // Open login activity
            Intent i = new Intent(this, LoginActivity.class);
            startActivityForResult(i, PUBLISH_COMMENT);
        }
    }

    /**
     * Called once, from onCreate, and shows the refresh spinner until either callback hides it.
     */
    private void requestEntryComments() {
        setRefreshing(true);
        PikRestAdapter.getInstance(this).getEntryComments(entryInfo.getId(), new Callback<List<Comment>>() {
            @Override
            public void success(List<Comment> comments, Response response) {
                setRefreshing(false);

                // Update entry info comment by the number of downloaded comments
                entryInfo.setComments(comments.size());
                // The count has just been set to the list size. The update then adds
                // newCommentsCounter minus reportedCommentsCounter, which is 0 because every
                // counter change is reported at once, so the result equals the downloaded size.
                updateActivityResult();

                // Replaces the whole list with the server's comments, dropping any placeholder
                // added before this response arrived.
                entryCommentsAdapter.clear();
                entryCommentsAdapter.addAll(comments);
                entryCommentsAdapter.notifyDataSetChanged();
                scrollToLastComment();
            }

            @Override
            public void failure(RetrofitError re) {
                setRefreshing(false);
                // On failure the list and the entry count are left as they were.
                Log.e(TAG, "Error loading comments for entry " + entryInfo.getId(), re);
            }
        });
    }

    /**
     * Posted so the scroll runs from the list's queue after the preceding adapter change has been
     * handed over.
     */
    private void scrollToLastComment() {
        // Force the ListView to scroll to the already created comment
        lvComments.post(new Runnable() {
            public void run() {
                lvComments.smoothScrollToPosition(entryCommentsAdapter.getCount() - 1);
            }
        });
    }

    /**
     * The pending text is restored whatever resultCode login returned. It is not published
     * automatically; the user has to tap send again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == PUBLISH_COMMENT) {

            // The comment was ready to be published when the user was sent to log in
            if (COMMENT_TO_PUBLISH != null && !COMMENT_TO_PUBLISH.trim().equals("")) {
                // Restore the pending comment
                etComment.setText(COMMENT_TO_PUBLISH);
                // Cleared so the same text is not restored on a later login result.
                COMMENT_TO_PUBLISH = null;
            }
        }
    }
    /**
     * finishAfterTransition needs API 21, and the SDK check below guards it at run time.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Exit without animations for Api levels < 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above, finishes through the activity's exit transition instead of
                // a plain finish.
                finishAfterTransition();
            }
            else {
                finish();
            }
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
