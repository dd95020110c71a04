// Stand-in for Skip's skip.ui package (no registry serves it): only the members that DallaVio's
// files call, written from those callers.
package skip.ui

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

data class Color(val colorImpl: androidx.compose.ui.graphics.Color) {
    constructor(red: Double, green: Double, blue: Double) : this(androidx.compose.ui.graphics.Color(red.toFloat(), green.toFloat(), blue.toFloat()))

    companion object {
        val clear = Color(androidx.compose.ui.graphics.Color.Transparent)
    }
}

enum class ColorScheme {
    dark,
    light
}

class ComposeContext(val modifier: Modifier = Modifier) {
    /** The context handed on to a view's content. */
    fun content(): ComposeContext = ComposeContext()
}

/** The root of the screen: applies the color scheme as the Material theme. */
@Composable
fun PresentationRoot(defaultColorScheme: ColorScheme, context: ComposeContext, content: @Composable (ComposeContext) -> Unit) {
    MaterialTheme(colorScheme = if (defaultColorScheme == ColorScheme.dark) darkColorScheme() else lightColorScheme()) {
        Surface {
            content(context)
        }
    }
}

class UIApplication {
    companion object {
        var activity: Activity? = null

        fun launch(activity: Activity) {
            this.activity = activity
        }
    }
}
