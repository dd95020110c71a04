/*
 * Checks app start under Robolectric. The manifest's application must be AndroidAppMain and hand
 * its own context to ProcessInfo. MainActivity's list must show every default station by name.
 */
package dallavio

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import skip.foundation.ProcessInfo

import dallavio.app.AndroidAppMain
import dallavio.app.MainActivity
import dallavio.player.defaultStations

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun appStartHandsTheContextToProcessInfo() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AndroidAppMain)
        // assertSame requires the very same context object, not merely an equal one.
        assertSame(app.applicationContext, ProcessInfo.processInfo.androidContext)
    }

    @Test
    fun mainScreenListsTheStations() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        for (i in 0 until defaultStations.count) {
            // Rows far down the lazy list exist only once scrolled to, so each name is scrolled
            // into view before it is checked.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(defaultStations[i].name))
            compose.onNodeWithText(defaultStations[i].name).assertExists()
        }
    }
}
