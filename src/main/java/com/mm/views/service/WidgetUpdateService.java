/*
 * Refreshes the home-screen coupon widget once per service start. It queries the store content
 * provider for rows whose STORE_CHOOSER lies between 6 and 19 and picks one row by a rotating
 * index kept in preferences. If a row is found, its two columns go into the coupon layout; if not,
 * a message layout shows an error text when a secretId preference is set and a login prompt when
 * it is not. Whichever views were built get a click intent and are pushed to the GeoQponsWidget
 * provider, and then the service stops itself. The views field is the shared state between these
 * steps.
 */
package com.mm.views.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.loader.content.CursorLoader;

import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.widget.GeoQponsWidget;

import app.core.AppLog;
import app.core.AppPreferences;

import app.helper.NotificationHelper;

public class WidgetUpdateService extends BaseService {
	RemoteViews views;

	String couponTitle = "";
	String couponDescription = "";
	public static Handler mainHandler;

	private Runnable pendingRunnable = null;

	/**
	 * Creates the coupon layout first, because showCoupon only fills in text on the existing
	 * views, while showMessage swaps in its own layout.
	 */
	private void loadWidgetContent(final Context context) {

		AppLog.info("WidgetUpdateService", "getContent()");

		final Resources res = context.getResources();

		views = new RemoteViews(context.getPackageName(), R.layout.widget_coupon);

		boolean contentLoadSuccess = loadFromLocalCache(context);

		if(contentLoadSuccess == false) {
			String secretId = AppPreferences.getPreferences().getString("secretId", "");
			if(secretId.length() > 0) {
				showMessage(res.getString(R.string.widget_error_msg));
			}
			else {
				showMessage(res.getString(R.string.widget_login));
			}
		} else{
			showCoupon();
		}
	}

	/**
	 * Runs the query synchronously on the calling thread through loadInBackground. It returns true
	 * only when at least one row was read, and it closes the cursor on both paths.
	 */
	private boolean loadFromLocalCache(Context context) {
		AppLog.info("WidgetUpdateService", "getContentFromLocalCache()");
		boolean contentLoadSuccess = false;
		CursorLoader locLoader = new CursorLoader(context,
				DataProviderContract.StoreTable.STORE_URI,
				new String[] { "STORE_NAME", "COUPON_TITLE" },
				"STORE_CHOOSER BETWEEN 6 AND 19",
				null,
				"false");

		Cursor c = locLoader.loadInBackground();
		int widgetCoupon = AppPreferences.getWidgetCouponIndex();
		if (c != null && c.getCount() > 0) {
			// The stored index wraps when it runs past the rows. For example, with 3 rows and a
			// stored index of 3, row 0 is shown and 1 is saved, so the next refresh shows row 1.
			if (widgetCoupon >= c.getCount()) {
				widgetCoupon = 0;
			}
			c.moveToPosition(widgetCoupon);
			couponTitle = c.getString(0);
			couponDescription = c.getString(1);
			// Saving the next index makes each widget refresh rotate to a different coupon.
			widgetCoupon++;
			AppPreferences.setWidgetCouponIndex(widgetCoupon);
			contentLoadSuccess = true;
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
		}
		return contentLoadSuccess;
	}

	private void showMessage(String msg) {
		AppLog.info("WidgetUpdateService", "renderMessage()");
		// Replaces the coupon layout built in loadWidgetContent with the message layout, so the
		// push sends only the message.
		views = new RemoteViews(getPackageName(), R.layout.widget_message);
		views.setTextViewText(R.id.message, msg);
		pushWidgetUpdate();
	}

	private void showCoupon() {
		AppLog.info("WidgetUpdateService", "renderWidget()");
		views.setTextViewText(R.id.coupon_title, couponTitle);
		views.setTextViewText(R.id.coupon_description, couponDescription);
		pushWidgetUpdate();
	}

	private void setClickIntent(){

		AppLog.info("WidgetUpdateService", "setIntentToOpenActivity()");

		// Implicit action intent, with request code 0 and FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE is
		// only added on API 23 and later, where that flag exists.
		final Intent intent = new Intent("geoqpons.intent.action.ViewGQ");
		final int requestCode = 0;
		PendingIntent pendingIntent = null;
		if(Build.VERSION.SDK_INT >= 23) {
			pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else {
			pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		try {
		views.setOnClickPendingIntent(R.id.widget, pendingIntent);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	private void pushWidgetUpdate() {

		AppLog.info("WidgetUpdateService", "updateWidget()");


		setClickIntent();

		ComponentName comp = new ComponentName(this, GeoQponsWidget.class);
		// Updating by ComponentName applies these views to every placed instance of the widget
		// provider.
		AppWidgetManager.getInstance(this).updateAppWidget(comp, views);

		// Each start does one render-and-push cycle and then ends the service.
		stopSelf();
	}

	public WidgetUpdateService() {
		// Every new instance overwrites the static mainHandler with a handler on the main looper.
		mainHandler = new Handler(Looper.getMainLooper());
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.info("WidgetUpdateService", "onCreate()");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 and later, the service runs in the foreground under notification id 11121
			// on a low-importance channel before any work starts.
			startForeground(11121, NotificationHelper.buildNotification(getApplicationContext(), "com.mm.views.Sync", "Widget Sync", "Widget Sync", NotificationManager.IMPORTANCE_LOW));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.info("WidgetUpdateService", "onDestroy()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The legacy onStart callback runs on the main thread, so the provider query and the
		// widget push happen there.
		loadWidgetContent(this);
	}
}
