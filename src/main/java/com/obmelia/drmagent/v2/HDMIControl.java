/*
 * Gives two settings, off and on, in a fixed order because the ordinal is stored.
 */
package com.obmelia.drmagent.v2;

/**
 * Whether the output of a content is controlled while an HDMI display is connected. The app stores
 * the ordinal, and the first value is its default.
 */
public enum HDMIControl {
    DISABLED,
    ENABLED
}
