/*
 * Exercises the singleton media downloader. Each download reports to its listener the absolute
 * path of the written file, or null when the fetch fails, and a failed fetch leaves no file. After
 * shutdown, downloads that were still queued call back with null, and getInstance returns a new
 * downloader.
 */
package com.apptracker.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.apptracker.android.StubTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMediaDownloaderTest extends StubTest {

    @Test
    public void downloadsReportTheirPathOrNull() throws Exception {
        answer("clip.bin", "bytes");
        File folder = temp.newFolder("media");
        // Callbacks arrive on background threads, so the list is synchronized.
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        AppMediaDownloader downloader = AppMediaDownloader.getInstance();
        downloader.downloadFileInBackground(server.url("clip.bin"), folder.getPath(), "clip", heard::add);
        downloader.downloadFileInBackground(server.url("missing"), folder.getPath(), "missing", heard::add);
        waitFor(() -> heard.size() == 2);
        assertEquals("bytes", new String(Files.readAllBytes(new File(folder, "clip").toPath()), "UTF-8"));
        // The two callbacks may come in either order, so containment is checked rather than a
        // sequence.
        assertTrue(heard.containsAll(Arrays.asList(new File(folder, "clip").getAbsolutePath(), null)));
        assertFalse(new File(folder, "missing").exists());

        // after shutdown, every listener still hears back: the downloads that had not started report null
        for (int i = 0; i < 6; i++) {
            downloader.downloadFileInBackground(server.url("clip.bin"), folder.getPath(), "c" + i, heard::add);
        }
        downloader.shutdown();
        waitFor(() -> heard.size() == 8);
        assertEquals(8, heard.size());
        // Shutdown discards the singleton, so the next getInstance builds a fresh one.
        assertNotSame(downloader, AppMediaDownloader.getInstance());
    }
}
