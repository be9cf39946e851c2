/*
 * Keeps rate-prompt state in its own preferences file under LAST_PROMPT, FIRST_TIME and
 * SHOW_AGAIN. promptRatingIfOnTime reads these values, compares the current time against
 * LAST_PROMPT and calls showRateDialog when a prompt is due, handing over its editor. The dialog's
 * buttons then stop prompting and open the store, push LAST_PROMPT to now, or stop prompting for
 * good. Each button also sends a ui_action analytics event through the application tracker.
 */
package com.solvitra.pik.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.solvitra.pik.R;
import com.solvitra.pik.activities.MainApplication;
import com.google.android.gms.analytics.HitBuilders;

import java.util.concurrent.TimeUnit;

// This class will prompt the user to rate the app only when it is on time:
// 1 day after first use and 7 days after last prompt
// It also saves the preferences to understand when to rate and when not to rate.
public class Rater {

    private static final String TAG = "Rater";

    private static final String RATER_PREFERENCES = "rater_preferences";
    private static final String LAST_PROMPT = "last_prompt";
    private static final String SHOW_AGAIN = "show_again";
    private static final String FIRST_TIME = "first_time";

    private static final int DAYS_UNTIL_FIRST_PROMPT = 1;
    private static final int DAYS_UNTIL_NEXT_PROMPT = 7;

    public static void promptRatingIfOnTime(final Context context) {

        SharedPreferences sp = context.getSharedPreferences(RATER_PREFERENCES, Context.MODE_PRIVATE);

        boolean showAgain = sp.getBoolean(SHOW_AGAIN, true);

        if(showAgain) {

            final SharedPreferences.Editor editor = sp.edit();

            // A stored 0 means no call has happened yet. The time written here serves as the
            // first-use time until a "later" press moves it.
            long lastPrompt = sp.getLong(LAST_PROMPT, 0);

            // first time we use this
            if(lastPrompt == 0) {
                lastPrompt = System.currentTimeMillis();
                editor.putLong(LAST_PROMPT, lastPrompt);
                editor.commit();
            }

            boolean firstTime = sp.getBoolean(FIRST_TIME, true);

            // first time
            if(firstTime) {

                // check if minimum number of days have been passed since first use
                if(System.currentTimeMillis() >= lastPrompt + TimeUnit.DAYS.toMillis(DAYS_UNTIL_FIRST_PROMPT)) {
                    // FIRST_TIME is cleared before the dialog is shown, so the one-day rule
                    // applies only once, whichever button is pressed.
                    editor.putBoolean(FIRST_TIME, false);
                    editor.commit();
                    showRateDialog(context, editor);
                }
            }
            else {

                // check if minimum number of days have been passed since last prompt
                if(System.currentTimeMillis() >= lastPrompt + TimeUnit.DAYS.toMillis(DAYS_UNTIL_NEXT_PROMPT)) {
                    // Only the neutral button moves LAST_PROMPT forward. For example: first call
                    // on day 0, dialog on day 1, "later" pressed on day 1, next dialog on day 8 or
                    // later.
                    showRateDialog(context, editor);
                }
            }
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.rating_message);
        builder.setPositiveButton(context.getString(R.string.rate), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The editor captured here is the one created in promptRatingIfOnTime. The buttons
                // commit through it when tapped, after that method has already returned.
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "rater_ok").build());
                rateNow(context, editor);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(context.getString(R.string.rate_later), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "rater_not_now").build());
                // since the rate later check is made using last timestamp, we need to update it
                editor.putLong(LAST_PROMPT, System.currentTimeMillis());
                editor.commit();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(R.string.dont_rate), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "rater_never").build());
                // Clearing SHOW_AGAIN stops every later promptRatingIfOnTime call before any date
                // check.
                editor.putBoolean(SHOW_AGAIN, false);
                editor.commit();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * A null editor is replaced by one on the rater file, so callers from elsewhere need not hold
     * one.
     */
    public static void rateNow(Context context, SharedPreferences.Editor editor) {

        try {
            if(editor == null) {
                SharedPreferences sp = context.getSharedPreferences(RATER_PREFERENCES, Context.MODE_PRIVATE);
                editor = sp.edit();
            }

            // SHOW_AGAIN is committed before the store is opened, so the prompt stays off even if
            // opening fails.
            editor.putBoolean(SHOW_AGAIN, false);
            editor.commit();

            // The market: URI opens the app's store listing. If no activity handles it,
            // startActivity throws and the exception is only logged.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName().toString())));
        }
        catch (Exception ex) {
            Log.d(TAG, "Error while rating");
        }
    }
}
