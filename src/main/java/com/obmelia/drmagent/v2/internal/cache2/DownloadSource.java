package com.obmelia.drmagent.v2.internal.cache2;

/**
 * The content provider of one download, made by the download manager for the content's format.
 */
public abstract class DownloadSource extends ContentProvider {
}
