/*
 * Holds the ping, download and upload measurements of one numbered test cycle.
 */
package com.velvonex.speedtest.data

data class CycleResult(
    val cycleIndex: Int,
    val pingMs: Long,
    val downloadMbps: Double,
    val uploadMbps: Double
)
