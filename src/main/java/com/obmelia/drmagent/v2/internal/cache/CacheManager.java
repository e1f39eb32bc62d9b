/*
 * Keeps DRM agent cache items either in a static in-memory map or as files under cacheDir, and the
 * inMemory flag picks the path on each call. Disk reads and writes of a key go through
 * acquireLock, which hands out the read or write half of a per-key ReentrantReadWriteLock created
 * under the global cacheLock, and are paired with releaseLock. Keys made by buildCacheKey map
 * through cacheFile to a seven-level directory path, so entries built from the same base share one
 * directory. Stored media-info keys are listed in an index item, which loadIndex prunes of missing
 * keys. checkIntegrity walks a content info's tracks and parts to bring their cached flags in line
 * with what can actually be loaded.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.AudioTrackInfo;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.MediaPart;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.MediaTarget;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.MediaTrack;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.SubtitleTrackInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All state is static, so every operation here shares the same maps, locks and file tree across
 * the process.
 */
public final class CacheManager {
    
    /**
     * Root of the disk cache, which cacheFile builds every path from; changing it redirects all
     * later lookups.
     */
    public static String cacheDir = "/sdcard/obmelia-cache/";
    
    /**
     * Per-key locks created on demand by acquireLock; the map itself is a plain HashMap and is
     * only touched while cacheLock is held.
     */
    private static Map<String, ReadWriteLock> itemLocks = new HashMap<String, ReadWriteLock>();
    
    /**
     * Global lock that guards itemLocks lookups and the clearCache wipe.
     */
    private static Lock cacheLock = new ReentrantLock();
    
    /**
     * In-process copies of persistent items put there by storeItem; loadItem and isCached consult
     * it before touching the file.
     */
    private static Map<String, CacheItem> diskItems = Collections.synchronizedMap(new HashMap<String, CacheItem>());
    
    /**
     * Keys whose download is in progress; a key can be marked once and must then be marked
     * finished before it can be marked again.
     */
    private static Set<String> downloadingItems = Collections.synchronizedSet(new HashSet<String>());
    
    public static boolean cacheEnabled = true;
    
    /**
     * When true, every operation uses memoryItems and leaves the disk alone, and storeStream
     * throws.
     */
    public static boolean inMemory = false;
    
    public static String defaultKey = "__DEFAULT__";
    
    /**
     * Store used in place of files when inMemory is set, keyed the same way as the disk cache.
     */
    private static Map<String, CacheItem> memoryItems = Collections.synchronizedMap(new HashMap<String, CacheItem>());
    
    /**
     * Takes cacheLock with a plain lock() rather than the timed tryLock that acquireLock uses.
     */
    public static void clearCache() {

        cacheLock.lock();

        // diskItems is emptied in both modes, before the try block.
        diskItems.clear();
        
        try {
        
            if (inMemory) {
                memoryItems.clear();
            } else {
                // On disk the whole cacheDir tree is removed, including the flat cache.idx index
                // file.
                final File cache = new File(cacheDir);
                if (cache.exists()) {
                    AgentUtils.deleteRecursively(cache);
                }
            }
        
        } finally {
            cacheLock.unlock();
        }
        
    }

    /**
     * Checks if the specified cache item source is cached
     * @param key the key of the cacheItem
     * @return true if the item is held in memory or its cache file exists
     */
    public static boolean isCached(String key) {

    	// In-memory lookups skip the per-key lock and rely only on the synchronized map.
    	if (inMemory) {
        	return memoryItems.containsKey(key);
        }

        boolean result;
        
    	// The read lock keeps a storeItem for the same key, which holds the write lock from file
    	// creation to rename, from running while existence is checked.
    	final Lock lock = acquireLock(key, false);

        try {
            // An in-process copy counts as cached even when its file is absent.
            result = diskItems.containsKey(key);
            if (!result) {
                final File item = cacheFile(key);
                result = item.exists();
            }
        } finally {
        	releaseLock(key, lock);
        }

        return result;

    }

    /**
     * Set.add returns false when the key is already present, which is the duplicate case warned
     * about; callers can use the result to skip a second download.
     */
    public static boolean markDownloadStarted(String cacheKey) {
        final boolean result = downloadingItems.add(cacheKey);
        if (!result) {
            AgentUtils.warn("CacheManager", "Attempting to download the same item again: %s.", cacheKey);
        }
        return result;
    }

    /**
     * Returns false, with a warning, when the key was never marked or was already removed.
     */
    public static boolean markDownloadFinished(String cacheKey) {
        final boolean result = downloadingItems.remove(cacheKey);
        if (!result) {
            AgentUtils.warn("CacheManager", "Attempting to mark as finished an item that was either not started, or already finished: %s.", cacheKey);
        }
        return result;
    }

    public static boolean isDownloading(String cacheKey) {
        return downloadingItems.contains(cacheKey);
    }


    public static void storeItem(CacheItem item) {
        
        final long start = System.currentTimeMillis();
        
        // The write lock is held for the whole put or disk write, so readers of the same key wait
        // until the file is complete.
        final Lock lock = acquireLock(item.key, true);
        
        try {

            if (inMemory) {

                // Only media content gets the size warning, with 500 * 1000 bytes as the
                // threshold; a 600,000-byte entry warns but is still stored.
                if (item.getType() == CacheItemType.CACHED_MEDIA_CONTENT && ((CacheEntry)item).getLength() > 500 * 1000L) {
                    AgentUtils.warn("CacheManager", "Attempting to store more than 500kb into in-memory cache - is this really what you want to do?");
                }

                // A put over an existing key replaces the old item; the collision is only logged.
                final CacheItem existing = memoryItems.put(item.key, item);
                if (existing != null) {
                    AgentUtils.warn("CacheManager", "In-memory cache put resulted in collision");
                }

            } else {

                /**
                 * Save in-memory item
                 */
                if (item.getType().isPersistent()) {
                    // Persistent types go into diskItems before the disk write, and loadItem
                    // returns that copy without reading the file.
                    diskItems.put(item.key, item);
                }

                final File cacheFile = cacheFile(item.key);
                // An existing file is kept unless the item asks to overwrite. In that case the
                // method returns early and the index update below is also skipped.
                if (!cacheFile.exists() || item.overwrite) {

                    final long diskStartTime = System.currentTimeMillis();
                    
                    final File writeCacheFile;
                    // Items that use a temp file write to the key's path plus .cmt, so the old
                    // file stays in place until the rename; a cache file named xyz is written as
                    // xyz.cmt first.
                    if (item.usesTempFile()) {
                        writeCacheFile = new File(cacheFile.getParent(), cacheFile.getName() + ".cmt");
                    } else {
                        writeCacheFile = cacheFile;
                    }
                    
                    // Creates the parent directories and the empty target file before any stream
                    // is opened, throwing IO_FILE_CREATION_FAILED on failure.
                    createCacheFile(item.key, writeCacheFile);
                    
                    try {
                        
                        // The buffer size comes from the item, so each item type can choose its
                        // own.
                        final DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(writeCacheFile), item.getBufferSize()));
                        try {
                            item.write(dout);
                            dout.flush();
                        } finally {
                            // close runs even if write throws, so the file handle is released
                            // before the catch blocks delete the file.
                            dout.close();
                            AgentUtils.debug("CacheManager", "Cache item written to disk in %d milliseconds", (System.currentTimeMillis() - diskStartTime));
                        }
                        
                        if (item.usesTempFile()) {
                            // The old file is deleted before renameTo, because File.renameTo can
                            // fail when the destination exists; both failures are only logged.
                            if (!cacheFile.delete()) {
                                AgentUtils.warn("CacheManager", "Unable to delete cache file");
                            }
                            if (!writeCacheFile.renameTo(cacheFile)) {
                                AgentUtils.warn("CacheManager", "Unable to rename cache file");
                            }
                        }

                    } catch (DRMAgentException dae) {
                        
                        // A DRMAgentException is rethrown unchanged once the file being written
                        // has been removed.
                        AgentUtils.warn("CacheManager", "Error while storing cache item: " + dae.getMessage(), dae);
                        
                        deleteFiles(item.key, writeCacheFile);
                        
                        throw dae;

                    } catch (IOException ioe) {

                        AgentUtils.warn("CacheManager", "Error while storing cache item: " + ioe.getMessage(), ioe);
                        
                        deleteFiles(item.key, writeCacheFile);
                        
                        // IO failures become IO_HTTP_READ_ERROR, and any other exception below
                        // becomes CACHE_CONSISTENCY_ERROR.
                        throw new DRMAgentException("Error while storing cache item: " + ioe.getMessage(), DRMError.IO_HTTP_READ_ERROR, ioe);
                    
                    } catch (Exception e) {
                        
                        AgentUtils.warn("CacheManager", "Error while storing cache item: " + e.getMessage(), e);
                        
                        deleteFiles(item.key, writeCacheFile);
                        
                        throw new DRMAgentException("Error while storing cache item: " + e.getMessage(), DRMError.CACHE_CONSISTENCY_ERROR, e);
                    
                    }

                } else {
                
                    AgentUtils.warn("CacheManager", "Cached file %s already exists, will not overwrite : ", item.key, item);
                    return;
                
                }

            }

        } finally {
            releaseLock(item.key, lock);
        }
        
        // Media-info keys are recorded in the index only after the item lock has been released.
        if (item.getType() == CacheItemType.CACHED_MEDIA_INFO) {
            
            CacheIndex index = loadIndex();
            if (index == null) {
                // A missing or unreadable index starts out empty.
                index = new CacheIndex();
            }
            
            if (index.itemNames.add(item.key)) {
                // The index is rewritten only when the key was not in it yet; it is stored under
                // its own key with the same locking and disk rules.
                storeItem(index);
            }
        
        }
        
        AgentUtils.debug("CacheManager", "Cache data %s stored in %d ms : ", item.key , (System.currentTimeMillis() - start), item);

    }

    public static void storeStream(CacheEntry item, InputStream source, int bufferSize) {
    
        final long start = System.currentTimeMillis();
        
        final Lock lock = acquireLock(item.key, true);
            
        try {
        
            // Streaming needs a file, so in-memory mode rejects it; the exception propagates after
            // the finally block releases the lock.
            if (inMemory) {
                throw new UnsupportedOperationException("Storing from stream is not supported by in-memory cache");
            }

            final File cacheFile = cacheFile(item.key);
            // There is no overwrite option here: an existing file always wins and the source
            // stream is left unread.
            if (!cacheFile.exists()) {

                long diskStartTime = System.currentTimeMillis();

                createCacheFile(item.key, cacheFile);

                try {

                    // Uses a fixed 51,200-byte output buffer; bufferSize is passed on to
                    // writeContent instead.
                    final DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile), 51200));
                    try {
                        item.writeContent(dout, source, bufferSize);
                        dout.flush();
                    } finally {
                        dout.close();
                        AgentUtils.debug("CacheManager", "Cached media content written to disk in %d milliseconds", (System.currentTimeMillis() - diskStartTime));
                    }

                } catch (DRMAgentException dae) {

                    AgentUtils.warn("CacheManager", "Error while storing cached media content: " + dae.getMessage(), dae);

                    // discardItem deletes the partial file, or schedules it for deletion on exit,
                    // before the error propagates.
                    discardItem(item.key);

                    throw dae;

                } catch (IOException ioe) {

                    AgentUtils.warn("CacheManager", "Error while storing cached media content: " + ioe.getMessage(), ioe);

                    discardItem(item.key);

                    throw new DRMAgentException("Error while storing cached media content: " + ioe.getMessage(), DRMError.IO_HTTP_READ_ERROR, ioe);

                } catch (Exception e) {

                    AgentUtils.warn("CacheManager", "Error while storing cached media content: " + e.getMessage(), e);

                    discardItem(item.key);

                    throw new DRMAgentException("Error while storing cached media content: " + e.getMessage(),DRMError.CACHE_CONSISTENCY_ERROR, e);

                }

            } else {
            
                AgentUtils.warn("CacheManager", "Cached file already exists, will not overwrite:" + item.key);
                return;
            
            }

        } finally {
            releaseLock(item.key, lock);
        }
        
        AgentUtils.debug("CacheManager", "Cached data %s stored in %d ms : %s", item.key, (System.currentTimeMillis() - start), item);
    }


    /**
     * Throws instead of returning a status, so callers never open a stream on a file that could
     * not be made. createNewFile returns false if the file appeared in between, and that also
     * counts as a failure here.
     */
    private static void createCacheFile(String key, File cacheFile) {
        
        try {

            if (!cacheFile.getParentFile().exists()) {
                if (!cacheFile.getParentFile().mkdirs()) {
                    AgentUtils.warn("CacheManager", "Could not create parent directory structure");
                    throw new DRMAgentException("Could not create parent directory structure", DRMError.IO_FILE_CREATION_FAILED);
                }
            }

            if (!cacheFile.exists()) {
                if (!cacheFile.createNewFile()) {
                    AgentUtils.warn("CacheManager", "Could not create cache file");
                    throw new DRMAgentException("Could not create cache file", DRMError.IO_FILE_CREATION_FAILED);
                }
            }

        } catch (IOException ioe) {
            AgentUtils.warn("CacheManager", "Error while creating cache file " + key, ioe);
            throw new DRMAgentException("Error while creating cache file " + key, DRMError.IO_FILE_CREATION_FAILED);
        }

    }

    /**
     * Returns the item for key, or null. With release true the read lock is freed before
     * returning. With release false and a file read, the lock stays held until the stream passed
     * to CacheItem.read is closed, which the wrapper below arranges.
     */
    private static CacheItem loadItem(String key, boolean release) {

        final Lock lock = acquireLock(key, false);
        
        try {
        
            CacheItem item = null;
            
            if (inMemory) {
                
                item = memoryItems.get(key);
                // A memory read has no stream to keep open, so the lock is released on return
                // whatever the caller asked.
                release = true;

                if (item == null) {
                    AgentUtils.debug("CacheManager", "Cache file for CacheItem name %s does not exist", key);
                }
                
            } else {
            
                // An in-process copy short-circuits the file read.
                item = diskItems.get(key);
                
                if (item == null) {
                    
                    final File cacheFile = cacheFile(key);
                    
                    if (cacheFile.exists()) {
                        
                        InputStream stream = null;
                        
                        try {
                            
                            // When the caller keeps the stream open, closing it releases the lock
                            final boolean releaseOnReturn = release;
                            
                            InputStream in = new BufferedInputStream( new FileInputStream(cacheFile) );
                            // Two bytes of pushback let the format check below put back what it
                            // read. The closed flag makes the lock release happen once, even if
                            // close is called repeatedly.
                            final PushbackInputStream pushbackStream = new PushbackInputStream(in, 2) {
                                
                                boolean closed = false;
                                
                                @Override
                                public final void close() throws IOException {
                                    super.close();
                                    if (!releaseOnReturn && !closed) {
                                        releaseLock(key, lock);
                                        closed = true;
                                    }
                                }
                            };
                            in = pushbackStream;
                            stream = in;
                            
                            // Check if stream is ZIP
                            final byte[] buffer = new byte[2];
                            // A file shorter than two bytes cannot hold an item and is reported as
                            // a consistency error, which the catch below turns into a discard.
                            if (pushbackStream.read(buffer, 0, 2) != 2) {
                                pushbackStream.close();
                                throw new DRMAgentException("Could not read 1st 2 bytes", DRMError.CACHE_CONSISTENCY_ERROR);
                            } else {
                                pushbackStream.unread(buffer, 0, 2);
                            }
                            
                            // The bytes 80 and 75 are those a ZIP archive begins with. Such files
                            // must have a first entry named CachedItem, and that entry's data is
                            // read instead of the raw file.
                            if (buffer[0] == 80 && buffer[1] == 75) {
                                ZipInputStream zin = new ZipInputStream(in);
                                ZipEntry entry = zin.getNextEntry();
                                if ("CachedItem".equals(entry.getName())) {
                                    in = new BufferedInputStream(zin, 4096);
                                } else {
                                    throw new DRMAgentException("Names in zip do not match", DRMError.CACHE_CONSISTENCY_ERROR);
                                }
                            }
                            
                            stream = in;
                            
                            try {
                                // The type-specific read happens here; with release false the
                                // stream is handed on still open.
                                item = CacheItem.read(stream);
                            } finally {
                                if (release) {
                                    stream.close();
                                }
                            }
                        
                        } catch (Exception e) {
                            
                            // Closing the stream below frees the lock when release is false, and
                            // the finally block when it is true or no stream was opened.
                            if (stream == null) {
                                release = true;
                            }
                            
                            AgentUtils.warn("CacheManager", "Error while loading cache item: " + e.getMessage(), e);
                            
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch(IOException ioe) {
                                    AgentUtils.warn("CacheManager", "Error while closing stream: " + ioe.getMessage(), ioe);
                                }
                            }
                            
                            // Any read failure deletes the file so the next load does not hit the
                            // same bad data, and the method returns null.
                            discardItem(key);
                            
                        }
                    
                    } else {
                    
                        AgentUtils.debug("CacheManager", "Cache file for CacheItem name %s does not exist", key);
                        // A missing file means nothing was opened, so the finally block must
                        // release the lock.
                        release = true;
                    
                    }
                
                } else {
                    
                    // A diskItems hit opens no stream, so the lock is released here too.
                    release = true;
                    
                }
            
            }
            
            return item;
        
        } finally {
        
            if (release) {
                releaseLock(key, lock);
            }
        
        }
        
    }
    
    /**
     * Removes a key's data without taking its lock; loadItem and storeStream call it while already
     * holding that key's lock. A file that cannot be deleted now is scheduled for deletion when
     * the JVM exits.
     */
    public static void discardItem(String key) {
        if (inMemory) {
            memoryItems.remove(key);
        } else {
            AgentUtils.warn("CacheManager", "Error loading CacheItem " + key + " from cache, will remove cached item");
            final File errored = cacheFile(key);
            if (!errored.delete()) {
                errored.deleteOnExit();
            }
        }
    }

    /**
     * storeItem passes the file it was writing, which is the .cmt temp file when one is used, so
     * an existing final cache file is left as it was.
     */
    private static void deleteFiles(String key, File... files) {
        if (inMemory) {
            memoryItems.remove(key);
        } else {
            AgentUtils.warn("CacheManager", "Error loading CacheItem " + key + " from cache, will remove cached items");
            for (int i = 0; i <= 0; i++) {
                File errored = files[0];
                if (!errored.delete()) {
                    errored.deleteOnExit();
                }
            }
        }
    }
    
    /**
     * Maps a key to its file. A key without a dash is a flat file under cacheDir, e.g. cache.idx
     * gives cacheDir/cache.idx. Otherwise the first seven characters before the first dash become
     * nested directories and the second part becomes the file name: abcdefg123-xyz gives
     * cacheDir/a/b/c/d/e/f/g/xyz. That first part must have at least seven characters, and parts
     * after a second dash are dropped.
     */
    private static File cacheFile(String key) {
        final String[] parts = key.split("-");
        final File file;
        if (parts.length == 1) {
            file = new File(cacheDir, parts[0]);
        } else {
            final String base = parts[0];
            final String name = parts[1];
            // The separator is added only when cacheDir lacks a trailing slash, because this path
            // is built by string concatenation.
            String dir = cacheDir + (cacheDir.endsWith("/") ? "" : "/");
            for (int i=0; i<=6; i++) {
                dir += base.charAt(i) + "/";
            }
            file = new File(dir, name);
        }
        return file;
    }

    /**
     * Key for a content id's default entry, with info DEFAULT and no header source.
     */
    public static String cacheKey(String contentId) {
        return buildCacheKey(contentId, "DEFAULT", null);
    }

    /**
     * Both halves are digests. The first is of base alone, so every key for one base shares a
     * cacheFile directory; the second is of base, info and range together. E.g. base movie with
     * null info and no Range header gives digest(movie)-digest(movie).
     */
    public static String buildCacheKey(final String base, final String info, final String source) {
        final List<String[]> headers = AgentUtils.getHeaders(source);
        String range = "";
        // If several Range headers are present, the last one wins.
        for (String[] header : headers) {
            if ("Range".equals(header[0])) {
                range = header[1];
            }
        }
        final String cacheKey = base + (info == null ? "" : info) + range;
        // getBytes uses the platform default charset, so keys for non-ASCII input depend on it.
        final String preIdentifier = AgentUtils.digest(base.getBytes());
        final String postIdentifier = AgentUtils.digest(cacheKey.getBytes());
        return preIdentifier + "-" + postIdentifier;
    }

    /**
     * contentId is used directly as the cache key. The loop body runs once: it returns the info,
     * or breaks to return null when the item is missing or of another type. Any exception,
     * including a DRMAgentException, is rethrown wrapped as IO_ERROR.
     */
    public static DRMCacheInfo getCacheInfo(String contentId) {

        do {

            try {

                final CacheItem item = loadItem(contentId, true);
                if (item != null && item.getType() == CacheItemType.CACHED_MEDIA_INFO) {

                    final CachedContentInfo contentInfo = (CachedContentInfo)item;

                    // Calculate status
                    final DRMCacheState status;
                    // Complete takes precedence over partial, and partial needs at least one
                    // cached byte; e.g. an incomplete info with 0 cached bytes gives NONE.
                    if (contentInfo.isComplete()) {
                        status = DRMCacheState.COMPLETE;
                    } else if (contentInfo.getCachedBytes() > 0) {
                        status = DRMCacheState.PARTIAL;
                    } else {
                        status = DRMCacheState.NONE;
                    }

                    // Create audio tracks
                    final List<AudioTrack> audios = new ArrayList<AudioTrack>();
                    final Collection<AudioTrackInfo> allAudioTracks = contentInfo.getAudioTracks().values();
                    for (AudioTrackInfo t : allAudioTracks) {
                        audios.add(t.toDrmAudioTrack());
                    }

                    // Create subs tracks
                    final List<SubtitleTrack> subs = new ArrayList<SubtitleTrack>();
                    final Collection<SubtitleTrackInfo> allSubTracks = contentInfo.getSubtitleTracks().values();
                    for (SubtitleTrackInfo t : allSubTracks) {
                        subs.add(t.toDrmSubtitleTrack());
                    }

                    // url.toURI can throw URISyntaxException, which the catch wraps like any other
                    // failure.
                    return new DRMCacheInfo(contentInfo.url.toURI(), contentId, status, contentInfo.getVideoTrack().toDrmTrack(), audios, subs, contentInfo.getDuration(),
                            contentInfo.getTotalSize(), contentInfo.getExpiryTime(), contentInfo.getLicenseType());

                }

                break;

            } catch (Exception e) {

                throw new DRMAgentException("Unable to load cache information: " + e.getMessage(), DRMError.IO_ERROR, e);

            }

        } while (true);

        return null;
    }


    /**
     * Builds an in-process entry from a whole byte array, with status 200, no source and a buffer
     * size equal to contentLength. totalLength starts as contentLength and is then replaced either
     * by the values from the headers AgentUtils.getHeaders(null) returns or, when that list is
     * empty, by data.length if data is present.
     */
    public static CacheEntry createMediaContent(final String key, final String contentType, final int contentLength, final byte[] data) {
        
        final List<String[]> headers = AgentUtils.getHeaders(null);

        final CacheEntry mediaContent = new CacheEntry();
        mediaContent.key = key;
        mediaContent.statusCode = 200;
        mediaContent.source = null;
        mediaContent.totalLength = contentLength;
        mediaContent.setBufferSize(contentLength);
        mediaContent.setData(data);
        mediaContent.contentType = contentType;

        if (!headers.isEmpty()) {
            applyRangeHeaders(mediaContent, headers);
        } else {
            if (data != null) {
                mediaContent.totalLength = data.length;
            }
        }

        return mediaContent;

    }

    /**
     * Content-Range takes precedence over Content-Length. For Content-Range bytes 0-499/1000 the
     * entry gets start 0, end 499 and total 1000. With only Content-Length 1000 it gets start 0,
     * end 1000 and total 1000. A Content-Range that does not match the pattern leaves all three at
     * -1, and having neither header throws.
     */
    private static void applyRangeHeaders(CacheEntry mediaContent, List<String[]> headers) {

        String[] rangeHeader = findHeader("Content-Range", headers);

        long rangeStart = -1, rangeEnd = -1, totalLength = -1;

        if (rangeHeader == null) {

            String[] contentLengthHeader = findHeader("Content-Length", headers);
            if (contentLengthHeader == null) {
                throw new RuntimeException("Could not find any usable headers");
            } else {
                rangeStart = 0;
                totalLength = rangeEnd = Long.parseLong(contentLengthHeader[1]);
            }

        } else {

            // Each number is limited to 20 digits; Long.parseLong still throws
            // NumberFormatException for values beyond Long.MAX_VALUE.
            Pattern p = Pattern.compile("bytes (\\d{1,20})-(\\d{1,20})/(\\d{1,20})");
            Matcher m = p.matcher(rangeHeader[1]);

            if (m.matches()) {
                rangeStart = Long.parseLong(m.group(1));
                rangeEnd = Long.parseLong(m.group(2));
                totalLength = Long.parseLong(m.group(3));
            }

        }

        mediaContent.totalLength = totalLength;
        mediaContent.rangeStart = rangeStart;
        mediaContent.rangeEnd = rangeEnd;

    }

    /**
     * Matches header[0] exactly and case-sensitively, returning the first match or null when there
     * is none.
     */
    private static String[] findHeader(final String name, List<String[]> headers) {
        for (String[] header : headers) {
            if (name.equals(header[0]))
                return header;
            }
            return null;
    }

    /**
     * Returns a held read lock for key, or a write lock when save is true. The per-key lock is
     * looked up under cacheLock, which stays held while waiting up to 15 s for the item lock, so
     * other acquireLock callers wait behind that attempt. Either timeout, or an interrupt, ends in
     * a DRMAgentException with IO_ERROR and no lock held.
     */
    private static Lock acquireLock(String key, boolean save) {

        try {

            //We want some timeout or we may end into a deadlock situation.
            if (cacheLock.tryLock(15000, TimeUnit.MILLISECONDS)) {

                try {

                    // A lock is created on first use of a key and then kept in itemLocks.
                    ReadWriteLock itemRWLock = itemLocks.get(key);
                    if (itemRWLock == null) {
                        itemRWLock = new ReentrantReadWriteLock();
                        itemLocks.put(key, itemRWLock);
                    }

                    final Lock lock;
                    if (save) {
                        lock = itemRWLock.writeLock();
                    } else {
                        lock = itemRWLock.readLock();
                    }

                    // ReentrantReadWriteLock lets a thread take a lock it already holds, and take
                    // the read lock while holding the write lock. checkIntegrity relies on this
                    // when it calls loadItem and storeItem.
                    if (lock.tryLock(15000, TimeUnit.MILLISECONDS)) {

                        return lock;

                    } else {

                        AgentUtils.warn("CacheManager", "Could not obtain cache item locker lock before timeout");
                        throw new DRMAgentException("Could not obtain cache item locker lock before timeout", DRMError.IO_ERROR);

                    }

                } finally {
                    cacheLock.unlock();
                }

            } else {

                AgentUtils.warn("CacheManager", "Could not obtain cache locker lock before timeout");
                throw new DRMAgentException("Could not obtain cache locker lock before timeout", DRMError.IO_ERROR);

            }

        } catch (InterruptedException e) {

            AgentUtils.warn("CacheManager", "Interrupted while obtaining cache locker lock", e);
            throw new DRMAgentException("Interrupted while obtaining cache locker lock", DRMError.IO_ERROR);

        }

    }

    /**
     * Unlocks the given lock; the key plays no part in it.
     */
    private static void releaseLock(String key, final Lock lock) {
        lock.unlock();
    }

    /**
     * Sizes a key on disk by reading the type code at the start of its file. Media info sums the
     * lengths of the files in the same directory that the CacheFileFilter built from that file
     * accepts. Media content counts the file alone, and other types give 0. Any failure, such as a
     * missing file, is logged and returns 0.
     */
    public static long calculateSize(String key) {

        long totalSize = 0;

        final long totalTimeStart = System.currentTimeMillis();

        try {

            final CacheItemType type;
            final File f;

            f = cacheFile(key);
            type = detectType(f);

            switch (type) {
            case CACHED_MEDIA_INFO:
                final File[] childFiles = f.getParentFile().listFiles(new CacheFileFilter(f));
                if (childFiles != null) {
                    totalSize = 0;
                    for (int i = 0; i < childFiles.length; i++) {
                        totalSize += childFiles[i].length();
                    }
                }
                break;
            case CACHED_MEDIA_CONTENT:
                totalSize = f.length();
                break;
            }

        } catch (Exception e) {

            AgentUtils.warn("CacheManager", "Error occurred while calculating space occupied: " + e.getMessage(), e);

            return 0;

        }

        AgentUtils.info("CacheManager", "Calculated space occupied by %s completed in %d ms", key, (System.currentTimeMillis() - totalTimeStart));

        return totalSize;
    }

    /**
     * Reads the item's leading int, unwrapping a ZIP with a CachedItem entry the same way loadItem
     * does, and maps it through CacheItemType.fromValue. Closing din closes the whole chain of
     * streams under it.
     */
    private static CacheItemType detectType(File f) throws Exception {

        DataInputStream din = null;
        PushbackInputStream pushbackStream = null;
        InputStream stream = null;

        stream = new BufferedInputStream(new FileInputStream(f));
        stream = pushbackStream = new PushbackInputStream(stream, 2);

        // Check if stream is ZIP
        final byte[] buffer = new byte[2];
        if (pushbackStream.read(buffer, 0, 2) != 2) {
            pushbackStream.close();
            throw new DRMAgentException("Could not read 1st 2 bytes", DRMError.CACHE_CONSISTENCY_ERROR);
        } else {
            pushbackStream.unread(buffer, 0, 2);
        }

        if (buffer[0] == 80 && buffer[1] == 75) {
            ZipInputStream zin = new ZipInputStream(stream);
            ZipEntry entry = zin.getNextEntry();
            if ("CachedItem".equals(entry.getName())) {
                // Only the four bytes of one int are read, so a four-byte buffer is enough.
                stream = new BufferedInputStream(zin, 4);
            } else {
                throw new DRMAgentException("Names in zip do not match", DRMError.CACHE_CONSISTENCY_ERROR);
            }
        }

        try {
            din = new DataInputStream(stream);
            return CacheItemType.fromValue(din.readInt());
        } finally {
            if (din != null) {
                din.close();
            }
        }

    }

    /**
     * Only builds the object for the key and source URL; nothing is cached until it is passed to
     * storeItem.
     */
    public static CachedContentInfo createContentInfo(String cacheItemName, URL url) {
        final CachedContentInfo trackInfo = new CachedContentInfo();
        trackInfo.key = cacheItemName;
        trackInfo.url = url;
        return trackInfo;
    }

    /**
     * Deletes the key's file and drops its in-process copy under the write lock. Then, under a new
     * write lock on the same key, it removes the file's whole parent directory recursively. For
     * keys built by buildCacheKey, that directory holds every entry whose first part starts with
     * the same seven characters, so all entries for the same base are removed with it.
     */
    public static void deleteItem(String key) {

        File parent = null;

        final Lock lock = acquireLock(key, true);

        try {

            if (inMemory) {
                memoryItems.remove(key);
            } else {

                // Remove from disk items
                if (diskItems.containsKey(key)) {
                    diskItems.remove(key);
                }

                // Delete files of this store
                final File cacheFile = cacheFile(key);
                if (cacheFile.exists()) {
                    if (!cacheFile.delete()) {
                        cacheFile.deleteOnExit();
                    }
                }

                parent = cacheFile.getParentFile();

            }

        } finally {
            releaseLock(key, lock);
        }

        // parent is set only on the disk path, and the inMemory check below keeps it from being
        // read in memory mode.
        final Lock parentLock = acquireLock(key, true);
        try {
            if (!inMemory) {
                if (parent.exists()) {
                    AgentUtils.deleteRecursively(parent);
                }
            }
        } finally {
            releaseLock(key, parentLock);
        }

    }


    /**
     * Loads without releasing the lock: for an entry read from disk, the read lock stays held
     * until the stream given to CacheItem.read is closed, so callers must close the entry's
     * stream. Returns null, with a warning, when the key is missing or holds another type.
     */
    public static CacheEntry loadMediaContent(String key) {

        final CacheItem item = loadItem(key, false);

        final CacheEntry content;
        if (item instanceof CacheEntry) {
            content = (CacheEntry)item;
        } else {
            AgentUtils.warn("CacheManager", "Loaded CacheItem %s, expected CachedMediaContent but it is %s", key, (item == null ? "null" : item.getType().name()));
            content = null;
        }

        return content;

    }

    /**
     * Loads with the lock released at once, and returns null when the key is missing or is not a
     * CachedContentInfo.
     */
    public static CachedContentInfo loadContentInfo(String key) {

        final CacheItem item = loadItem(key, true);

        final CachedContentInfo info;
        if (item instanceof CachedContentInfo) {
            info = (CachedContentInfo)item;
        } else {
            AgentUtils.warn("CacheManager", "Loaded CacheItem %s, expected CachedContentInfo but it is %s", key, (item == null ? "null" : item.getType().name()));
            info = null;
        }

        return info;

    }

    /**
     * Reads the index stored under cache.idx. When its timestamp is more than an hour old
     * (3,600,000 ms), each listed key is checked with isCached, and missing keys are removed and
     * the index stored again. Returns null when there is no readable index.
     */
    public static CacheIndex loadIndex() {

        boolean dirty = false;

        AgentUtils.debug("CacheManager", "Loading cache index");
        CacheIndex index = null;

        final CacheItem item = loadItem("cache.idx", true);

        if (item instanceof CacheIndex) { // Also checks for null
            index = (CacheIndex)item;

            AgentUtils.debug("CacheManager", "Cache index loaded: " + index);

            // Validate integrity
            if (index.getTimestamp() < System.currentTimeMillis() - 3600 * 1000L) {

                // Lock during index validation
                final Lock lock = acquireLock("index", false);

                try {
                    final List<String> toRemove = new ArrayList<String>();
                    for (String name : index.itemNames) {
                        if (!isCached(name)) {
                            toRemove.add(name);
                            dirty = true;
                        }
                    }

                    if (dirty) {

                        // removeAll reports true only if something was removed, and only then is
                        // the index stored. The new timestamp is set after that store, and only
                        // when entries were missing, so a clean stale index is checked again on
                        // each load.
                        if (index.itemNames.removeAll(toRemove)) {
                            storeItem(index);
                        }

                        index.setTimestamp(System.currentTimeMillis());
                    }
                } finally {
                    releaseLock("index", lock);
                }

            }

        } else {
            AgentUtils.warn("CacheManager", "Loaded CacheItem %s, expected CachedItemNames but it is %s", "cache.idx", (item == null ? "null" : item.getType().name()));
            index = null;
        }

        return index;

    }

    /**
     * Works like createMediaContent but takes a ByteBuffer and an explicit buffer size.
     * rangeHeader is both stored as the source and parsed for headers. Without headers,
     * totalLength is set to contentLength only when data is present; otherwise it keeps
     * CacheEntry's default.
     */
    public static CacheEntry createMediaContentFromBuffer(final String key, final String contentType, final int contentLength, final String rangeHeader, final int bufferSize, final ByteBuffer data) {

        final List<String[]> headers = AgentUtils.getHeaders(rangeHeader);

        final CacheEntry mediaContent = new CacheEntry();
        mediaContent.key = key;
        mediaContent.statusCode = 200;
        mediaContent.source = rangeHeader;
        mediaContent.setBufferSize(bufferSize);
        mediaContent.setData(data);
        mediaContent.contentType = contentType;

        if (!headers.isEmpty()) {
            applyRangeHeaders(mediaContent, headers);
        } else {
            if (data != null) {
                mediaContent.totalLength = contentLength;
            }
        }

        return mediaContent;

    }

    /**
     * Returns true when the stored info was found inconsistent, and false when it is consistent,
     * missing or not media info. Takes the write lock when cleanup is requested and a read lock
     * otherwise; loadItem and storeItem re-enter that same lock.
     */
    public static boolean checkIntegrity(String key, boolean cleanupIfInvalid) {

        final Lock lock = acquireLock(key, cleanupIfInvalid);

        try {

            boolean invalidInfo = false;

            final File cachedTrackInfo = CacheManager.cacheFile(key);

            // Cache info is stored on disk
            if (cachedTrackInfo.exists()) {

                final CacheItem item = loadItem(key, true);
                if (item != null && item.getType() == CacheItemType.CACHED_MEDIA_INFO) {

                    final CachedContentInfo contentInfo = (CachedContentInfo)item;

                    AgentUtils.debug("CacheManager", "Performing integrity check for " + key + " (" + (cleanupIfInvalid ? "cleanup will be done" : "no cleanup requested") + ")");

                    boolean valid = validateTrack(contentInfo.getVideoTrack());

                    final Collection<AudioTrackInfo> audioTracks = contentInfo.getAudioTracks().values();
                    for (AudioTrackInfo track : audioTracks) {
                        // The && short-circuits, so once one track is invalid the remaining tracks
                        // are neither validated nor have their parts updated.
                        valid = valid && validateTrack(track);
                    }

                    final Collection<SubtitleTrackInfo> subtitleTracks = contentInfo.getSubtitleTracks().values();
                    for (SubtitleTrackInfo track : subtitleTracks) {
                        valid = valid && validateTrack(track);
                    }

                    invalidInfo = !valid;

                    if (!valid && cleanupIfInvalid) {
                        // Persists the part flags changed during validation. Because the file
                        // exists, the disk copy is rewritten only when the item's overwrite flag
                        // is set, while diskItems takes the updated object for persistent types.
                        storeItem(contentInfo);
                    }

                }
            }

            return invalidInfo;

        } finally {
            lock.unlock();
        }

    }

    /**
     * Returns false when validating any part changed its cached flag. Parts are walked in order,
     * and after the first part not marked cached is validated, the walk stops unless that part
     * proved fully cached. E.g. with parts A cached, B not and C: if B's targets all load, B
     * becomes cached and C is examined; otherwise C is never checked.
     */
    private static boolean validateTrack(MediaTrack track) {

        boolean dirty = false;

        boolean shouldBreak = false;

        AgentUtils.debug("CacheManager", "Validating cached media info track of type " + track.getType());

        for (final MediaPart part : track.getParts()) {

            if (shouldBreak) {
                AgentUtils.debug("CacheManager", "Upstream part not marked as cached, breaking out");
                break;
            }

            if (!part.cached) {
                AgentUtils.debug("CacheManager", "Will exit validation in the next loop, upstream part not marked as cached");
                shouldBreak = true;
            }

            boolean validationResult = validateMediaPart(part);

            dirty = dirty || validationResult;

            // A true result with part.cached now true means validateMediaPart has just promoted
            // this part to cached.
            if (validationResult && shouldBreak && part.cached) {
                AgentUtils.debug("CacheManager", "Resetting shouldBreak flag to examine next item after validation proved it was actually fully cached after all");
                shouldBreak = false;
            }

        }

        AgentUtils.debug("CacheManager", "Validation completed: " + (dirty ? "cache inconsistencies found" : "no errors found"));

        return dirty ? false : true;

    }

    /**
     * Checks that each target is cached and loadable. It clears part.cached if any target is not
     * and sets it when all are, returning true only when the flag changed. A part with no targets
     * counts as valid, so it is marked cached with size 0.
     */
    public static boolean validateMediaPart(MediaPart part) {

        boolean ok = true;
        boolean dirty = false;
        long size = 0;

        AgentUtils.debug("CacheManager", "Validating cached media info part: " + part.id + "/" + part.index + "/" + part.cached);

        for (MediaTarget target : part.targets) {

            try {

                AgentUtils.debug("CacheManager", "Validating cached media info part target: " + target.key + "/" + target.name);

                if (CacheManager.isCached(target.key)) {
                    // loadMediaContent keeps the read lock until the loaded stream is closed, so
                    // the stream is closed straight away.
                    final CacheEntry content = CacheManager.loadMediaContent(target.key);
                    if (content != null) {
                        content.getStream().close();
                        // Negative lengths count as 0, so e.g. target lengths 1000 and -1 give a
                        // part size of 1000.
                        size += Math.max(0, content.getLength());
                    } else {
                        ok = false;
                        if (part.cached) {
                            part.cached = false;
                            dirty = true;
                        }
                    }
                } else {
                    ok = false;
                    if (part.cached) {
                        part.cached = false;
                        dirty = true;
                    }
                }

            } catch (Exception e) {

                AgentUtils.warn("CacheManager", "Error while validating target for: " + target.name, e);

                ok = false;
                if (part.cached) {
                    part.cached = false;
                    dirty = true;
                }
            }

        }

        if (ok && !part.cached) {
            part.cached = true;
            dirty = true;
        }
        if (ok) {
            // a part's size is what its targets hold, known once they are cached
            part.size = size;
        }

        return dirty;

    }

    /**
     * Checks that the given target, if it is cached, can be loaded
     * @param target
     * @return false if validating the cached target failed, true otherwise.
     */
    public static boolean validateTarget(MediaTarget target) {

        boolean ok = true;

        AgentUtils.debug("CacheManager", "Validating cached media info part target: " + target.key + "/" + target.name);

        try {

            // A target that is not cached passes. Only a cached target is loaded and its stream
            // closed, which also frees the read lock that loadMediaContent leaves held.
            if (CacheManager.isCached(target.key)) {
                final CacheEntry content = CacheManager.loadMediaContent(target.key);
                content.getStream().close();
            }

        } catch (Exception e) {
            // Any failure while loading or closing, including a null entry, gives false.
            ok = false;
            AgentUtils.warn("CacheManager", "Error while validating target for: " + target.name);
        }

        return ok;

    }

}
