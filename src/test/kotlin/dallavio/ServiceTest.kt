package dallavio

import android.app.Notification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import radio.RadioServer

import dallavio.app.MainActivity
import dallavio.host.await
import dallavio.host.connectBrowser
import dallavio.host.pointStationsAt
import dallavio.host.releasePlayer
import dallavio.host.runUntil
import dallavio.host.service
import dallavio.host.titles
import dallavio.player.RadioPlayer

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val player = RadioPlayer.shared
    private val server = RadioServer(titles)
    /**
     * Set in connect before each test.
     */
    private lateinit var browser: MediaBrowser

    @Before
    fun connect() {
        pointStationsAt(server)
        browser = connectBrowser()
    }

    @After
    fun stopAll() {
        browser.release()
        service().onDestroy()
        releasePlayer()
        server.close()
    }

    /**
     * Sends only a media id with no URI, so the service must resolve it to a station.
     */
    private fun play(id: String) {
        browser.setMediaItem(MediaItem.Builder().setMediaId(id).build())
        browser.prepare()
        browser.play()
    }

    @Test
    fun aControllerBrowsesAndPlaysAStation() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Once the activity is up, the service's foreground notification carries the "UHD Radio"
        // title.
        assertEquals("UHD Radio", shadowOf(service()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        val root = await(browser.getLibraryRoot(null)).value!!
        assertEquals("UHD Radio", root.mediaMetadata.title.toString())
        assertEquals(true, root.mediaMetadata.isBrowsable)
        val children = await(browser.getChildren(root.mediaId, 0, 100, null)).value!!
        // One child per station, with ids of the form station_N where N is the index into the
        // stations.
        assertEquals(13, children.size)
        assertEquals("station_3", children[3].mediaId)
        assertEquals(player.stations[3].name, children[3].mediaMetadata.title.toString())
        assertEquals(player.stations[3].detail, children[3].mediaMetadata.subtitle.toString())

        play("station_3")
        assertTrue(runUntil { browser.isPlaying })
        assertEquals(3, player.currentIndex)
        assertEquals(player.stations[3].url.absoluteString, player.exoPlayer!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The name now shows twice: in the list row and in the now-playing panel.
        compose.onAllNodesWithText(player.stations[3].name).assertCountEquals(2)
    }

    @Test
    fun onlyKnownStationIdsPlay() {
        // An unknown parent id gives an empty list rather than failing.
        assertTrue(await(browser.getChildren("elsewhere", 0, 100, null)).value!!.isEmpty())
        // station_13 is one past the last of the 13 stations, and the other two are not station
        // ids at all. Each must leave the player with no items after a one-second run.
        for (id in listOf("station_13", "station_-1", "bogus")) {
            play(id)
            runUntil(1) { false }
            assertEquals(id, 0, player.exoPlayer!!.mediaItemCount)
        }
    }

    @Test
    fun nextAndPreviousWrapRoundTheStations() {
        // Station 12 is the last one, so next wraps to 0 and previous back to 12.
        play("station_12")
        assertTrue(runUntil { browser.isPlaying })
        val sessionPlayer = player.sessionPlayer!!
        // Both seek commands and both neighbours must be reported even on a single live station,
        // so controllers offer next and previous.
        assertTrue(sessionPlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) && sessionPlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS))
        assertTrue(sessionPlayer.availableCommands.containsAny(Player.COMMAND_SEEK_TO_NEXT) && sessionPlayer.availableCommands.contains(Player.COMMAND_SEEK_TO_PREVIOUS))
        assertTrue(sessionPlayer.hasNextMediaItem() && sessionPlayer.hasPreviousMediaItem())
        browser.seekToNext()
        assertTrue(runUntil { player.currentIndex == 0 })
        browser.seekToPrevious()
        assertTrue(runUntil { player.currentIndex == 12 })
    }

    @Test
    fun removingTheTaskStopsTheServiceUnlessPlaying() {
        play("station_12")
        assertTrue(runUntil { browser.isPlaying })
        // While playing, removing the task must not stop the service; once paused, it must.
        service().onTaskRemoved(null)
        assertFalse(shadowOf(service()).isStoppedBySelf)
        browser.pause()
        assertTrue(runUntil { !player.exoPlayer!!.playWhenReady })
        service().onTaskRemoved(null)
        assertTrue(shadowOf(service()).isStoppedBySelf)
    }

    @Test
    fun destroyReleasesTheSession() {
        service().onDestroy()
        // After destroy, sessionPlayer must be the same reference as exoPlayer, and the browser
        // must lose its connection.
        assertSame(player.exoPlayer, player.sessionPlayer)
        assertTrue(runUntil { !browser.isConnected })
    }
}
