/*
 * Turns incoming GCM messages into system notifications. Gson parses each message's "payload"
 * string into a NotificationMessage. If the message names a photo, the photo is fetched on an
 * AsyncTask and resized to 200x200 before the notification is built; otherwise the notification is
 * built at once. A tap opens EntryCommentsActivity for messages of type "comment" and HomeActivity
 * for any other type, through a synthesized back stack. Every notification is posted under the
 * same id, so each new one replaces the one before it.
 */
package com.solvitra.pik.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.solvitra.pik.R;
import com.solvitra.pik.activities.EntryCommentsActivity;
import com.solvitra.pik.activities.HomeActivity;
import com.solvitra.pik.obj.Entry;
import com.solvitra.pik.obj.NotificationMessage;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class PikGcmListenerService extends GcmListenerService {

    private static final String TAG = "PikGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.d(TAG, "onMessageReceived, from " + from + " with data " + data.toString());

        getImageAndShowNotification(data);
    }

    private void getImageAndShowNotification(Bundle data) {

        // A bundle without a "payload" entry produces no notification at all.
        String payload = data.getString("payload");

        if (payload != null) {
            final NotificationMessage notificationMessage =
                    (new Gson()).fromJson(payload, NotificationMessage.class);

            if (notificationMessage.getPhoto() == null || notificationMessage.getPhoto().equals("")) {
                displayNotification(notificationMessage, null);
            }
            else {
                // Picasso's get() loads synchronously and must not run on the main thread, so the
                // download happens in doInBackground. onPostExecute then runs on the main thread
                // and posts the notification.
                new AsyncTask<String, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(String... params) {

                        Bitmap bmp = null;

                        try {
                            bmp = Picasso.with(PikGcmListenerService.this).load(params[0]).resize(200, 200).get();
                        }
                        catch (Exception e) {
                            // A failed download leaves bmp null, so the notification is still
                            // shown, only without a large icon.
                            Log.e(TAG, "Error loading notification photo", e);
                        }

                        return bmp;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        displayNotification(notificationMessage, bitmap);
                    }
                }.execute(notificationMessage.getPhoto());
            }
        }
    }

    private void displayNotification(NotificationMessage notificationMessage, Bitmap bitmap) {

        // Create a notification
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(notificationMessage.getTitle())
                .setContentText(notificationMessage.getDesc())
                .setSmallIcon(R.drawable.ic_notification2)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationMessage.getDesc()));

        if (bitmap != null) {
            nBuilder.setLargeIcon(bitmap);
        }

        Intent intent;
        // This choice and the parent choice below test the same condition, so the launched
        // activity and its parent stack always agree.
        if (notificationMessage.getType().equals("comment")) {
            intent = new Intent(this, EntryCommentsActivity.class);
        }
        else {
            intent = new Intent(this, HomeActivity.class);
        }

        Class parentActivity;
        if (notificationMessage.getType().equals("comment")) {
            parentActivity = EntryCommentsActivity.class;
        }
        else {
            parentActivity = HomeActivity.class;
        }

        // addParentStack adds the parent activities declared for the class, and addNextIntent puts
        // the chosen intent on top. Back from the opened screen therefore walks up that chain
        // instead of leaving the app.
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        builder.addParentStack(parentActivity);
        builder.addNextIntent(intent);

        if (parentActivity == EntryCommentsActivity.class) {
            // The intent at index 1 of the built stack gets an "entry_info" extra. It holds the
            // message's id1 and photo wrapped in an Entry and serialized to JSON; the other Entry
            // arguments are fixed values.
            Intent intent_tmp = builder.editIntentAt(1);
            intent_tmp.putExtra("entry_info",
                    (new Gson()).toJson(new Entry(notificationMessage.getId1(), notificationMessage.getPhoto(),
                            0, 0, null, false, false)));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching existing PendingIntent and
        // overwrites its extras, so the latest entry_info wins.
        PendingIntent piResults = builder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.setContentIntent(piResults);

        Notification noti = nBuilder.build();

        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // mId allows you to update the notification later on.
        int mId = 1;
        mNotificationManager.notify(mId, noti);
    }
}
