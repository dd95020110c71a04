/*
 * Empty lifecycle hooks that the application and MainActivity call through the single shared
 * instance.
 */
package dallavio.app

class DallaVioAppAppDelegate {

    fun onInit() {
    }

    fun onLaunch() {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun onStop() {
    }

    fun onDestroy() {
    }

    fun onLowMemory() {
    }

    private constructor() {
    }

    companion object {
        val shared = DallaVioAppAppDelegate()
    }
}
