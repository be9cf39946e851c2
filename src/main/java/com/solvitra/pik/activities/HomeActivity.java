/*
 * Shows a challenge's title and its entries in a list that loads pages as the user scrolls, the
 * challenge coming either from the API as today's or decoded from the launch intent as a closed
 * one. The scroll listener from configurePagination starts requestEntriesNewPage, sharing
 * pageBeingLoaded and currentPage with its callbacks. The action button takes a photo with the
 * camera app when a user is logged in; onActivityResult uploads it, reloads after a login to vote,
 * and swaps in an entry returned from comments. Logging out from the menu clears the local session
 * whether or not the server call succeeds.
 */
package com.solvitra.pik.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solvitra.pik.R;
import com.solvitra.pik.adapters.EntriesListAdapter;
import com.solvitra.pik.network.PikRestAdapter;
import com.solvitra.pik.notifications.NotificationsManager;
import com.solvitra.pik.obj.Challenge;
import com.solvitra.pik.obj.Entry;
import com.solvitra.pik.utils.ImageUtils;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.solvitra.pik.utils.Rater;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The start screen: today's challenge, or the previous one passed as JSON under
 * "challenge_info", with its entries loaded page by page. Photos are added to today's challenge
 * only.
 */
public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Folder under external storage where photos are written; it is also passed to
     * ImageUtils.preparePhotoToUpload.
     */
    private static final String PHOTOS_FOLDER = "Pik";

    /**
     * Request code for the camera; its result is acted on only with RESULT_OK.
     */
    private static final int TAKE_PHOTO = 1;
    // The request codes EntriesListAdapter starts LoginActivity and EntryCommentsActivity with
    public static final int LOGIN_TO_VOTE = 2;
    public static final int VIEW_COMMENTS = 5;

    private SwipeRefreshLayout srlSwipeRefresher;
    private ListView lvEntries;
    private EntriesListAdapter entriesListAdapter;
    private FloatingActionButton fabAddEntry;

    /**
     * Set from the intent's JSON, or from the API's answer when there is no extra, and null until
     * then; every page request reads its id.
     */
    private Challenge challenge;
    /**
     * True only when the screen was opened with a challenge_info extra.
     */
    private boolean challengeClosed;
    /**
     * File the camera app is asked to write into; takePhoto sets it and uploadPhoto reads it once
     * the camera returns.
     */
    private String photoPath;

    // Paging Info
    private int pageBeingLoaded;
    /**
     * Number of non-empty pages received since the last reset; the listener asks for a new page
     * only while pageBeingLoaded is not ahead of it.
     */
    private int currentPage;
    /**
     * How many rows from the end of the list the next page is asked for.
     */
    private int visibleThreshold = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        srlSwipeRefresher = (SwipeRefreshLayout) findViewById(R.id.srlSwipeRefresher);
        srlSwipeRefresher.setColorSchemeResources(R.color.orange_pik, R.color.blue_pik, R.color.yellow_pik);
        // Pulling does nothing; the spinner shows only through setRefreshing while requests run.
        srlSwipeRefresher.setEnabled(false);

        lvEntries = (ListView) findViewById(R.id.lvEntries);
        lvEntries.setDividerHeight(0);

        // Adapter
        entriesListAdapter = new EntriesListAdapter(this, new ArrayList<Entry>());
        // Adapter changes don't redraw the list on their own, so each change below ends with
        // notifyDataSetChanged.
        entriesListAdapter.setNotifyOnChange(false);
        lvEntries.setAdapter(entriesListAdapter);

        Toolbar tbMenu = (Toolbar) findViewById(R.id.tbMenu);
        setSupportActionBar(tbMenu);

        fabAddEntry = (FloatingActionButton) findViewById(R.id.fabAddEntry);
        fabAddEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "add_entry").build());

                // Without a user only the login screen opens; the photo needs another tap
                // afterwards.
                if (PikSharedPreferences.getInstance().isLogged(HomeActivity.this)) {
                    takePhoto();
                }
                else {
                    startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                }
            }
        });

        // Present only when the intent carries a challenge as JSON; without it the challenge is
        // fetched from the API.
        String challengeInfo = getIntent().getStringExtra("challenge_info");
        if (challengeInfo != null) {
            // A previous challenge: closed, so no photos are added and no votes count
            challenge = new Gson().fromJson(challengeInfo, Challenge.class);
            challengeClosed = true;
            fabAddEntry.setVisibility(View.GONE);

            // UP Enabled
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // The challenge is already known, so its entries start loading without any request for
            // the challenge.
            showChallenge();
        }
        else {
            requestTodayChallenge();
        }

        Rater.promptRatingIfOnTime(this);
    }

    public boolean isChallengeClosed() {
        return challengeClosed;
    }

    /**
     * On failure only a log is written: the title stays unset and no scroll listener is installed,
     * so the list stays empty.
     */
    private void requestTodayChallenge() {
        setRefreshing(true);
        PikRestAdapter.getInstance(this).getTodayChallenge(new Callback<Challenge>() {
            @Override
            public void success(Challenge todayChallenge, Response response) {
                setRefreshing(false);
                challenge = todayChallenge;
                showChallenge();
            }

            @Override
            public void failure(RetrofitError re) {
                setRefreshing(false);
                Log.e(TAG, "Error loading today's challenge", re);
            }
        });
    }

    private void showChallenge() {
        getSupportActionBar().setTitle(challenge.getDescription());
        // The first page comes from onScroll with an empty list, as in the other paged screens.
        configurePagination();
    }

    /**
     * Both counters are reset to 0 before the listener is installed, since a new listener can load
     * page 1 at its first callback.
     */
    private void configurePagination() {
        pageBeingLoaded = 0;
        currentPage = 0;
        lvEntries.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A page is asked for when the last row is within visibleThreshold rows of the
                // screen and no request is pending. With 20 rows, 5 visible and the first visible
                // at 13, 20 - 5 = 15 ≤ 13 + 2; with pageBeingLoaded 1 and currentPage 1, 1 < 2
                // loads page 2, and while it loads 2 < 2 fails. An empty list gives 0 ≤ 2, so page
                // 1 loads at once.
                if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && pageBeingLoaded < currentPage + 1) {
                    // Raised before the request so that scroll events arriving during it see a
                    // pending load.
                    pageBeingLoaded++;
                    Log.d(TAG, "Loading page " + pageBeingLoaded);

                    MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "load_entries_page").setValue(pageBeingLoaded).build());
                    requestEntriesNewPage();
                }
            }
        });
    }

    /**
     * Loads the first page again; it replaces the list.
     */
    private void reloadEntries() {
        // Setting 1 directly makes the success callback clear the list first; currentPage 0
        // becomes 1 after the answer, so scrolling can then ask for page 2.
        pageBeingLoaded = 1;
        currentPage = 0;
        requestEntriesNewPage();
    }

    /**
     * The callbacks read pageBeingLoaded when the answer arrives, to log it, to decide whether to
     * clear the list, and to step it back on failure.
     */
    private void requestEntriesNewPage() {
        setRefreshing(true);
        PikRestAdapter.getInstance(this).getChallengeEntries(challenge.getId(), pageBeingLoaded, new Callback<List<Entry>>() {
            @Override
            public void success(List<Entry> entries, Response response) {
                setRefreshing(false);
                // An empty page marks the end: currentPage stays behind pageBeingLoaded, so the
                // listener asks for nothing more until a reload resets the counters.
                if (!entries.isEmpty()) {
                    Log.d(TAG, entries.size() + " new entries found on page " + pageBeingLoaded);
                    currentPage++;

                    // Clear entries on the first page
                    if (pageBeingLoaded == 1) {
                        entriesListAdapter.clear();
                    }

                    entriesListAdapter.addAll(entries);
                    entriesListAdapter.notifyDataSetChanged();
                }
                else {
                    Log.d(TAG, "There aren't more entries");
                }
            }

            @Override
            public void failure(RetrofitError re) {
                setRefreshing(false);
                Log.e(TAG, "Error loading page " + pageBeingLoaded, re);
                // The page can be asked for again
                pageBeingLoaded--;
            }
        });
    }

    private void takePhoto() {
        // mkdirs creates any missing folders; the file name is the current time in milliseconds
        // plus the JPEG extension, so each shot gets its own file.
        File directory = new File(Environment.getExternalStorageDirectory() + File.separator + PHOTOS_FOLDER);
        directory.mkdirs();
        File photo = new File(directory, System.currentTimeMillis() + ImageUtils.JPEG_EXTENSION);
        photoPath = photo.getAbsolutePath();

        // With EXTRA_OUTPUT set, the camera app writes the photo to that file, and the result
        // returns to onActivityResult under TAKE_PHOTO.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        startActivityForResult(intent, TAKE_PHOTO);
    }

    private void uploadPhoto() {
        // ImageUtils returns the path of the file to send, or null; on null nothing is uploaded
        // and only a log is written.
        String preparedPath = ImageUtils.preparePhotoToUpload(photoPath, PHOTOS_FOLDER);
        if (preparedPath == null) {
            Log.e(TAG, "The photo could not be prepared");
            return;
        }

        setRefreshing(true);
        PikRestAdapter.getInstance(this).uploadEntry(new TypedFile("image/jpeg", new File(preparedPath)), new Callback<Void>() {
            @Override
            public void success(Void nothing, Response response) {
                setRefreshing(false);
                Log.d(TAG, "Entry successfully uploaded");
                reloadEntries();
            }

            @Override
            public void failure(RetrofitError re) {
                setRefreshing(false);
                Log.e(TAG, "Error uploading entry", re);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            uploadPhoto();
        }
        else if (requestCode == LOGIN_TO_VOTE) {
            // The entries are loaded again with the votes of the user now logged in
            reloadEntries();
        }
        else if (requestCode == VIEW_COMMENTS && data != null) {
            // The entry comes back with its new comment count
            Entry entry = new Gson().fromJson(data.getStringExtra("entry_info"), Entry.class);
            // Finds the row with the same id and replaces it at the same position; if no row
            // matches, the list is left unchanged.
            for (int i = 0; i < entriesListAdapter.getCount(); i++) {
                if (entriesListAdapter.getItem(i).getId().equals(entry.getId())) {
                    entriesListAdapter.remove(entriesListAdapter.getItem(i));
                    entriesListAdapter.insert(entry, i);
                    entriesListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    private void logout() {
        // Both callbacks clear the local session, so the device is logged out even when the server
        // call fails.
        PikRestAdapter.getInstance(this).logout(new Callback<Void>() {
            @Override
            public void success(Void nothing, Response response) {
                clearSession();
            }

            @Override
            public void failure(RetrofitError re) {
                Log.e(TAG, "Error logging out on server", re);
                clearSession();
            }
        });
    }

    private void clearSession() {
        PikSharedPreferences.getInstance().clearUser(this);
        // The Facebook SDK is initialised first if needed, so that LoginManager can end the
        // Facebook session.
        if (! FacebookSdk.isInitialized() ) FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().logOut();
        NotificationsManager.unregister(getApplicationContext());
    }

    private void setRefreshing(final boolean refreshing) {
        try {
            // Posting queues the change on the view's UI thread; an exception while posting is
            // logged, not thrown.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Logout is shown only while a user is logged in.
        menu.findItem(R.id.mniLogout).setVisible(PikSharedPreferences.getInstance().isLogged(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.mniRanking:
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "view_ranking").build());
                startActivity(new Intent(this, RankingActivity.class));
                break;
            case R.id.mniPreviousChallenges:
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "view_previous_challenges").build());
                startActivity(new Intent(this, PreviousChallengesActivity.class));
                break;
            case R.id.mniRate:
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "rate_app").build());
                Rater.rateNow(this, null);
                break;
            case R.id.mniLogout:
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "logout").build());
                logout();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
