package com.velvonex.speedtest.data

/**
 * Only pingMs is mutable, so it can be set after the target is built.
 */
data class SpeedTarget(
    val id: String,
    val name: String,
    val sponsor: String,
    val country: String,
    val pingUrl: String,
    val downloadBaseUrl: String,
    val uploadUrl: String,
    val domain: String,
    var pingMs: Long = 0L,
    val isMatchedIsp: Boolean = false,
    val isNativeOokla: Boolean = false
) {
    // Targets matching the user's ISP are marked with a star
    val displayName: String
        get() = if (isMatchedIsp) "★ $sponsor ($name)" else "$sponsor ($name)"
}
