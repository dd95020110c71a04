/*
 * Plays a fixed list of internet radio stations through a single shared Media3 ExoPlayer and
 * publishes what is playing through an observable Radio value. Changing currentIndex, or calling
 * play while the player is idle, goes through stationDidChange. That path lazily builds the player
 * and its media session, takes wake and Wi-Fi locks, starts the foreground media service and loads
 * the stream. pause and stop release those locks. searchiTunesArtwork looks up cover art on the
 * main actor, stores it in radio and then calls updateNowPlayingMetadata, which rebuilds the
 * session's current media item with the new metadata.
 */
package dallavio.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.PowerManager

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

import skip.foundation.*
import skip.foundation.CharacterSet
import skip.foundation.JSONSerialization
import skip.foundation.ProcessInfo
import skip.foundation.URL
import skip.foundation.URLSession
import skip.lib.*
import skip.lib.Array
import skip.lib.Dictionary
import skip.lib.NullReturnException
import skip.lib.Task
import skip.model.ObservableObject
import skip.model.ObservableObjectPublisher
import skip.model.Published

import dallavio.model.PlaybackState
import dallavio.model.Radio
import dallavio.model.Station
import dallavio.model.Track

/**
 * The private constructor and the companion's shared value make this the only instance, so every
 * caller of RadioPlayer.shared reads and writes the same state.
 */
class RadioPlayer: ObservableObject {

    /**
     * selectStation writes this backing field directly, which skips the wrap-around and the stream
     * reload done by the currentIndex setter.
     */
    private var _currentIndex = 0
    var currentIndex: Int
        get() = _currentIndex
        set(newValue) {
        // Any assignment wraps around and then reloads the stream, even when the value is
        // unchanged. With the 13 default stations, setting 13 gives 0 and setting -1 gives 12.
        _currentIndex = newValue
        if (newValue < 0) {
            _currentIndex = stations.count - 1
        } else if (newValue >= stations.endIndex) {
            _currentIndex = 0
        }
        stationDidChange(station = stations[_currentIndex])
    }

    /**
     * Set to true only for the duration of the replaceMediaItem call in updateNowPlayingMetadata,
     * and false at every other time.
     */
    var isUpdatingNowPlaying = false

    /** The artwork search service: the iTunes search by default. */
    var searchURL = "https://itunes.apple.com/search"

    /**
     * Indexed by currentIndex and selectStation; its order decides which station each index plays.
     */
    var stations: Array<Station> = defaultStations.sref()
        get() = field.sref({ this.stations = it })
        set(newValue) {
            field = newValue.sref()
        }
    /**
     * Platform objects are held as Any? and read back through the typed accessors below, so a
     * value of another type reads as null there.
     */
    private var _exoPlayer: Any? = null
        get() = field.sref({ this._exoPlayer = it })
        set(newValue) {
            field = newValue.sref()
        }
    private var _sessionPlayer: Any? = null
        get() = field.sref({ this._sessionPlayer = it })
        set(newValue) {
            field = newValue.sref()
        }
    private var _wakeLock: Any? = null
        get() = field.sref({ this._wakeLock = it })
        set(newValue) {
            field = newValue.sref()
        }
    private var _wifiLock: Any? = null
        get() = field.sref({ this._wifiLock = it })
        set(newValue) {
            field = newValue.sref()
        }
    var _mediaSession: Any? = null
        get() = field.sref({ this._mediaSession = it })
        set(newValue) {
            field = newValue.sref()
        }

    /**
     * Stays null until ensurePlayer has run.
     */
    val exoPlayer: ExoPlayer?
        get() = _exoPlayer as? ExoPlayer

    /**
     * Falls back to exoPlayer when no separate session player has been set, or when the stored
     * value is not a Player.
     */
    internal var sessionPlayer: Player?
        get() = _sessionPlayer as? Player ?: exoPlayer
        set(newValue) { _sessionPlayer = newValue }

    /**
     * Accepts any value; a non-Player value is ignored by the sessionPlayer getter, which then
     * uses exoPlayer.
     */
    fun setSessionPlayer(player: Any?) {
        _sessionPlayer = player
    }

    var mediaSession: MediaSession?
        get() = _mediaSession as? MediaSession
        set(newValue) { _mediaSession = newValue }

    /**
     * ensurePlayer builds a session only when this is still null, so a session stored here first
     * is kept and is not rebuilt around the new player.
     */
    fun setMediaSession(session: Any?) {
        _mediaSession = session
    }

    private constructor()
    companion object: CompanionClass() {
        override val shared = RadioPlayer()
    }

    var radio: Radio
        get() = _radio.wrappedValue.sref({ this.radio = it })
        set(newValue) {
            // The notification is sent before the write, so observers hear of the change before
            // the new value is stored.
            objectWillChange.send()
            _radio.wrappedValue = newValue.sref()
        }
    var _radio: Published<Radio> = Published(Radio())
    var showNowPlaying: Boolean
        get() = _showNowPlaying.wrappedValue
        set(newValue) {
            objectWillChange.send()
            _showNowPlaying.wrappedValue = newValue
        }
    var _showNowPlaying: Published<Boolean> = Published(false)

    override val objectWillChange = ObservableObjectPublisher()

    /**
     * Keeps the loaded media item, so a later play resumes it instead of reloading the station.
     */
    fun pause() {
        exoPlayer?.pause()
        releaseWakeLocks()
        radio.playbackState = PlaybackState.paused
    }

    /**
     * An idle player has never been prepared or was stopped, so the current station is reloaded
     * through stationDidChange, which sets the playing state itself. Otherwise playback resumes
     * and the locks are taken again.
     */
    fun play() {
        ensurePlayer()
        val player = exoPlayer ?: return
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            stationDidChange(stations[currentIndex])
            return
        }
        acquireWakeLocks()
        player.play()
        radio.playbackState = PlaybackState.playing
    }

    /**
     * Each lock is created only while its field is null, so repeated calls do not stack
     * acquisitions. A missing system service silently skips that lock: the partial wake lock keeps
     * the CPU running and the high-performance Wi-Fi lock keeps Wi-Fi active.
     */
    private fun acquireWakeLocks() {
        val ctx = (ProcessInfo.processInfo.androidContext).sref()
        if (wakeLock == null) {
            val pm = (ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager).sref()
            if (pm != null) {
                val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DallaVio::Audio")
                wl.acquire()
                wakeLock = wl
            }
        }
        if (wifiLock == null) {
            val wm = (ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager).sref()
            if (wm != null) {
                val wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DallaVio::Audio")
                wl.acquire()
                wifiLock = wl
            }
        }
    }

    /**
     * A lock is released only if it is still held. Both fields are then cleared, so the next
     * acquireWakeLocks creates fresh locks.
     */
    private fun releaseWakeLocks() {
        val wl = wakeLock as? PowerManager.WakeLock
        if (wl != null && wl.isHeld()) { wl.release() }
        wakeLock = null
        val wfl = wifiLock as? WifiManager.WifiLock
        if (wfl != null && wfl.isHeld()) { wfl.release() }
        wifiLock = null
    }

    private var wakeLock: Any?
        get() = _wakeLock
        set(newValue) { _wakeLock = newValue }

    private var wifiLock: Any?
        get() = _wifiLock
        set(newValue) { _wifiLock = newValue }

    /**
     * Stopping returns the player to idle, so the next play reloads the stream. The track then
     * reverts to the station's name and detail, and any artwork is cleared.
     */
    fun stop() {
        exoPlayer?.stop()
        releaseWakeLocks()
        radio.playbackState = PlaybackState.stopped
        val s = stations[currentIndex].sref()
        radio.track = Track(artist = s.detail, name = s.name)
        radio.artworkURL = null
        radio.embeddedArtworkData = null
    }

    /**
     * Any state other than playing, such as paused or stopped, leads to play.
     */
    fun togglePlaying() {
        if (radio.playbackState === PlaybackState.playing) {
            pause()
        } else {
            play()
        }
    }

    /**
     * Out-of-range indices are ignored. This updates only the index and the published state,
     * marking it as playing; it does not call the player or stationDidChange.
     */
    fun selectStation(index: Int) {
        if (index < 0 || index >= stations.count) { return }
        val station = stations[index].sref()
        _currentIndex = index
        radio.track = Track(artist = station.detail, name = station.name)
        radio.currentStationImageName = station.imageName
        radio.artworkURL = null
        radio.embeddedArtworkData = null
        showNowPlaying = true
        radio.playbackState = PlaybackState.playing
    }

    /**
     * Returns early once a player exists, so the player, the listener and the session are each set
     * up only once. The true flag hands audio focus to the player, and the network wake mode lets
     * the player hold its own wake and Wi-Fi locks while it plays.
     */
    fun ensurePlayer() {
        if (_exoPlayer != null) { return }
        val context = (ProcessInfo.processInfo.androidContext).sref()
        val audioAttrs = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
        val player = ExoPlayer.Builder(context).build()
        player.setAudioAttributes(audioAttrs, true)
        player.setWakeMode(C.WAKE_MODE_NETWORK)
        _exoPlayer = player
        if (_mediaSession == null) {
            _mediaSession = MediaSession.Builder(context, player).build()
        }
        player.addListener(ExoPlayerListener(radioPlayer = this))
    }

    /**
     * The player must exist before the locks and the service start. A URL ending in .m3u8 is
     * treated as HLS and given an explicit MIME type at volume 1.0. For example, the first default
     * station is HLS, while the last one gets a plain MediaItem at 0.5. prepare must come before
     * play. The track then reverts to the station's own name and detail, and artwork from the
     * previous station is cleared.
     */
    private fun stationDidChange(station: Station) {
        ensurePlayer()
        acquireWakeLocks()
        val player = exoPlayer ?: return
        val context = (ProcessInfo.processInfo.androidContext).sref()
        val serviceIntent = Intent()
        serviceIntent.setComponent(ComponentName(context, "dallavio.app.DallaVioMediaService"))
        context.startForegroundService(serviceIntent)
        val uri = Uri.parse(station.url.absoluteString)
        val isHLS = station.url.absoluteString.hasSuffix(".m3u8")
        if (isHLS) {
            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build()
            player.setMediaItem(mediaItem)
        } else {
            player.setMediaItem(MediaItem.fromUri(uri))
        }
        player.setVolume(if (isHLS) 1.0f else 0.5f)
        player.prepare()
        player.play()
        radio.track = Track(artist = station.detail, name = station.name)
        radio.currentStationImageName = station.imageName
        radio.artworkURL = null
        radio.embeddedArtworkData = null
        showNowPlaying = true
        radio.playbackState = PlaybackState.playing
    }

    /**
     * Non-null artist and title are joined with a space, and a request is made only when that text
     * is not empty. For example, artist "A & B" with title "C+D" becomes the term
     * A%20%26%20B%20C%2BD.
     */
    internal fun searchiTunesArtwork(artist: String?, title: String?) {
        val query = arrayOf(artist, title).compactMap { it }.joined(separator = " ")
        if (query.isEmpty()) { return }
        // '&' and '+' are allowed in query strings, so they are encoded here to keep them inside the search term
        val encoded = (query.addingPercentEncoding(withAllowedCharacters = CharacterSet.urlQueryAllowed) ?: "")
            .replacingOccurrences(of = "&", with = "%26")
            .replacingOccurrences(of = "+", with = "%2B")
        // If the URL cannot be built, the method returns without making a request.
        val url = (try { URL(string = "${searchURL}?term=${encoded}&media=music&limit=1") } catch (error: NullReturnException) { null }) ?: return
        // Runs on the main actor, so the writes to radio happen there. Only the first result's
        // artworkUrl100 is used, with "100x100" replaced by "500x500", so ".../100x100bb.jpg"
        // becomes ".../500x500bb.jpg". A missing key or a non-string value changes nothing.
        Task(isMainActor = true) {
            try {
                val (data, _) = URLSession.shared.data(from = url)
                val json = JSONSerialization.jsonObject(with = data) as? Dictionary<String, Any>
                val results = json?.get("results") as? Array<Dictionary<String, Any>>
                val artworkString = results?.first?.get("artworkUrl100") as? String
                if (artworkString != null) {
                    val largeURLString = artworkString.replacingOccurrences(of = "100x100", with = "500x500")
                    val artworkURL = try { URL(string = largeURLString) } catch (error: NullReturnException) { null }
                    if (artworkURL != null) {
                        radio.artworkURL = artworkURL
                        updateNowPlayingMetadata()
                    }
                }
            } catch (error: Throwable) {
                // Lookup failures leave the current artwork unchanged.
                error.aserror()
            }
        }
    }

    fun updateNowPlayingMetadata() {
        // Rebuilds the session player's current media item with the track metadata and artwork,
        // keeping its URI, media id and MIME type. isUpdatingNowPlaying is set while the item is replaced.
        val session = sessionPlayer ?: return
        // Returns when there is no session player or it has no items.
        if (session.getMediaItemCount() <= 0) { return }
        val item = session.getCurrentMediaItem()?.sref() ?: return
        // Only HLS stations copy the title, artist, album and genre. Other stations get just the
        // artwork fields.
        val isHLS = stations[currentIndex].url.absoluteString.hasSuffix(".m3u8")
        val track = radio.track.sref()
        val mdb = MediaMetadata.Builder()
        if (isHLS) {
            track.name?.let { mdb.setTitle(it) }
            track.artist?.let { mdb.setArtist(it) }
            track.albumName?.let { mdb.setAlbumTitle(it) }
            track.genre?.let { mdb.setGenre(it) }
        }
        val artworkURL = radio.artworkURL.sref()
        if (artworkURL != null) {
            mdb.setArtworkUri(Uri.parse(artworkURL.absoluteString))
        }
        val artworkData = radio.embeddedArtworkData.sref()
        // Artwork data is added alongside an artwork URI; neither replaces the other.
        if (artworkData != null) {
            mdb.setArtworkData(artworkData.platformValue, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }
        val itemBuilder = MediaItem.Builder()
            .setMediaMetadata(mdb.build())
        // The URI, the media id (only if it is non-empty) and the MIME type are copied, so the
        // rebuilt item points at the same stream as before.
        item.localConfiguration?.uri?.sref()?.let { itemBuilder.setUri(it) }
        val mediaId = item.mediaId.sref()
        if (mediaId.isNotEmpty()) {
            itemBuilder.setMediaId(mediaId)
        }
        item.localConfiguration?.mimeType?.sref()?.let { itemBuilder.setMimeType(it) }
        isUpdatingNowPlaying = true
        session.replaceMediaItem(session.getCurrentMediaItemIndex(), itemBuilder.build())
        isUpdatingNowPlaying = false
    }

    /**
     * The open getter returns RadioPlayer.shared; the companion overrides it with the single
     * instance.
     */
    open class CompanionClass {
        open val shared: RadioPlayer get() = RadioPlayer.shared
    }
}

/**
 * Thirteen stations. The first ten are HLS streams in two bitrate groups of five. The last three
 * do not end in .m3u8, so they load as plain items at half volume and get only artwork in the
 * session metadata.
 */
val defaultStations: Array<Station> = arrayOf(
    Station(name = "J80s 48k xHE-AAC", detail = "Fun Facts & Tracks!", url = URL("https://radio-streams.example/UHD/J80s/48k/J80s.m3u8"), imageName = "J80s"),
    Station(name = "LG73 48k xHE-AAC", detail = "Vancouver's Hit Music Mix!", url = URL("https://radio-streams.example/UHD/xLG73/48k/LG73.m3u8"), imageName = "LG73"),
    Station(name = "Max Radio 48k xHE-AAC", detail = "Vancouver's Variety!", url = URL("https://radio-streams.example/UHD/xMaxRadio/48k/Max.m3u8"), imageName = "Max"),
    Station(name = "Royal City Rock 48k xHE-AAC", detail = "Classic Rock Hits and Beyond!", url = URL("https://radio-streams.example/UHD/xNewWestRock/48k/NewWestRock.m3u8"), imageName = "RCR"),
    Station(name = "Uptown Radio 48k xHE-AAC", detail = "The Soul of New West!", url = URL("https://radio-streams.example/UHD/xUptownRadio/48k/Uptown.m3u8"), imageName = "Uptown"),
    Station(name = "J80s 128k xHE-AAC", detail = "Fun Facts & Tracks!", url = URL("https://radio-streams.example/UHD/J80s/128k/J80s.m3u8"), imageName = "J80s"),
    Station(name = "LG73 128k xHE-AAC", detail = "Vancouver's Hit Music Mix!", url = URL("https://radio-streams.example/UHD/xLG73/128k/LG73.m3u8"), imageName = "LG73"),
    Station(name = "Max Radio 128k xHE-AAC", detail = "Vancouver's Variety!", url = URL("https://radio-streams.example/UHD/xMaxRadio/128k/Max.m3u8"), imageName = "Max"),
    Station(name = "Royal City Rock 128k xHE-AAC", detail = "Classic Rock Hits and Beyond!", url = URL("https://radio-streams.example/UHD/xNewWestRock/128k/NewWestRock.m3u8"), imageName = "RCR"),
    Station(name = "Uptown Radio 128k xHE-AAC", detail = "The Soul of New West!", url = URL("https://radio-streams.example/UHD/xUptownRadio/128k/Uptown.m3u8"), imageName = "Uptown"),
    Station(name = "BizRadio", detail = "Business \u2022 Health \u2022 Wealth", url = URL("https://streamz.anytek.co.uk/proxy/bbunker/stream"), imageName = "BizRadio"),
    Station(name = "QStar FM", detail = "Home of the Alex Morgan Morning Show!", url = URL("https://radio-streams.example:28000/QStarFM"), imageName = "QStar"),
    Station(name = "XMO Radio", detail = "Christian Hit Radio!", url = URL("https://kathy.torontocast.com:3625/live"), imageName = "XMO")
)
