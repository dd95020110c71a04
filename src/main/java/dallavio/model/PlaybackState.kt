/*
 * Lists the three user-chosen playback modes with fixed raw values 0 to 2, and init maps an
 * integer back to its case.
 */
package dallavio.model

import skip.lib.RawRepresentable

/// User-driven playback state (independent of buffering/loading)
enum class PlaybackState(override val rawValue: Int, @Suppress("UNUSED_PARAMETER") unusedp: Nothing? = null): RawRepresentable<Int> {
    playing(0),
    paused(1),
    stopped(2);

    companion object {
        /**
         * Any integer outside 0 to 2, such as 3 or -1, gives null.
         */
        fun init(rawValue: Int): PlaybackState? {
            return when (rawValue) {
                0 -> PlaybackState.playing
                1 -> PlaybackState.paused
                2 -> PlaybackState.stopped
                else -> null
            }
        }
    }
}
