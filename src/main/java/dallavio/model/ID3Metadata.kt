/*
 * Holds the tag fields from one stream metadata update as a mutable value type. Every setter wraps
 * its store in willmutate() and didmutate(), and scopy() builds a separate copy through the
 * private copy constructor. Data and array fields pass through sref() on both set and get, and
 * each such getter gives sref a closure that assigns back into the same property. Only
 * hasEmbeddedArtwork derives a value; every other member is plain nullable storage.
 */
package dallavio.model

import skip.foundation.Data
import skip.foundation.URL
import skip.lib.Array
import skip.lib.MutableStruct
import skip.lib.sref

/// ID3 Metadata from an ICY metadata stream.
class ID3Metadata: MutableStruct {
    /**
     * Every field starts as null, so an instance from the empty constructor has no tags and no
     * artwork.
     */
    var title: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var artist: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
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
    /**
     * hasEmbeddedArtwork checks only that this is non-null, so an empty but non-null Data still
     * counts as artwork.
     */
    var artworkData: Data? = null  // Embedded album art/station logo
        get() = field.sref({ this.artworkData = it })
        set(newValue) {
            // The setter stores the value that sref() returns, not the caller's reference, and it
            // does so before willmutate() runs.
            @Suppress("NAME_SHADOWING") val newValue = newValue.sref()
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
    var stationName: String? = null  // Station name (TPE3/Conductor)
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var stationURL: String? = null   // Station URL (WOAR)
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    var rawValue: String? = null
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }

    /**
     * These URLs are separate from artworkData, so a non-empty list here does not make
     * hasEmbeddedArtwork true.
     */
    var artworkURLs: Array<URL>? = null  // URLs from APIC/WXXX frames
        get() = field.sref({ this.artworkURLs = it })
        set(newValue) {
            @Suppress("NAME_SHADOWING") val newValue = newValue.sref()
            willmutate()
            field = newValue
            didmutate()
        }

    constructor() {
    }

    /// Whether any embedded artwork is available
    val hasEmbeddedArtwork: Boolean
        get() = artworkData != null

    /**
     * Reads each of the fourteen fields through its getter and stores it through this object's
     * setter. supdate and smutatingcount are not copied, so the copy starts with no update
     * callback and a count of zero.
     */
    private constructor(copy: MutableStruct) {
        @Suppress("NAME_SHADOWING", "UNCHECKED_CAST") val copy = copy as ID3Metadata
        this.title = copy.title
        this.artist = copy.artist
        this.albumName = copy.albumName
        this.genre = copy.genre
        this.year = copy.year
        this.composer = copy.composer
        this.albumArtist = copy.albumArtist
        this.artworkData = copy.artworkData
        this.comment = copy.comment
        this.trackNumber = copy.trackNumber
        this.stationName = copy.stationName
        this.stationURL = copy.stationURL
        this.rawValue = copy.rawValue
        this.artworkURLs = copy.artworkURLs
    }

    override var supdate: ((Any) -> Unit)? = null
    override var smutatingcount = 0
    /**
     * Returns a new instance made by the private copy constructor from this one.
     */
    override fun scopy(): MutableStruct = ID3Metadata(this as MutableStruct)

    companion object {
    }
}
