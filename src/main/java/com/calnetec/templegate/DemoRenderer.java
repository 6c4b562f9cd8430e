/*
 * Forwards the GL thread's callbacks to the engine. A size change is stored in BaseActivity,
 * passed to nativeResize and posted to the activity's handler. Each frame is rendered unless
 * isFinish has been set; in that case the engine is shut down and the activity is finished
 * instead.
 */
package com.calnetec.templegate;

import android.opengl.GLSurfaceView;
import android.os.Message;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DemoRenderer implements GLSurfaceView.Renderer {

    // Set by the exit and repair dialogs: the next frame ends the game
    public boolean isFinish = false;
    private BaseActivity mActivity;

    public DemoRenderer(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        BaseActivity.w = width;
        BaseActivity.h = height;
        nativeResize(width, height);
        // Message 1 carries the width in arg1 and the height in arg2, so the activity's handler
        // can act on the new size on its own thread.
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = width;
        msg.arg2 = height;
        mActivity.getHandler().sendMessage(msg);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (isFinish) {
            // nativeDone runs before finish, and the return skips nativeRender, so nothing is
            // drawn after the engine is done.
            nativeDone();
            mActivity.finish();
            return;
        }
        nativeRender();
    }

    public static native void nativeResize(int width, int height);
    public static native void nativeRender();
    public static native void nativeDone();
    public static native String nativeGetWord(int id);
    public static native void nativeSendRecordData(byte[] data);
}
