/*
 * Turns an incoming push intent into a shown notification and builds a silent ongoing notification
 * for callers that need one. handleMessage gates on a stored secret id and a time-based throttle.
 * It then saves the push's type, link and campaign data to preferences and optionally downloads an
 * image. Finally it builds a notification that opens HomeActivity with the push extras. Sound
 * depends on a stored preference: on Android O and later it picks one of two channels, and on
 * older releases it sets builder defaults.
 */
package app.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;

import com.mm.views.R;
import com.mm.views.ui.HomeActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class NotificationHelper 
{

	/**
	 * A single fixed id is used for every push, so each new notification replaces the one already
	 * shown instead of adding another.
	 */
	private static int notificationId				= 44144;
	
	/**
	 * Low-importance channels are made fully silent, with no sound, lights or vibration, and
	 * private on the lock screen. Other importance levels keep the platform defaults.
	 */
	public static void createNotificationChannel(String channelId, String channelName, int importance, NotificationManager notificationManager){
		NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
		if (importance == NotificationManager.IMPORTANCE_LOW) {
			notificationChannel.setSound(null, null);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		}

		notificationManager.createNotificationChannel(notificationChannel);
	}
	
	public static void handleMessage(Intent intent, Context context, String strExistingFavoriteMsg) {
		AppLog.logDebug("NotificationHelper", "generateNotification()");
		
		// Pushes are ignored until a secret id is stored, and when the context, intent or its
		// extras are missing.
		if ( TextUtils.isEmpty(AppPreferences.getSecretId()) || context == null || intent == null || intent.getExtras() == null ) {
			AppLog.logDebug("NotificationHelper", "generateNotification(): Skipping push, no token or intent null");
			return;
		}
		
		UIUtils.logIntentExtras(intent);

		// Timestamp check.
		boolean isSkipped = false;
		long timestamp = AppPreferences.getTimestampNotificationGenerate();
		
		// A zero timestamp means no push has been recorded yet, so the first push is never
		// throttled.
		if (timestamp != 0 && !AppPreferences.isTimestampNotificationExpired()) {
			isSkipped = true;
		}
		
		// The time is stored before the skip check returns, so every arriving push, shown or not,
		// becomes the reference for the next check.
		AppPreferences.setTimestampNotificationGenerate(System.currentTimeMillis());
		
		if (isSkipped) {
			AppLog.logDebug("NotificationHelper", "generateNotification(): Skipping too many push coming subsequently");
			return;
		}

		
		AppLog.logDebug("NotificationHelper", "Inside generateNotification()");
		
		String type = intent.getExtras().getString("type");
		AppLog.logDebug("NotificationHelper", "Notification Type = " + type);
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		Resources res = context.getResources();
		String alertMessage = intent.getExtras().getString("alert");
		
		if (TextUtils.isEmpty(alertMessage)) {
			// Fallback order for the text: the push's "alert" extra, then the caller's favourite
			// message, then the app name.
			alertMessage = (TextUtils.isEmpty(strExistingFavoriteMsg)) ? context.getString(R.string.app_name) : strExistingFavoriteMsg;
		}
		
		AppLog.logDebug("NotificationHelper", "alertMessage = " + alertMessage);
		
		saveNotificationMessage(intent.getExtras());		
		
		
		// Handle image case.
		Bitmap bitmap = loadBitmapFromUrl(intent.getExtras().getString("img"));
		
		// Pending intent.
		Intent resultIntent = new Intent(context, HomeActivity.class);
		// NEW_TASK is needed when starting from a non-activity context. SINGLE_TOP reuses a
		// HomeActivity already on top instead of creating another.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		// Copies every push extra, so HomeActivity sees the same keys the push carried, plus the
		// isFromNotification marker.
		resultIntent.putExtras(intent);
		resultIntent.putExtra("isFromNotification", true);
		
		PendingIntent pending = null;
		
		// Android 12 (API 31) and later require an explicit mutability flag. With request code 0
		// and FLAG_UPDATE_CURRENT, the same pending intent is reused and its extras are replaced
		// by the latest push.
		if (Build.VERSION.SDK_INT >= 31) {
			pending = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pending = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		// On Android O and later the channel id is replaced below by the channel created there.
		androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, "com.mm.views.general");
		builder.setContentIntent(pending)
			.setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_launcher_silhouette : R.mipmap.ic_launcher)
			.setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
			.setTicker(res.getString(R.string.app_name))
			.setWhen(when)
			.setAutoCancel(true)
			.setLights(res.getColor(R.color.green), 500, 500)
			.setContentTitle(res.getString(R.string.app_name))
			.setContentText(alertMessage)
			.setPriority(Notification.PRIORITY_HIGH)
			.setColor(res.getColor(R.color.theme_color));
		
		// A downloaded image gives a big-picture layout titled with the alert text. Otherwise an
		// inbox layout shows the alert as its single line.
		if ( bitmap != null ) {
			androidx.core.app.NotificationCompat.BigPictureStyle bigPictureStyle = new androidx.core.app.NotificationCompat.BigPictureStyle();
			bigPictureStyle.bigPicture(bitmap);
			
			if (!TextUtils.isEmpty(alertMessage)) {
				bigPictureStyle.setBigContentTitle(alertMessage);
			}
			
			builder.setStyle(bigPictureStyle);
		} else {
			androidx.core.app.NotificationCompat.InboxStyle inboxStyle = new androidx.core.app.NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(res.getString(R.string.app_name));
			inboxStyle.addLine(alertMessage);
			builder.setStyle(inboxStyle);
		}
		
		boolean soundOn = AppPreferences.isNotificationSoundOn();

		// Sound settings on a channel cannot be changed by the app after it is created, so a
		// separate silent channel id is used when sound is off. Re-creating an existing id leaves
		// its settings as they were.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = soundOn ? "com.mm.views.general" : "com.mm.views.general.silent";
			NotificationChannel channel = new NotificationChannel(channelId, "geoQpons", NotificationManager.IMPORTANCE_HIGH);
			builder.setChannelId(channelId);
			
			if (!soundOn) {
				channel.setSound(null, null);
				channel.enableLights(false);
			}
			
			notificationManager.createNotificationChannel(channel);
		}

		// These builder settings matter before Android O, where channels do not exist. An empty
		// vibration pattern and zero defaults suppress sound, lights and vibration.
		if ( !soundOn ) {
			AppLog.logInfo("NotificationHelper", "generateNotification():" + " SOUND OFF");
			builder.setDefaults(0);
			builder.setVibrate(new long[0]);
		} else {
			AppLog.logInfo("NotificationHelper", "generateNotification():" + " SOUND ON");
			builder.setSound(RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ));
		}

		try {
			// A failure to post is only logged, so the saved preference data stays even when
			// nothing is shown.
			notificationManager.notify(notificationId, builder.build());
		} catch (Exception e) {
			AppLog.logDebug("NotificationHelper", "generateNotification(): Exception = " + e);
		}
	}
	
	/**
	 * Downloads and decodes the image on the calling thread. An empty URL, any network or decode
	 * error, or undecodable data yields null, which the caller treats as no image.
	 */
	private static Bitmap loadBitmapFromUrl(String strImageUrl) {
		if (TextUtils.isEmpty(strImageUrl)) return null;
		
		try {
			URL url = new URL(AppConfig.resolveUrl(strImageUrl));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			
			InputStream input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Creates or reuses the given channel, then returns an ongoing, minimum-priority, silent
	 * notification that is not auto-cancelled. The caller is left to post it.
	 */
	public static Notification buildNotification(Context context, String channelId, String channelName, String notificationMessage, int importance) {
		// Prepare a Notification
		NotificationManager notificationManager =
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

		createNotificationChannel(channelId, channelName, importance, notificationManager);

		androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
			.setOngoing(true)
			.setSmallIcon(R.drawable.ic_launcher_silhouette)
			.setPriority(Notification.PRIORITY_MIN)
			.setContentTitle(context.getResources().getString(R.string.app_name))
			.setContentText(notificationMessage)
			.setAutoCancel(false)
			.setDefaults(0)
			.setVibrate(new long[0]);
		return builder.build();
	}
	
	/**
	 * Only a push with a "type" extra is saved. The URL and store id are stored only for type
	 * "link", and the campaign id only when non-empty, so earlier stored values persist otherwise.
	 */
	private static void saveNotificationMessage(Bundle extra) {
		AppLog.logDebug("NotificationHelper", "saveNotificationMessageInSharedPreference()");		
		
		if (extra == null) return;
		
		String strNotificationType = extra.getString("type");
		
		if (strNotificationType == null) return;
		
		AppPreferences.setNotificationType(strNotificationType);
		
		if (strNotificationType.equals("link")) {
			AppPreferences.setNotificationUrl(extra.getString("url"));
			AppPreferences.setNotificationStoreId(extra.getString("storeId"));
		}
		
		if (!TextUtils.isEmpty(extra.getString("cmpId"))) {
			AppPreferences.setCampaignIdInNotification(extra.getString("cmpId"));
		}
		
		AppLog.logDebug("NotificationHelper", "Notification message saved in Shared Preferences");
	}
}
