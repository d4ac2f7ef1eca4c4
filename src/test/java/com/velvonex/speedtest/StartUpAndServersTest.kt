/*
 * Covers start-up detection and server choice. It checks the IP, location and ISP taken from the
 * local geolocation answers, and the IPv6 row when a node sees an IPv6 caller. It also checks that
 * tabs switch nodes, that a tab chosen during detection survives it, and the engine's fallback
 * order for the AUTO target. The refresh and copy-IP buttons are checked last.
 */
package com.velvonex.speedtest

import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.velvonex.speedtest.data.ServerNode
import com.velvonex.speedtest.data.SpeedTestEngine
import com.velvonex.speedtest.ui.MainActivity
import com.velvonex.stubs.StandInServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartUpAndServersTest {

    @Test
    fun startUpShowsIpLocationIspAndTheIspMatchedTarget() {
        val app = startedApp()
        val b = app.binding
        assertEquals("127.0.0.1", b.tvPublicIp.text.toString())
        assertEquals("Germany, Berlin", b.tvCountryCity.text.toString())
        assertEquals("Loopback Telecom GmbH", b.tvIsp.text.toString())
        assertEquals(View.GONE, b.rowIpv6.visibility)
        assertEquals(ContextCompat.getColor(app, R.color.tab_active_text), b.btnTabAuto.currentTextColor)
        // The matched server is last in the list and on loopback answers in 0 ms or little more.
        assertTrue(b.tvServerSubtitle.text.toString(), b.tvServerSubtitle.text.startsWith("★ Loopback Telecom (Berlin)"))
        // Start-up also caches the location in the other language, so switching to Russian needs
        // no new request.
        assertEquals("Германия", app.geoCache["ru"]!!.country)
    }

    @Test
    fun startUpOverIpv6ShowsTheIpv6Row() {
        // Robolectric resolves names through the file named by jdk.net.hosts.file, so rewriting it
        // moves hosts between addresses for this test.
        val hosts = File(System.getProperty("jdk.net.hosts.file"))
        val original = hosts.readText()
        // Only eu-node moves to the IPv6 loopback. The names that followed it on that line move to
        // a new line that keeps the IPv4 loopback, so the other services still answer.
        hosts.writeText(original.replace("127.0.0.1 eu-node.example", "::1 eu-node.example\n127.0.0.1"))
        try {
            val b = startedApp().binding
            assertEquals("::1", b.tvPublicIp.text.toString())
            assertEquals(View.VISIBLE, b.rowIpv6.visibility)
            assertEquals("::1", b.tvIpv6.text.toString())
            assertEquals("Netherlands, Amsterdam, North Holland", b.tvCountryCity.text.toString())
        } finally {
            // Restored in finally because every later test in the run reads the same file.
            hosts.writeText(original)
        }
    }

    @Test
    fun serverTabsSwitchTheNodeAndResetTheTableButNotOnTheCurrentTab() {
        val app = startedApp()
        val b = app.binding
        b.tvPing1.text = "7"
        // Tapping the tab that is already active resets nothing, so the planted 7 survives.
        b.btnTabAuto.performClick()
        assertEquals("7", b.tvPing1.text.toString())

        b.btnTabEu.performClick()
        assertEquals(ServerNode.EU_DE_222, app.currentNode)
        assertEquals("--", b.tvPing1.text.toString())
        runUntil { b.tvServerSubtitle.text.toString() == "NetCup (DE-222) (Nuremberg / Frankfurt)" }
        assertEquals(ContextCompat.getColor(app, R.color.tab_active_text), b.btnTabEu.currentTextColor)
        assertEquals(ContextCompat.getColor(app, R.color.tab_inactive_text), b.btnTabAuto.currentTextColor)
        // A silent refresh: the IP stays on screen and no toast is shown.
        assertEquals("127.0.0.1", b.tvPublicIp.text.toString())
        // Robolectric clears toasts between tests, so a null here means the tab switch showed
        // none.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTabChosenDuringStartUpDetectionStaysChosen() {
        StandInServers.start()
        // The tab is tapped while the detection that onCreate starts is still waiting for the IP.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val app = controller.get()
        val b = app.binding
        b.btnTabRu.performClick()
        // create() alone ran onCreate, which started detection, and the click came before the
        // later lifecycle steps and looper idling that setup() would do.
        controller.start().postCreate(null).resume().visible()
        // The wait ends once the subtitle no longer shows the chosen node's bare title, so
        // detection has had its chance to reset the tab.
        runUntil { app.geoCache.size == 2 && !b.tvServerSubtitle.text.startsWith(app.currentNode.title) }
        assertEquals(ServerNode.RU_109, app.currentNode)
        assertEquals("FastVDS (RU-109) (Moscow)", b.tvServerSubtitle.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.tab_active_text), b.btnTabRu.currentTextColor)
    }

    @Test
    fun autoTargetTakesA0MsMatchThenFallsBackToLowestPingThenCzechThenNetCup() = runBlocking {
        val engine = SpeedTestEngine()
        // Once the connections are open, a loopback server answers in 0 ms: that is an answer.
        repeat(5) {
            // Repeated because a loopback ping can take 0 ms, and the ISP-matched server must
            // still count as reachable every time.
            val target = engine.resolveOptimalTarget(ServerNode.AUTO_ISP, "Loopback Telecom GmbH", "DE")
            assertEquals("103", target.id)
            assertTrue(target.isMatchedIsp)
        }
        // With no ISP match, the target is a native Ookla server chosen by ping, and its ping is
        // never negative.
        val unmatched = engine.resolveOptimalTarget(ServerNode.AUTO_ISP, "Other Carrier", "DE")
        assertFalse(unmatched.isMatchedIsp)
        assertTrue(unmatched.isNativeOokla)
        assertTrue(unmatched.pingMs >= 0)

        // With no data folder, the local servers answer the server-list and geo reads with 500.
        // The engine then falls back by country code, giving 28469 for CZ and de_222 for DE.
        System.setProperty("stubs.data", "target/no-such-folder")
        try {
            assertEquals("28469", engine.resolveOptimalTarget(ServerNode.AUTO_ISP, "Other Carrier", "CZ").id)
            assertEquals("de_222", engine.resolveOptimalTarget(ServerNode.AUTO_ISP, "Other Carrier", "DE").id)
        } finally {
            System.clearProperty("stubs.data")
        }
    }

    @Test
    fun refreshShowsPlaceholdersWhileItRunsThenTheIpInAToast() {
        val app = startedApp()
        val b = app.binding
        b.btnRefreshIp.performClick()
        // One task runs only the click's first step, so the state during the refresh can be seen
        // before it completes.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertFalse(b.btnRefreshIp.isEnabled)
        assertEquals("Resolving...", b.tvPublicIp.text.toString())
        // The refresh drops the cached Russian entry before fetching again.
        assertFalse(app.geoCache.containsKey("ru"))

        runUntil { ShadowToast.getTextOfLatestToast() == "IP refreshed: 127.0.0.1" }
        assertTrue(b.btnRefreshIp.isEnabled)
        assertEquals("Germany, Berlin", b.tvCountryCity.text.toString())
    }

    @Test
    fun copyIpCopiesOnlyAResolvedIp() {
        val app = startedApp()
        val b = app.binding
        b.tvPublicIp.text = app.getString(R.string.lbl_resolving)
        // While the field shows the resolving text, a tap on the box gives no toast, so nothing
        // was copied.
        b.boxIp.performClick()
        assertNull(ShadowToast.getTextOfLatestToast())

        b.tvPublicIp.text = "127.0.0.1"
        b.btnCopyIp.performClick()
        assertEquals("127.0.0.1", clipboardText(app))
        assertEquals("IP address copied", ShadowToast.getTextOfLatestToast())
    }
}
