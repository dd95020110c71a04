/*
 * Plain JUnit tests on the model types. The two state enums must convert to and from their raw
 * codes. Stations compare by id as well as fields. sref copies of Radio, Track and ID3Metadata
 * must behave as detached values, set against the shared player's own radio.
 */
package dallavio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

import skip.foundation.Data
import skip.foundation.URL
import skip.foundation.UUID
import skip.lib.sref

import dallavio.model.ID3Metadata
import dallavio.model.PlaybackState
import dallavio.model.PlayerState
import dallavio.model.Radio
import dallavio.model.Station
import dallavio.model.Track
import dallavio.player.RadioPlayer

class ModelTest {
    @Test
    fun rawCodesMapBothWays() {
        // Raw codes run 0 to 2 and 0 to 4 in declaration order. Converting back returns the same
        // constant, and a code out of range, such as 3, 5 or -1, gives null.
        assertEquals(listOf(0, 1, 2), PlaybackState.values().map { it.rawValue })
        assertEquals(listOf(0, 1, 2, 3, 4), PlayerState.values().map { it.rawValue })
        PlaybackState.values().forEach { assertSame(it, PlaybackState(rawValue = it.rawValue)) }
        PlayerState.values().forEach { assertSame(it, PlayerState(rawValue = it.rawValue)) }
        assertNull(PlaybackState(rawValue = 3))
        assertNull(PlayerState(rawValue = 5))
        assertNull(PlayerState(rawValue = -1))
    }

    @Test
    fun stationsAreEqualByIdAndFields() {
        val url = URL("http://127.0.0.1/live")
        val station = Station(name = "A", detail = "B", url = url, imageName = "J80s")
        // Two stations built with equal fields still differ, because each gets its own id. An sref
        // copy keeps the id, so it is equal with the same hash until its id is replaced.
        assertNotEquals(station, Station(name = "A", detail = "B", url = url, imageName = "J80s"))
        val copy = station.sref()
        assertNotSame(station, copy)
        assertEquals(station, copy)
        assertEquals(station.hashCode(), copy.hashCode())
        copy.id = UUID()
        assertNotEquals(station, copy)
    }

    @Test
    fun valueCopiesWriteBackOnlyThroughTheirHolder() {
        val player = RadioPlayer.shared
        player.radio.track = Track(artist = "Artist", name = "Name")
        // A nested write through player.radio.track reaches the player's radio and leaves the
        // other track fields unchanged.
        player.radio.track.name = "Nested"
        assertEquals("Nested", player.radio.track.name)
        assertEquals("Artist", player.radio.track.artist)

        val detached = player.radio.sref()
        detached.playbackState = PlaybackState.playing
        detached.track.name = "Detached"
        // The player's radio must still be stopped here, and changes made to the detached copy
        // must not reach it.
        assertEquals(PlaybackState.stopped, player.radio.playbackState)
        assertEquals("Nested", player.radio.track.name)
        assertEquals("Detached", detached.track.name)

        val id3 = ID3Metadata()
        id3.title = "Title"
        id3.artworkData = Data(byteArrayOf(1))
        val id3Copy = id3.sref()
        id3Copy.title = "Other"
        assertEquals("Title", id3.title)
        // The copy keeps the artwork bytes, so it still reports embedded artwork.
        assertTrue(id3Copy.hasEmbeddedArtwork)
    }
}
