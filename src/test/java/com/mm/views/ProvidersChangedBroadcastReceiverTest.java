/*
 * Checks that when location providers change, with coarse location granted and GPS on, the app
 * queues unique WorkManager work named "LocationUpdateForService" and starts no service.
 * TestSupport.setUp runs first so preferences and the backend host are fresh. startWorkManager
 * then binds WorkManager to this test's application with an executor that drops every task, so the
 * work is recorded but never run.
 */
package com.mm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvidersChangedBroadcastReceiverTest {

    @Test
    public void turningLocationOnQueuesTheLocationWorkerAsNoServiceMayStartFromTheBackground() throws Exception {
        TestSupport.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Work is only queued here; the boot test runs the worker itself.
        TestSupport.startWorkManager(work -> { });
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // setPackage aims the broadcast at this app's own package so its receiver is the one that
        // handles it.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION).setPackage(app.getPackageName()));
        // Broadcast delivery runs on the main looper, so idling it runs the receiver before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // Null means the receiver asked for no service start at all.
        assertNull(shadowOf(app).getNextStartedService());
        // get() blocks on the returned future; a size of exactly 1 means one enqueue under this
        // unique name.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("LocationUpdateForService").get();
        assertEquals(1, work.size());
    }
}
