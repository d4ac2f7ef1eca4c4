/*
 * Maps a geolocation JSON reply for Gson; each field is nullable and stays null when its key is
 * absent.
 */
package com.velvonex.speedtest.data

import com.google.gson.annotations.SerializedName

data class GeoResponse(
    @SerializedName("country") val country: String? = null,
    @SerializedName("countryCode") val countryCode: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("region") val region: String? = null,
    @SerializedName("isp") val isp: String? = null
)
