/*
 * Shows one user's profile: a square avatar backdrop that collapses under the toolbar as the
 * content scrolls, the user's name as title, and four stat counters. onCreate decodes a User from
 * the JSON extra "user_info", binds the views, starts the avatar load, wires scrolling and then
 * fetches fresh data for that user's id. A successful fetch replaces userInfo, and refreshUserData
 * repaints the title, the counters and, if needed, the avatar. Once the avatar bitmap arrives,
 * Palette picks the overlay and status bar colors. The swipe refresher takes no gestures and only
 * shows progress while the request runs.
 */
package com.solvitra.pik.activities;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvitra.pik.R;
import com.solvitra.pik.network.PikRestAdapter;
import com.solvitra.pik.obj.User;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.solvitra.pik.views.CollapsingTitleLayout;
import com.solvitra.pik.views.ObservableScrollView;
import com.solvitra.pik.views.TintedImageView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileActivity extends AppCompatActivity {
    protected static final String TAG = "ProfileActivity";

    private SwipeRefreshLayout srlSwipeRefresher;
    private CollapsingTitleLayout mCollapsingTitleLayout;
    private ObservableScrollView svWrapper;
    private LinearLayout llContentWrapper;
    private Toolbar tbMenu;

    private TextView tvShutterPoints;
    private TextView tvChallengesWon;
    private TextView tvVotesReceived;
    private TextView tvPhotosUploaded;
    private TintedImageView ivUserAvatar;

    /**
     * Set to the display width in pixels, so the avatar area is square; it serves both as the
     * content's top padding and as the scroll distance over which the backdrop collapses.
     */
    private float avatarHeight;

    private User userInfo;

    /**
     * Set when the Picasso request starts, not when it succeeds, so refreshUserData never starts a
     * second load once one has been issued.
     */
    private boolean userAvatarLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getIntent().getExtras();
        // The caller must put the user as JSON under "user_info"; name and avatar from it are
        // shown at once, and its id drives the server request.
        userInfo = new Gson().fromJson(args.getString("user_info"), User.class);

        setContentView(R.layout.profile);

        srlSwipeRefresher = (SwipeRefreshLayout) findViewById(R.id.srlSwipeRefresher);
        srlSwipeRefresher.setColorSchemeResources(R.color.orange_pik, R.color.blue_pik, R.color.yellow_pik);
        // Pull-to-refresh is turned off; the spinner is driven only through setRefreshing.
        srlSwipeRefresher.setEnabled(false);

        avatarHeight = getWindowManager().getDefaultDisplay().getWidth();

        Log.d(TAG, "avatarHeight: " + avatarHeight);

        tbMenu = (Toolbar)findViewById(R.id.tbMenu);
        setSupportActionBar(tbMenu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        llContentWrapper = (LinearLayout)findViewById(R.id.llContentWrapper);

        mCollapsingTitleLayout = (CollapsingTitleLayout)findViewById(R.id.backdrop_toolbar);

        if(userInfo.getName() != null) {
            mCollapsingTitleLayout.setTitle(userInfo.getName());
        }
        ivUserAvatar = (TintedImageView)findViewById(R.id.ivUserAvatar);

        tvShutterPoints = (TextView) findViewById(R.id.tvShutterPoints);
        tvChallengesWon = (TextView) findViewById(R.id.tvChallengesWon);
        tvVotesReceived = (TextView) findViewById(R.id.tvVotesReceived);
        tvPhotosUploaded = (TextView) findViewById(R.id.tvPhotosUploaded);

        svWrapper = (ObservableScrollView)findViewById(R.id.svWrapper);

        // The avatar from the extra is loaded before the request, so it shows at once;
        // refreshUserData then skips reloading it.
        loadUserAvatar();
        configureScroll();
        requestUserData();
    }


    private void configureScroll() {
        svWrapper.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt) {
                // Negative scroll values from overscroll are clamped to 0 so the percent below
                // never goes negative.
                float y = svWrapper.getScrollY();
                if (y < 0) y = 0.0f;

                // Collapse the backdrop proportionally until the toolbar passes the avatar
                if ((y + tbMenu.getHeight()) > avatarHeight) {
                    setBackdropOffset(1.0f);
                }else {
                    // Example: avatarHeight 1080 and toolbar 168 give a range of 912; y = 456
                    // yields 0.5, and from y = 912 on the result is 1.0 in either branch.
                    float percent = y / (avatarHeight - tbMenu.getHeight());
                    setBackdropOffset(percent);
                }
            }
        });

        // Runs on every layout pass; the work is skipped once a positive bottom padding has been
        // set.
        svWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d(TAG, "onGlobalLayout");

                // Posted so the heights of the content and the toolbar are read after the current
                // layout pass has finished.
                svWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        if (llContentWrapper.getPaddingBottom() > 0)
                            Log.d(TAG, "Padding bottom already calculated =)");
                        else {
                            Log.d(TAG, "Calculating padding bottom for first time");

                            // Pads short content so the view can still scroll; e.g. 1920 − 700 −
                            // 168 = 1052 px, while content taller than the screen gives a negative
                            // value that becomes 0.
                            int pBottom = getWindowManager().getDefaultDisplay().getHeight() - llContentWrapper.getHeight() - tbMenu.getHeight();

                            if (pBottom < 0)
                                pBottom = 0;

                            // The top padding equal to avatarHeight makes the content begin below
                            // the avatar area.
                            llContentWrapper.setPadding(0, (int) avatarHeight, 0, pBottom);

                            Log.d(TAG, "Scroll to middle => " + avatarHeight + "/2, " + tbMenu.getHeight());
                            // Starts half collapsed; with 1080 and 168 the listener computes 540 /
                            // 912 ≈ 0.59 once the animation ends.
                            scrollYToPosition(svWrapper, (int)(avatarHeight / 2));
                        }
                    }
                });
            }
        });
    }

    /**
     * Percent runs from 0 (backdrop expanded) to 1 (collapsed down to toolbar height) and drives
     * the title layout, the avatar overlay alpha and the avatar's vertical position together.
     */
    private void setBackdropOffset(float percent) {
        mCollapsingTitleLayout.setScrollOffset(percent);

        ivUserAvatar.setOverlayAlpha(percent);

        int imageOffset = (int)(((tbMenu.getHeight() - avatarHeight)) * percent);
        // offsetTopAndBottom moves relative to the current top, so subtracting getTop places the
        // avatar at imageOffset; e.g. (168 − 1080) × 0.5 = −456 px.
        ivUserAvatar.offsetTopAndBottom(imageOffset - ivUserAvatar.getTop());
    }

    /**
     * Each animated scrollY change fires the scroll listener, so the backdrop follows the
     * animation frame by frame.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void scrollYToPosition(ScrollView scrollView, int scrollY){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator moveScroll = ObjectAnimator.ofInt(scrollView, "scrollY", scrollY);
            moveScroll.setDuration(800);
            moveScroll.start();
        } else {
            scrollView.smoothScrollTo(0, scrollY);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setAlphaForView(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        } else {
            // Before API 11 the alpha is held by a zero-length animation whose fillAfter keeps the
            // end state.
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshPaletteColors() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Needs the avatar to hold a BitmapDrawable, which is why this runs from Picasso's
            // onSuccess.
            final Bitmap b = ((BitmapDrawable)ivUserAvatar.getDrawable()).getBitmap();

            Palette.from(b).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    // Falls back to blue_pik when the bitmap yields no vibrant swatch.
                    int color = palette.getVibrantColor(getResources().getColor(R.color.blue_pik));

                    int red, green, blue;

                    // Each channel is darkened by 11 and clamped at 0 for the status bar; e.g.
                    // (200, 5, 120) becomes (189, 0, 109), with alpha kept.
                    if (Color.red(color) - 11 >= 0)
                        red = Color.red(color) - 11;
                    else
                        red = 0;

                    if (Color.green(color) - 11 >= 0)
                        green = Color.green(color) - 11;
                    else
                        green = 0;

                    if (Color.blue(color) - 11 >= 0)
                        blue = Color.blue(color) - 11;
                    else
                        blue = 0;

                    int statusBarcolor = Color.argb(Color.alpha(color), red, green, blue);

                    getWindow().setStatusBarColor(statusBarcolor);

                    ivUserAvatar.setOverlayColor(color);
                }
            });
        } else {
            // setStatusBarColor needs API 21, so older devices only get the fixed overlay color.
            int color = getResources().getColor(R.color.blue_pik);
            ivUserAvatar.setOverlayColor(color);
        }
    }

    private void loadUserAvatar() {
        // A null or empty URL leaves the flag false, so a later refreshUserData retries with the
        // server's avatar.
        if (userInfo.getAvatar() != null && !userInfo.getAvatar().equals("")) {
            userAvatarLoaded = true;
            Picasso.with(this).load(userInfo.getAvatar()).into(ivUserAvatar, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Image loaded");
                    refreshPaletteColors();
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    private void refreshUserData() {
        if(userInfo.getName() != null) {
            mCollapsingTitleLayout.setTitle(userInfo.getName());
        }

        if (!userAvatarLoaded)
            loadUserAvatar();

        // Concatenating with "" turns each value into text, so setText never gets a bare int that
        // it would read as a resource id.
        tvShutterPoints.setText("" + userInfo.getShutterPoints());
        tvChallengesWon.setText("" + userInfo.getChallengesWon());
        tvVotesReceived.setText("" + userInfo.getVotesReceived());
        tvPhotosUploaded.setText("" + userInfo.getPhotosUploaded());
    }

    private void requestUserData() {
        setRefreshing(true);

        PikRestAdapter.getInstance(this).getUserInfo(userInfo.getId(), new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                setRefreshing(false);

                userInfo = user;

                // Only the logged-in user's own profile is written back to shared preferences.
                if (user.getId().equals(PikSharedPreferences.getInstance().getUserId(ProfileActivity.this)))
                    PikSharedPreferences.getInstance().saveUserInfo(ProfileActivity.this, user);

                refreshUserData();
            }

            @Override
            public void failure(RetrofitError re) {
                setRefreshing(false);

                Log.e(TAG, "Error loading user data", re);
            }
        });
    }

    /**
     * Posting defers the change to the view's message queue, so it takes effect after the view is
     * laid out even when called from onCreate.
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

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;

        if (item.getItemId() == android.R.id.home) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // finishAfterTransition lets an activity transition run on return; older APIs just
                // finish.
                finishAfterTransition();
            } else {
                finish();
            }
            value = true;
        } else {
            value = super.onOptionsItemSelected(item);
        }

        return value;
    }
}
