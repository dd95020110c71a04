/*
 * Lets callers write PlaybackState(rawValue) as a failable constructor that forwards to
 * PlaybackState.init.
 */
@file:JvmName("PlaybackStateKt")
package dallavio.model

fun PlaybackState(rawValue: Int): PlaybackState? {
    return PlaybackState.init(rawValue)
}
