/*
 * Lists five readiness stages of the player, each tied to a fixed raw value from 0 to 4, with init
 * for the reverse lookup.
 */
package dallavio.model

import skip.lib.RawRepresentable

/// Internal player readiness state
enum class PlayerState(override val rawValue: Int, @Suppress("UNUSED_PARAMETER") unusedp: Nothing? = null): RawRepresentable<Int> {
    urlNotSet(0),
    readyToPlay(1),
    loading(2),
    loadingFinished(3),
    error(4);

    companion object {
        /**
         * Returns null for any integer other than 0 through 4; for example, 5 gives null.
         */
        fun init(rawValue: Int): PlayerState? {
            return when (rawValue) {
                0 -> PlayerState.urlNotSet
                1 -> PlayerState.readyToPlay
                2 -> PlayerState.loading
                3 -> PlayerState.loadingFinished
                4 -> PlayerState.error
                else -> null
            }
        }
    }
}
