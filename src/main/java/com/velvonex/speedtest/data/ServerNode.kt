/*
 * Lists the selectable test servers, each with an id, two display labels, a base URL, an IP
 * address and a location label.
 */
package com.velvonex.speedtest.data

enum class ServerNode(
    val id: String,
    val title: String,
    val subtitle: String,
    val baseUrl: String,
    val ipAddress: String,
    val locationName: String
) {
    /**
     * Unlike the fixed nodes, the automatic entry leaves its base URL and IP address blank.
     */
    AUTO_ISP(
        "auto",
        "⚡ AUTO (ISP)",
        "Optimal Nearest Node",
        "",
        "",
        "Auto Nearest / ISP"
    ),
    EU_DE_222(
        "eu",
        "🇪🇺 DE (222)",
        "Germany (NetCup)",
        "https://eu-node.example/ip",
        "203.0.113.10",
        "EU / DE (222)"
    ),
    RU_109(
        "ru",
        "🇷🇺 RU (109)",
        "Russia (FastVDS)",
        "http://ru-node.example/ip",
        "203.0.113.20",
        "RU (109)"
    )
}
