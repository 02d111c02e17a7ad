/*
 * Full-screen barcode scanner screen that returns one text result to its caller under the extra
 * "RESULT" with RESULT_OK. onCreate sets the license key and calls setupScanner, which configures
 * the picker, its symbologies and a manual-entry field overlaid on the camera view. onResume
 * starts scanning once camera permission is held, asking for it on Android 6.0 and later; a grant
 * arriving while not paused starts scanning from onRequestPermissionsResult. A scan or a confirmed
 * manual entry finishes with that text, while back finishes without a result, so the caller gets
 * RESULT_CANCELED.
 */
package com.mm.views.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.views.R;
import com.scandit.barcodepicker.BarcodePicker;
import com.scandit.barcodepicker.OnScanListener;
import com.scandit.barcodepicker.ScanSession;
import com.scandit.barcodepicker.ScanSettings;
import com.scandit.barcodepicker.ScanditLicense;
import com.scandit.recognition.Barcode;

public class ScanditActivity extends BaseActivity implements OnScanListener {

    /**
     * Passed unchanged to setCameraFacingPreference in setupScanner.
     */
    private final int defaultMode         = 0;
    /**
     * Once a denial is recorded, later onResume calls do not ask again in this instance; scanning
     * still starts if the permission is later held.
     */
    private boolean permissionDenied      = false;
    private BarcodePicker barcodePicker;
    private MediaPlayer beepPlayer;
    /**
     * Starts true and is cleared in onResume; onRequestPermissionsResult starts scanning only
     * while it is false.
     */
    private boolean     isPaused      = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setupScanner so the key is in place when the picker is built there.
        ScanditLicense.setAppKey("YOUR_SCANDIT_APP_KEY");
        setupScanner();
    }

    @Override
    protected void onPause() {
        // Non-null here because setupScanner assigns it during onCreate.
        barcodePicker.stopScanning();

        if (beepPlayer != null) {
            beepPlayer.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Release frees the player, and nulling the field keeps later calls from touching a
        // released player.
        if(beepPlayer != null) {
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Cleared before the permission request so a grant arriving in onRequestPermissionsResult
        // can call barcodePicker.startScanning().
        isPaused = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission();
        } else {
            // Below Android 6.0 the camera permission is granted at install time, so scanning
            // starts directly.
            barcodePicker.startScanning();
        }

        super.onResume();
    }

    public void setupScanner() {
        // Window flags and the no-title feature are set here because requestWindowFeature must
        // come before setContentView, which runs at the end of this method.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Create the scan settings
        ScanSettings scanSettings = ScanSettings.create();

        // Configure the supported symbologies
        int[] symbologies = {
                Barcode.SYMBOLOGY_EAN13,
                Barcode.SYMBOLOGY_EAN8,
                Barcode.SYMBOLOGY_UPCA,
                Barcode.SYMBOLOGY_DATA_MATRIX,
                Barcode.SYMBOLOGY_QR,
                Barcode.SYMBOLOGY_CODE39,
                Barcode.SYMBOLOGY_CODE128,
                Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5,
                Barcode.SYMBOLOGY_UPCE,
        };

        // Enables each listed symbology; any other symbology keeps the library default.
        for (int symbology : symbologies) {
            scanSettings.setSymbologyEnabled(symbology, true);
        }

        // Applies the values 7 through 20, fourteen in all, to the setting returned for
        // Barcode.SYMBOLOGY_CODE39, which is also in the enabled list.
        scanSettings.getSymbologySettings(Barcode.SYMBOLOGY_CODE39)
                .setActiveSymbolCounts(new short[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});

        scanSettings.setCameraFacingPreference(defaultMode);

        // Use landscape orientation if the picker cannot run in portrait
        boolean portraitCamera = BarcodePicker.canRunPortraitPicker();

        // The orientation is forced to landscape only when a portrait picker is not supported;
        // otherwise it is left unchanged.
        if (!portraitCamera) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        final BarcodePicker picker = new BarcodePicker(this, scanSettings);
        final EditText searchField = new EditText(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,  RelativeLayout.TRUE);
        searchField.setLayoutParams(layoutParams);
        searchField.setHint(R.string.enter_barcode_for_search);
        searchField.setHintTextColor(Color.GRAY);
        searchField.setTextColor(Color.WHITE);
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchField.setSingleLine(true);
        // The field becomes a child of the picker, which is the content view, so it floats over
        // the camera preview, centered horizontally.
        picker.addView(searchField);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // DONE matches the IME option set above. The trimmed text, possibly empty, becomes
                // the result, and returning true consumes the action.
                if(actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    Intent intent = new Intent();
                    intent.putExtra("RESULT", searchField.getText().toString().trim());
                    ScanditActivity.this.setResult(Activity.RESULT_OK, intent);
                    ScanditActivity.this.finish();
                    return true;
                }
                return false;
            }
        });

        setContentView(picker);
        // Stored only after setContentView; onPause, onResume, onBackPressed and the permission
        // callback all rely on this field.
        barcodePicker = picker;

        barcodePicker.setOnScanListener(this);
    }

    @Override
    public void onBackPressed() {
        barcodePicker.stopScanning();
        finish();
    }

    /**
     * Handles a barcode scan event
     */
    @Override
    public void didScan(ScanSession arg) {
        // Stays empty when no new codes were recognized, and an empty string is still returned as
        // the result.
        String resultText = "";
        for (Barcode symbol : arg.getNewlyRecognizedCodes()) {
            String data = symbol.getData();
            // Data longer than 30 characters is cut to its first 25 plus "[...]". For example, a
            // 40-character code becomes 30 characters, while a 30-character code stays whole.
            // Several codes are joined by blank lines.
            String singleLine = (data.length() > 30) ? data.substring(0, 25) + "[...]" : data;
            resultText = (resultText.length() > 0) ? resultText + "\n\n\n" + singleLine : singleLine;
        }

        // A new player is created for each scan; onDestroy stops and releases the one held in the
        // field.
        beepPlayer = MediaPlayer.create(this, R.raw.beep_scan);
        beepPlayer.start();

        Intent intent = new Intent();
        intent.putExtra("RESULT", resultText);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @TargetApi(23)
    private void requestCameraPermission() {
        // Request code 0 here is the value onRequestPermissionsResult checks for.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // request permission only if the user has not denied it before
            if (!permissionDenied) {
                requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
            }
        } else {
            barcodePicker.startScanning();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 0) {
            // An empty grantResults array, as from an interrupted request, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDenied = false;
                // only start the scanner if we are not paused
                if (!isPaused) {
                    barcodePicker.startScanning();
                }
            } else {
                permissionDenied = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
