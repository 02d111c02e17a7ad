/*
 * Turns each incoming push message bundle into one system notification that opens HomeActivity.
 * onMessageReceived hands the bundle to generateNotification. That method first saves the message
 * type, link URL, store id and campaign id to Preferences, then downloads an optional image on the
 * calling thread. It builds the notification with big-text style, or big-picture style when the
 * image loaded, and applies the user's sound setting before posting it. Every notification is
 * posted with id 0, so each new one replaces the one shown before.
 */
package com.mm.views;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.mm.views.common.AppLog;
import com.mm.views.common.Preferences;
import com.mm.views.ui.HomeActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        generateNotification(data);
    }

    private void generateNotification(Bundle extras) {
        if(extras == null) return;

        AppLog.debug("MyGcmListenerService", "Inside generateNotification()");
        AppLog.debug("MyGcmListenerService", "Notification Type = " + extras.getString("type"));

        long when = System.currentTimeMillis();

        final NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        Resources res = getResources();
        // The bundle key is the text of the gcm_alert_title resource, not a literal; if the bundle
        // lacks that key the title is null and the content text is empty.
        String alertTitle = extras.getString(
                res.getString(R.string.gcm_alert_title));
        AppLog.debug("MyGcmListenerService", "alertTitle = " + alertTitle);

        //Saving Notification message in SharedPreference
        saveNotificationMessageInSharedPreference(extras);

        // Blocks until the download finishes or fails; the result is null when "img" is missing or
        // empty or the image cannot be loaded.
        Bitmap picture = getBitmapFromURL(extras.getString("img"));

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        //To send the data to the activity where user will be redirected on click on the notification
        notificationIntent.putExtras(extras);

        //To inform the activity that the request is generated from notification
        notificationIntent.putExtra("isFromNotification", true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap on the notification always carries the latest message's data.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.setBigContentTitle(res.getString(R.string.app_name));
        textStyle.bigText(alertTitle);

        // The default sound set here stays in the builder even when sound is off; it is removed
        // from the built Notification further down.
        mBuilder.setContentIntent(contentIntent)
        .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher_silhouette : R.drawable.ic_launcher)
        .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
        .setTicker(res.getString(R.string.app_name))
        .setWhen(when)
        .setAutoCancel(true)
        .setLights(res.getColor(R.color.green), 500, 500)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        .setContentTitle(res.getString(R.string.app_name))
        .setContentText(alertTitle)
        .setPriority(Notification.PRIORITY_HIGH)
        .setColor(res.getColor(R.color.theme_color))
        .setStyle(textStyle);

        // When an image loaded, the picture style replaces the big-text style set above; the
        // summary line is added only for a non-empty title.
        if (picture != null) {
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(picture);
            if(!TextUtils.isEmpty(alertTitle))
                pictureStyle.setSummaryText(alertTitle);
            mBuilder.setStyle(pictureStyle);
        }

        //Adding sound to notification
        //Update the sound setting from Preference
        boolean isSoundOn = Preferences.isNotificationSoundEnabled();
        if (isSoundOn) {
            mBuilder.setSound(RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        Notification noties = mBuilder.build();
        // Clearing defaults and sound after build strips the sound the builder was given, so the
        // notification is silent.
        if (!isSoundOn) {
            AppLog.info("MyGcmListenerService", "generateNotification(): SOUND OFF");
            // Override the default sound behaviour
            noties.defaults = 0;
            noties.sound = null;
        } else {
            AppLog.info("MyGcmListenerService", "generateNotification(): SOUND ON");
        }

        try {
            // Id 0 replaces any earlier notification from this service; a failure is only logged
            // and that message is not shown.
            mNotificationManager.notify(0, noties);
        } catch (Exception ex) {
            AppLog.debug("MyGcmListenerService", "generateNotification(): Exception = " + ex);
        }
    }

    private void saveNotificationMessageInSharedPreference(Bundle extras){
        AppLog.debug("MyGcmListenerService", "saveNotificationMessageInSharedPreference()");

        if(extras == null) return;
        String type = extras.getString("type");
        // Nothing is saved when "type" is absent. The URL and store id are written only for
        // "link", so other types leave older values in Preferences.
        if(type != null) {
            Preferences.setNotificationType(type);
            if (type.equals("link")) {
                Preferences.setNotificationUrl(extras.getString("url"));
                Preferences.setNotificationStoreId(extras.getString("storeId"));
            }

            // The campaign id is overwritten only by a non-empty value; otherwise the previous one
            // stays.
            if (!TextUtils.isEmpty(extras.getString("cmpId")))
                Preferences.setCampaignId(extras.getString("cmpId"));

            AppLog.debug("MyGcmListenerService", "Notification message saved in Shared Preferences");
        }
    }

    private static Bitmap getBitmapFromURL(String imageUrl) {
        // A null or empty URL returns null without opening a connection.
        if(TextUtils.isEmpty(imageUrl)) return null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // A null from decodeStream, or any exception such as a malformed URL or an I/O error,
            // yields null, and the notification falls back to text style.
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
