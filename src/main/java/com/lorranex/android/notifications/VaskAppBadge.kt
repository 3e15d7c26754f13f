/*
 * Keeps one badge number in private preferences and pushes it to the launcher each time it
 * changes. increment reads the stored value and goes through apply, so both paths store the value
 * first and then broadcast it.
 */
package com.lorranex.android.notifications

import android.content.Context
import android.content.Intent

/**
 * The number on the app icon. Android itself derives icon badges from the app's notifications;
 * launchers that take an explicit count get it through the BADGE_COUNT_UPDATE broadcast. The count
 * is kept in preferences so increments from pushes add up across process restarts.
 */
object VaskAppBadge {
    private const val PREFS = "vask-app-badge"
    private const val KEY_COUNT = "count"

    /** Sets the badge to [count] (floored at 0), e.g. missed calls plus unread chats. */
    fun apply(context: Context, count: Int) {
        val value = count.coerceAtLeast(0)
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value, so an increment right after this reads it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_COUNT, value).apply()
        publish(context, value)
    }

    /** Adds one, for a message or missed call that arrived while the app was in the background. */
    fun increment(context: Context) {
        val current = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_COUNT, 0)
        // Example: a stored 4 becomes 5; with nothing stored, the count starts from 0 and becomes
        // 1.
        apply(context, current + 1)
    }

    private fun publish(context: Context, count: Int) {
        // Without a launcher activity there is no class name to put in the broadcast, so nothing
        // is sent; the count stays stored.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        // Any exception from sending is swallowed, so the stored count is kept either way.
        runCatching {
            context.sendBroadcast(
                Intent("android.intent.action.BADGE_COUNT_UPDATE")
                    .putExtra("badge_count", count)
                    .putExtra("badge_count_package_name", context.packageName)
                    .putExtra("badge_count_class_name", launcher.className),
            )
        }
    }
}
