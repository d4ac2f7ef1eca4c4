/*
 * Helpers shared by the Robolectric tests. launchApp and startedApp bring MainActivity through its
 * lifecycle against the local servers. runUntil pumps the main looper while background work
 * finishes, and clipboardText reads back what the app copied.
 */
package com.velvonex.speedtest

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import com.velvonex.speedtest.data.ServerNode
import com.velvonex.speedtest.ui.MainActivity
import com.velvonex.stubs.StandInServers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the stand-in servers and MainActivity as the system would. */
fun launchApp(): ActivityController<MainActivity> {
    StandInServers.start()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Starts the app and waits for the start-up detection, the target and the other language. */
fun startedApp(): MainActivity {
    val app = launchApp().get()
    // Two geoCache entries mean the location arrived in both languages. A subtitle that still
    // starts with the AUTO title means the target is not resolved yet.
    runUntil { app.geoCache.size == 2 && !app.binding.tvServerSubtitle.text.startsWith(ServerNode.AUTO_ISP.title) }
    return app
}

/**
 * Runs the main looper until [done] holds; with [clock] the app's clock moves on too, so its
 * delays (cycle pauses, countdowns, the update check) come due.
 */
fun runUntil(clock: Boolean = false, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        val looper = shadowOf(Looper.getMainLooper())
        if (clock) looper.idleFor(Duration.ofMillis(100)) else looper.idle()
        // The short sleep lets background threads make progress between idles, and the deadline
        // turns a condition that never holds into a failure.
        Thread.sleep(2)
    }
}

fun clipboardText(context: Context): String =
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
