package com.mm.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.mm.views.model.UserRegistrationResponse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppPreferences;
import app.geofence.LocationUtils;
import backend.BackendServer;

/**
 * What the tests share: the backend stand-in (started once, in process) with the app's hosts
 * setting pointed at it, fresh preferences and file paths for each test, and waiting for the app's callbacks.
 */
public final class TestSupport {

    private static BackendServer backend;

    private TestSupport() {
    }

    /** Call first in each test: the stand-in runs and the app's preferences start empty. */
    public static void setUp() {
        if (System.getProperty(AppConfig.HOSTS_PROPERTY) == null) {
            if (backend == null) {
                backend = BackendServer.start(0);
            }
            System.setProperty(AppConfig.HOSTS_PROPERTY, "http://127.0.0.1:" + backend.port());
        }
        setStatic(AppPreferences.class, "preferences", null);
        // FileProvider keeps the paths of the first test's data directory.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    /** Registers a user with this home ZIP at the stand-in and saves it as RegistrationActivity does. */
    public static void registerUser(String zip) throws Exception {
        HashMap<String, String> body = new HashMap<>();
        body.put("zip", zip);
        UserRegistrationResponse user = RequestManager.getInstance()
                .getRegisterUserService(RuntimeEnvironment.getApplication()).registerUser(body).execute().body();
        Bundle data = new Bundle();
        data.putString("RequestFactory#secretId", user.secretId);
        data.putString("RequestFactory#uid", user.uid);
        data.putString("RequestFactory#Zipcode", user.zipCode);
        AppPreferences.saveRegistrationData(data);
    }

    /** The launcher intent, as a device resolves it: to the app's launcher activity. */
    public static Intent launcherIntent() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        return launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** The next intent the activity starts, letting the clock run for up to ten seconds; or null. */
    public static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 40 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The user taps Allow in the app's location-access prompt and leaves the screen at once,
     * before the server has answered the choice the tap sends.
     */
    public static void allowLocationThenLeave(ActivityController<? extends Activity> controller) {
        ((AlertDialog) showingDialog(R.string.dialog_location_access_permission_message))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only up to the click itself, which sets the flag and sends the choice.
        while (!LocationUtils.getGpsPermissionFlag() && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    /** The showing dialog with this message; another (the notification prompt's) may be above it. */
    private static Dialog showingDialog(int messageId) {
        String message = RuntimeEnvironment.getApplication().getString(messageId);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog says: " + message);
    }

    /**
     * What the manifest's WorkManager start-up provider does on a device, for this test's
     * application (the instance of an earlier test would hold that test's application).
     */
    public static void startWorkManager(Executor workers) {
        Application app = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder()
                .setDefaultProcessName(app.getPackageName()).setExecutor(workers).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
