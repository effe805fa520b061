package com.apptracker.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServerStub;

import com.apptracker.android.util.AppConstants;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the ad server's stand-in on a folder of answers and points the SDK at it.
 */
public abstract class StubTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected AdServerStub server;
    protected File answers;

    @Before
    public void startServer() throws Exception {
        answers = temp.newFolder("answers");
        server = new AdServerStub(answers);
        AppConstants.DOMAINS[0] = server.domain();
        // the second domain refuses, so no request ever leaves this machine
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppConstants.DOMAINS[1] = "localhost:" + closed.getLocalPort() + "/";
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void answer(String name, String content) throws Exception {
        Files.write(new File(answers, name).toPath(), content.getBytes("UTF-8"));
    }

    /** runs the main looper until the condition holds, for five seconds at most */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
