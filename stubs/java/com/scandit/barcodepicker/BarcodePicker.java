/*
 * Stand-in of the Scandit barcode SDK (4.x API; the SDK is not served here, and a camera scanner is a
 * device's part that is not rebuilt): only the types and members the app calls. The picker shows no
 * camera; recognize(...) stands for the camera recognising a code and hands it to the listener.
 */
package com.scandit.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

import com.scandit.recognition.Barcode;

import java.util.Collections;

public class BarcodePicker extends RelativeLayout {
    private final ScanSettings settings;
    private OnScanListener listener;
    private boolean scanning;

    public BarcodePicker(Context context, ScanSettings settings) {
        super(context);
        this.settings = settings;
    }

    /** Whether the camera feed can be shown in portrait; the stand-in has no feed to rotate. */
    public static boolean canRunPortraitPicker() {
        return true;
    }

    public void setOnScanListener(OnScanListener listener) {
        this.listener = listener;
    }

    public void startScanning() {
        // Only sets the flag that recognize checks; the SDK's call starts the camera and
        // recognition.
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }

    /**
     * The camera's part: a code of this symbology and data is in front of the camera. While
     * scanning and when the symbology is enabled (and, where counts are set, the length is one of
     * them), the listener gets it; returns whether it did.
     */
    public boolean recognize(int symbology, String data) {
        if (!scanning || listener == null || !settings.isSymbologyEnabled(symbology)
                || !settings.getSymbologySettings(symbology).acceptsLength(data.length())) {
            return false;
        }
        // Delivered on the calling thread; the SDK calls didScan from its own recognition thread.
        listener.didScan(new ScanSession(Collections.singletonList(new Barcode(symbology, data))));
        return true;
    }
}
