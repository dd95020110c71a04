package dallavio.model

import skip.lib.Array

/// Shared protocol for radio player implementations.
interface RadioPlayerProtocol {
    /**
     * Mutable so implementations can replace the whole snapshot, which fires the struct's update
     * path.
     */
    var radio: Radio
    val stations: Array<Station>
    /**
     * Expected to index into stations; the range is not enforced by the protocol.
     */
    var currentIndex: Int
    var showNowPlaying: Boolean

    /**
     * Switches between play and pause based on the current state.
     */
    fun togglePlaying()
    fun play()
    fun pause()
    fun stop()
}
