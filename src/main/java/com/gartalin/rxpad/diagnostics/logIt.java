/*
 * Forwards each message to android.util.Log at the level its method names, always under the tag
 * "rxpad". diagnostics.DispException calls Error with the caller name.
 */
package com.gartalin.rxpad.diagnostics;

import android.util.Log;

/**
 * Provides a thin wrapper around android.util.Log functionality.
 */
public final class logIt
{
    public static final String TAG = "rxpad";

    public static final void Verbose(String message)
    {
        Log.v(TAG, message);
    }

    public static final void Debug(String message)
    {
        Log.d(TAG, message);
    }

    public static final void Info(String message)
    {
        Log.i(TAG, message);
    }

    public static final void Warn(String message)
    {
        Log.w(TAG, message);
    }

    public static final void Error(String message)
    {
        Log.e(TAG, message);
    }

    public static final void Error(String message, Throwable throwable)
    {
        Log.e(TAG, message, throwable);
    }

}
