/*
 * Fixed answers to the scanner's decoder settings: 1D, QR and matrix formats are decoded and a
 * beep plays, while vibration, the front light and image reversal stay off and nothing changes
 * them at runtime.
 */
package com.google.zxing.client.android;

/**
 * Fixed decoder preference values used by the embedded barcode scanner.
 */
final public class PreferenceSettings {
    
    static public boolean shouldDecode1d() { return true; }
    
    static public boolean shouldDecodeQR() { return true; }
    
    static public boolean shouldDecodeMatrix() { return true; }
    
    static public boolean shouldBeep() { return true; }
    
    static public boolean shouldVibrate() { return false; }
    
    static public boolean useFrontLight() { return false; }
    
    static public boolean shouldReverseImage() { return false; }
}
