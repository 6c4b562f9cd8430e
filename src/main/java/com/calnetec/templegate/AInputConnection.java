/*
 * Declares a native entry point that hands entered text to native code.
 */
package com.calnetec.templegate;

public class AInputConnection {
    public static native void nativeSetInputString(String text);
}
