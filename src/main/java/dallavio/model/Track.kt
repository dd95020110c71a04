/*
 * Holds what is known about the item on air as a mutable value type. Artist and name come from the
 * constructor, and the optional tag fields and embedded artwork bytes are set afterwards. Each
 * setter brackets its store with willmutate() and didmutate(), and the artwork Data passes through
 * sref() on read and write. scopy() makes a separate copy, and hasExtendedMetadata reports whether
 * any of four album-level tags is present.
 */
package dallavio.model

import skip.foundation.Data
import skip.lib.MutableStruct
import skip.lib.sref

class Track: MutableStruct {
    var artist: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var name: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    /**
     * albumName is one of the four fields that hasExtendedMetadata checks, along with genre, year
     * and composer. albumArtist, comment, trackNumber and the station fields do not count, so a
     * track with only a trackNumber gives false.
     */
    var albumName: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var genre: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var year: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var composer: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var albumArtist: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var comment: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var trackNumber: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var stationName: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var stationURL: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var embeddedArtworkData: Data? = null
        get() = field.sref({ this.embeddedArtworkData = it })
        set(newValue) {
            @Suppress("NAME_SHADOWING") val newValue = newValue.sref()
            willmutate()
            field = newValue
            didmutate()
        }

    /**
     * Only artist and name can be passed here, and every other field stays null until it is set.
     * Track() with no arguments is the empty track that a new Radio starts with.
     */
    constructor(artist: String? = null, name: String? = null) {
        this.artist = artist
        this.name = name
    }

    /// Whether this track has any extended metadata
    val hasExtendedMetadata: Boolean
        get() = albumName != null || genre != null || year != null || composer != null

    /**
     * Copies all twelve fields through the setters. supdate and smutatingcount stay at their
     * defaults in the new instance.
     */
    private constructor(copy: MutableStruct) {
        @Suppress("NAME_SHADOWING", "UNCHECKED_CAST") val copy = copy as Track
        this.artist = copy.artist
        this.name = copy.name
        this.albumName = copy.albumName
        this.genre = copy.genre
        this.year = copy.year
        this.composer = copy.composer
        this.albumArtist = copy.albumArtist
        this.comment = copy.comment
        this.trackNumber = copy.trackNumber
        this.stationName = copy.stationName
        this.stationURL = copy.stationURL
        this.embeddedArtworkData = copy.embeddedArtworkData
    }

    override var supdate: ((Any) -> Unit)? = null
    override var smutatingcount = 0
    override fun scopy(): MutableStruct = Track(this as MutableStruct)

    companion object {
    }
}
