/*
 * Combines the chosen server, the public IP's location and ISP, the per-cycle results and their
 * averages, and renders them as one multi-line text report.
 */
package com.velvonex.speedtest.data

data class FullSpeedReport(
    val node: ServerNode,
    val target: SpeedTarget?,
    val publicIp: String,
    val ipv6: String?,
    val country: String,
    val city: String,
    val isp: String,
    val cycles: List<CycleResult>,
    val avgPingMs: Long,
    val avgDownloadMbps: Double,
    val avgUploadMbps: Double
) {
    fun toFormattedReport(): String {
        // The city is added only when it adds detail: country "Germany" with city "Berlin" gives
        // "Germany, Berlin", while a blank city or "Berlin" with "Berlin, Germany" gives the
        // country alone.
        val locationText = if (city.isNotBlank() && !country.contains(city, ignoreCase = true)) {
            "$country, $city"
        } else {
            country
        }
        // A chosen target's display name wins over the node's title and subtitle.
        val serverDescriptor = target?.displayName ?: "${node.title} — ${node.subtitle}"
        
        return """
            🛡️ [GIN-IP] Speed Test ×3
            📍 Server: $serverDescriptor
            🌐 IP: $publicIp ($locationText)
            🏢 ISP: $isp
            ⚡ Ping: $avgPingMs ms
            ⬇️ Download: $avgDownloadMbps Mbps
            ⬆️ Upload: $avgUploadMbps Mbps
        """.trimIndent()
    }
}
