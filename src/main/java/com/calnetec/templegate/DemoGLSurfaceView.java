/*
 * Provides the game's GL view. It installs a DemoRenderer, hands each engine message and the
 * activity to a NativeMessageHandler, and posts toasts to the UI thread. setNativeString keeps
 * strings for the engine in a static map, and uploadNativeString replays them in one pass; after
 * that, each new string goes straight to nativeSetString. The activity and handler are static
 * fields that the constructor sets, so a view must be built before any engine message arrives.
 */
package com.calnetec.templegate;

import android.opengl.GLSurfaceView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

public class DemoGLSurfaceView extends GLSurfaceView {

    public DemoRenderer mRenderer;
    /**
     * These are static and each new view overwrites them, so messages always reach the activity
     * and handler of the most recently built view.
     */
    static BaseActivity mActivity;
    static NativeMessageHandler mMessageHandler;
    // Strings for the engine, kept until it is loaded; once uploaded, a new one reaches it at once
    private static final Map<String, String> nativeStrings = new LinkedHashMap<String, String>();
    private static boolean isUploaded = false;

    public DemoGLSurfaceView(BaseActivity activity, NativeMessageHandler messageHandler) {
        super(activity);
        mActivity = activity;
        mMessageHandler = messageHandler;
        mRenderer = new DemoRenderer(activity);
        setRenderer(mRenderer);
    }

    // The engine sends each of its numbered messages here; parameters start at index 1
    public static void onNativeMessage(int messageID, String[] paramArray) {
        mMessageHandler.handleMessage(messageID, paramArray, mActivity);
    }

    public void showMessage(final String message) {
        // The toast is posted to the UI thread so that the render thread can call this method as
        // well.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * This method and uploadNativeString share one lock, so a string set during an upload either
     * is in the map before the replay or is sent directly after it.
     */
    public static synchronized void setNativeString(String key, String value) {
        // A key set twice keeps its latest value but stays in its first place in the order the
        // upload replays.
        nativeStrings.put(key, value);
        if (isUploaded) {
            nativeSetString(key, value);
        }
    }

    public static synchronized void uploadNativeString() {
        for (Map.Entry<String, String> en : nativeStrings.entrySet()) {
            nativeSetString(en.getKey(), en.getValue());
        }
        // The flag is set only after the loop, and a second call sends every kept string again.
        isUploaded = true;
    }

    public static native void nativeSetString(String key, String value);
    public static native void nativePause();
    public static native void nativeResume();
    public static native void nativeKeyDown(int keyCode);
    public static native void nativeKeyUp(int keyCode);
    public static native void nativeKeyRock(int x, int y);
}
