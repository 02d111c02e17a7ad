/*
 * Stand-in of the Scandit barcode SDK (4.x API; the SDK is not served here, and a camera scanner is a
 * device's part that is not rebuilt): only the types and members the app calls. The picker shows no
 * camera; recognize(...) stands for the camera recognising a code and hands it to the listener.
 */
package com.scandit.barcodepicker;

import com.scandit.recognition.SymbologySettings;

import java.util.HashMap;
import java.util.Map;

public class ScanSettings {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private final Map<Integer, SymbologySettings> symbologies = new HashMap<>();
    private int cameraFacing = CAMERA_FACING_BACK;

    private ScanSettings() {
    }

    public static ScanSettings create() {
        return new ScanSettings();
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        getSymbologySettings(symbology).setEnabled(enabled);
    }

    public boolean isSymbologyEnabled(int symbology) {
        SymbologySettings settings = symbologies.get(symbology);
        return settings != null && settings.isEnabled();
    }

    public SymbologySettings getSymbologySettings(int symbology) {
        SymbologySettings settings = symbologies.get(symbology);
        if (settings == null) {
            settings = new SymbologySettings();
            symbologies.put(symbology, settings);
        }
        return settings;
    }

    public void setCameraFacingPreference(int facing) {
        // Only stored and never read here, whereas the SDK chooses the front or back camera from
        // it.
        cameraFacing = facing;
    }
}
