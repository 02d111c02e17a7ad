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

public class ScanditActivity extends BaseActivity implements com.scandit.barcodepicker.b {

    private final int defaultMode         = 0;
    private boolean permissionDenied      = false;
    private com.scandit.barcodepicker.a barcodePicker;
    private MediaPlayer beepPlayer;
    private boolean     isPaused      = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setupScanner builds the picker.
        com.scandit.barcodepicker.h.a("YOUR_SCANDIT_APP_KEY");
        setupScanner();
    }

    @Override
    protected void onPause() {
        // barcodePicker is assigned only at the end of setupScanner, so setupScanner must stay in
        // onCreate before any lifecycle call reaches this.
        barcodePicker.a();

        if (beepPlayer != null) {
            beepPlayer.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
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
        // can call barcodePicker.b().
        isPaused = false;

        // From M on camera access is a runtime permission; below, it is granted at install and the
        // picker is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission();
        } else {
            barcodePicker.b();
        }

        super.onResume();
    }

    public void setupScanner() {
        // requestWindowFeature must run before setContentView, which happens at the end of this
        // method.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Create the scan settings
        com.scandit.barcodepicker.g scanSettings = com.scandit.barcodepicker.g.d();

        // Configure the supported symbologies
        int[] symbologies = {
                com.scandit.recognition.a.b,
                com.scandit.recognition.a.c,
                com.scandit.recognition.a.d,
                com.scandit.recognition.a.m,
                com.scandit.recognition.a.l,
                com.scandit.recognition.a.i,
                com.scandit.recognition.a.f,
                com.scandit.recognition.a.k,
                com.scandit.recognition.a.e,
        };

        // Every entry is enabled with the same call, so adding one to the array is enough to turn
        // it on.
        for (int symbology : symbologies) {
            scanSettings.a(symbology, true);
        }

        // Applies the values 7 through 20, fourteen in all, to the setting returned for
        // com.scandit.recognition.a.i, which is also in the enabled list.
        scanSettings.c(com.scandit.recognition.a.i)
                .a(new short[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});

        scanSettings.d(defaultMode);

        // Use landscape orientation if the picker cannot run in portrait
        boolean portraitCamera = com.scandit.barcodepicker.a.c();

        if (!portraitCamera) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The search field sits on top of the picker, centred horizontally.
        final com.scandit.barcodepicker.a picker = new com.scandit.barcodepicker.a(this, scanSettings);
        final EditText searchField = new EditText(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,  RelativeLayout.TRUE);
        searchField.setLayoutParams(layoutParams);
        searchField.setHint(R.string.enter_barcode_for_search);
        searchField.setHintTextColor(Color.GRAY);
        searchField.setTextColor(Color.WHITE);
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchField.setSingleLine(true);
        picker.addView(searchField);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions are tested first; the KeyEvent is consulted only when neither action
                // matches.
                if(actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    Intent intent = new Intent();
                    // Typed text is trimmed and returned under the same "RESULT" key as a scan, so
                    // the caller handles both alike.
                    intent.putExtra("RESULT", searchField.getText().toString().trim());
                    ScanditActivity.this.setResult(Activity.RESULT_OK, intent);
                    ScanditActivity.this.finish();
                    return true;
                }
                return false;
            }
        });

        setContentView(picker);
        barcodePicker = picker;

        barcodePicker.setOnScanListener(this);
    }

    @Override
    public void onBackPressed() {
        // Called before finish so the picker is left the same way as in onPause.
        barcodePicker.a();
        finish();
    }

    /**
     * Handles a barcode scan event
     */
    @Override
    public void a(com.scandit.barcodepicker.f arg) {
        String resultText = "";
        for (com.scandit.recognition.a symbol : arg.a()) {
            String data = symbol.f();
            // Long values are cut to 30 characters: a 40-character code becomes its first 25
            // characters plus "[...]". A code of exactly 30 stays whole.
            String singleLine = (data.length() > 30) ? data.substring(0, 25) + "[...]" : data;
            // Several codes are joined by three newlines; an empty list returns an empty string.
            resultText = (resultText.length() > 0) ? resultText + "\n\n\n" + singleLine : singleLine;
        }

        // The beep keeps playing after finish until onPause stops it; onDestroy releases the
        // player.
        beepPlayer = MediaPlayer.create(this, R.raw.beep_scan);
        beepPlayer.start();

        Intent intent = new Intent();
        intent.putExtra("RESULT", resultText);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @TargetApi(23)
    private void requestCameraPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // request permission only if the user has not denied it before
            if (!permissionDenied) {
                // Request code 0 must match the check in onRequestPermissionsResult. After a
                // denial, later onResume calls in this instance do not prompt again.
                requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
            }
        } else {
            barcodePicker.b();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 0) {
            // An empty grantResults, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDenied = false;
                // only start the scanner if we are not paused
                if (!isPaused) {
                    barcodePicker.b();
                }
            } else {
                permissionDenied = true;
            }
        } else {
            // Other request codes are not this activity's and go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
