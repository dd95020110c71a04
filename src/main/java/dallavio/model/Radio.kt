/*
 * Gathers the player's current snapshot as one mutable value type: the track on air, the readiness
 * state and the user playback state, the stream URL, the latest raw metadata text, and the artwork
 * sources. Each setter wraps its store in willmutate() and didmutate(). The track, URL and data
 * fields also pass through sref() on get and set. scopy() copies all eight fields into a new
 * instance.
 */
package dallavio.model

import skip.foundation.Data
import skip.foundation.URL
import skip.lib.MutableStruct
import skip.lib.sref

class Radio: MutableStruct {
    /**
     * The getter hands sref a closure that assigns back into track, so any write-back goes through
     * the setter below with its mutation bracketing.
     */
    var track: Track = Track()
        get() = field.sref({ this.track = it })
        set(newValue) {
            @Suppress("NAME_SHADOWING") val newValue = newValue.sref()
            willmutate()
            field = newValue
            didmutate()
        }
    /**
     * A new Radio starts with urlNotSet here and stopped in playbackState, so it reads as idle
     * with no stream chosen. The two states are stored separately, and neither setter changes the
     * other.
     */
    var playerState: PlayerState = PlayerState.urlNotSet
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var playbackState: PlaybackState = PlaybackState.stopped
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var url: URL? = null
        get() = field.sref({ this.url = it })
        set(newValue) {
            @Suppress("NAME_SHADOWING") val newValue = newValue.sref()
            willmutate()
            field = newValue
            didmutate()
        }
    var rawMetadata: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var artworkURL: URL? = null  // URL from APIC/WXXX metadata frames
        get() = field.sref({ this.artworkURL = it })
        set(newValue) {
            @Suppress("NAME_SHADOWING") val newValue = newValue.sref()
            willmutate()
            field = newValue
            didmutate()
        }
    var currentStationImageName: String? = null  // Station logo image name
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var embeddedArtworkData: Data? = null  // Embedded album art from ID3 metadata
        get() = field.sref({ this.embeddedArtworkData = it })
        set(newValue) {
            @Suppress("NAME_SHADOWING") val newValue = newValue.sref()
            willmutate()
            field = newValue
            didmutate()
        }

    constructor() {
    }

    /**
     * Because the copy assigns through the setters, track, url and the artwork fields pass through
     * sref() again. supdate and smutatingcount keep their defaults in the copy.
     */
    private constructor(copy: MutableStruct) {
        @Suppress("NAME_SHADOWING", "UNCHECKED_CAST") val copy = copy as Radio
        this.track = copy.track
        this.playerState = copy.playerState
        this.playbackState = copy.playbackState
        this.url = copy.url
        this.rawMetadata = copy.rawMetadata
        this.artworkURL = copy.artworkURL
        this.currentStationImageName = copy.currentStationImageName
        this.embeddedArtworkData = copy.embeddedArtworkData
    }

    override var supdate: ((Any) -> Unit)? = null
    override var smutatingcount = 0
    override fun scopy(): MutableStruct = Radio(this as MutableStruct)

    companion object {
    }
}
