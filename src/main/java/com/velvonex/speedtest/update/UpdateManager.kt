/*
 * Finds a newer build by reading a JSON version manifest over HTTP, offers it in a dialog,
 * downloads the APK with a progress dialog, checks it against an optional SHA-256 sum and hands it
 * to the system installer through a FileProvider URI. Both public checks run fetchLatestManifest
 * on the IO dispatcher and touch the activity only on the main thread, after confirming it is not
 * finishing or destroyed. A verified download is stored in pendingApkFile before installApk runs.
 * If installApk must first send the user to the unknown-sources settings screen,
 * resumePendingInstall can retry with the same file.
 */
package com.velvonex.speedtest.update

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.velvonex.speedtest.BuildConfig
import com.velvonex.speedtest.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The stored context is used only to pick the download directory; every UI call uses the Activity
 * passed to each method instead.
 */
class UpdateManager(private val context: Context) {

    companion object {
        /**
         * Endpoints are tried in list order, and the first one that answers 2xx with a usable
         * manifest wins.
         */
        private val MANIFEST_ENDPOINTS = listOf(
            "https://updates-one.example/apk/version.json",
            "https://updates-two.example/cinema_apk/speedtest/version.json"
        )
    }

    /** Checks the update manifests and offers a newer version if one is found */
    suspend fun checkForUpdates(activity: Activity) = withContext(Dispatchers.IO) {
        // A null result means every endpoint failed, and the automatic check then ends silently.
        val info = fetchLatestManifest() ?: return@withContext
        // Only a strictly greater code counts as newer, so a manifest equal to the installed
        // VERSION_CODE shows nothing.
        if (info.versionCode > BuildConfig.VERSION_CODE) {
            withContext(Dispatchers.Main) {
                // The network round trip may outlast the activity, so its state is checked again
                // on the main thread right before the dialog is shown.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    showUpdateDialog(activity, info)
                }
            }
        }
    }

    /** Manual version check that reports its progress and result to the user */
    suspend fun checkAndUpdateManual(activity: Activity) = withContext(Dispatchers.IO) {
        // Toasts are shown on the main thread, so the code switches there before and after the
        // blocking fetch.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, activity.getString(R.string.checking_updates), Toast.LENGTH_SHORT).show()
        }
        val info = fetchLatestManifest()
        withContext(Dispatchers.Main) {
            // This returns only from the inner block, which is the last statement, so nothing else
            // runs for a gone activity.
            if (activity.isFinishing || activity.isDestroyed) return@withContext
            if (info == null) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.update_failed) + ": Check internet connection",
                    Toast.LENGTH_LONG
                ).show()
                return@withContext
            }
            if (info.versionCode > BuildConfig.VERSION_CODE) {
                showUpdateDialog(activity, info)
            } else {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.latest_version_installed, BuildConfig.VERSION_NAME),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun fetchLatestManifest(): AppUpdateInfo? {
        // One timestamp is shared by all endpoints and sent as a query parameter, so each request
        // URL is distinct and caches cannot serve an old manifest.
        val timestamp = System.currentTimeMillis()
        for (baseUrl in MANIFEST_ENDPOINTS) {
            // Any exception here (timeout, malformed JSON, wrong value type) is swallowed by the
            // empty catch, and the loop moves to the next endpoint.
            try {
                val url = URL("$baseUrl?t=$timestamp")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 7000
                    readTimeout = 7000
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                    setRequestProperty("Pragma", "no-cache")
                }
                // A non-2xx answer skips to the next endpoint instead of ending the check.
                if (conn.responseCode !in 200..299) {
                    conn.disconnect()
                    continue
                }

                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(body)
                
                // Accept both camelCase and snake_case keys
                val verCode = if (json.has("versionCode")) json.getInt("versionCode")
                              else if (json.has("version_code")) json.getInt("version_code") else 0
                
                // With code 42 and no name key, the name becomes "v42".
                val verName = if (json.has("versionName")) json.getString("versionName")
                              else if (json.has("version_name")) json.getString("version_name") else "v$verCode"
                
                val apkUrl = if (json.has("apkUrl")) json.getString("apkUrl")
                          else if (json.has("apk_url")) json.getString("apk_url")
                          else if (json.has("downloadUrl")) json.getString("downloadUrl") else ""
                
                // The sum is lowercased for comparison; a blank value means no checksum is checked
                // after download.
                val sum = json.optString("sha256", "").trim().lowercase()
                
                val notes = if (json.has("releaseNotes")) json.optString("releaseNotes", "")
                            else if (json.has("release_notes")) json.optString("release_notes", "")
                            else if (json.has("notes")) json.optString("notes", "") else ""
                
                val mandatory = json.optBoolean("mandatory", false)
                
                // A manifest without a positive code or a download URL is treated like a failed
                // endpoint.
                if (verCode > 0 && apkUrl.isNotBlank()) {
                    return AppUpdateInfo(verCode, verName, apkUrl, sum, notes, mandatory)
                }
            } catch (ignored: Throwable) {
            }
        }
        // This is reached only when every endpoint failed or returned an unusable manifest.
        return null
    }

    private fun showUpdateDialog(activity: Activity, updateInfo: AppUpdateInfo) {
        // This avoids a doubled prefix: "v1.2" and "V1.2" are kept as they are, while "1.2"
        // becomes "v1.2".
        val verDisplay = if (updateInfo.versionName.startsWith("v", true)) updateInfo.versionName else "v${updateInfo.versionName}"
        val titleText = activity.getString(R.string.update_available_title, verDisplay)
        val notesText = if (updateInfo.notes.isBlank()) activity.getString(R.string.update_default_notes) else updateInfo.notes

        val builder = AlertDialog.Builder(activity)
            .setTitle(titleText)
            .setMessage(notesText)
            .setPositiveButton(R.string.update_btn_now) { _, _ ->
                startDownloadAndInstall(activity, updateInfo)
            }

        // A mandatory update gets no Later button and cannot be dismissed by back or an outside
        // tap, so starting the download is the only choice.
        if (!updateInfo.mandatory) {
            builder.setNegativeButton(R.string.update_btn_later, null)
        } else {
            builder.setCancelable(false)
        }
        builder.show()
    }

    private fun startDownloadAndInstall(activity: Activity, updateInfo: AppUpdateInfo) {
        // The dialog is created and shown on the calling main thread before the download starts.
        // It is cancelable only for optional updates, and cancelling just hides it because nothing
        // cancels the coroutine.
        val progressDialog = ProgressDialog(activity).apply {
            setTitle(R.string.update_downloading)
            setMessage(activity.getString(R.string.update_download_progress, 0))
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            isIndeterminate = false
            setCancelable(!updateInfo.mandatory)
            show()
        }

        // This scope is not tied to the activity lifecycle, so the download keeps running even if
        // the activity goes away.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // downloadApk calls the progress callback on the IO thread, so each update is
                // posted to the UI thread.
                val apkFile = downloadApk(updateInfo) { progress ->
                    activity.runOnUiThread {
                        progressDialog.progress = progress
                        progressDialog.setMessage(activity.getString(R.string.update_download_progress, progress))
                    }
                }
                withContext(Dispatchers.Main) {
                    // The isShowing check covers a non-mandatory dialog that the user already
                    // cancelled.
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    // The file is saved before installing so that resumePendingInstall can retry
                    // if installApk defers for the unknown-sources permission.
                    pendingApkFile = apkFile
                    installApk(activity, apkFile)
                }
            } catch (e: Throwable) {
                // Every failure ends here, including the HTTP and checksum exceptions thrown by
                // downloadApk, and the exception message is shown in the toast.
                withContext(Dispatchers.Main) {
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.update_failed) + ": ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * This is a blocking call that either returns the finished, verified file or throws, so it
     * runs off the main thread.
     */
    private fun downloadApk(updateInfo: AppUpdateInfo, onProgress: (Int) -> Unit): File {
        // Fall back to the internal cache if external storage is unavailable
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.cacheDir, "updates").apply { mkdirs() }
        
        // This also covers an external directory that exists in name but not yet on disk.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        
        // The file name comes from versionName, and a file left by an earlier attempt for the same
        // version is removed first.
        val apkFile = File(dir, "GIN-IP_${updateInfo.versionName}.apk")
        if (apkFile.exists()) {
            apkFile.delete()
        }

        val url = URL(updateInfo.apkUrl)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 30000
            // HttpURLConnection follows redirects within the same protocol only; a jump between
            // http and https ends in a non-2xx code below.
            instanceFollowRedirects = true
        }

        if (conn.responseCode !in 200..299) {
            val error = IllegalStateException("HTTP ${conn.responseCode} on APK download")
            conn.disconnect()
            throw error
        }

        // When the server sends no length this is -1, and no progress is reported at all.
        val contentLength = conn.contentLength
        // The digest is fed the same bytes that are written to the file, so the hash covers the
        // file without reading it back.
        val digest = MessageDigest.getInstance("SHA-256")

        conn.inputStream.use { input ->
            FileOutputStream(apkFile).use { output ->
                val buffer = ByteArray(32 * 1024)
                var downloaded = 0L
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    digest.update(buffer, 0, bytesRead)
                    downloaded += bytesRead
                    if (contentLength > 0) {
                        // Long arithmetic keeps downloaded * 100 from overflowing; for example,
                        // 1,638,400 of 3,276,800 bytes gives 50. The result is clamped in case the
                        // body exceeds the announced length.
                        val percent = ((downloaded * 100) / contentLength).toInt().coerceIn(0, 100)
                        onProgress(percent)
                    }
                }
                output.flush()
            }
        }

        // Verification is skipped entirely when the manifest gave no sum.
        if (updateInfo.sha256.isNotBlank()) {
            // Each byte is formatted as two lowercase hex digits, giving a 64-character string to
            // compare with the manifest value.
            val localSha = digest.digest().joinToString("") { "%02x".format(it) }
            if (!localSha.equals(updateInfo.sha256, ignoreCase = true)) {
                // A mismatched file is deleted, so it never becomes pendingApkFile.
                apkFile.delete()
                throw IllegalStateException("SHA-256 Checksum mismatch")
            }
        }

        return apkFile
    }

    /** Retries installing a downloaded APK once installing from unknown sources is allowed */
    fun resumePendingInstall(activity: Activity) {
        // This does nothing if no download has finished or if the file has since been removed.
        pendingApkFile?.let { pending ->
            if (pending.exists()) {
                // Before Android O there is no per-app check here. From O on it returns quietly
                // while the permission is still missing, instead of opening settings again as
                // installApk would.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    val canInstall = activity.packageManager.canRequestPackageInstalls()
                    if (!canInstall) return
                }
                installApk(activity, pending)
            }
        }
    }

    /**
     * This is set only after a complete, verified download and is never cleared here, so a later
     * resume can offer the same file again.
     */
    private var pendingApkFile: File? = null

    /**
     * The file must lie under a path configured for the app's FileProvider, or getUriForFile
     * throws and the error toast is shown.
     */
    fun installApk(activity: Activity, file: File) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val canInstall = activity.packageManager.canRequestPackageInstalls()
                if (!canInstall) {
                    // This opens the settings page for this package. The install does not continue
                    // by itself afterwards; resumePendingInstall finishes it.
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                    activity.startActivity(intent)
                    Toast.makeText(activity, R.string.allow_unknown_sources, Toast.LENGTH_LONG).show()
                    return
                }
            }

            // The authority must match the provider declared for packageName plus ".fileprovider".
            val fileUri: Uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, since the file itself
                // stays private to the app.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(installIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                activity,
                activity.getString(R.string.update_failed) + ": ${e.localizedMessage}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
