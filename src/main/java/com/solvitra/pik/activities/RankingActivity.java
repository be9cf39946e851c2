/*
 * Shows the current month's paged ranking under a header, with a title naming the month and year
 * and an optional prize text. Pages are fetched from the REST adapter as the list nears its end;
 * the scroll listener and the response callback share pageBeingLoaded and currentPage so that only
 * one page request is pending at a time. Page 1 replaces the list and, for a logged-in user, puts
 * their own entry first. A menu item opens a dialog explaining shutter points.
 */
package com.solvitra.pik.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvitra.pik.R;
import com.solvitra.pik.adapters.RankingAdapter;
import com.solvitra.pik.network.PikRestAdapter;
import com.solvitra.pik.obj.Prize;
import com.solvitra.pik.obj.Ranking;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RankingActivity extends AppCompatActivity {
    private static final String TAG = "RankingActivity";
    private SwipeRefreshLayout srlSwipeRefresher;

    private ListView lvRanking;
    private RankingAdapter rankingAdapter;
    private View rankingHeaderView;

    /**
     * Number of the page last requested, starting at 1; currentPage counts pages that returned
     * users, so the two are equal when no request is pending.
     */
    private int pageBeingLoaded;
    private int currentPage;
    /**
     * How many rows before the end trigger the next page.
     */
    private int visibleThreshold = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ranking);

        srlSwipeRefresher = (SwipeRefreshLayout) findViewById(R.id.srlSwipeRefresher);
        srlSwipeRefresher.setColorSchemeResources(R.color.orange_pik, R.color.blue_pik, R.color.yellow_pik);
        srlSwipeRefresher.setEnabled(false);

        lvRanking = (ListView)findViewById(R.id.lvRanking);
        lvRanking.setDividerHeight(0);

        rankingHeaderView = LayoutInflater.from(this).inflate(R.layout.ranking_header, null);
        lvRanking.addHeaderView(rankingHeaderView);

        rankingAdapter = new RankingAdapter(this, new ArrayList<>());
        // Change notification is off so clear and addAll do not each redraw; one
        // notifyDataSetChanged follows both.
        rankingAdapter.setNotifyOnChange(false);
        lvRanking.setAdapter(rankingAdapter);

        Toolbar tbMenu = (Toolbar)findViewById(R.id.tbMenu);
        setSupportActionBar(tbMenu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setRankingTitle();
        setPrizeIfAny();
        configurePagination();
    }

    private void setRankingTitle() {
        Date date = Calendar.getInstance().getTime();
        // "MMMM" gives the full month name in the default locale.
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM");
        String monthName = sdfMonth.format(date);
        String yearName = "" + Calendar.getInstance().get(Calendar.YEAR);

        getSupportActionBar().setTitle(getString(R.string.ranking_title, monthName, yearName));
    }

    private void configurePagination() {
        pageBeingLoaded = 0;
        currentPage = 0;

        lvRanking.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The second test holds only when no request is pending. With just the header, 1 −
                // 1 = 0 ≤ 0 + 2 holds, so page 1 comes from here too; e.g. 22 items, 8 visible,
                // first 12 gives 14 ≤ 14.
                if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && pageBeingLoaded < (currentPage + 1)) {
                    pageBeingLoaded ++;

                    Log.d(TAG, "Loading page " + pageBeingLoaded);

                    // Records the page number as the event value.
                    MainApplication.TRACKER.send((new HitBuilders.EventBuilder().setCategory("ui_action").setAction("load_ranking_page").setValue(pageBeingLoaded).build()));

                    requestRankingNewPage();
                }
            }
        });
    }

    private void setPrizeIfAny() {
        PikRestAdapter.getInstance(this).getRankingPrize(new retrofit.Callback<Prize>() {
            @Override
            public void success(Prize prize, Response response) {
                // A null or blank prize leaves the TextView as the layout declares it.
                if (prize.getPrize() != null && !prize.getPrize().trim().equals("")) {
                    Log.d(TAG, "There is a monthly prize! " + prize.getPrize());
                    TextView tvRankingPrize = (TextView)findViewById(R.id.tvRankingPrize);
                    tvRankingPrize.setText(prize.getPrize());
                    tvRankingPrize.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "This month there is no prize");
                }
            }

            @Override
            public void failure(RetrofitError re) {
                Log.e(TAG, "Error getting prize", re);
            }
        });
    }

    private void requestRankingNewPage() {
        setRefreshing(true);

        PikRestAdapter.getInstance(this).getRanking(pageBeingLoaded, new retrofit.Callback<Ranking>() {
            @Override
            public void success(Ranking ranking, Response response) {
                setRefreshing(false);

                if (!ranking.getRanking().isEmpty()) {
                    Log.d(TAG, ranking.getRanking().size() + " new users in ranking found on page " + pageBeingLoaded);

                    // An empty page does not advance currentPage, so pageBeingLoaded stays one
                    // ahead and no more pages are requested.
                    currentPage ++;

                    // The user's own entry goes in front of page 1's rows before the list is
                    // replaced.
                    if (pageBeingLoaded == 1) {
                        if (PikSharedPreferences.getInstance().isLogged(RankingActivity.this) && ranking.getMe() != null)
                            ranking.getRanking().add(0, ranking.getMe());

                        rankingAdapter.clear();
                    }

                    rankingAdapter.addAll(ranking.getRanking());
                    rankingAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "There aren't more users in ranking");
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

    /**
     * Posting defers the change to the view's message queue, so it applies after layout when
     * called from onCreate.
     */
    private void setRefreshing(final boolean refreshing) {
        try {
            srlSwipeRefresher.post(new Runnable() {
                @Override
                public void run() {
                    srlSwipeRefresher.setRefreshing(refreshing);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Impossible to set refreshing to " + refreshing, e);
        }
    }

    private void showInfoDialog() {
        MainApplication.TRACKER.send((new HitBuilders.EventBuilder().setCategory("ui_action").setAction("show_shutterpoints_info").build()));

        AlertDialog infoDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.shutter_points_explanation)
                .setTitle(R.string.win_shutter_points)
                .create();

        infoDialog.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ranking, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and the info item are handled here and consume the event; other items go to the
        // superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.mniInfo:
                showInfoDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
