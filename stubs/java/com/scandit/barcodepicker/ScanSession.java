/*
 * Stand-in of the Scandit barcode SDK (4.x API; the SDK is not served here, and a camera scanner is a
 * device's part that is not rebuilt): only the types and members the app calls. The picker shows no
 * camera; recognize(...) stands for the camera recognising a code and hands it to the listener.
 */
package com.scandit.barcodepicker;

import com.scandit.recognition.Barcode;

import java.util.ArrayList;
import java.util.List;

public class ScanSession {
    private final List<Barcode> newlyRecognized;

    ScanSession(List<Barcode> newlyRecognized) {
        this.newlyRecognized = new ArrayList<>(newlyRecognized);
    }

    public List<Barcode> getNewlyRecognizedCodes() {
        return newlyRecognized;
    }
}
