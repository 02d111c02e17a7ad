/*
 * Stand-in of the Scandit barcode SDK (4.x API; the SDK is not served here, and a camera scanner is a
 * device's part that is not rebuilt): only the types and members the app calls. The picker shows no
 * camera; recognize(...) stands for the camera recognising a code and hands it to the listener.
 */
package com.scandit.recognition;

public class SymbologySettings {
    private boolean enabled;
    private short[] activeSymbolCounts;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setActiveSymbolCounts(short[] counts) {
        activeSymbolCounts = counts.clone();
    }

    /** True when no counts are set or the length is one of them. */
    public boolean acceptsLength(int length) {
        if (activeSymbolCounts == null) {
            return true;
        }
        for (short count : activeSymbolCounts) {
            if (count == length) {
                return true;
            }
        }
        return false;
    }
}
