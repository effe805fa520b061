/*
 * Checks small utilities: the two AppLog switches, the file-encryption helpers and the wake-lock
 * wrapper. setUp clears Robolectric's captured log so each test counts only its own entries.
 */
package com.apptracker.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.util.Log;

import com.apptracker.android.Heard;
import com.apptracker.android.re.AppWakeLock;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppUtilitiesTest {

    @Before
    public void setUp() throws Exception {
        Heard.resetSdk();
        ShadowLog.clear();
    }

    private static List<String> logged(String tag) {
        // Formats each entry as priority and message, e.g. "5 sdk: on" for a warning, so lists
        // compare directly.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.type + " " + log.msg).collect(Collectors.toList());
    }

    @Test
    public void logIsSwitchable() {
        // Before enableLog these three calls print nothing, as the single entry asserted for tag
        // "t" shows.
        AppLog.d("t", "off");
        AppLog.e("t", "off");
        AppLog.printStackTrace("t", new Exception("off"));
        AppLog.enableLog(true);
        // The prefix applies to the developer log only; the user log's "on" below is written
        // without it under the "AppTracker" tag.
        AppLog.setPreText("sdk: ");
        AppLog.w("t", "on");
        AppLog.enableUserLog(false);
        // The user log has its own switch, independent of enableLog.
        AppLog.ui("off");
        AppLog.enableUserLog(true);
        AppLog.ue("on");

        assertEquals(Arrays.asList(Log.WARN + " sdk: on"), logged("t"));
        assertEquals(Arrays.asList(Log.ERROR + " on"), logged("AppTracker"));
    }

    @Test
    public void fileEncryptionFailsOnItsHiddenAlgorithmName() {
        // the key generator's algorithm is hidden (blank)
        assertThrows(NoSuchAlgorithmException.class, () -> AppFileEncryption.encrypt("key", "text"));
        // decrypt fails the same way, so neither direction produces output here.
        assertThrows(NoSuchAlgorithmException.class, () -> AppFileEncryption.decrypt("key", "00ff"));
    }

    @Test
    public void wakeLockIsNeverHeldUnderItsHiddenServiceName() {
        AppWakeLock.acquire(RuntimeEnvironment.getApplication());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        AppWakeLock.release();
        // Releasing twice with no lock held must not throw.
        AppWakeLock.release();
    }
}
