/*
 * Exercises the msgpush service directly and checks that the token listener is declared and can
 * run. The thread test finds MessageThread instances by scanning live threads. A second start must
 * end the first thread and leave a new one running. The sleep-time test branches on the current
 * hour.
 */
package com.daldavan.tgusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;

/** The push service and the token listener. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void pushServiceRunsOneMessageThread() throws Exception {
        msgpush push = Robolectric.setupService(msgpush.class);
        push.onStartCommand(new Intent(), 0, 1);
        msgpush.MessageThread first = running(null);
        push.onStartCommand(new Intent(), 0, 2);
        msgpush.MessageThread second = running(first);
        // Waits up to 5 s for the first thread to end; the second is then stopped through
        // isrunning and joined.
        first.join(5000);
        assertFalse(first.isAlive());
        assertTrue(second.isAlive());
        second.isrunning = false;
        second.join();
    }

    private static msgpush.MessageThread running(Thread other) {
        // Returns the first live MessageThread other than the one given, or null if there is none.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof msgpush.MessageThread && t != other && t.isAlive()) {
                return (msgpush.MessageThread) t;
            }
        }
        return null;
    }

    @Test
    public void sleepTimeAimsAtSixToTwentyOneOClock() {
        msgpush push = Robolectric.setupService(msgpush.class);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        long first = push.getSleepTime();
        long second = push.getSleepTime();
        if (hour >= 6 && hour <= 21) {
            // At hour 10 the first sleep is under 11 h; at hour 21 the max turns 0 into 1 h.
            assertTrue(first < Math.max(21 - hour, 1) * HOUR);
            assertEquals(24 * HOUR, second);
        } else {
            // Hour 3 gives 3 h; hour 23 gives 24 - 23 + 6 = 7 h.
            long toSix = (hour < 6 ? 6 - hour : 24 - hour + 6) * HOUR;
            assertTrue(first >= toSix && first <= 24 * HOUR);
            assertTrue(second >= toSix && second <= 24 * HOUR);
        }
    }

    @Test
    public void notifyFlagAndPackagePath() {
        msgpush push = Robolectric.setupService(msgpush.class);
        assertTrue(push.isAllowNotify());
        // commit writes synchronously, so the next read sees false.
        push.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isAlowMessage", false).commit();
        assertFalse(push.isAllowNotify());
        assertEquals("", push.getPackagePath("x"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(GameRun.resDir().getPath() + "/", push.getPackagePath("x"));
    }

    @Test
    public void tokenListenerIsRegisteredAndRuns() {
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage("com.daldavan.tgusa");
        // The action, limited to this package, must resolve to MyInstanceIDListenerService;
        // starting it runs onTokenRefresh.
        assertEquals(MyInstanceIDListenerService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        Robolectric.buildService(MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
    }
}
