/*
 * Defines the shared logger and the composables that start the presentation tree.
 * PresentationRootView picks a dark or light default scheme from the system setting and feeds
 * presentationContent to PresentationRoot. SyncSystemBarsWithTheme, called from that content,
 * restyles the status and navigation bars from the current Material background.
 */
package dallavio.app

import android.graphics.Color

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext

import skip.foundation.SkipLogger
import skip.ui.ColorScheme
import skip.ui.ComposeContext
import skip.ui.PresentationRoot

internal val logger: SkipLogger = SkipLogger(subsystem = "dallavio.app", category = "DallaVioApp")

@Suppress("NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE", "UNUSED_VALUE")
@Composable
internal fun PresentationRootView(context: ComposeContext) {
    PresentationRoot(defaultColorScheme = if (isSystemInDarkTheme()) ColorScheme.dark else ColorScheme.light, context = context, content = ComposableSingletonsMainKt.presentationContent)
}

@Suppress("NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE", "UNUSED_VALUE")
@Composable
internal fun SyncSystemBarsWithTheme() {
    val colorScheme = MaterialTheme.colorScheme
    // A dark background gets light system bar icons, a light one dark icons
    val isDark = colorScheme.background.luminance() < 0.5f
    // The bar scrims are transparent, so content draws behind the bars.
    val style = if (isDark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
    // The cast yields null when the context is not a ComponentActivity, and the effect then
    // changes nothing.
    val activity = LocalContext.current as? ComponentActivity
    // Keyed on style, so it reruns when the key changes; the dispose step is empty, so the last
    // applied bar style stays after this leaves composition.
    DisposableEffect(style) {
        activity?.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
        onDispose {
        }
    }
}
