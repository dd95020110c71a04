// The app's host here (no Android device): runs DallaVio in Robolectric as Android would, with the
// application from the manifest and MainActivity created, started and resumed; prints the texts
// that the screen shows and saves a screenshot under target/. Run: bash build.sh -q test -Dtest=Start
// The stations play from the stand-in radio server and search artwork in the stand-in search
// service. -Dstation=N taps station N, and -Dpress=Pause,Stop,Play then presses those buttons in
// turn; -Dbrowse=N connects a media controller to the service, lists the library and plays
// station_N through it.
package dallavio.host

import android.app.Activity
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiManager
import android.os.PowerManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.MediaItem
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import radio.RadioServer
import search.SearchServer

import dallavio.app.MainActivity
import dallavio.model.PlaybackState
import dallavio.model.PlayerState
import dallavio.player.RadioPlayer

/**
 * Native graphics mode lets show() draw the decor view into a bitmap as real pixels, so the saved
 * screenshots show the rendered screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * The empty rule sets no content of its own; it finds the Compose hierarchy that MainActivity
     * sets up when Robolectric builds it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        RadioServer(titles).use { server -> SearchServer().use { search ->
            pointStationsAt(server)
            RadioPlayer.shared.searchURL = search.searchURL
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            show(activity, "start")
            val player = RadioPlayer.shared
            // Browsing runs before any station is tapped. With -Dbrowse alone, the return on the
            // next line ends the run after the browsed screenshot.
            System.getProperty("browse")?.let { browse(activity, it) }
            // Without -Dstation the run ends here. A value that is not a number throws from toInt.
            val index = System.getProperty("station")?.toInt() ?: return
            val name = player.stations[index].name
            // The list is lazy, so rows far down are not composed until scrolled to. Without this
            // scroll, onNodeWithText would find no node for later stations.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
            compose.onNodeWithText(name).performClick()
            // The tap only asks Android to start the service. Robolectric records that request,
            // and startRequestedService delivers onStartCommand by hand.
            startRequestedService()
            // The result is ignored, so after the 20 seconds run out the screenshot still shows
            // whatever state was reached.
            runUntil { player.radio.playbackState == PlaybackState.playing && player.radio.playerState == PlayerState.readyToPlay }
            // Artwork arrives from the search service after a title does, and may never come; five
            // seconds bounds the wait.
            runUntil(5) { player.radio.artworkURL != null }
            show(activity, "playing")
            // An unset property splits to one empty string, which is filtered out, so no button is
            // pressed. "Pause,Stop" gives two presses and saves pause.png and stop.png.
            for (button in System.getProperty("press", "").split(',').filter { it.isNotEmpty() }) {
                compose.onNodeWithText(button).performClick()
                // After Pause or Stop this holds at once, because the state is no longer playing;
                // after Play it holds only once the player is ready again.
                runUntil(10) { player.radio.playbackState != PlaybackState.playing || player.radio.playerState == PlayerState.readyToPlay }
                show(activity, button.lowercase())
            }
        } }
    }

    /**
     * The controller is bound through the service's own binder. Only a media id is handed to it,
     * so what plays depends on the service turning station_N into a station.
     */
    private fun browse(activity: Activity, index: String) {
        val browser = connectBrowser()
        println("service in the foreground with \"${shadowOf(service()).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE)}\"")
        // Throws if the library result carries no value.
        val root = await(browser.getLibraryRoot(null)).value!!
        println("library root: ${root.mediaId} \"${root.mediaMetadata.title}\" browsable ${root.mediaMetadata.isBrowsable}")
        // Asks for the first page of at most 100 children of the root.
        await(browser.getChildren(root.mediaId, 0, 100, null)).value!!.forEach { println("  ${it.mediaId}: ${it.mediaMetadata.title} | ${it.mediaMetadata.subtitle}") }
        browser.setMediaItem(MediaItem.Builder().setMediaId("station_$index").build())
        browser.prepare()
        browser.play()
        runUntil { browser.isPlaying }
        // Prints the resolved stream URI when the controller's item has a local configuration,
        // else just the media id.
        println("played station_$index through the browser: ${browser.currentMediaItem?.localConfiguration?.uri ?: browser.currentMediaItem?.mediaId}, playing ${browser.isPlaying}")
        show(activity, "browsed")
        browser.release()
    }

    /** Prints the screen's texts and saves it as target/NAME.png. */
    private fun show(activity: Activity, name: String) {
        // Waiting for idle lets pending recompositions settle, so the printed texts and the
        // screenshot match the latest state.
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        val player = RadioPlayer.shared
        val exo = player.exoPlayer
        // The locks are read by reflection through lock(). The as? casts print null when a field
        // is null or of another type.
        println("== screen $name == playback ${player.radio.playbackState}, player ${player.radio.playerState}, item ${exo?.currentMediaItem?.localConfiguration?.uri} " +
            "(${exo?.currentMediaItem?.localConfiguration?.mimeType}), volume ${exo?.volume}, locks held ${(lock("_wakeLock") as? PowerManager.WakeLock)?.isHeld} ${(lock("_wifiLock") as? WifiManager.WifiLock)?.isHeld}, " +
            "artwork ${player.radio.artworkURL?.absoluteString}, session item artwork ${player.sessionPlayer?.currentMediaItem?.mediaMetadata?.artworkUri}")
        // A node's Text is a list of strings, printed on one line joined by " | ".
        texts.forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" | ")) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, so target/ must already exist there for
        // the file to open.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
