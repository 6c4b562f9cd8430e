package com.daldavan.tgusa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnetec.templegate.Bridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The start: launches the game under Robolectric, which plays the device (mounted external storage
 * with room on it), and prints what the screen shows. Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(GameRun.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        device();
        MainActivity main = start().get();
        print(main.findViewById(android.R.id.content), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("dialog: " + shown.getTitle() + ": " + shown.getMessage());
        }
    }

    // The device: mounted external storage with 400 MB free, no resource path kept from another start
    static void device() {
        Bridge.defaultPath = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 102400, 102400, 102400);
    }

    static File resDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.daldavan.tgusa/files");
    }

    // Launches the game and waits until its resource thread has set the screen or opened a dialog
    static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (((ViewGroup) main.findViewById(android.R.id.content)).getChildCount() > 0
                    || dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return controller;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start");
    }

    // What the engine stand-in prints from here on, kept as well as printed
    static ByteArrayOutputStream engine() {
        final ByteArrayOutputStream kept = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                kept.write(b);
                out.write(b);
            }
        }, true));
        return kept;
    }

    private static void print(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
