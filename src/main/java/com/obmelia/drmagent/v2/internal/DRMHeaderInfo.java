package com.obmelia.drmagent.v2.internal;

/**
 * A DRM header of a protected content, as its licence gives it; clear content has none.
 */
public class DRMHeaderInfo {
}
