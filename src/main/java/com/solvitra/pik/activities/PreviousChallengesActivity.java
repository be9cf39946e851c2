/*
 * Lists previous challenges one page at a time as the user scrolls. A scroll listener requests the
 * next page when the end of the list comes near and no request is outstanding. Pages are numbered
 * from 1; the first page replaces the adapter's contents and later pages append to it. Two
 * counters form the gate. A request is allowed only while pageBeingLoaded is not ahead of
 * currentPage, so at most one request is in flight, and an empty page closes the gate for good.
 * The swipe refresher serves only as a loading indicator.
 */
package com.solvitra.pik.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solvitra.pik.R;
import com.solvitra.pik.adapters.ChallengesAdapter;
import com.solvitra.pik.network.PikRestAdapter;
import com.solvitra.pik.obj.Challenge;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PreviousChallengesActivity extends AppCompatActivity {

    private static final String TAG = "PreviousChallengesActivity";

    private SwipeRefreshLayout srlSwipeRefresher;
    private ListView lvChallenges;
    private ChallengesAdapter challengesAdapter;

    // Paging Info
    private int pageBeingLoaded;
    /**
     * Last page that returned challenges. An empty page leaves pageBeingLoaded one ahead of it,
     * and no further page is requested; a failed request steps pageBeingLoaded back.
     */
    private int currentPage;
    /**
     * How many rows may remain beyond the visible window before the next page is requested.
     */
    private int visibleThreshold = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.previous_challenges);

        srlSwipeRefresher = (SwipeRefreshLayout) findViewById(R.id.srlSwipeRefresher);
        srlSwipeRefresher.setColorSchemeResources(R.color.orange_pik, R.color.blue_pik, R.color.yellow_pik);
        srlSwipeRefresher.setEnabled(false);

        lvChallenges = (ListView) findViewById(R.id.lvChallenges);
        lvChallenges.setDividerHeight(0);

        // Adapter
        challengesAdapter = new ChallengesAdapter(this, new ArrayList<Challenge>());
        challengesAdapter.setNotifyOnChange(false);
        lvChallenges.setAdapter(challengesAdapter);

        Toolbar tbMenu = (Toolbar) findViewById(R.id.tbMenu);
        setSupportActionBar(tbMenu);

        // UP Enabled
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        configurePagination();
    }

    private void configurePagination() {
        // Both counters at 0 open the gate for page 1.
        pageBeingLoaded = 0;
        currentPage = 0;
        lvChallenges.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads when the hidden rows are within the threshold of the first visible row.
                // With 20 items, 8 visible and the first visible at 10, 12 <= 12 triggers. An
                // empty list gives 0 <= 2, so page 1 loads as soon as the listener fires.
                if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && pageBeingLoaded < currentPage + 1) {
                    // Pagination
                    // Request more items
                    pageBeingLoaded++;
                    Log.d(TAG, "Loading page " + pageBeingLoaded);

                    // Analytics
                    MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "load_previous_challenges_page").setValue(pageBeingLoaded).build());
                    requestChallengesNewPage();
                }
            }
        });
    }

    private void requestChallengesNewPage() {
        setRefreshing(true);
        // Uses the field pageBeingLoaded, which the scroll handler has already incremented.
        PikRestAdapter.getInstance(this).getPreviousChallenges(pageBeingLoaded, new Callback<List<Challenge>>() {
            @Override
            public void success(List<Challenge> previousChallenges, Response response) {
                setRefreshing(false);
                if (!previousChallenges.isEmpty()) {
                    // New challenges found...
                    Log.d(TAG, previousChallenges.size() + " new previous challenges found on page " + pageBeingLoaded);
                    // Brings currentPage level with pageBeingLoaded, which reopens the gate for
                    // the next page.
                    currentPage++;

                    // Clear challenges on the first page
                    if (pageBeingLoaded == 1) {
                        challengesAdapter.clear();
                    }

                    // Add challenges
                    challengesAdapter.addAll(previousChallenges);
                    challengesAdapter.notifyDataSetChanged();
                }
                else {
                    // There aren't more challenges
                    Log.d(TAG, "There aren't more previous challenges");
                }
            }

            @Override
            public void failure(RetrofitError re) {
                // Stepping back makes pageBeingLoaded equal currentPage again, so the next
                // qualifying scroll retries the same page.
                setRefreshing(false);
                Log.e(TAG, "Error loading page " + pageBeingLoaded, re);
                // The page can be asked for again
                pageBeingLoaded--;
            }
        });
    }

    /**
     * Posts to the refresher's message queue instead of calling it directly, and logs anything
     * thrown by post.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        switch (item.getItemId()) {
            // Up closes this screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
