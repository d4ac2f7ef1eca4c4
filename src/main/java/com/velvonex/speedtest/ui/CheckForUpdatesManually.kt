/*
 * Runs a manual update check by passing the activity to its update manager.
 */
package com.velvonex.speedtest.ui

internal suspend fun MainActivity.checkForUpdatesManually() {
    updateManager.checkAndUpdateManual(this)
}
