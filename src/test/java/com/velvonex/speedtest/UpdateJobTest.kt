/*
 * Drives the app's update flow against manifests and an APK that each test writes to a temp
 * folder, which the local servers read through stubs.updates. It covers the automatic check at
 * launch, the unknown-sources permission detour and the install intent through the file provider.
 * It also covers a checksum failure and checks started by tapping the footer.
 */
package com.velvonex.speedtest

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {

    /**
     * JUnit builds one instance per test method, so each test gets its own folder.
     */
    private val updates: File = Files.createTempDirectory("updates").toFile()

    /** The second endpoint's manifest, in snake_case keys; the first endpoint has none. */
    private fun publish(versionCode: Int, notes: String = "") {
        File(updates, "app.apk").writeText("APK v$versionCode")
        // The server adds the SHA-256 of app.apk each time it serves this manifest, so changing
        // the APK after the manifest is fetched breaks the check.
        File(updates, "updates-two.example.json").writeText(
            """{"version_code": $versionCode, "version_name": "0$versionCode",
               "apk_url": "https://updates-two.example/cinema_apk/speedtest/app.apk", "release_notes": "$notes"}"""
        )
        // Set after both files exist, so a request never sees the folder half written.
        System.setProperty("stubs.updates", updates.path)
    }

    @After
    fun clearSetting() {
        System.clearProperty("stubs.updates")
    }

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun automaticUpdateDownloadsChecksAndInstallsOnceAllowed() {
        publish(20)
        val controller = launchApp()
        val app = controller.get()
        runUntil(clock = true) { latestDialog() != null }
        val dialog = latestDialog()!!
        // Version name "0" + 20 gives "020". The notes are empty, so the dialog shows the app's
        // default message.
        assertEquals("Update v020 available", shadowOf(dialog).title.toString())
        assertEquals("Improvements and fixes.", shadowOf(dialog).message.toString())
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { ShadowToast.getTextOfLatestToast() == "Allow installs from this app, then come back" }
        // Without permission to install, the app opens the unknown-sources settings instead of
        // installing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pause and resume mimic coming back from Settings, and the resume now finds the
        // permission and starts the install.
        controller.pause().resume()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The download is saved as GIN-IP_ plus the version name and handed to the installer as a
        // content URI.
        assertEquals("content://com.velvonex.speedtest.fileprovider/downloads/GIN-IP_020.apk", install.data.toString())
    }

    @Test
    fun aChecksumMismatchDeletesTheDownloadAndFails() {
        publish(20)
        val app = launchApp().get()
        runUntil(clock = true) { latestDialog() != null }
        // The APK now differs from what the manifest fetched earlier hashed, so the downloaded
        // bytes fail the check.
        File(updates, "app.apk").writeText("APK changed after the manifest")

        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { ShadowToast.getTextOfLatestToast() == "Update failed: SHA-256 Checksum mismatch" }
        // The failed download is deleted, and no install activity is started.
        assertFalse(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "GIN-IP_020.apk").exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun footerTapChecksByHand() {
        publish(18)
        val app = startedApp()
        app.binding.tvFooterSignature.performClick()
        // 18 counts as installed while 19 counts as newer, so the app's own version code is 18.
        runUntil { ShadowToast.getTextOfLatestToast() == "The latest version (v018) is installed" }
        assertNull(latestDialog())

        publish(19, "Faster.")
        app.binding.tvFooterSignature.performClick()
        runUntil { latestDialog() != null }
        assertEquals("Faster.", shadowOf(latestDialog()!!).message.toString())

        // An empty folder leaves both hosts without a manifest, so both answer 404 and the check
        // fails after its first toast.
        System.setProperty("stubs.updates", File(updates, "empty").path)
        app.binding.tvFooterSignature.performClick()
        runUntil { ShadowToast.getTextOfLatestToast() == "Checking for updates" }
        runUntil { ShadowToast.getTextOfLatestToast() == "Update failed: Check internet connection" }
    }
}
