// The README's run command: a launcher, not a test. It starts the stand-in servers, launches
// MainActivity under Robolectric (the app's host here) as the system would, waits for the start-up
// detection and prints what the screen then shows.
package com.velvonex.stubs

import android.os.Looper
import com.velvonex.speedtest.data.ServerNode
import com.velvonex.speedtest.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        StandInServers.start()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
        val deadline = System.currentTimeMillis() + 30_000
        while ((b.tvServerSubtitle.text.isEmpty() || b.tvServerSubtitle.text.startsWith(ServerNode.AUTO_ISP.title)) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("IP:       ${b.tvPublicIp.text}")
        println("Location: ${b.tvCountryCity.text}")
        println("ISP:      ${b.tvIsp.text}")
        println("Server:   ${b.tvServerSubtitle.text}")
    }
}
