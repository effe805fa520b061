/*
 * Tests AppModuleCache directly, with no server. One test checks unzipping: entries land inside
 * the target folder, an entry that climbs out with ../ fails the whole unzip, and a missing
 * archive gives false. The other checks that an ad is neither saved nor found under the file name
 * the cache builds for it, and that cleanup leaves that file alone. Zips are built on the fly in a
 * temporary folder that JUnit deletes after each test.
 */
package com.apptracker.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppModuleCacheTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** a zip of the given names and contents, in pairs */
    private File zip(String name, String... entries) throws Exception {
        File file = temp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name and content pairs, so their count must be even; an odd count
            // reads past the array's end.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    @Test
    public void unzipKeepsEntriesInsideTheFolder() throws Exception {
        File out = temp.newFolder("out");
        // The nested entry sub/b.txt is written with its folder created.
        assertTrue(AppModuleCache.unzipToPath(zip("good.zip", "a.txt", "A", "sub/b.txt", "B").getPath(), out.getPath()));
        assertEquals("B", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath()), "UTF-8"));

        File inner = temp.newFolder("inner");
        // ../evil.txt would resolve beside inner, in the temp root; the unzip must fail and leave
        // no file there.
        assertFalse(AppModuleCache.unzipToPath(zip("evil.zip", "ok.txt", "1", "../evil.txt", "E").getPath(), inner.getPath()));
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
        // A zip name that doesn't exist in the folder gives false rather than throwing.
        assertFalse(AppModuleCache.unpackZip(out.getPath(), "missing.zip"));
    }

    @Test
    public void cacheKeepsNoAdUnderItsHiddenNames() throws Exception {
        AppModuleCache.init(RuntimeEnvironment.getApplication());
        AppAd ad = AppAd.createWithJsonData(new JSONObject(
                "{\"positionX\":0,\"positionY\":0,\"fullScreen\":1,\"closeTrackingUrls\":[],\"clickTrackingUrls\":[]}"));
        // The timestamp takes part in the ad's file name, so it is fixed here to make that name
        // predictable.
        ad.setTimeStamp(1000);
        // For the ad file type the name is the placement followed by the timestamp, here p with
        // 1000.
        File file = AppModuleCache.getFileName("p", ad, AppModuleCache.FILE_TYPE_AD);
        assertEquals("p1000", file.getName());
        // the cipher's name is hidden (blank): the ad is not saved
        assertFalse(AppModuleCache.saveEncryptedAd(file, ad));
        // A failed save must also leave no partial file behind.
        assertFalse(file.exists());

        // names split on the blank delimiter into single characters: no file, fresh or long expired, is ever matched
        Files.write(file.toPath(), new byte[]{1});
        // Even with a file now at the ad's own path, the lookup finds nothing, so existence alone
        // never matches.
        assertNull(AppModuleCache.getAvailableAdFromCache("p"));
        // Modified time 0 makes the file as old as it can be, so any age check would count it as
        // expired.
        file.setLastModified(0);
        assertNull(AppModuleCache.getAvailableAdFromCache("p"));
        AppModuleCache.deleteInvalidVideos();
        // Cleanup leaves the file, so it treats it as no video of its own either.
        assertTrue(file.exists());
    }
}
