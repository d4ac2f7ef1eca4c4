/*
 * Runs full speed tests through the UI against nodes on the local servers. runTestOn picks a tab,
 * waits for its server, starts a test and lets the app's clock run until the button offers a
 * retest. One test checks that the averages are the means of the three cycles, and that a second
 * start meets the node's cooldown. The other checks the report copied to the clipboard.
 */
package com.velvonex.speedtest

import android.view.View
import com.velvonex.speedtest.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpeedTestJobTest {

    @After
    fun clearSetting() {
        // stubs.cooldown is a JVM-wide property read on each request, so it is cleared to keep it
        // from reaching later tests.
        System.clearProperty("stubs.cooldown")
    }

    private fun runTestOn(app: MainActivity, tab: View, serverName: String) {
        val b = app.binding
        tab.performClick()
        runUntil { b.tvServerSubtitle.text.toString() == serverName }
        b.btnStartTest.performClick()
        // The tabs are checked while cycle 1 is measuring, before the clock is moved to let the
        // cycle pauses come due.
        runUntil { b.tvProgress.text.startsWith("Cycle 1: measuring") }
        assertFalse(b.btnTabAuto.isEnabled)
        runUntil(clock = true) { b.btnStartTest.text.toString() == "Test again" }
    }

    @Test
    fun threeCyclesGiveTheAveragesThenTheNodeCoolsDown() {
        // A 3 s cooldown, against the default of 60, keeps the countdown after the test short.
        System.setProperty("stubs.cooldown", "3")
        val app = startedApp()
        val b = app.binding
        runTestOn(app, b.btnTabRu, "FastVDS (RU-109) (Moscow)")

        val pings = listOf(b.tvPing1, b.tvPing2, b.tvPing3).map { it.text.toString().toLong() }
        val downs = listOf(b.tvDown1, b.tvDown2, b.tvDown3).map { it.text.toString().toDouble() }
        val ups = listOf(b.tvUp1, b.tvUp2, b.tvUp3).map { it.text.toString().toDouble() }
        assertTrue(downs.all { it > 0 } && ups.all { it > 0 })
        // The ping average is truncated: pings of 3, 4 and 4 average 3.67 and show as 3.
        assertEquals(pings.average().toLong().toString(), b.tvPingAvg.text.toString())
        // Speeds are rounded to one decimal: 10.04, 10.10 and 10.12 average 10.0867, times 10
        // rounds to 101, shown as 10.1.
        assertEquals((Math.round(downs.average() * 10) / 10.0).toString(), b.tvDownAvg.text.toString())
        assertEquals((Math.round(ups.average() * 10) / 10.0).toString(), b.tvUpAvg.text.toString())
        assertEquals("Complete ★", b.tvBadge.text.toString())
        assertEquals("Complete", b.tvProgress.text.toString())
        assertTrue(b.btnTabAuto.isEnabled)

        // The node recorded the completed test, so the next start counts down, then goes idle.
        b.btnStartTest.performClick()
        // The node recorded this caller's completed test, so check_cooldown now reports seconds
        // left and the start turns into a countdown.
        runUntil { b.tvBadge.text.startsWith("Cooldown ") }
        assertFalse(b.btnStartTest.isEnabled)
        runUntil(clock = true) { b.tvBadge.text.toString() == "Ready" }
        assertTrue(b.btnStartTest.isEnabled)
        assertEquals("Start test", b.btnStartTest.text.toString())
    }

    @Test
    fun copyReportGivesServerIpLocationIspAndAverages() {
        val app = startedApp()
        val b = app.binding
        runTestOn(app, b.btnTabEu, "NetCup (DE-222) (Nuremberg / Frankfurt)")
        assertEquals(View.VISIBLE, b.btnCopyReport.visibility)

        b.btnCopyReport.performClick()
        val report = clipboardText(app)
        assertTrue(report, report.contains("📍 Server: NetCup (DE-222) (Nuremberg / Frankfurt)\n"))
        assertTrue(report, report.contains("🌐 IP: 127.0.0.1 (Germany, Berlin)\n🏢 ISP: Loopback Telecom GmbH\n"))
        assertTrue(report, report.contains("⚡ Ping: ${b.tvPingAvg.text} ms\n⬇️ Download: ${b.tvDownAvg.text} Mbps"))
        assertEquals("Report copied", ShadowToast.getTextOfLatestToast())
    }
}
