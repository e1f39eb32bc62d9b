/*
 * Lists the player engines the agent can run; one is defined.
 */
package com.obmelia.drmagent.v2.internal;

/**
 * The engine behind one of the agent's own media players.
 */
public enum PlayerType {
    EXOPLAYER
}
