/*
 * Forwards every widget update to WidgetUpdateService. The ids being updated are not passed on, so
 * one service start covers all placed widgets.
 */
package com.mm.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mm.views.service.WidgetUpdateService;

import app.core.AppLog;

/**
 * The home-screen widget. Each update (the system's, or the one BrandsStoreFragment sends after
 * refreshing the brands) starts WidgetUpdateService, which renders a cached coupon into it.
 */
public class GeoQponsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.info("GeoQponsWidget", "onUpdate()");
        Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
        // WidgetUpdateService calls startForeground in onCreate from Android 8.0 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
