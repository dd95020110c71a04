/*
 * Process-level startup that logs, passes the application context to ProcessInfo.launch, then runs
 * the shared delegate's onInit hook.
 */
package dallavio.app

import android.app.Application

import skip.foundation.ProcessInfo

open class AndroidAppMain: Application {
    constructor() {
    }

    override fun onCreate() {
        super.onCreate()
        logger.info("starting app")
        ProcessInfo.launch(applicationContext)
        DallaVioAppAppDelegate.shared.onInit()
    }

    companion object {
    }
}
