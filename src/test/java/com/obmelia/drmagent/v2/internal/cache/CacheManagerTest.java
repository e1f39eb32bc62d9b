/*
 * Runs the static CacheManager against its own directory inside a JUnit temporary folder, which is
 * cleared before every test so no entries carry over. The tests store media entries under keys
 * built from a content URL, read them back, and check the download markers and deletion. They
 * store content info whose parts point at those keys, and they check what survives when only the
 * files are left. They also check that damaged files and the in-memory mode release a key on load
 * or delete. CacheManager's settings are static fields, so a test that changes one sets it back.
 */
package com.obmelia.drmagent.v2.internal.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.AudioTrackInfo;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.MediaPart;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.MediaTarget;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.VideoTrackInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheManagerTest {

    private static final String CONTENT = "http://127.0.0.1/movie/master.m3u8";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // cacheDir and inMemory are static, so they are set before clearCache runs; otherwise
        // entries or a mode left by an earlier test would leak into this one.
        CacheManager.cacheDir = new File(tmp.getRoot(), "cache").getPath();
        CacheManager.inMemory = false;
        CacheManager.clearCache();
    }

    @Test
    public void storesLoadsMarksAndDeletesItems() throws Exception {
        String key = CacheManager.buildCacheKey(CONTENT, "seg0.ts", null);
        byte[] data = "segment zero".getBytes("UTF-8");
        CacheManager.storeItem(CacheManager.createMediaContent(key, "video/mp2t", data.length, data));
        assertTrue(CacheManager.isCached(key));
        CacheEntry entry = CacheManager.loadMediaContent(key);
        assertEquals("video/mp2t", entry.contentType);
        assertArrayEquals(data, entry.getData());

        String streamed = CacheManager.buildCacheKey(CONTENT, "seg1.ts", null);
        // Only the last byte of the 50000 is non-zero, so a read that is cut short or filled with
        // zeros fails the comparison.
        byte[] big = new byte[50000];
        big[49999] = 7;
        // A length of -1 and no data mean the body comes only from the stream, with its size not
        // known in advance.
        CacheManager.storeStream(CacheManager.createMediaContent(streamed, "video/mp2t", -1, null),
                new ByteArrayInputStream(big), -1);
        assertArrayEquals(big, CacheManager.loadMediaContent(streamed).getData());
        // The stored size is asserted to be larger than the payload, so it counts more than the
        // data bytes alone.
        assertTrue(CacheManager.calculateSize(streamed) > big.length);

        // The first call claims the key and returns true, and a second call while it is claimed
        // returns false, so only one caller starts fetching a key.
        assertTrue(CacheManager.markDownloadStarted(key));
        assertFalse(CacheManager.markDownloadStarted(key));
        assertTrue(CacheManager.isDownloading(key));
        assertTrue(CacheManager.markDownloadFinished(key));
        assertFalse(CacheManager.isDownloading(key));

        CacheManager.deleteItem(key);
        assertFalse(CacheManager.isCached(key));
    }

    @Test
    public void keepsContentInfoInIndexWithSizeIntegrityAndCacheInfo() throws Exception {
        // The info record has its own key from cacheKey, while its parts use keys from
        // buildCacheKey.
        String infoKey = CacheManager.cacheKey(CONTENT);
        CachedContentInfo info = CacheManager.createContentInfo(infoKey, new URL(CONTENT));
        info.setVideoTrack(new VideoTrackInfo(800000, 640, 360, "low"));
        info.getAudioTracks().put("en", new AudioTrackInfo("English", "en"));
        // Two parts of 100 bytes each give the total of 200 that is checked after the restart,
        // including the part that was never cached.
        for (int i = 0; i < 2; i++) {
            MediaPart part = new MediaPart();
            part.index = i;
            part.size = 100;
            part.targets.add(new MediaTarget(CacheManager.buildCacheKey(CONTENT, "seg" + i, null), "seg" + i));
            info.getVideoTrack().getParts().add(part);
        }
        String seg0 = info.getVideoTrack().getParts().get(0).targets.get(0).key;
        // Only part 0 gets data and is marked cached, so the info is consistent and checkIntegrity
        // finds nothing to repair.
        CacheManager.storeItem(CacheManager.createMediaContent(seg0, "video/mp2t", 100, new byte[100]));
        info.getVideoTrack().getParts().get(0).cached = true;
        CacheManager.storeItem(info);

        assertTrue(CacheManager.loadIndex().itemNames.contains(infoKey));
        // The info's size is asserted to equal that of its only stored segment.
        assertEquals(CacheManager.calculateSize(seg0), CacheManager.calculateSize(infoKey));
        assertFalse(CacheManager.checkIntegrity(infoKey, true));

        // A part marked cached whose data is missing is found out and unmarked.
        info.getVideoTrack().getParts().get(1).cached = true;
        CacheManager.storeItem(info);
        // With both parts marked, the state reads COMPLETE before the check, even though part 1
        // has no data.
        assertEquals(DRMCacheState.COMPLETE, CacheManager.getCacheInfo(infoKey).getState());
        // A true result reports that a repair was made, and part 1 is then expected to be
        // unmarked.
        assertTrue(CacheManager.checkIntegrity(infoKey, true));

        // The restart makes the next read come from the files, so PARTIAL here shows that the
        // unmarked part was written to disk.
        restart();
        DRMCacheInfo cacheInfo = CacheManager.getCacheInfo(infoKey);
        assertEquals(DRMCacheState.PARTIAL, cacheInfo.getState());
        assertEquals(200, cacheInfo.getTotalSize());
        assertEquals(800000, cacheInfo.getVideoQualityLevel().getBitrate());
        assertEquals("English", cacheInfo.getAudioTracks().get(0).getName());
        assertTrue(CacheManager.loadIndex().itemNames.contains(infoKey));
    }

    @Test
    public void damagedFileIsDroppedAndItsKeyLetGo() throws Exception {
        String key = CacheManager.buildCacheKey(CONTENT, "seg0.ts", null);
        byte[] data = "segment zero".getBytes("UTF-8");
        // Two different overwrites of the stored file are tried, and the item is stored again
        // under the same key each time, so a key that was dropped can be used again.
        for (String damaged : new String[] {"x", "junk"}) {
            CacheManager.storeItem(CacheManager.createMediaContent(key, "video/mp2t", data.length, data));
            try (Stream<Path> walk = Files.walk(new File(CacheManager.cacheDir).toPath())) {
                Files.write(walk.filter(Files::isRegularFile).findFirst().get(), damaged.getBytes("UTF-8"));
            }
            // The load of a damaged item returns null instead of throwing, and the key is no
            // longer reported as cached afterwards.
            assertNull(CacheManager.loadMediaContent(key));
            assertFalse(CacheManager.isCached(key));
        }
    }

    @Test
    public void inMemoryLoadLetsGoOfTheKey() throws Exception {
        String key = CacheManager.buildCacheKey(CONTENT, "memory.ts", null);
        byte[] data = "in memory".getBytes("UTF-8");
        // The flag is switched inside the try so that finally always restores it, because the
        // static value would otherwise carry into later tests.
        CacheManager.inMemory = true;
        try {
            CacheManager.storeItem(CacheManager.createMediaContent(key, "video/mp2t", data.length, data));
            assertArrayEquals(data, CacheManager.loadMediaContent(key).getData());
            CacheManager.deleteItem(key);
            assertFalse(CacheManager.isCached(key));
        } finally {
            CacheManager.inMemory = false;
        }
    }

    /** Drops what the cache holds in memory, keeping its files. */
    private void restart() throws IOException {
        // Files.walk lists a directory before its contents, so copying in walk order creates each
        // directory before the files inside it.
        Path dir = new File(CacheManager.cacheDir).toPath();
        Path copy = tmp.newFolder().toPath();
        // The paths are collected first so the same list drives both the copy out and the copy
        // back.
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path p : paths) {
            // The first path is the cache directory itself, which relativizes to an empty path and
            // resolves to the new folder, which already exists; REPLACE_EXISTING lets that copy go
            // through.
            Files.copy(p, copy.resolve(dir.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
        }
        // After clearCache every file is copied back, so later CacheManager calls must rebuild
        // their state from disk alone.
        CacheManager.clearCache();
        for (Path p : paths) {
            Files.copy(copy.resolve(dir.relativize(p)), p);
        }
    }
}
