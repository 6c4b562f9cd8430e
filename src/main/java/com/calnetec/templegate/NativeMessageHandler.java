package com.calnetec.templegate;

/**
 * Takes the engine's numbered messages (through DemoGLSurfaceView.onNativeMessage); the game's own
 * handler extends it and runs this base handling first.
 */
public class NativeMessageHandler {

    public static final int MESSAGE_EXIT_GAME = 0;

    public void handleMessage(int messageID, String[] paramArray, BaseActivity main) {
        if (messageID == MESSAGE_EXIT_GAME) {
            main.getHandlerDialog().sendEmptyMessage(0);
        }
    }
}
