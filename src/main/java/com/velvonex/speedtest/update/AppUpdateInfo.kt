/*
 * Holds one update's version code and name, APK URL, checksum, notes and mandatory flag.
 */
package com.velvonex.speedtest.update

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String = "",
    val notes: String = "",
    val mandatory: Boolean = false
)
