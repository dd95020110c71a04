package dallavio

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.id3.ApicFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.id3.UrlLinkFrame
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import radio.RadioServer
import search.SearchServer
import skip.foundation.Data
import skip.foundation.URL
import skip.ui.Color

import dallavio.app.MainActivity
import dallavio.app.extractDominantColorFromData
import dallavio.host.pointStationsAt
import dallavio.host.releasePlayer
import dallavio.host.runUntil
import dallavio.host.titles
import dallavio.model.PlaybackState
import dallavio.player.ExoPlayerListener
import dallavio.player.RadioPlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MetadataTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A process-wide singleton shared by every test, which is why stopAll releases it.
     */
    private val player = RadioPlayer.shared
    private val server = RadioServer(titles)
    private val search = SearchServer()
    /**
     * Calling this listener's callbacks writes into player.radio even when no stream is playing.
     */
    private val listener = ExoPlayerListener(player)
    /**
     * The artwork URL the search service gives for the Loopback Trio title, built from the search
     * URL by swapping its /search path.
     */
    private val knownArtwork = search.searchURL.replace("/search", "/artwork/loopback-trio/500x500bb.jpg")

    @Before
    fun pointAtStandIns() {
        pointStationsAt(server)
        player.searchURL = search.searchURL
        // Station 0's name and detail are the fallback track that id3FramesFillTheTrack expects.
        player.selectStation(0)
    }

    @After
    fun stopAll() {
        releasePlayer()
        server.close()
        search.close()
    }

    @Test
    fun theIcyTitleReachesTheScreenAndTheSession() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val station = player.stations[12]
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(station.name))
        compose.onNodeWithText(station.name).performClick()
        assertTrue(runUntil { player.radio.track.name == "Tone at 440" })
        compose.onNodeWithText("Tone at 440").assertExists()
        compose.onNodeWithText("Loopback Trio").assertExists()
        assertTrue(runUntil { player.radio.artworkURL != null })
        assertEquals(knownArtwork, player.radio.artworkURL!!.absoluteString)
        // The looked-up artwork must also reach the session's current media item.
        assertEquals(knownArtwork, player.sessionPlayer!!.currentMediaItem!!.mediaMetadata.artworkUri.toString())
    }

    private fun icy(title: String?, artist: String? = null) = listener.onMediaMetadataChanged(MediaMetadata.Builder().setTitle(title).setArtist(artist).build())

    @Test
    fun icyTitlesSplitOnTheFirstSeparator() {
        // Only the first separator splits: artist "A", name "B - C".
        icy("A - B - C")
        assertEquals("A", player.radio.track.artist)
        assertEquals("B - C", player.radio.track.name)
        // A null title leaves the previous track as it was.
        icy(null)
        assertEquals("B - C", player.radio.track.name)
        icy("No separator")
        assertEquals("No separator", player.radio.track.name)
        assertNull(player.radio.track.artist)
        // When an artist is given, the title is kept whole even though it contains a separator.
        icy("Song - Part", "Band")
        assertEquals("Band", player.radio.track.artist)
        assertEquals("Song - Part", player.radio.track.name)

        listener.onMetadata(Metadata(text("TIT2", "Old"), text("TALB", "Old album"), text("TCON", "Old genre"), text("TYER", "1984"), ApicFrame("image/png", null, 3, byteArrayOf(1))))
        icy("New", "Band")
        // The elvis chain is null only if all five fields are null, so a new ICY title must clear
        // the album, genre, year and both artwork copies left by earlier ID3 frames.
        assertNull(player.radio.track.albumName ?: player.radio.track.genre ?: player.radio.track.year ?: player.radio.track.embeddedArtworkData ?: player.radio.embeddedArtworkData)
    }

    private fun text(id: String, value: String) = TextInformationFrame(id, null, listOf(value))

    @Test
    fun id3FramesFillTheTrack() {
        // With an album frame alone, the name and artist stay as station 0's name and detail.
        listener.onMetadata(Metadata(text("TALB", "Album only")))
        assertEquals(player.stations[0].name, player.radio.track.name)
        assertEquals(player.stations[0].detail, player.radio.track.artist)
        assertEquals("Album only", player.radio.track.albumName)

        // For duplicates the first TIT2 wins, and TYER is kept over TDRC, but the last WXXX link
        // becomes the artwork URL.
        listener.onMetadata(Metadata(text("TIT2", "First"), text("TIT2", "Second"), text("TPE1", "Artist"), text("TYER", "1984"), text("TDRC", "1985"),
            UrlLinkFrame("WXXX", null, "http://127.0.0.1/1.jpg"), UrlLinkFrame("WXXX", null, "http://127.0.0.1/2.jpg")))
        assertEquals("First", player.radio.track.name)
        assertEquals("Artist", player.radio.track.artist)
        assertEquals("1984", player.radio.track.year)
        assertEquals("http://127.0.0.1/2.jpg", player.radio.artworkURL!!.absoluteString)
    }

    @Test
    fun apicIsEmbeddedArtworkInTheSessionItem() {
        // A playing item is needed so that the session has a current media item to carry the
        // picture.
        player.currentIndex = 0
        assertTrue(runUntil { player.radio.playbackState == PlaybackState.playing && player.exoPlayer!!.currentMediaItem != null })
        val picture = byteArrayOf(1, 2, 3, 4)
        listener.onMetadata(Metadata(ApicFrame("image/png", null, 3, picture), text("TIT2", "Pictured")))
        assertArrayEquals(picture, player.radio.embeddedArtworkData!!.platformValue)
        val item = player.sessionPlayer!!.currentMediaItem!!.mediaMetadata
        assertArrayEquals(picture, item.artworkData)
        assertEquals("Pictured", item.title.toString())
    }

    @Test
    fun theArtworkLookupTakesTheFirstResultOrNothing() {
        player.searchiTunesArtwork("Loopback Trio", "Tone at 440")
        assertTrue(runUntil { player.radio.artworkURL != null })
        assertEquals(knownArtwork, player.radio.artworkURL!!.absoluteString)

        player.radio.artworkURL = null
        player.searchiTunesArtwork("Nobody", "Knows This")
        // A search with no result leaves the URL null; runUntil gives up after 2 seconds and
        // returns false.
        assertFalse(runUntil(2) { player.radio.artworkURL != null })

        val before = URL("http://127.0.0.1/before.jpg")
        player.radio.artworkURL = before
        // With the search server closed the lookup fails. The 2-second run lets it finish, and the
        // URL set before must survive.
        search.close()
        player.searchiTunesArtwork("Loopback Trio", "Tone at 440")
        runUntil(2) { false }
        assertEquals(before, player.radio.artworkURL)
    }

    @Test
    fun theDominantColourComesFromARealImage() {
        val color = extractDominantColorFromData(Data(File("src/main/res/drawable/lg73.png").readBytes())).colorImpl
        // The lg73 logo's dominant colour is about RGB 33, 150, 243. A tolerance of 0.04 allows
        // about 10 steps of 255 per channel.
        assertEquals(33 / 255f, color.red, 0.04f)
        assertEquals(150 / 255f, color.green, 0.04f)
        assertEquals(243 / 255f, color.blue, 0.04f)
        // Bytes that do not decode as an image give Color.clear.
        assertEquals(Color.clear, extractDominantColorFromData(Data(byteArrayOf(1, 2, 3))))
    }
}
