/*
 * Tests MainActivity end to end under Robolectric, using GameRun's helpers. Each test resets the
 * device and starts capturing printed output, starts the game, and then checks the files written,
 * the dialogs shown, the views laid out and the lines the engine prints in the form "engine: call
 * args". The engine's calls are known only from that printed text, so many checks read engineSaid,
 * often after engine.reset so that one step is looked at alone. State that outlives a test
 * (Bridge.defaultPath, BaseActivity.isShowInput and System.out) is reset in setUp and tearDown.
 */
package com.daldavan.tgusa;

import static com.daldavan.tgusa.GameRun.device;
import static com.daldavan.tgusa.GameRun.engine;
import static com.daldavan.tgusa.GameRun.resDir;
import static com.daldavan.tgusa.GameRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;

import com.calnetec.templegate.AudioRecorder;
import com.calnetec.templegate.BaseActivity;
import com.calnetec.templegate.Bridge;
import com.calnetec.templegate.DemoGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

/** The start, the engine's side and the services the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Holds the real System.out, because engine() replaces it and tearDown puts it back.
     */
    private final PrintStream out = System.out;
    private ByteArrayOutputStream engine;

    @Before
    public void setUp() {
        device();
        // This field is static, so a text input left open by one test would otherwise carry into
        // the next.
        BaseActivity.isShowInput = false;
        engine = engine();
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    private String engineSaid() throws Exception {
        // Returns everything printed since setUp or since the last engine.reset.
        return engine.toString("UTF-8");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HashMap<String, String> userProp() {
        HashMap<String, String> up = new HashMap<String, String>();
        // Reads the user.prop the game keeps in the resource dir; its initmask entry counts
        // starts.
        Bridge.loadProperties(new File(resDir(), "user.prop").getPath(), up);
        return up;
    }

    private static long progressDialogs() {
        // Counts the ProgressDialogs among all dialogs ShadowDialog has recorded as shown, so a
        // second start that extracts nothing leaves the count at 1.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    @Test
    public void firstStartExtractsLoadsAndShowsTheGame_secondSkipsExtraction() throws Exception {
        MainActivity main = start().get();
        // The assets land in the resource dir, and the engine library is also copied into the
        // app's files dir.
        assertTrue(new File(resDir(), "words.txt").exists());
        assertTrue(new File(resDir(), "fonts/wqymhei.ttc").length() > 1000000);
        assertTrue(new File(resDir(), "libs/libtemplegatecpp.so").exists());
        assertTrue(new File(main.getFilesDir(), "libtemplegatecpp.so").length() > 0);
        assertTrue(engineSaid().contains("engine: nativeSetString path templegate"));
        assertTrue(engineSaid().contains("engine: nativeSetString wifi false"));
        // A single progress dialog covers the extraction and is already closed by the time the
        // game shows.
        assertEquals(1, progressDialogs());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        // After the first start, initmask is 1.
        assertEquals("1", userProp().get("initmask"));
        // The content holds one AbsoluteLayout with the GL view, the text field and its button, in
        // that order.
        AbsoluteLayout layout = (AbsoluteLayout) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(main.mGLView, layout.getChildAt(0));
        assertEquals(main.editText, layout.getChildAt(1));
        assertEquals(main.button, layout.getChildAt(2));
        assertEquals(msgpush.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // A level of 40 on a scale of 80 reaches the engine as 50, the percentage.
        main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 80));
        idle();
        assertTrue(engineSaid().contains("engine: nativeSetString batteryLevel 50"));

        // This file is removed after the first start to tell whether the second start extracts
        // again.
        new File(resDir(), "equipBindInfo.datx").delete();
        // a new process: the loaded engine is not rewritten under the old one
        new File(main.getFilesDir(), "libtemplegatecpp.so").renameTo(new File(main.getFilesDir(), "old.so"));
        start();
        // The file is not restored and no new progress dialog appears: resources already in place
        // are not extracted again, while initmask goes up to 2.
        assertFalse(new File(resDir(), "equipBindInfo.datx").exists());
        assertEquals(1, progressDialogs());
        assertEquals("2", userProp().get("initmask"));
    }

    @Test
    public void noSdCardRefusesToStart() throws Exception {
        // With no mounted external storage, the game stops at a dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        assertEquals("SD卡检测失败，请检查SD卡是否加载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void underThreeHundredMegabytesRefusesAFirstStartUnlessTheSecondStorageHasThem() throws Exception {
        // SECONDARY_STORAGE names the second storage the game may use instead.
        File second = new File(System.getenv("SECONDARY_STORAGE"));
        // 51200 blocks is half of device()'s 102400, which bridgeServices checks as 400 MB, so
        // each storage has 200 MB, under the 300 MB a first start needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 51200, 51200, 51200);
        ShadowStatFs.registerStats(second, 51200, 51200, 51200);
        start();
        assertEquals("SD卡剩余空间不足300m，当前剩余空间：200m", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Once the second storage has 400 MB, the game puts its resources under
        // templegate/templegate there.
        ShadowStatFs.registerStats(second, 102400, 102400, 102400);
        start();
        assertTrue(new File(second, "templegate/templegate/words.txt").exists());
    }

    @Test
    public void missingFontOrBrokenResourcesFailTheResourceCheck() throws Exception {
        // an earlier start's resources, the font lost
        resDir().mkdirs();
        // An empty words.txt, a download.prop copied from the download0.prop asset and isGameFir
        // set to false make this look like a later start with the font missing.
        Bridge.writeToFile(new File(resDir(), "words.txt").getPath(), new byte[0]);
        byte version[] = new byte[64];
        int len = RuntimeEnvironment.getApplication().getAssets().open("download0.prop").read(version);
        Bridge.writeToFile(new File(resDir(), "download.prop").getPath(), java.util.Arrays.copyOf(version, len));
        RuntimeEnvironment.getApplication().getSharedPreferences("share", 0).edit().putBoolean("isGameFir", false).commit();
        start();
        // No extraction is attempted; the check fails, reports an error, and words.txt is deleted.
        assertEquals(0, progressDialogs());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("资源准备异常"));
        assertFalse(new File(resDir(), "words.txt").exists());

        // a folder where game0.prop is read: the resources fail, and the engine is not loaded
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A directory stands in the place where game0.prop is read.
        new File(resDir(), "game0.prop").mkdirs();
        MainActivity main = start().get();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("资源准备异常"));
        // Cleared so that only this key press is checked; with the engine not loaded, the key must
        // not be forwarded.
        engine.reset();
        main.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(engineSaid().contains("nativeKeyDown"));
    }

    @Test
    public void initmaskOverflowOffersRepairWhoseOkClearsTheResources() throws Exception {
        resDir().mkdirs();
        // initmask is set to Integer.MAX_VALUE, which the next start's increment would overflow,
        // and this brings up the repair question.
        Bridge.writeToFile(new File(resDir(), "user.prop").getPath(), ("initmask=" + Integer.MAX_VALUE + "\r\n").getBytes());
        MainActivity main = start().get();
        AlertDialog repair = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("程序发现多次启动异常，是否进行了修复操作", shadowOf(repair).getMessage());
        // Pressing OK deletes the resources and sets isFinish, and the content is left with one
        // child.
        repair.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(resDir(), "words.txt").exists());
        assertFalse(new File(resDir(), "fonts/wqymhei.ttc").exists());
        assertTrue(main.mGLView.mRenderer.isFinish);
        assertEquals(1, ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void textInputShowsAndHandsTheTextToTheEngine() throws Exception {
        MainActivity main = start().get();
        // There are three ways to close the input: the keyboard's done action, Enter and the
        // button. Each must hide both views and send the typed text.
        Runnable done = () -> main.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Runnable enter = () -> main.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Runnable button = () -> main.button.performClick();
        for (Runnable close : new Runnable[] {done, enter, button}) {
            // Type 2 is InputType.TYPE_CLASS_NUMBER and 8 is the length limit, so "abc" shows in a
            // number field that takes at most 8 characters.
            Bridge.showInput("abc", 2, 8);
            idle();
            assertEquals(View.VISIBLE, main.editText.getVisibility());
            assertEquals("abc", main.editText.getText().toString());
            assertEquals(InputType.TYPE_CLASS_NUMBER, main.editText.getInputType());
            assertEquals(8, ((InputFilter.LengthFilter) main.editText.getFilters()[0]).getMax());
            assertEquals(View.VISIBLE, main.button.getVisibility());
            assertEquals("确定", main.button.getText().toString());
            // The engine must receive the edited text, not the text first shown.
            main.editText.setText("xyz");
            engine.reset();
            close.run();
            idle();
            assertEquals(View.INVISIBLE, main.editText.getVisibility());
            assertEquals(View.INVISIBLE, main.button.getVisibility());
            assertTrue(engineSaid().contains("engine: nativeSetInputString xyz"));
        }
    }

    @Test
    public void surfaceChangeMovesTheTextInput() throws Exception {
        MainActivity main = start().get();
        // Called directly without GL, as the render thread would call it; idle then lets the
        // posted size message run.
        main.mGLView.mRenderer.onSurfaceChanged(null, 1280, 720);
        idle();
        assertEquals(1280, BaseActivity.w);
        // For a 1280-wide surface, the field sits at 330 and the button at 950, which is 1280
        // minus 330.
        assertEquals(330, ((AbsoluteLayout.LayoutParams) main.editText.getLayoutParams()).x);
        assertEquals(950, ((AbsoluteLayout.LayoutParams) main.button.getLayoutParams()).x);
        assertTrue(engineSaid().contains("engine: nativeResize 1280 720"));
    }

    @Test
    public void keyMapping() {
        // Each pair is an Android key code and the code encodeKey gives for it with no meta keys;
        // 4 (back) and 66 (enter) pass through unchanged.
        int[][] pairs = {{19, 38}, {20, 40}, {21, 37}, {22, 39}, {23, 48}, {29, 48}, {99, 49}, {8, 49}, {51, 49},
                {100, 50}, {9, 50}, {47, 50}, {102, 53}, {12, 53}, {45, 53}, {103, 52}, {11, 52}, {32, 52},
                {10, 51}, {33, 51}, {109, 54}, {4, 4}, {66, 66}};
        for (int[] pair : pairs) {
            assertEquals("key " + pair[0], pair[1], BaseActivity.encodeKey(pair[0], 0));
        }
        // Back with Alt held is encoded as 51 rather than 4.
        assertEquals(51, BaseActivity.encodeKey(KeyEvent.KEYCODE_BACK, KeyEvent.META_ALT_ON));
    }

    @Test
    public void keysRockerPauseAndResumeReachTheEngine() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // Back is consumed and reaches the engine as key 4.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        main.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        main.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // The engine is expected to get nativeKeyRock 3 4 from the two calls with 5, and nothing
        // with 9 from the call with 6.
        main.onRockerChanged(5, 0, 3);
        main.onRockerChanged(5, 2, 4);
        main.onRockerChanged(6, 0, 9);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Pausing releases the wake lock and tells the engine; resuming takes a new lock, which is
        // held afterwards.
        controller.pause().resume();
        assertFalse(lock.isHeld());
        String said = engineSaid();
        assertTrue(said.contains("engine: nativeKeyDown 4"));
        assertTrue(said.contains("engine: nativeKeyDown 38"));
        assertTrue(said.contains("engine: nativeKeyUp 37"));
        assertTrue(said.contains("engine: nativeKeyRock 3 4"));
        assertFalse(said.contains("nativeKeyRock 9"));
        assertTrue(said.contains("engine: nativePause"));
        assertTrue(said.contains("engine: nativeResume"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void exitDialogOkEndsTheGameOnTheNextFrame() throws Exception {
        MainActivity main = start().get();
        // Message 0 is MESSAGE_EXIT_GAME, which NativeMessageHandler turns into the exit dialog.
        DemoGLSurfaceView.onNativeMessage(0, new String[] {"0"});
        idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出游戏吗？", shadowOf(exit).getMessage());
        assertEquals("退出游戏", shadowOf(exit).getTitle());
        assertEquals("取消", exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Cancel leaves isFinish false, so the game keeps running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.mGLView.mRenderer.isFinish);
        DemoGLSurfaceView.onNativeMessage(0, new String[] {"0"});
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.mGLView.mRenderer.isFinish);
        // The next frame, called by hand, calls nativeDone and finishes the activity.
        main.mGLView.mRenderer.onDrawFrame(null);
        assertTrue(main.isFinishing());
        assertTrue(engineSaid().contains("engine: nativeDone"));
    }

    @Test
    public void bridgeServices() throws Exception {
        MainActivity main = start().get();
        String path = Bridge.getResPath(BaseActivity.RES_PATH_NAME);
        // Both paths end with a separator, so file names are appended to them directly.
        assertEquals(resDir().getPath() + File.separator, path);
        assertEquals(main.getFilesDir().getPath() + File.separator, Bridge.getDataPath(main));

        HashMap<String, String> prop = new HashMap<String, String>();
        // A value that holds "=" and an empty value must both survive a save and a load.
        prop.put("a", "1=2");
        prop.put("b", "");
        Bridge.saveProperties(path + "x/t.prop", prop);
        HashMap<String, String> read = new HashMap<String, String>();
        Bridge.loadProperties(path + "x/t.prop", read);
        assertEquals(prop, read);
        read.clear();
        // The byte form reads lines separated by "\n".
        Bridge.loadProperties("c=3\nd=4".getBytes(), read);
        assertEquals("4", read.get("d"));
        // A missing file reads as null.
        assertEquals(null, Bridge.readFromFile(path + "none"));

        assertEquals("020000000000", Bridge.getLocalMacAddress(main));
        assertTrue(Bridge.getUID(main).matches("[0-9A-F]{32}"));
        assertFalse(Bridge.isWifiConnected(main));
        // The 102400 blocks registered in device() are reported as 400 MB.
        assertEquals(400, Bridge.getAvailaleSize());

        // showMessage shows a toast once the main looper runs.
        Bridge.showMessage("hello");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // downloaded APKs: the same version as the game's (1), then a newer one
        String apk = path + "update.apk";
        PackageInfo info = new PackageInfo();
        info.versionCode = 1;
        shadowOf(main.getPackageManager()).setPackageArchiveInfo(apk, info);
        // An APK with the game's own version starts nothing; a higher version starts an install of
        // the file.
        Bridge.updateAPK(apk);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        info.versionCode = 2;
        Bridge.updateAPK(apk);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apk, install.getDataString());
    }

    @Test
    public void recordingsReachTheEngine() throws Exception {
        start();
        AudioRecorder recorder = new AudioRecorder();
        recorder.start();
        // the device's recorder writes the file
        Bridge.writeToFile(Bridge.getResPath(BaseActivity.RES_PATH_NAME) + "temp.amr", new byte[] {1, 2, 3, 4, 5});
        recorder.stop();
        assertTrue(engineSaid().contains("engine: nativeSendRecordData 5"));

        // a microphone that fills the buffer every 5 seconds: 5 reads in the 20 seconds record takes
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                return size;
            }
        });
        recorder.record();
        // size is one buffer of 16-bit mono sound at 8000 Hz. The 5 reads in 20 seconds should
        // reach the engine as one nativeSendRecordData of 5 buffers.
        int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        assertTrue(engineSaid().contains("engine: nativeSendRecordData " + 5 * size));

        // stop() ends a recording after the read under way
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                recorder.stop();
            } catch (Exception e) {
            }
        }).start();
        long begun = System.currentTimeMillis();
        recorder.record();
        // The recording must end well before the 20 seconds a full recording takes.
        assertTrue(System.currentTimeMillis() - begun < 10000);
        // Exactly one buffer is sent, from the read under way when stop came. The line end after
        // it keeps a longer number from matching.
        assertTrue(engineSaid().contains("engine: nativeSendRecordData " + size + System.lineSeparator()));
    }
}
