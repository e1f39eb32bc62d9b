/*
 * Finds cached content information by a key that subclasses derive from download options, and
 * leaves key resolution, content creation and fragment cacher creation to subclasses, since the
 * base versions throw UnsupportedOperationException.
 */
package com.obmelia.drmagent.v2.internal.cache2;

import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo;

import java.io.IOException;
import java.net.URL;

public abstract class ContentProvider {

    /**
     * Returns null when the resolved key is not cached, so callers can fall back to createContent.
     */
    public final CachedContentInfo findContent(DownloadOptions options) {
        CachedContentInfo result = null;
        String k = resolveKey(options);
        if (CacheManager.isCached(k)) {
            result = CacheManager.loadContentInfo(k);
        }
        return result;
    }

    
    protected String resolveKey(DownloadOptions options) {
        throw new UnsupportedOperationException("Not supported");
    }

    
    public CachedContentInfo createContent(DownloadOptions options) throws IOException {
        throw new UnsupportedOperationException("Not supported");
    }
    
    public DownloadAndPlayHelper.FragmentCacher createCacher(DownloadOptions options) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * The key is built from the URL's string form plus extra, with null as the third part.
     */
    public static String makeCacheKey(URL u, String extra) {
        return CacheManager.buildCacheKey(u.toString(), extra, null);
    }
    
}
