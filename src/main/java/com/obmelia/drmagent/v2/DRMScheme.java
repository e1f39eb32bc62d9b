/*
 * Defines two schemes; DRMContentImpl reports CLEARTEXT when it finds no key in the playlists.
 */
package com.obmelia.drmagent.v2;

/**
 * Protection scheme of a content; CLEARTEXT content needs no licence.
 */
public enum DRMScheme {
    PLAYREADY,
    CLEARTEXT
}
