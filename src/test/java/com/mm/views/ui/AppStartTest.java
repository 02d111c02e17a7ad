/*
 * Drives SplashActivity from the launcher intent as the package manager resolves it. The first
 * test checks that the launcher resolves to SplashActivity and that, with the empty preferences
 * from setUp, splash hands over to IntroActivity. The second holds back the task splash submits
 * through AsyncTask, presses back, and then lets the task finish on its own thread. It expects no
 * screen to start afterwards.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.KeyEvent;

import com.mm.views.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentOpensSplashWhichHandsOverToIntroOnFirstRun() throws Exception {
        TestSupport.setUp();
        Intent launcher = TestSupport.launcherIntent();
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // nextStartedActivity advances the main looper in 250 ms steps, up to 40 times, so a
        // delayed handover is still caught.
        Intent next = TestSupport.nextStartedActivity(splash);
        assertNotNull("splash started nothing", next);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backBeforeTheAdvertisingIdLookupEndsOpensNoScreen() throws Exception {
        TestSupport.setUp();
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask now hands its runnables to this list instead of running them, so the lookup
        // stays pending until it is started by hand.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, TestSupport.launcherIntent()).setup().get();
            splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

            // The lookup ends only now, on its own thread.
            Thread lookup = new Thread(lookups.get(0));
            // lookups.get(0) is the first task splash submitted during setup; join makes it
            // complete before the check.
            lookup.start();
            lookup.join();
            // Null here comes only after the full ten-second wait in nextStartedActivity, so any
            // late start from the finished lookup would be seen.
            assertNull(TestSupport.nextStartedActivity(splash));
        } finally {
            // Restores the default AsyncTask executor so later tests in the same run do not
            // collect tasks into a dead list.
            ShadowPausedAsyncTask.reset();
        }
    }
}
