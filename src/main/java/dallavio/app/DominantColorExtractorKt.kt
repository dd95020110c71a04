/*
 * Turns encoded image bytes into a Color from the Palette library's dominant swatch, while the
 * named variant always yields Color.clear.
 */
package dallavio.app

import android.graphics.BitmapFactory

import androidx.palette.graphics.Palette

import skip.foundation.Data
import skip.lib.Double
import skip.ui.Color

@Suppress("NAME_SHADOWING", "MemberVisibilityCanBePrivate", "PropertyName", "UNUSED_PARAMETER", "UNCHECKED_CAST", "USELESS_CAST")
internal fun extractDominantColorFromData(data: Data): Color {
    // Undecodable bytes give a null bitmap, and the result falls back to Color.clear.
    val bitmap = BitmapFactory.decodeByteArray(data.platformValue, 0, data.platformValue.size) ?: return Color.clear
    val palette = Palette.from(bitmap).generate()
    val rgb = palette.getDominantColor(0)
    // Each 0–255 channel is scaled to 0–1, so red 255 becomes 1.0; with no dominant swatch the
    // default 0 gives all channels 0.
    return Color(Double(android.graphics.Color.red(rgb)) / 255.0, Double(android.graphics.Color.green(rgb)) / 255.0, Double(android.graphics.Color.blue(rgb)) / 255.0)
}

internal fun extractDominantColorFromNamed(name: String): Color = Color.clear
