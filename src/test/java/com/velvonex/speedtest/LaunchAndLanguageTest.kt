/*
 * Checks the first texts MainActivity shows in English. Then checks that tapping the Russian
 * button relabels the running activity at once and shows the location already fetched in Russian.
 * It also checks that a second activity built in the same test starts in Russian.
 */
package com.velvonex.speedtest

import android.view.View
import com.velvonex.speedtest.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchAndLanguageTest {

    @Test
    fun launchesWithEveryViewBoundAndItsFirstText() {
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
        assertEquals("AUTO (ISP)", b.btnTabAuto.text.toString())
        assertEquals("Start test", b.btnStartTest.text.toString())
        assertEquals("Ready", b.tvBadge.text.toString())
        assertEquals("Press Start to run 3 test cycles", b.tvProgress.text.toString())
        assertEquals("--", b.tvUpAvg.text.toString())
        assertEquals(View.GONE, b.btnCopyReport.visibility)
        assertEquals(View.GONE, b.rowIpv6.visibility)
    }

    @Test
    fun russianIsShownAtOnceWithTheFetchedAheadLocationAndKeptForTheNextStart() {
        val b = startedApp().binding
        b.btnLangRu.performClick()
        assertEquals("Старт", b.btnStartTest.text.toString())
        assertEquals("АВТО (ISP)", b.btnTabAuto.text.toString())
        // No looper is run after the click, so this Russian location can only come from the entry
        // startedApp already waited for in geoCache.
        assertEquals("Германия, Берлин", b.tvCountryCity.text.toString())

        // The second activity finds "ru" through the preferences that setLanguage wrote, which
        // persist within this test's application.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("ru", next.currentLang)
        assertEquals("Готов", next.binding.tvBadge.text.toString())
        assertEquals("Язык: русский", ShadowToast.getTextOfLatestToast())
    }
}
