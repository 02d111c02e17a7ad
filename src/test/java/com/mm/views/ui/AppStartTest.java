/*
 * Checks first-run start-up: the launcher intent resolves to SplashActivity, and with the empty
 * preferences that setUp leaves, the splash screen then starts IntroActivity.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.mm.views.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentOpensSplashWhichHandsOverToIntroOnFirstRun() throws Exception {
        TestSupport.setUp();
        Intent launcher = TestSupport.launcherIntent();
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // nextStartedActivity advances the looper clock by up to ten seconds, so a delayed
        // hand-over from the splash screen is still seen.
        Intent next = TestSupport.nextStartedActivity(splash);
        assertNotNull("splash started nothing", next);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }
}
