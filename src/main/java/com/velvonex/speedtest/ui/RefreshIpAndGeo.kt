/*
 * Resolves the public IP for the current node, fetches geo data in the current language, and
 * stores it in the cache and the resolved fields. It then redraws the geo display and starts
 * target selection. A non-silent call first clears the cache, disables and spins the refresh
 * button, and shows placeholders, then ends with a toast. Afterwards, a background coroutine
 * caches the other language's data for the resolved IP and node.
 */
package com.velvonex.speedtest.ui

import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velvonex.speedtest.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun MainActivity.refreshIpAndGeo(silent: Boolean) {
    if (!silent) {
        // Clearing makes both languages refetch for the possibly new address.
        geoCache.clear()
        binding.btnRefreshIp.isEnabled = false
        binding.btnRefreshIp.animate().rotationBy(360f).setDuration(600).start()
        binding.tvPublicIp.text = getString(R.string.lbl_resolving)
        binding.tvCountryCity.text = getString(R.string.lbl_resolving)
        binding.tvIsp.text = getString(R.string.lbl_resolving)
    }

    val node = currentNode
    val actualIp = engine.resolvePublicIp(currentNode)

    val currentRes = engine.fetchGeoMultiSource(actualIp, currentNode, currentLang)
    // A tab chosen meanwhile has started its own refresh, which shows that node's data.
    if (currentNode != node) {
        // Re-enable the button here, or an abandoned non-silent refresh would leave it disabled.
        if (!silent) binding.btnRefreshIp.isEnabled = true
        return
    }
    geoCache[currentLang] = currentRes

    // A blank result falls back to loopback, and the background fetch below reads this field.
    resolvedIp = if (actualIp.isBlank()) "127.0.0.1" else actualIp
    resolvedCountry = currentRes.country ?: "Unknown"
    resolvedCity = formatCityRegion(currentRes.city, currentRes.region)
    resolvedIsp = currentRes.isp ?: "Internet Provider"

    displayResolvedGeo()

    resolveOptimalTargetAsync()

    // Background pre-load of the other language's geo data
    val otherLang = if (currentLang == "ru") "en" else "ru"
    lifecycleScope.launch(Dispatchers.IO) { fetchOtherLangGeo(otherLang) }

    if (!silent) {
        binding.btnRefreshIp.isEnabled = true
        Toast.makeText(this, getString(R.string.ip_refreshed, resolvedIp), Toast.LENGTH_SHORT).show()
    }
}

private suspend fun MainActivity.fetchOtherLangGeo(otherLang: String) {
    if (!geoCache.containsKey(otherLang)) {
        geoCache[otherLang] = engine.fetchGeoMultiSource(resolvedIp, currentNode, otherLang)
    }
}
