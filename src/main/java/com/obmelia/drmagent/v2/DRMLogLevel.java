/*
 * Holds a single level, NONE, so no other level can be chosen.
 */
package com.obmelia.drmagent.v2;

/**
 * Log level of the agent, given when the agent is created.
 */
public enum DRMLogLevel {
    NONE
}
