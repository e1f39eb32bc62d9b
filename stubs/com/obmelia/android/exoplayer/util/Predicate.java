/*
 * Stand-in for the predicate interface of the player library fork (the library is not rebuilt
 * here): only ever passed as null.
 */
package com.obmelia.android.exoplayer.util;

public interface Predicate<T> {
}
