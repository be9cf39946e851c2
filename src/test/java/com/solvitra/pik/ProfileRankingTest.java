/*
 * Robolectric tests of the profile, ranking and previous-challenges screens, run against the API
 * server shared through PikTestSupport. Each test sets up users, uploads, votes and challenges
 * through the API and the stored preferences, then opens the screen and waits for the numbers,
 * rows and images to appear. The app and preferences fields give every test the same application
 * context and preferences object. Some tests set a system property that the API server reads;
 * others point the app where nothing answers, to check that scrolling again retries a failed page.
 */
package com.solvitra.pik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvitra.pik.activities.HomeActivity;
import com.solvitra.pik.activities.PreviousChallengesActivity;
import com.solvitra.pik.activities.ProfileActivity;
import com.solvitra.pik.activities.RankingActivity;
import com.solvitra.pik.adapters.ChallengesAdapter;
import com.solvitra.pik.adapters.RankingAdapter;
import com.solvitra.pik.obj.Challenge;
import com.solvitra.pik.obj.User;
import com.solvitra.pik.obj.UserLogin;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.solvitra.pik.views.TintedImageView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileRankingTest extends PikTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();
    private final PikSharedPreferences preferences = PikSharedPreferences.getInstance();

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The "user_info" extra holds only an id, so the screen has to fetch the user's numbers from
     * the API.
     */
    private static ProfileActivity openProfile(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("user_info", "{\"id\":\"" + userId + "\"}");
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    @Test
    public void profileShowsTheUsersNumbersAndKeepsOnlyOnesOwn() throws Exception {
        newChallenge("Profile");
        UserLogin author = newUser();
        upload();
        upload();
        String entryId = latestEntry().getId();
        UserLogin voter = newUser();
        call(Void.class, cb -> api().voteEntry(entryId, cb));
        // clearUser also drops the info that newUser saved; only the voter's id and token are put
        // back, leaving no stored user info.
        preferences.clearUser(app);
        preferences.saveUserId(app, voter.getId());
        preferences.saveUserToken(app, voter.getToken());

        View other = openProfile(author.getId()).getWindow().getDecorView();
        waitFor(() -> text(other, R.id.tvPhotosUploaded).equals("2"));
        // The avatar is loaded into the backdrop, which is then tinted from its colours
        waitWhileTimePasses(() -> logged("ProfileActivity", "Image loaded"));
        TintedImageView backdrop = other.findViewById(R.id.ivUserAvatar);
        waitFor(() -> backdrop.getOverlayColor() != 0);
        assertEquals("1", text(other, R.id.tvVotesReceived));
        // Three shutter points for this author, who has two photos and one vote received.
        assertEquals("3", text(other, R.id.tvShutterPoints));
        assertEquals("0", text(other, R.id.tvChallengesWon));
        // Viewing someone else's profile leaves the stored user info unset.
        assertNull(preferences.getUserInfo(app).getId());

        View own = openProfile(voter.getId()).getWindow().getDecorView();
        waitFor(() -> text(own, R.id.tvPhotosUploaded).equals("0"));
        // Opening one's own profile stores the fetched user as the app's user.
        assertEquals(voter.getId(), preferences.getUserInfo(app).getId());
    }

    private static RankingAdapter rankingOf(RankingActivity ranking) {
        // The list's adapter is a HeaderViewListAdapter; the RankingAdapter is the one wrapped
        // inside it.
        ListView list = ranking.findViewById(R.id.lvRanking);
        return (RankingAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void rankingPutsOnesOwnRowFirstThenUsersInOrderWithThePrizeAndTheInfo() throws Exception {
        newChallenge("Ranking");
        newUser();
        upload();
        upload();
        UserLogin me = newUser();
        // The API server reads this property to send a prize with the ranking. It is cleared in
        // the finally block, so later tests get no prize.
        System.setProperty("pik.stub.rankingPrize", "A camera");
        RankingActivity ranking;
        try {
            ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
            waitFor(() -> rankingOf(ranking).getCount() > 2);
        }
        finally {
            System.clearProperty("pik.stub.rankingPrize");
        }
        RankingAdapter rows = rankingOf(ranking);
        // The logged-in user, who has no uploads, still comes first, as the own row.
        assertEquals(me.getId(), rows.getItem(0).getId());
        ListView list = ranking.findViewById(R.id.lvRanking);
        View own = rows.getView(0, null, list);
        assertEquals(app.getResources().getColor(R.color.light_blue_pik), ((ColorDrawable) own.getBackground()).getColor());
        // After the own row, the points never rise from one row to the next, and each row's
        // ranking position equals its index.
        for (int i = 1; i < rows.getCount() - 1; i++) {
            assertTrue(rows.getItem(i).getShutterPoints() >= rows.getItem(i + 1).getShutterPoints());
            assertEquals(i, rows.getItem(i).getRankingPosition());
        }
        View second = rows.getView(1, null, list);
        assertEquals(app.getResources().getColor(R.color.white), ((ColorDrawable) second.getBackground()).getColor());

        waitFor(() -> ranking.findViewById(R.id.tvRankingPrize).getVisibility() == View.VISIBLE);
        assertEquals("A camera", text(ranking.getWindow().getDecorView(), R.id.tvRankingPrize));

        shadowOf(ranking).clickMenuItem(R.id.mniInfo);
        assertEquals(app.getString(R.string.shutter_points_explanation),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        // Child 0 of the list is the header view, so child 2 is the row for adapter item 1.
        waitFor(() -> list.getChildCount() > 2);
        list.getChildAt(2).performClick();
        Intent profile = shadowOf(ranking).getNextStartedActivity();
        assertEquals(rows.getItem(1).getId(), new Gson().fromJson(profile.getStringExtra("user_info"), User.class).getId());

        shadowOf(ranking).clickMenuItem(android.R.id.home);
        assertTrue(ranking.isFinishing());
    }

    @Test
    public void rankingWithoutLoginOrPrizeHasNeitherOwnRowNorHeader() throws Exception {
        newChallenge("Anonymous ranking");
        newUser();
        preferences.clearUser(app);
        // The first page fails at first; scrolling again asks for it again
        ActivityController<RankingActivity> opening = Robolectric.buildActivity(RankingActivity.class);
        withApiDown(() -> {
            opening.setup();
            waitFor(() -> logged("RankingActivity", "Error loading page 1"));
        });
        RankingActivity ranking = opening.get();
        // Selecting row 0 again each round makes the list ask for page 1 once more.
        waitFor(() -> {
            ((ListView) ranking.findViewById(R.id.lvRanking)).setSelection(0);
            return rankingOf(ranking).getCount() > 0;
        });
        // With no login there is no own row, so the first item is position 1.
        assertEquals(1, rankingOf(ranking).getItem(0).getRankingPosition());
        assertEquals(View.GONE, ranking.findViewById(R.id.tvRankingPrize).getVisibility());
    }

    @Test
    public void previousChallengesArePagedWithTheWinnersPhotoAndOpenHomeClosed() throws Exception {
        UserLogin me = newUser();
        // Eleven fillers, then "Won", then "Now" as today's challenge, give twelve past
        // challenges: one full page of ten and a second page.
        for (int i = 0; i < 11; i++) {
            newChallenge("Filler " + i);
        }
        newChallenge("Won");
        upload();
        String winner = latestEntry().getId();
        // The first upload gets the only vote, so it beats the second upload.
        call(Void.class, cb -> api().voteEntry(winner, cb));
        upload();
        newChallenge("Now");

        PreviousChallengesActivity previous = Robolectric.buildActivity(PreviousChallengesActivity.class).setup().get();
        ListView list = previous.findViewById(R.id.lvChallenges);
        ChallengesAdapter challenges = (ChallengesAdapter) list.getAdapter();
        waitFor(() -> challenges.getCount() == 10);
        assertEquals("Won", challenges.getItem(0).getDescription());
        // The preview photo is the winning entry's picture, named by its id.
        assertTrue(challenges.getItem(0).getPreviewPhoto().endsWith("/" + winner + ".jpg"));
        // The second page fails at first; scrolling again asks for it again
        withApiDown(() -> {
            list.setSelection(9);
            waitFor(() -> logged("PreviousChallengesActivity", "Error loading page 2"));
        });
        // The API is back, and re-selecting a late row retries page 2 until the list holds more
        // than ten.
        waitFor(() -> {
            list.setSelection(8);
            return challenges.getCount() > 10;
        });

        // A row reused while its photo loads keeps the icon of a challenge without a photo
        String photo = System.getProperty("pik.api") + "/avatars/" + me.getId() + ".jpg";
        ChallengesAdapter rows = new ChallengesAdapter(previous, new ArrayList<>(Arrays.asList(
                new Gson().fromJson("{\"previewPhoto\":\"" + photo + "\"}", Challenge.class), new Challenge())));
        // The row is built for the challenge with a photo and then reused at once for the one
        // without, while the photo is still loading.
        View row = rows.getView(0, null, list);
        rows.getView(1, row, list);
        // Loading the same Uri into another view and waiting for it gives the first request time
        // to finish.
        ImageView loaded = new ImageView(previous);
        Picasso.with(previous).load(photo).into(loaded);
        waitWhileTimePasses(() -> loaded.getDrawable() != null);
        ImageView reused = row.findViewById(R.id.sivWinnerEntry);
        // The reused row keeps the launcher icon; the late photo did not overwrite it.
        assertEquals(R.drawable.ic_launcher, shadowOf(reused.getDrawable()).getCreatedFromResId());

        challenges.getView(0, null, list).performClick();
        Intent open = shadowOf(previous).getNextStartedActivity();
        // The intent from the click opens HomeActivity on that past challenge, closed, titled with
        // its description, and listing its two entries.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        assertTrue(home.isChallengeClosed());
        assertEquals("Won", home.getSupportActionBar().getTitle());
        ListView entries = home.findViewById(R.id.lvEntries);
        waitFor(() -> entries.getCount() == 2);
    }
}
