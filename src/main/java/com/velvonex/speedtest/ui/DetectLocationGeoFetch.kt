/*
 * Fills the geo cache for a language only when that key is absent, so cached entries are never
 * refetched.
 */
package com.velvonex.speedtest.ui

internal suspend fun MainActivity.fetchGeoIfMissing(otherLang: String) {
    if (!geoCache.containsKey(otherLang)) {
        geoCache[otherLang] = engine.fetchGeoMultiSource(resolvedIp, currentNode, otherLang)
    }
}
