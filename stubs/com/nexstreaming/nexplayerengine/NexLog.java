/*
 * Stand-in for the NexPlayer SDK's log switch.
 */
package com.nexstreaming.nexplayerengine;

public class NexLog {

    public static boolean Debug = false;
}
