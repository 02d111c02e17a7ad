/*
 * Checks that one barcode fed into the scanner screen is returned to its caller as a successful
 * result. Camera permission and media playback are set up first, so the screen can build its
 * picker and play a sound under Robolectric.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;

import com.scandit.barcodepicker.BarcodePicker;
import com.scandit.recognition.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScanditActivityTest {

    @Test
    public void aScannedCodeIsReturnedToTheCaller() {
        // The camera permission is granted before the screen starts, so it can build its picker
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The device plays the scan beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ScanditActivity scanner = Robolectric.buildActivity(ScanditActivity.class).setup().get();
        // The picker is taken to be the first child of the content view.
        BarcodePicker picker = (BarcodePicker) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);

        // Feeds an EAN-13 code to the picker as if scanned; recognize returns true when the code
        // is accepted.
        assertTrue(picker.recognize(Barcode.SYMBOLOGY_EAN13, "4006381333931"));

        // The screen finishes right after one scan, with RESULT_OK and the code under the "RESULT"
        // extra.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("4006381333931", shadowOf(scanner).getResultIntent().getStringExtra("RESULT"));
    }
}
