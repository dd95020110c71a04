/*
 * Holds the two composable lambdas behind the UI. activityContent is the activity's root and
 * renders PresentationRootView, and presentationContent is what that root draws: it syncs the
 * system bars, then hosts DallaVioAppRootView in a full-size, centered box.
 */
package dallavio.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment

import skip.ui.ComposeContext

@Suppress("NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE", "UNUSED_VALUE")
internal object ComposableSingletonsMainKt {

    var activityContent: @Composable () -> Unit = {
        val saveableStateHolder = rememberSaveableStateHolder()
        saveableStateHolder.SaveableStateProvider(true) {
            PresentationRootView(ComposeContext())
            // Runs after every successful composition and tells the holder to drop saved state
            // kept under key true.
            SideEffect {
                saveableStateHolder.removeState(true)
            }
        }
    }

    var presentationContent: @Composable (ComposeContext) -> Unit = { ctx ->
        SyncSystemBarsWithTheme()
        val content = ctx.content()
        Box(modifier = ctx.modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            DallaVioAppRootView().Compose(content)
        }
    }
}
