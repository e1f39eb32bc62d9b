/*
 * Selects the regular files next to a given info file, skipping the info file itself and any file
 * whose name ends in .cmt.
 */
package com.obmelia.drmagent.v2.internal.cache;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the cache files beside a content info file that hold that content's data: not the info
 * file itself, nor files still being written.
 */
public class CacheFileFilter implements FileFilter {

    private final File infoFile;

    public CacheFileFilter(File infoFile) {
        this.infoFile = infoFile;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && !file.equals(infoFile) && !file.getName().endsWith(".cmt");
    }
}
