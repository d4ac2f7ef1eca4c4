/*
 * Runs an HTTP speed test over one shared OkHttp client: it finds the caller's public IP and
 * location, picks a target server, then measures latency, download and upload against it. Every
 * public method is a suspend function that moves to Dispatchers.IO and makes blocking calls. Most
 * swallow exceptions and fall through to the next source or a fixed default. The measuring methods
 * throw only on some HTTP failures. The SpeedTarget from resolveOptimalTarget carries the URLs
 * that measurePing, measureDownload and measureUpload use, and its isNativeOokla flag picks the
 * URL shape: fixed nodes take query strings with an appended nc nonce, native servers take
 * path-based files.
 */
package com.velvonex.speedtest.data

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.math.max

class SpeedTestEngine {

    /**
     * Shared by every request. The 5 s connect timeout bounds a dead server during candidate
     * pinging. The 15 s read and write timeouts apply per socket operation, not to a whole
     * transfer, so a long but steady download is not cut off. Redirects are followed even between
     * http and https.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    private val gson = Gson()
    /**
     * One generator serves two purposes: it makes nonces in 0..999999, appended as nc or t so that
     * caches do not answer, and it fills upload payloads with random bytes.
     */
    private val random = Random()

    /**
     * Resolve client's public IP address
     */
    suspend fun resolvePublicIp(node: ServerNode = ServerNode.AUTO_ISP): String = withContext(Dispatchers.IO) {
        // The same nonce is reused for all three resolvers below.
        val nonce = random.nextInt(1000000)
        // Only RU_109 uses the plain-http node. Every other node, including AUTO_ISP, asks the
        // https one.
        val serverApiUrl = when (node) {
            ServerNode.RU_109 -> "http://ru-node.example/ip"
            else -> "https://eu-node.example/ip"
        }

        try {
            val request = Request.Builder()
                .url("$serverApiUrl/?action=ip&nc=$nonce")
                .header("User-Agent", "GinSpeedTest-Android/1.0")
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    // Gson returns null for an empty body, so the following json.get throws. The
                    // catch then turns that into a fall-through to the next resolver, just like a
                    // network error.
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    val ip = json.get("ip")?.asString ?: ""
                    // A loopback answer is not a public address, so it is treated like no answer
                    // and the next resolver is tried.
                    if (ip.isNotBlank() && ip != "127.0.0.1") return@withContext ip
                }
            }
        } catch (e: Exception) { /* fallback */ }

        // Fallback public IP resolvers
        try {
            // Second source: a JSON object whose address is under "ip".
            val request = Request.Builder()
                .url("https://api4.ipify.org?format=json&t=$nonce")
                .header("User-Agent", "GinSpeedTest-Android/1.0")
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    val ip = json.get("ip")?.asString ?: ""
                    if (ip.isNotBlank()) return@withContext ip
                }
            }
        } catch (e: Exception) { /* fallback */ }

        try {
            // Third source: the address comes back under "query" rather than "ip".
            val request = Request.Builder()
                .url("http://ip-api.com/json/?fields=query&t=$nonce")
                .header("User-Agent", "Mozilla/5.0")
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    val ip = json.get("query")?.asString ?: ""
                    if (ip.isNotBlank()) return@withContext ip
                }
            }
        } catch (e: Exception) { /* all fallbacks failed */ }

        // An empty string means every resolver failed. fetchGeoMultiSource treats blank input as
        // "look up whoever is asking".
        return@withContext ""
    }

    /**
     * Fetch Geolocation information (multi source fallbacks)
     */
    suspend fun fetchGeoMultiSource(targetIp: String, node: ServerNode, lang: String = "en"): GeoResponse = withContext(Dispatchers.IO) {
        // Blank or loopback input becomes "", which switches both sources to their self-lookup
        // URLs.
        val ipAddr = if (targetIp.isNotBlank() && targetIp != "127.0.0.1") targetIp else ""
        // Only Russian or English are requested. "RU" matches case-insensitively, and anything
        // else, e.g. "de", becomes "en".
        val langCode = if (lang.equals("ru", true)) "ru" else "en"

        // Source 1: ip-api.com
        try {
            val url = if (ipAddr.isNotBlank()) {
                "http://ip-api.com/json/$ipAddr?fields=status,country,countryCode,regionName,city,isp,org,as&lang=$langCode"
            } else {
                "http://ip-api.com/json/?fields=status,country,countryCode,regionName,city,isp,org,as,query&lang=$langCode"
            }
            val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    // This source reports success with the string "success" in "status". Any other
                    // value falls through to the second source.
                    if (json.get("status")?.asString == "success") {
                        val country = json.get("country")?.asString ?: ""
                        val countryCode = json.get("countryCode")?.asString ?: ""
                        val city = json.get("city")?.asString ?: ""
                        val regionName = json.get("regionName")?.asString ?: ""
                        // The organisation is used only when the isp field is absent.
                        val isp = json.get("isp")?.asString ?: json.get("org")?.asString ?: ""
                        // A success without a country still falls through, so every GeoResponse
                        // returned from here has a non-blank country.
                        if (country.isNotBlank()) {
                            return@withContext GeoResponse(country, countryCode, city, regionName, isp)
                        }
                    }
                }
            }
        } catch (e: Exception) { /* failed */ }

        // Source 2: ipwho.is
        try {
            val urlWho = if (ipAddr.isNotBlank()) "https://ipwho.is/$ipAddr?lang=$langCode" else "https://ipwho.is/?lang=$langCode"
            val requestWho = Request.Builder().url(urlWho).header("User-Agent", "Mozilla/5.0").build()
            client.newCall(requestWho).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    // This source signals success with a boolean, and nests isp and org inside a
                    // "connection" object.
                    if (json.get("success")?.asBoolean == true) {
                        val country = json.get("country")?.asString ?: ""
                        val countryCode = json.get("country_code")?.asString ?: ""
                        val city = json.get("city")?.asString ?: ""
                        val region = json.get("region")?.asString ?: ""
                        val connection = json.getAsJsonObject("connection")
                        val isp = connection?.get("isp")?.asString ?: connection?.get("org")?.asString ?: ""
                        if (country.isNotBlank()) {
                            return@withContext GeoResponse(country, countryCode, city, region, isp)
                        }
                    }
                }
            }
        } catch (e: Exception) { /* failed */ }

        // Reached when both sources fail or give no country.
        return@withContext GeoResponse("Unknown", "", "", "", "Internet Provider")
    }

    /**
     * Resolve the optimal target for the client's ISP
     */
    suspend fun resolveOptimalTarget(node: ServerNode, clientIsp: String, clientCountry: String): SpeedTarget = withContext(Dispatchers.IO) {
        // Fixed nodes return at once with no network traffic. clientIsp and clientCountry are
        // ignored for them.
        if (node == ServerNode.EU_DE_222) {
            return@withContext SpeedTarget(
                id = "de_222",
                name = "Nuremberg / Frankfurt",
                sponsor = "NetCup (DE-222)",
                country = "Germany",
                pingUrl = "https://eu-node.example/ip/?action=ping",
                downloadBaseUrl = "https://eu-node.example/ip/?action=download",
                uploadUrl = "https://eu-node.example/ip/?action=upload",
                domain = "eu-node.example",
                isNativeOokla = false
            )
        }
        if (node == ServerNode.RU_109) {
            return@withContext SpeedTarget(
                id = "ru_109",
                name = "Moscow",
                sponsor = "FastVDS (RU-109)",
                country = "Russia",
                pingUrl = "http://ru-node.example/ip/?action=ping",
                downloadBaseUrl = "http://ru-node.example/ip/?action=download",
                uploadUrl = "http://ru-node.example/ip/?action=upload",
                domain = "ru-node.example",
                isNativeOokla = false
            )
        }

        // We are in AUTO_ISP mode. Let's iterate servers directly using native Speedtest.net servers list!
        try {
            // Reached for any other node value. An empty list or any exception skips straight to
            // the Czech and default fallbacks below.
            val ooklaServers = fetchOoklaCandidateServers()
            if (ooklaServers.isNotEmpty()) {
                // Example: ISP "Vodafone GmbH" gives ["vodafone"], so a server whose sponsor or
                // name contains "Vodafone" in any case matches.
                val ispTokens = extractIspKeywords(clientIsp)
                var bestMatch: SpeedTarget? = null
                var bestLatency = Long.MAX_VALUE
                var firstIspMatch: SpeedTarget? = null

                // Select candidates: the first ISP match plus up to 5 others
                val candidates = mutableListOf<SpeedTarget>()
                for (server in ooklaServers) {
                    // Matching is a case-insensitive substring test against sponsor or name.
                    val isMatch = ispTokens.any { token -> server.sponsor.contains(token, true) || server.name.contains(token, true) }

                    // Only the first matching server gets the ISP treatment. Later matches count
                    // as ordinary servers. The match is added even when five candidates are
                    // already held.
                    if (isMatch && firstIspMatch == null) {
                        // This copy is the same object later put in candidates, so the pingMs set
                        // in the loop below is visible through firstIspMatch.
                        firstIspMatch = server.copy(isMatchedIsp = true)
                        candidates.add(firstIspMatch)
                        continue
                    }
                    // The size check counts the ISP match too. With the match 3rd in the list,
                    // servers 1, 2, the match, 4 and 5 are kept, giving 5. With the match 7th,
                    // servers 1–5 are kept plus the match, giving 6.
                    if (candidates.size < 5) {
                        candidates.add(server)
                    }
                }

                // Measure ping of each candidate
                for (cand in candidates) {
                    // Candidates are pinged one after another in list order, so a slow or dead
                    // server adds up to its timeouts.
                    val lat = singlePing(cand.pingUrl)
                    // singlePing returns -1 on failure, which is kept in pingMs; a server on the
                    // same network may answer in 0 ms, which counts as an answer.
                    cand.pingMs = lat
                    if (lat >= 0) {
                        if (cand.isMatchedIsp) {
                            // An ISP match under 80 ms ends the search early. Candidates after it
                            // are never pinged.
                            if (lat < 80) {
                                return@withContext cand // Match under 80ms -> Jackpot!
                            }
                        }
                        // The comparison is strict, so on equal latency the earlier candidate
                        // stays the best.
                        if (lat < bestLatency) {
                            bestLatency = lat
                            bestMatch = cand
                        }
                    }
                }

                // If the matched ISP candidate responded, return it regardless of latency!
                if (firstIspMatch != null && firstIspMatch.pingMs >= 0) {
                    return@withContext firstIspMatch
                }

                // Otherwise fall back to absolute lowest ping winner
                if (bestMatch != null) {
                    return@withContext bestMatch
                }
            }
        } catch (e: Exception) { /* server list failed */ }

        // Fallback for Czech domestic ISP clients (Interconnect)
        if (clientIsp.contains("interconnect", true) || clientCountry.equals("CZ", true)) {
            val localCzTarget = SpeedTarget(
                id = "28469",
                name = "Prague",
                sponsor = "INTERCONNECT s.r.o.",
                country = "Czech Republic",
                pingUrl = "http://speedtest.interconnect.cz:8080/speedtest/latency.txt",
                downloadBaseUrl = "http://speedtest.interconnect.cz:8080/speedtest",
                uploadUrl = "http://speedtest.interconnect.cz:8080/speedtest/upload.php",
                domain = "speedtest.interconnect.cz:8080",
                isMatchedIsp = clientIsp.contains("interconnect", true),
                isNativeOokla = true
            )
            // This target is used only if it answers. Otherwise control falls through to the
            // German default.
            val lat = singlePing(localCzTarget.pingUrl)
            if (lat >= 0) {
                localCzTarget.pingMs = lat
                return@withContext localCzTarget
            }
        }

        // Default NetCup target
        return@withContext SpeedTarget(
            id = "de_222",
            name = "Nuremberg / Frankfurt",
            sponsor = "NetCup (DE-222)",
            country = "Germany",
            pingUrl = "https://eu-node.example/ip/?action=ping",
            downloadBaseUrl = "https://eu-node.example/ip/?action=download",
            uploadUrl = "https://eu-node.example/ip/?action=upload",
            domain = "eu-node.example",
            isNativeOokla = false
        )
    }

    /**
     * Strips legal suffixes and AS numbers, turns punctuation into spaces, then keeps words of at
     * least 4 characters. Example: "INTERCONNECT s.r.o." becomes "interconnect" after stripping,
     * giving ["interconnect"]. The removals are plain substring replacements, so they also cut
     * text inside longer words. Latin letters, digits, Cyrillic letters and hyphens survive.
     */
    private fun extractIspKeywords(isp: String): List<String> {
        val lower = isp.lowercase()
            .replace("s.r.o.", "")
            .replace("a.s.", "")
            .replace("gmbh", "")
            .replace("llc", "")
            .replace("as[0-9]+".toRegex(), "")
            .replace("[^a-z0-9а-яё\\-]".toRegex(), " ")
            .trim()
        // A blank ISP splits into [""], which the length filter drops, so no server can match.
        return lower.split("\\s+".toRegex()).filter { it.length >= 4 }
    }

    /**
     * Builds targets from the public server-list API in the order it returns them. That order
     * decides which servers become candidates. Entries without host or sponsor are skipped. The
     * list is created outside the try, so an error part-way through returns the servers gathered
     * so far.
     */
    private fun fetchOoklaCandidateServers(): List<SpeedTarget> {
        val targets = mutableListOf<SpeedTarget>()
        try {
            val reqUrl = "https://www.speedtest.net/api/js/servers?engine=js&limit=15"
            val request = Request.Builder()
                .url(reqUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    // A body that is not a JSON array throws here and yields an empty list.
                    val arr = gson.fromJson(bodyStr, JsonArray::class.java)
                    for (e in arr) {
                        // A non-object element throws and ends the loop, keeping the targets
                        // already added.
                        val obj = e.asJsonObject
                        val host = obj.get("host")?.asString ?: ""
                        val sponsor = obj.get("sponsor")?.asString ?: ""
                        val name = obj.get("name")?.asString ?: ""
                        val country = obj.get("country")?.asString ?: ""
                        val id = obj.get("id")?.asString ?: ""

                        if (host.isNotBlank() && sponsor.isNotBlank()) {
                            targets.add(
                                SpeedTarget(
                                    id = id,
                                    name = name,
                                    sponsor = sponsor,
                                    country = country,
                                    pingUrl = "http://$host/speedtest/latency.txt",
                                    downloadBaseUrl = "http://$host/speedtest",
                                    uploadUrl = "http://$host/speedtest/upload.php",
                                    domain = host,
                                    isNativeOokla = true
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failed to get server list
        }
        return targets
    }

    /**
     * Times one GET up to its response headers, since execute returns before the body is read, and
     * returns whole milliseconds. A sub-millisecond answer gives 0. A non-2xx status or any
     * exception gives -1.
     */
    private fun singlePing(url: String): Long {
        return try {
            val start = System.nanoTime()
            val request = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    (System.nanoTime() - start) / 1_000_000
                } else -1L
            }
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Query server lock cooldown
     */
    suspend fun checkCooldown(node: ServerNode): Int = withContext(Dispatchers.IO) {
        // Only fixed nodes have a cooldown. AUTO_ISP always reports 0.
        if (node == ServerNode.AUTO_ISP) return@withContext 0
        try {
            val nonce = random.nextInt(1000000)
            val reqUrl = "${node.baseUrl}/?action=check_cooldown&nc=$nonce"
            val request = Request.Builder().url(reqUrl).build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    // A missing "cooldown" key, a non-2xx status or any failure all give 0.
                    return@withContext json.get("cooldown")?.asInt ?: 0
                }
            }
        } catch (e: Exception) { /* failed */ }
        return@withContext 0
    }

    /**
     * Measure average HTTP latency (4 sequential pings)
     */
    suspend fun measurePing(target: SpeedTarget): Long = withContext(Dispatchers.IO) {
        // Makes four attempts and averages only the successful ones, truncating to whole ms.
        // Example: 20, 22 and 25 ms give 22.33, which becomes 22. Each timer starts before the
        // request is built and stops once headers arrive.
        val pings = mutableListOf<Long>()
        for (i in 0 until 4) {
            val start = System.nanoTime()
            try {
                // Fixed-node ping URLs already hold "?action=ping", so the nonce is appended with
                // "&". Native ping URLs are used unchanged.
                val url = if (target.isNativeOokla) target.pingUrl else "${target.pingUrl}&nc=${random.nextInt(1000000)}"
                val request = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        pings.add((System.nanoTime() - start) / 1_000_000)
                    }
                }
            } catch (e: Exception) {
                // Ignore ping timeout
            }
        }

        if (pings.isNotEmpty()) {
            pings.average().toLong()
        } else {
            // If all four fail, the latency from target selection is reused when it is positive. A
            // value of 0 or -1 falls back to 15.
            if (target.pingMs > 0) target.pingMs else 15L
        }
    }

    /**
     * Sequential chunked download, reporting progress on the main thread
     */
    suspend fun measureDownload(target: SpeedTarget, onProgress: (Double) -> Unit): Double = withContext(Dispatchers.IO) {
        // Speed is bits divided by seconds times 1e6, i.e. Mbps. Example: 6,250,000 bytes after 2
        // s gives 50,000,000 bits divided by 2,000,000, which is 25.0.
        var totalDownloaded = 0L
        val startTime = System.nanoTime()
        val buffer = ByteArray(65536)

        // Fixed nodes stream one response and throw on a non-2xx status or missing body. The
        // exception leaves this method.
        if (!target.isNativeOokla) {
            val url = "${target.downloadBaseUrl}&nc=${random.nextInt(1000000)}"
            val request = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                val stream = response.body?.byteStream() ?: throw IllegalStateException("Empty body")
                var read: Int
                while (stream.read(buffer).also { read = it } != -1) {
                    totalDownloaded += read
                    val elapsed = (System.nanoTime() - startTime) / 1_000_000_000.0
                    // The 0.05 s floor keeps the first reads from producing an infinite or huge
                    // speed.
                    val speed = (totalDownloaded * 8.0) / (max(0.05, elapsed) * 1_000_000.0)
                    // Each read of up to 64 KiB waits for a hop to the main thread. That time
                    // counts toward the measured duration.
                    withContext(Dispatchers.Main) {
                        onProgress(speed)
                    }
                }
            }
        } else {
            // Native servers fetch up to three files in this order. A failed file is skipped
            // silently and its partial bytes still count.
            val filenames = listOf("random1500x1500.jpg", "random2500x2500.jpg", "random3500x3500.jpg")
            for (filename in filenames) {
                try {
                    val reqUrl = "${target.downloadBaseUrl}/$filename?nc=${random.nextInt(1000000)}"
                    val request = Request.Builder().url(reqUrl).header("Cache-Control", "no-cache").build()
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val stream = response.body?.byteStream() ?: return@use
                            var read: Int
                            while (stream.read(buffer).also { read = it } != -1) {
                                totalDownloaded += read
                                val elapsed = (System.nanoTime() - startTime) / 1_000_000_000.0
                                val speed = (totalDownloaded * 8.0) / (max(0.05, elapsed) * 1_000_000.0)
                                withContext(Dispatchers.Main) {
                                    onProgress(speed)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Skip failed chunk
                }
                // The 3 s limit is checked only between files, so a file started before the limit
                // is read to the end.
                if ((System.nanoTime() - startTime) / 1_000_000_000.0 >= 3.0) break
            }
        }
        val elapsedFinal = (System.nanoTime() - startTime) / 1_000_000_000.0
        // The final floor is 0.1 s. The result is rounded to one decimal: 25.04 becomes 250.4,
        // then 250, then 25.0.
        val finalSpeedMbps = (totalDownloaded * 8.0) / (max(0.1, elapsedFinal) * 1_000_000.0)
        return@withContext Math.round(finalSpeedMbps * 10.0) / 10.0
    }

    /**
     * Single-request upload (Ookla compatible)
     */
    suspend fun measureUpload(target: SpeedTarget, onProgress: (Double) -> Unit): Double = withContext(Dispatchers.IO) {
        val startTime = System.nanoTime()

        // Both branches send one random payload in a single POST and time it from before the
        // payload is generated until the response headers arrive. onProgress is not called.
        if (target.isNativeOokla) {
            val chunkSize = 4 * 1024 * 1024 // 4 MB chunk
            val data = ByteArray(chunkSize)
            random.nextBytes(data)
            // The native upload handler receives the bytes as the form field content1. Only the 4
            // MiB of data, not the prefix, counts toward the speed.
            val prefix = "content1=".toByteArray()
            val fullData = ByteArray(prefix.size + data.size)
            System.arraycopy(prefix, 0, fullData, 0, prefix.size)
            System.arraycopy(data, 0, fullData, prefix.size, data.size)

            val mediaType = "application/x-www-form-urlencoded".toMediaType()
            val requestBody = fullData.toRequestBody(mediaType)
            val request = Request.Builder()
                .url(target.uploadUrl)
                .post(requestBody)
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful && response.code != 307) {
                    throw IllegalStateException("Upload HTTP ${response.code}")
                }
            }

            val elapsed = (System.nanoTime() - startTime) / 1_000_000_000.0
            // Example: 4,194,304 bytes take 2 s, giving 33,554,432 bits divided by 2,000,000,
            // which is 16.78 and rounds to 16.8 Mbps.
            val speed = (chunkSize * 8.0) / (max(0.1, elapsed) * 1_000_000.0)
            return@withContext Math.round(speed * 10.0) / 10.0
        } else {
            val reqUrl = "${target.uploadUrl}&nc=${random.nextInt(1000000)}"
            val chunkSize = 2 * 1024 * 1024 // 2 MB chunk
            val data = ByteArray(chunkSize)
            random.nextBytes(data)

            val mediaType = "application/octet-stream".toMediaType()
            val requestBody = data.toRequestBody(mediaType)
            val request = Request.Builder()
                .url(reqUrl)
                .post(requestBody)
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Upload HTTP ${response.code}")
            }

            val elapsed = (System.nanoTime() - startTime) / 1_000_000_000.0
            // Example: 2,097,152 bytes take 1 s, giving 16,777,216 bits divided by 1,000,000,
            // which rounds to 16.8 Mbps.
            val speed = (chunkSize * 8.0) / (max(0.1, elapsed) * 1_000_000.0)
            return@withContext Math.round(speed * 10.0) / 10.0
        }
    }

    /**
     * Mark test as completed on the server
     */
    suspend fun markComplete(node: ServerNode) = withContext(Dispatchers.IO) {
        // Only fixed nodes are notified. The response is closed unread and any failure is ignored.
        if (node == ServerNode.AUTO_ISP) return@withContext
        try {
            val completeUrl = "${node.baseUrl}/?action=complete"
            val request = Request.Builder().url(completeUrl).build()
            client.newCall(request).execute().close()
        } catch (e: Exception) { /* failed */ }
    }
}
