// The host's part of what the app asks of Android, for Robolectric standing in for a device: the
// main thread's looper run, the service started; and the stations pointed at the stand-in server.
package dallavio.host

import android.os.Looper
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
    RadioPlayer.shared.stations = arrayOf(*(0 until defaultStations.count).map { i ->
        val station = defaultStations[i]
        Station(name = station.name, detail = station.detail, url = URL(server.address + java.net.URI(station.url.absoluteString).rawPath), imageName = station.imageName)
    }.toTypedArray())
}

/** Runs the main looper as Android would, until done() holds or the seconds are up. */
fun runUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
    return true
}

private var service: DallaVioMediaService? = null

/** Creates (once) and starts the service that the app asked Android to start. */
fun startRequestedService(): DallaVioMediaService? {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return null
    val running = service?.takeIf { it.application === RuntimeEnvironment.getApplication() }
    if (running != null) {
        running.onStartCommand(intent, 0, 1)
        return running
    }
    return Robolectric.buildService(DallaVioMediaService::class.java, intent).create().startCommand(0, 1).get().also { service = it }
}

/** Stops and releases the process's player, so that the next test in this JVM starts as a new process does. */
fun releasePlayer() {
    val player = RadioPlayer.shared
    player.stop()
    player.mediaSession?.release()
    player.mediaSession = null
    player.exoPlayer?.release()
    RadioPlayer::class.java.getDeclaredField("_exoPlayer").apply { isAccessible = true }.set(player, null)
}
