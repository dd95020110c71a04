/*
 * Activity hosting the Compose UI. onCreate logs, registers itself with UIApplication, turns on
 * edge-to-edge drawing, sets activityContent as its content and then calls the delegate's
 * onLaunch. The other lifecycle overrides call super and then forward to the matching
 * DallaVioAppAppDelegate.shared hook, or merely log the event.
 */
package dallavio.app

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import skip.ui.UIApplication

open class MainActivity: AppCompatActivity {
    constructor() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.info("starting activity")
        // Runs before setContent, so the activity is handed to UIApplication before any content
        // composes.
        UIApplication.launch(this)
        // Applies default bar styles; SyncSystemBarsWithTheme later replaces them to match the
        // theme's background.
        enableEdgeToEdge()
        setContent(content = ComposableSingletonsMainKt.activityContent)
        // Called once per activity creation after content is set, so it runs again whenever the
        // activity is recreated.
        DallaVioAppAppDelegate.shared.onLaunch()
    }

    override fun onDestroy() {
        super.onDestroy()
        DallaVioAppAppDelegate.shared.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        DallaVioAppAppDelegate.shared.onLowMemory()
    }

    override fun onPause() {
        super.onPause()
        DallaVioAppAppDelegate.shared.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        logger.info("onRequestPermissionsResult: " + requestCode)
    }

    override fun onRestart() {
        logger.info("onRestart")
        super.onRestart()
    }

    override fun onRestoreInstanceState(bundle: Bundle) {
        logger.info("onRestoreInstanceState")
        super.onRestoreInstanceState(bundle)
    }

    override fun onResume() {
        super.onResume()
        DallaVioAppAppDelegate.shared.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        logger.info("onStart")
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        DallaVioAppAppDelegate.shared.onStop()
    }

    companion object {
    }
}
