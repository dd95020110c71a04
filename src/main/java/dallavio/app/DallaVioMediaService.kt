/*
 * A Media3 library service that lists the shared RadioPlayer's stations to browsing controllers
 * and turns a requested station into a playable MediaItem. On creation it promotes itself to the
 * foreground, makes sure the shared ExoPlayer exists and drops any MediaSession that RadioPlayer
 * already holds. It then builds a MediaLibrarySession around RadioForwardingPlayer, which turns
 * next and previous into station index changes and reports those commands to every listener.
 * Browse items carry ids of the form "station_<index>", and onAddMediaItems parses that index back
 * to select the station. The wrapper and the session are stored on RadioPlayer, and the wrapper
 * reference is cleared in onDestroy.
 */
package dallavio.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.lang.reflect.Proxy
import skip.foundation.ProcessInfo
import dallavio.player.RadioPlayer

private const val TAG = "DallaVioMediaService"

class DallaVioMediaService : MediaLibraryService() {
    companion object {
        /**
         * onGetChildren returns the station list only for this id, so it is the single browsable
         * level.
         */
        private const val ROOT_ID = "root"
        private const val CHANNEL_ID = "uhd_radio_playback"
        /**
         * onCreate and onStartCommand both pass this same id to startForeground, so a repeated
         * promotion replaces the one notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1001
    }

    /**
     * Stays null if ExoPlayer is missing or building the session throws, and onGetSession then
     * returns null to every controller.
     */
    private var mediaLibrarySession: MediaLibrarySession? = null

    // ── Routes next/previous to RadioPlayer station switching ──
    private class RadioForwardingPlayer(
        private val exoPlayer: ExoPlayer,
        private val radioPlayer: RadioPlayer
    ) : ForwardingPlayer(exoPlayer) {

        /**
         * Wraps past the last station, e.g. with 5 stations index 4 gives (4+1)%5 = 0; the empty
         * check avoids a modulo by zero. Only radioPlayer.currentIndex is changed, and nothing is
         * forwarded to the wrapped ExoPlayer.
         */
        override fun seekToNext() {
            val count = radioPlayer.stations.count
            if (count == 0) return
            val next = (radioPlayer.currentIndex + 1) % count
            Log.d(TAG, "seekToNext → station $next")
            radioPlayer.currentIndex = next
        }

        /**
         * Wraps before the first station, e.g. with 5 stations index 0 goes to 4, and any other
         * index goes down by one.
         */
        override fun seekToPrevious() {
            val count = radioPlayer.stations.count
            if (count == 0) return
            val prev = if (radioPlayer.currentIndex - 1 >= 0)
                radioPlayer.currentIndex - 1
            else count - 1
            Log.d(TAG, "seekToPrevious → station $prev")
            radioPlayer.currentIndex = prev
        }

        // Tell controllers that next/previous are always available
        override fun getAvailableCommands(): Player.Commands {
            // The two commands are added on top of whatever the wrapped ExoPlayer reports, so they
            // appear even when it holds a single item.
            return super.getAvailableCommands().buildUpon()
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .build()
        }

        // The session takes the commands from the wrapped player's change events, so each listener
        // is wrapped to hear this player's commands, with next/previous, instead.
        private val commandListeners = HashMap<Player.Listener, Player.Listener>()

        /**
         * getOrPut keeps one proxy per original listener, so adding the same listener twice reuses
         * its proxy and removeListener can find it. The proxy swaps the argument of
         * onAvailableCommandsChanged for this wrapper's availableCommands and passes every other
         * callback to the original listener; args.orEmpty covers reflective calls with no
         * arguments, where args is null.
         */
        override fun addListener(listener: Player.Listener) = super.addListener(commandListeners.getOrPut(listener) {
            // equals and hashCode use the proxy's identity, so the wrapped player's listener set
            // can tell proxies apart and remove the right one.
            Proxy.newProxyInstance(Player.Listener::class.java.classLoader, arrayOf(Player.Listener::class.java)) { proxy, method, args ->
                when (method.name) {
                    "onAvailableCommandsChanged" -> listener.onAvailableCommandsChanged(availableCommands)
                    "equals" -> proxy === args[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> method.invoke(listener, *args.orEmpty())
                }
            } as Player.Listener
        })

        override fun removeListener(listener: Player.Listener) {
            // A listener that was never added through addListener is not in the map and is
            // ignored.
            commandListeners.remove(listener)?.let { super.removeListener(it) }
        }

        /**
         * Answers in line with getAvailableCommands, so a controller that checks one command gets
         * the same result as one that reads the whole set.
         */
        override fun isCommandAvailable(command: Int): Boolean = when (command) {
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_PREVIOUS -> true
            else -> super.isCommandAvailable(command)
        }

        /**
         * Both are true because the station list wraps around; with no stations the seek methods
         * then do nothing.
         */
        override fun hasNextMediaItem(): Boolean = true
        override fun hasPreviousMediaItem(): Boolean = true
    }

    // ── Library browsing and playback requests ──
    private inner class SessionCallback : MediaLibrarySession.Callback {

        /**
         * Returns one non-playable folder with ROOT_ID and echoes the caller's params.
         */
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            Log.d(TAG, "onGetLibraryRoot")
            val rootItem = MediaItem.Builder()
                .setMediaId(ROOT_ID)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle("UHD Radio")
                        .setIsPlayable(false)
                        .setIsBrowsable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .build()
                )
                .build()
            return Futures.immediateFuture(LibraryResult.ofItem(rootItem, params))
        }

        /**
         * page and pageSize are ignored, so every call returns the full list, and any parent other
         * than ROOT_ID gets an empty list.
         */
        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            Log.d(TAG, "onGetChildren parentId=$parentId")
            return if (parentId == ROOT_ID) {
                val stations = RadioPlayer.shared.stations
                // Each item's id holds its position in the list at browse time; if the list
                // changes later, the same id can point to another station or fall out of range,
                // which the check in onAddMediaItems rejects.
                val items = (0 until stations.count).map { i ->
                    val s = stations[i]
                    buildStationMediaItem(i, s.name, s.detail)
                }
                Log.d(TAG, "Returning ${items.size} stations")
                Futures.immediateFuture(LibraryResult.ofItemList(items, params))
            } else {
                Futures.immediateFuture(
                    LibraryResult.ofItemList(emptyList(), params)
                )
            }
        }

        /**
         * Only the first requested item is used and the rest are dropped. Selecting the station on
         * RadioPlayer is a side effect, and the returned item adds the stream URI so the session's
         * player can load it.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            Log.d(TAG, "onAddMediaItems count=${mediaItems.size}")

            // Guard against empty list
            val item = mediaItems.firstOrNull()
            if (item == null) return Futures.immediateFuture(mutableListOf())

            val mediaId = item.mediaId
            Log.d(TAG, "onAddMediaItems mediaId=$mediaId")

            val radioPlayer = RadioPlayer.shared
            // substringAfter returns the whole id when "station_" is absent, so "station_3" gives
            // 3, "7" gives 7 and "root" gives null, which yields an empty list.
            val index = mediaId
                .substringAfter("station_")
                .toIntOrNull()

            return if (index != null && index >= 0 && index < radioPlayer.stations.count) {
                val station = radioPlayer.stations[index]
                Log.d(TAG, "Playing station $index: ${station.name}")

                radioPlayer.selectStation(index)

                // Any URL containing ".m3u8" counts as HLS; HLS streams get full volume and all
                // others get half.
                val isHLS = station.url.absoluteString.contains(".m3u8")
                
                radioPlayer.exoPlayer?.volume = if (isHLS) 1.0f else 0.5f

                // The returned item carries no title or subtitle, unlike the browse item built by
                // buildStationMediaItem.
                val builder = MediaItem.Builder()
                    .setMediaId(mediaId)
                    .setUri(Uri.parse(station.url.absoluteString))
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setIsPlayable(true)
                            .setIsBrowsable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                            .build()
                    )
                if (station.url.absoluteString.contains(".m3u8")) {
                    // The explicit MIME type marks the stream as HLS to the player, whatever the
                    // URL's ending.
                    builder.setMimeType("application/x-mpegURL")
                }
                
                val requested = builder.build()
                Futures.immediateFuture(mutableListOf(requested))
            } else {
                Futures.immediateFuture(mutableListOf())
            }
        }

        /**
         * Every controller is accepted and given the default session, library and player commands.
         */
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            Log.d(TAG, "onConnect package=${controller.packageName}")
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                )
                .setAvailablePlayerCommands(
                    MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
                )
                .build()
        }
    }

    /**
     * The id format "station_<index>" is what onAddMediaItems parses back, e.g. index 2 gives
     * "station_2".
     */
    private fun buildStationMediaItem(index: Int, name: String, detail: String): MediaItem {
        return MediaItem.Builder()
            .setMediaId("station_$index")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(name)
                    .setSubtitle(detail)
                    .setIsPlayable(true)
                    .setIsBrowsable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .build()
            )
            .build()
    }

    // ── Foreground promotion via raw Android API ──
    private fun promoteToForeground() {
        // Any exception is logged and swallowed, so onCreate still goes on to build the session
        // even if promotion fails.
        try {
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            // The channel is created only when it does not exist yet and a NotificationManager was
            // obtained.
            if (
                notificationManager?.getNotificationChannel(CHANNEL_ID) == null &&
                notificationManager != null
            ) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Playback",
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }

            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("UHD Radio")
                .setContentText("Playing")
                .setOngoing(true)
                .build()

            // ServiceCompat passes the media playback service type where the platform accepts one.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
            Log.d(TAG, "Foreground promotion succeeded")
        } catch (e: Exception) {
            Log.e(TAG, "Foreground promotion failed", e)
        }
    }

    // ── Service lifecycle ──
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")

        // Promotion runs before any player or session work.
        promoteToForeground()

        try {
            // Runs before RadioPlayer.shared is first touched in this method.
            ProcessInfo.launch(applicationContext)

            val radioPlayer = RadioPlayer.shared
            radioPlayer.ensurePlayer()

            val exoPlayer = radioPlayer.exoPlayer
            // Without an ExoPlayer no session is built and mediaLibrarySession stays null.
            if (exoPlayer == null) {
                Log.e(TAG, "Failed to get ExoPlayer")
                return
            }

            // Release any existing session before creating the library session
            radioPlayer.mediaSession?.let {
                // Any session RadioPlayer already holds is released and cleared here, so the
                // library session built below is the only one stored there.
                Log.d(TAG, "Releasing existing MediaSession before creating MediaLibrarySession")
                it.release()
                radioPlayer.mediaSession = null
            }

            // Wrap the shared ExoPlayer so next/previous switch stations
            val forwardingPlayer = RadioForwardingPlayer(exoPlayer, radioPlayer)
            // Set before the session is built, so RadioPlayer holds the same wrapper that the
            // session controls.
            radioPlayer.sessionPlayer = forwardingPlayer

            mediaLibrarySession = MediaLibrarySession.Builder(
                this,
                forwardingPlayer,   // ← RadioForwardingPlayer wraps the shared ExoPlayer
                SessionCallback()
            )
                .setId("DallaVioAutoSession")
                .build()

            // From here RadioPlayer.mediaSession and this service's field refer to the same
            // library session.
            radioPlayer.mediaSession = mediaLibrarySession

            Log.d(TAG, "MediaLibrarySession created successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create MediaLibrarySession", e)
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // The session is released before super.onDestroy, and the wrapper reference on RadioPlayer
        // is cleared.
        mediaLibrarySession?.release()
        mediaLibrarySession = null
        RadioPlayer.shared.sessionPlayer = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command promotes again, reusing the same notification id.
        promoteToForeground()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaLibrarySession?.player
        // The service stops itself when there is no session, playback is not set to run, or no
        // item is loaded; otherwise it keeps running after the task is removed.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        // The same session is handed to every controller.
        return mediaLibrarySession
    }
}
