package com.mm.views.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.AppLog;

/**
 * Base of the app's started services: none of them binds, and each logs its life cycle.
 */
public abstract class BaseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug(getClass().getSimpleName(), "onCreate()");
    }

    @Override
    public void onDestroy() {
        AppLog.debug(getClass().getSimpleName(), "onDestroy()");
        super.onDestroy();
    }
}
