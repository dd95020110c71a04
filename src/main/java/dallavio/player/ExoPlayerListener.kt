/*
 * Turns ExoPlayer callbacks into updates on the RadioPlayer's shared radio model. Playing and
 * player-state changes set radio.playbackState and radio.playerState. Each metadata callback
 * builds a fresh Track, clears artwork when artist or name differs from the previous track,
 * assigns the track and ends with updateNowPlayingMetadata. onMediaMetadataChanged reads
 * MediaMetadata and may start an iTunes artwork search, while onMetadata reads raw ID3 frames.
 * Every callback does nothing while radioPlayer is null.
 */
package dallavio.player

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.id3.ApicFrame
import androidx.media3.extractor.metadata.id3.CommentFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.id3.UrlLinkFrame

import skip.foundation.Data
import skip.foundation.URL
import skip.foundation.components
import skip.lib.NullReturnException
import skip.lib.dropFirst
import skip.lib.hasSuffix
import skip.lib.joined
import skip.lib.sref

import dallavio.model.PlaybackState
import dallavio.model.PlayerState
import dallavio.model.Track

class ExoPlayerListener(radioPlayer: RadioPlayer) : Player.Listener {
    /**
     * Nullable so the listener can be detached: with null, each callback returns or short-circuits
     * without touching any state.
     */
    internal var radioPlayer: RadioPlayer? = radioPlayer

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        radioPlayer?.radio?.playbackState = if (isPlaying) PlaybackState.playing else PlaybackState.paused
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        val rp = radioPlayer ?: return

        // Skip while the now-playing info is being updated
        if (rp.isUpdatingNowPlaying) return

        val rawTitle = mediaMetadata.title?.toString()
        val rawArtist = mediaMetadata.artist?.toString()

        // Metadata carrying only artwork, album or genre is ignored here, so the previous track
        // and artwork stay in place.
        if (rawTitle == null && rawArtist == null) return

        val albumTitle = mediaMetadata.albumTitle?.toString()
        val genre = mediaMetadata.genre?.toString()
        val artworkData = mediaMetadata.artworkData.sref()

        // Split a combined "Artist - Title" title when no artist is given
        var actualArtist = rawArtist.sref()
        var actualName = rawTitle.sref()

        if (actualArtist == null && actualName != null) {
            // Only the first segment becomes the artist and the rest is rejoined with the same
            // separator, so "Band - Song - Live" gives artist "Band" and name "Song - Live"; a
            // title without " - " stays whole with no artist.
            val parts = actualName.components(" - ")
            if (parts.count >= 2) {
                actualArtist = parts.first.sref()
                actualName = parts.dropFirst().joined(" - ")
            }
        }

        // A fresh Track is built, so fields missing from this metadata are cleared instead of kept
        // from the previous track; the change comparison below still sees the previous values in radio.
        val track = Track()
        track.name = actualName
        track.artist = actualArtist
        if (albumTitle != null) {
            track.albumName = albumTitle
        }
        if (genre != null) {
            track.genre = genre
        }

        // Set embedded artwork if present
        if (artworkData != null) {
            track.embeddedArtworkData = Data(artworkData)
            rp.radio.embeddedArtworkData = Data(artworkData)
        }

        // Fallback to station name/detail if no metadata available
        if (track.name == null && track.artist == null) {
            track.name = rp.stations[rp.currentIndex].name
            track.artist = rp.stations[rp.currentIndex].detail
        }

        // Must be computed before radio.track is replaced below, since it compares against the
        // previous track.
        val trackChanged = track.artist != rp.radio.track.artist || track.name != rp.radio.track.name
        // HLS is detected only by the URL text ending in ".m3u8"; a URL like
        // ".../live.m3u8?token=1" is treated as non-HLS.
        val isHLS: Boolean = rp.stations[rp.currentIndex].url.absoluteString.hasSuffix(".m3u8")

        if (trackChanged) {
            rp.radio.artworkURL = null
            rp.radio.embeddedArtworkData = null
        }

        // Assign the track to radio
        rp.radio.track = track

        // Set artwork
        if (artworkData != null) {
            // Embedded artwork takes priority
            rp.radio.embeddedArtworkData = Data(artworkData)
        } else if (mediaMetadata.artworkUri != null) {
            // For HLS the stream's artworkUri is applied on every update; for other streams
            // artworkUri is not used, and a lookup runs only when the track changed.
            if (isHLS) {
                // A URL that cannot be built yields null, which leaves radio.artworkURL cleared.
                rp.radio.artworkURL = try { URL(mediaMetadata.artworkUri.toString()) } catch (_: NullReturnException) { null }
            } else if (trackChanged && !isHLS) {
                rp.searchiTunesArtwork(track.artist, track.name)
            }
        } else if (trackChanged && !isHLS) {
            rp.searchiTunesArtwork(track.artist, track.name)
        }

        rp.updateNowPlayingMetadata()
    }

    override fun onMetadata(metadata: Metadata) {
        val rp = radioPlayer ?: return
        // For most fields the first non-empty value seen across all entries wins; later duplicates
        // are ignored.
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var genre: String? = null
        var year: String? = null
        var composer: String? = null
        var albumArtist: String? = null
        var comment: String? = null
        var trackNumber: String? = null
        var stationName: String? = null
        var stationURL: String? = null
        var artworkData: ByteArray? = null
        var artworkURLString: String? = null

        for (i in 0 until metadata.length()) {
            val entry = metadata[i]
            // One entry is tested against each frame type in turn, so a single pass over the
            // metadata handles text, picture, URL and comment frames.
            val textFrame = (entry as? TextInformationFrame).sref()
            if (textFrame != null) {
                val frameId = textFrame.id.sref()!!
                val values = textFrame.values.sref()!!
                if (values.isNotEmpty()) {
                    // Only the first value of a multi-value text frame is used.
                    val value = values[0]!!
                    if (!value.isEmpty()) {
                        // TDRC and TYER both feed year, so whichever appears first is kept.
                        when (frameId) {
                            "TIT2" -> if (title == null) title = value
                            "TPE1" -> if (artist == null) artist = value
                            "TALB" -> if (album == null) album = value
                            "TCON" -> if (genre == null) genre = value
                            "TDRC", "TYER" -> if (year == null) year = value
                            "TCOM" -> if (composer == null) composer = value
                            "TPE2" -> if (albumArtist == null) albumArtist = value
                            "TRCK" -> if (trackNumber == null) trackNumber = value
                            "TRSN" -> if (stationName == null) stationName = value
                        }
                    }
                }
            }
            val apicFrame = (entry as? ApicFrame).sref()
            if (apicFrame != null) {
                if (artworkData == null) artworkData = apicFrame.pictureData
            }
            val urlFrame = (entry as? UrlLinkFrame).sref()
            if (urlFrame != null) {
                val id = urlFrame.id.sref()!!
                // WORS keeps its first value, while WXXX has no null check, so the last WXXX
                // frame's URL is the one used for artwork.
                if (id == "WORS") { if (stationURL == null) stationURL = urlFrame.url }
                else if (id == "WXXX") { artworkURLString = urlFrame.url }
            }
            val commentFrame = (entry as? CommentFrame).sref()
            if (commentFrame != null) {
                if (comment == null) comment = commentFrame.text
            }
        }

        // Year, composer, comment, track number and station fields alone never produce an update;
        // at least one of title, artist, album, genre or artwork must be present.
        if (title != null || artist != null || album != null || genre != null || artworkData != null || artworkURLString != null) {
            val track = Track()
            track.name = title
            track.artist = artist
            track.albumName = album
            track.genre = genre
            track.year = year
            track.composer = composer
            track.albumArtist = albumArtist
            track.comment = comment
            track.trackNumber = trackNumber
            track.stationName = stationName
            track.stationURL = stationURL
            if (artworkData != null) {
                track.embeddedArtworkData = Data(artworkData)
            }

            // Reached when, for example, only an album frame arrived; the current station's name
            // and detail then stand in, which requires currentIndex to be a valid index into
            // stations.
            if (track.name == null && track.artist == null) {
                track.name = rp.stations[rp.currentIndex].name
                track.artist = rp.stations[rp.currentIndex].detail
            }

            // Taken before the assignment on the next line so it still sees the previous track.
            val trackChanged = track.artist != rp.radio.track.artist || track.name != rp.radio.track.name
            rp.radio.track = track

            if (trackChanged) {
                rp.radio.artworkURL = null
                rp.radio.embeddedArtworkData = null
            }

            // Embedded picture data wins over a WXXX URL; if that URL cannot be built, artworkURL
            // keeps its current value, which is null after a track change.
            if (artworkData != null) {
                rp.radio.embeddedArtworkData = Data(artworkData)
            } else if (artworkURLString != null) {
                (try { URL(artworkURLString) } catch (_: NullReturnException) { null })?.let { rp.radio.artworkURL = it }
            }

            rp.updateNowPlayingMetadata()
        }
    }

    /**
     * STATE_ENDED changes playbackState rather than playerState, so playerState keeps whatever
     * value it last had; other state codes change nothing.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> radioPlayer?.radio?.playerState = PlayerState.urlNotSet
            Player.STATE_BUFFERING -> radioPlayer?.radio?.playerState = PlayerState.loading
            Player.STATE_READY -> radioPlayer?.radio?.playerState = PlayerState.readyToPlay
            Player.STATE_ENDED -> radioPlayer?.radio?.playbackState = PlaybackState.stopped
        }
    }
}
