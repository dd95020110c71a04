// The host's part of what the app asks of Android, for Robolectric standing in for a device: the
// main thread's looper run, the service created, started and bound to a media controller; and the
// stations pointed at the stand-in server.
package dallavio.host

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import java.util.concurrent.Future
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import radio.RadioServer
import skip.foundation.URL
import skip.lib.arrayOf

import dallavio.app.DallaVioMediaService
import dallavio.model.Station
import dallavio.player.RadioPlayer
import dallavio.player.defaultStations

/** The stand-in radio server's titles. */
val titles = listOf("Loopback Trio - Tone at 440", "The Stand-ins - Sine of the Times", "Station ID")

/** The same stations, each URL's host replaced by the stand-in server's address. */
fun pointStationsAt(server: RadioServer) {
    // Each station keeps its name, detail and image; its URL keeps only the raw path, with the
    // host replaced by the server's address. Any query or fragment is dropped.
    RadioPlayer.shared.stations = arrayOf(*(0 until defaultStations.count).map { i ->
        val station = defaultStations[i]
        Station(name = station.name, detail = station.detail, url = URL(server.address + java.net.URI(station.url.absoluteString).rawPath), imageName = station.imageName)
    }.toTypedArray())
}

/** Runs the main looper as Android would, until done() holds or the seconds are up. */
fun runUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    // The limit is measured in wall-clock time. For example, the default 20 gives 20000 ms from
    // now.
    val end = System.currentTimeMillis() + seconds * 1000
    // done() is checked before each step, so a condition that already holds returns true without
    // running the looper at all.
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        // Each step moves the main looper's clock 10 ms and runs what falls due. The short sleep
        // lets real time pass for the server's and the player's own threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
    return true
}

private var created: DallaVioMediaService? = null

/** The app's service, created once for this application as Android would. */
fun service(): DallaVioMediaService {
    // A service is reused only under the same application, so one built under an earlier test's
    // application is built again.
    created?.takeIf { it.application === RuntimeEnvironment.getApplication() }?.let { return it }
    return Robolectric.buildService(DallaVioMediaService::class.java).create().get().also { created = it }
}

/** Starts the service that the app asked Android to start. */
fun startRequestedService() {
    // If the app asked for no start, nothing is started and no service is built.
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
    service().onStartCommand(intent, 0, 1)
}

/** Connects a media3 MediaBrowser to the service, as Android binds a controller to it. */
fun connectBrowser(): MediaBrowser {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(app, DallaVioMediaService::class.java)
    // Binding to this component now yields the service's own binder for the media library
    // interface, which the SessionToken below connects through.
    shadowOf(app).setComponentNameAndServiceForBindService(component, service().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
    return await(MediaBrowser.Builder(app, SessionToken(app, component)).buildAsync())
}

/** Runs the main looper until the future is done, and gives its value. */
fun <T> await(future: Future<T>): T {
    runUntil { future.isDone }
    return future.get()
}

/** Stops and releases the process's player, so that the next test in this JVM starts as a new process does. */
fun releasePlayer() {
    val player = RadioPlayer.shared
    player.stop()
    player.mediaSession?.release()
    player.mediaSession = null
    player.exoPlayer?.release()
    // The private _exoPlayer field is set to null so the released instance is not handed to the
    // next test.
    RadioPlayer::class.java.getDeclaredField("_exoPlayer").apply { isAccessible = true }.set(player, null)
}

/** RadioPlayer's wake or Wi-Fi lock (its field _wakeLock or _wifiLock), which the app keeps to itself. */
fun lock(field: String): Any? = RadioPlayer::class.java.getDeclaredField(field).apply { isAccessible = true }.get(RadioPlayer.shared)
