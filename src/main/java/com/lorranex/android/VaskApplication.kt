/*
 * Hands the application context to the media controller first, then keeps a process-wide count of
 * started activities in a volatile companion field that isForeground can read from any thread.
 */
package com.lorranex.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lorranex.android.media.VaskMediaPlayerController

/**
 * The application class: counts the app's started activities, so notifications can tell whether
 * the app is in the foreground; gives the media player controller the app context, so playback
 * can start its service.
 */
class VaskApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        VaskMediaPlayerController.initialize(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Each start is paired with a stop. When one activity opens another, the new one
            // starts before the old one stops, so the count goes 1, 2, 1 instead of dropping to 0.
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        @Volatile
        private var startedActivities = 0

        /**
         * Reads false before any activity has started, and again once every started activity has
         * stopped.
         */
        fun isForeground(): Boolean = startedActivities > 0
    }
}
