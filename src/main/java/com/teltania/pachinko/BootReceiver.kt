/*
 * Relaunches MainActivity after a normal or quick boot broadcast and ignores every other action.
 */
package com.teltania.pachinko

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != "android.intent.action.QUICKBOOT_POWERON"
        ) {
            return
        }
        val main = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // NEW_TASK is required when starting an activity from a receiver, and CLEAR_TASK
            // discards any existing task first.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        // Start failures are caught and dropped.
        runCatching { context.startActivity(main) }
    }
}
