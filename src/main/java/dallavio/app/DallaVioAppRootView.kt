/*
 * Draws the app's single screen in Compose, reading everything from RadioPlayer.shared on each
 * composition: a now-playing panel while showNowPlaying holds, above a lazy list of the player's
 * stations. Tapping a row only sets currentIndex. The panel's buttons call togglePlaying and stop,
 * and the view keeps no playback state of its own. The panel's picture and background tint come
 * from the radio's embedded artwork when there is any, else from the current station's logo
 * drawable.
 */
package dallavio.app

import android.graphics.BitmapFactory

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import skip.ui.ComposeContext

import dallavio.model.PlaybackState
import dallavio.player.RadioPlayer

/**
 * The app's main view: the station list, and above it, while a station is chosen, what is playing.
 */
class DallaVioAppRootView {

    /**
     * Entry point given skip's ComposeContext, whose modifier is applied to the outer column.
     */
    @Composable
    fun Compose(context: ComposeContext) {
        val player = RadioPlayer.shared
        // safeDrawingPadding keeps the content clear of system bars and cutouts.
        Column(modifier = context.modifier.fillMaxSize().safeDrawingPadding()) {
            if (player.showNowPlaying) {
                NowPlaying(player)
            }
            val stations = player.stations
            // weight(1f) gives the list only the height left under the panel, so the panel stays
            // on screen while the list scrolls.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(stations.count) { index ->
                    val station = stations[index]
                    // The row's index is the value written to currentIndex. Loading and playing
                    // that station is left to the player reacting to the new index.
                    Row(modifier = Modifier.fillMaxWidth().clickable { player.currentIndex = index }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        StationLogo(station.imageName, Modifier.size(48.dp))
                        Column(modifier = Modifier.padding(start = 12.dp)) {
                            Text(station.name, style = MaterialTheme.typography.titleMedium)
                            Text(station.detail, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun NowPlaying(player: RadioPlayer) {
        val radio = player.radio
        val artwork = radio.embeddedArtworkData
        // The embedded artwork's colour tints the part, else the station logo's.
        val tint = remember(artwork, radio.currentStationImageName) {
            if (artwork != null) extractDominantColorFromData(artwork) else extractDominantColorFromNamed(radio.currentStationImageName ?: "")
        }
        Column(modifier = Modifier.fillMaxWidth().background(tint.colorImpl).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Decoded once per artwork value. decodeByteArray gives null for bytes that are not an
            // image, and the logo is shown instead.
            val bitmap = remember(artwork) { artwork?.let { BitmapFactory.decodeByteArray(it.platformValue, 0, it.platformValue.size) } }
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), contentDescription = radio.track.albumName, modifier = Modifier.size(120.dp))
            } else {
                StationLogo(radio.currentStationImageName, Modifier.size(120.dp))
            }
            // A missing name or artist shows as empty text rather than no text at all.
            Text(radio.track.name ?: "", style = MaterialTheme.typography.titleLarge)
            Text(radio.track.artist ?: "", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { player.togglePlaying() }) {
                    // Shows "Pause" only while playing, so both paused and stopped show "Play".
                    Text(if (radio.playbackState == PlaybackState.playing) "Pause" else "Play")
                }
                Button(onClick = { player.stop() }) {
                    Text("Stop")
                }
            }
        }
    }

    /** The station's logo: the drawable named as its image name in lower case. */
    @Composable
    private fun StationLogo(imageName: String?, modifier: Modifier) {
        val context = LocalContext.current
        // getIdentifier returns 0 when no drawable has that name. For example, the image name
        // "J80s" is looked up as drawable "j80s".
        val id = if (imageName == null) 0 else context.resources.getIdentifier(imageName.lowercase(), "drawable", context.packageName)
        if (id != 0) {
            Image(painterResource(id), contentDescription = imageName, modifier = modifier)
        } else {
            // An empty spacer of the same size keeps the row's text aligned when there is no logo.
            Spacer(modifier = modifier)
        }
    }
}
