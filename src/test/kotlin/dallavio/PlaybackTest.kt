package dallavio

import android.content.ComponentName
import android.net.wifi.WifiManager
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.MimeTypes
import org.junit.After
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import radio.RadioServer

import dallavio.app.DallaVioMediaService
import dallavio.app.MainActivity
import dallavio.host.lock
import dallavio.host.pointStationsAt
import dallavio.host.releasePlayer
import dallavio.host.runUntil
import dallavio.host.titles
import dallavio.model.PlaybackState
import dallavio.model.PlayerState
import dallavio.player.RadioPlayer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val player = RadioPlayer.shared
    private val server = RadioServer(titles)

    @Before
    fun pointStations() {
        pointStationsAt(server)
    }

    @After
    fun stopAll() {
        releasePlayer()
        server.close()
    }

    /**
     * True once both states reach playing and ready within 20 seconds, false on timeout.
     */
    private fun playing() = runUntil { player.radio.playbackState == PlaybackState.playing && player.radio.playerState == PlayerState.readyToPlay }

    /**
     * The current item's local configuration. Throws if there is no player, item or configuration.
     */
    private val item get() = player.exoPlayer!!.currentMediaItem!!.localConfiguration!!

    @Test
    fun choosingAStationPlaysIt() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val station = player.stations[0]
        compose.onNodeWithText(station.name).performClick()
        val app = RuntimeEnvironment.getApplication()
        // The tap must ask Android to start the media service. Robolectric records that request
        // without running it.
        assertEquals(ComponentName(app, DallaVioMediaService::class.java), shadowOf(app).nextStartedService.component)
        assertTrue(playing())
        assertEquals(station.url.absoluteString, item.uri.toString())
        // Station 0 loads as HLS at full volume, while station 12 in the next test is a
        // progressive stream with no MIME type, played at half volume.
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType)
        assertEquals(1.0f, player.exoPlayer!!.volume)
        compose.onNodeWithText("Pause").assertExists()
    }

    @Test
    fun aProgressiveStreamPlaysAtHalfVolume() {
        player.currentIndex = 12
        assertTrue(playing())
        assertNull(item.mimeType)
        assertEquals(0.5f, player.exoPlayer!!.volume)
    }

    @Test
    fun theIndexWrapsBothWays() {
        // -1 wraps to the last index and count wraps to 0. Setting the index also loads that
        // station, as the URI check shows.
        player.currentIndex = -1
        assertEquals(player.stations.count - 1, player.currentIndex)
        player.currentIndex = player.stations.count
        assertEquals(0, player.currentIndex)
        assertEquals(player.stations[0].url.absoluteString, item.uri.toString())
    }

    @Test
    fun toggleFromEachStateAndStop() {
        player.currentIndex = 11
        assertTrue(playing())
        val pausedLock = lock("_wakeLock") as PowerManager.WakeLock
        player.togglePlaying()
        assertEquals(PlaybackState.paused, player.radio.playbackState)
        assertFalse(player.exoPlayer!!.playWhenReady)
        // Pausing must release the wake lock that was held while playing.
        assertFalse(pausedLock.isHeld)
        player.togglePlaying()
        assertTrue(playing())

        // The locks are read again after resuming rather than reusing pausedLock.
        val wakeLock = lock("_wakeLock") as PowerManager.WakeLock
        val wifiLock = lock("_wifiLock") as WifiManager.WifiLock
        assertTrue(wakeLock.isHeld && wifiLock.isHeld)
        // Stop resets the track to the station's name and detail, clears the artwork and releases
        // both locks.
        player.stop()
        assertEquals(PlaybackState.stopped, player.radio.playbackState)
        assertEquals(player.stations[11].name, player.radio.track.name)
        assertEquals(player.stations[11].detail, player.radio.track.artist)
        assertNull(player.radio.artworkURL)
        assertFalse(wakeLock.isHeld || wifiLock.isHeld)

        // Play from stopped finds the player idle and loads the station again.
        player.togglePlaying()
        assertTrue(playing())
        assertEquals(player.stations[11].url.absoluteString, item.uri.toString())
    }
}
