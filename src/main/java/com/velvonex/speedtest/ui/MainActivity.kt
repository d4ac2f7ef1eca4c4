/*
 * Runs the app's single screen: it finds the public IP and geo details, lets the user pick one of
 * three server nodes and a language, and runs a three-cycle ping, download and upload test through
 * SpeedTestEngine, filling a fixed results table. onCreate applies the saved language, inflates
 * the layout, wires every listener, starts IP and geo detection and schedules an update check.
 * Detection, language switching, display and the final report all share the resolved IP, country,
 * city and ISP fields and the per-language geoCache. currentTarget is resolved lazily and cleared
 * on every node change, while isTestingRunning blocks tab switching, IP refresh and a second test
 * during a run or cooldown.
 */
package com.velvonex.speedtest.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velvonex.speedtest.R
import com.velvonex.speedtest.data.CycleResult
import com.velvonex.speedtest.data.FullSpeedReport
import com.velvonex.speedtest.data.GeoResponse
import com.velvonex.speedtest.data.LanguageManager
import com.velvonex.speedtest.data.ServerNode
import com.velvonex.speedtest.data.SpeedTarget
import com.velvonex.speedtest.data.SpeedTestEngine
import com.velvonex.speedtest.databinding.ActivityMainBinding
import com.velvonex.speedtest.update.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Several fields are public rather than private, so code outside this class can read and change
 * them.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setupUI runs, so no listener or coroutine below can touch it
     * uninitialized.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * One engine per activity, used for IP lookup, geo lookup, target discovery, the cooldown
     * check and all three measurements.
     */
    val engine = SpeedTestEngine()
    /**
     * Created in onCreate and used both by the delayed update check and by onResume.
     */
    lateinit var updateManager: UpdateManager

    // State
    var currentNode: ServerNode = ServerNode.AUTO_ISP
    /**
     * Null means no target is chosen for currentNode yet; startSpeedTest resolves one on demand,
     * and switchServerNode resets it to null.
     */
    private var currentTarget: SpeedTarget? = null
    /**
     * Set at the start of startSpeedTest and cleared only in its finally block, so it also stays
     * true for the whole cooldown countdown.
     */
    private var isTestingRunning = false
    /**
     * Kept so onDestroy can cancel a run that is still measuring.
     */
    private var currentTestJob: Job? = null

    // Current client IP & Geo Info
    var resolvedIp: String = ""
    /**
     * Falls back to "Unknown" and resolvedIsp to "Internet Provider" when the geo response has no
     * value, so display rarely shows the resolving label once detection finishes.
     */
    var resolvedCountry: String = ""
    var resolvedCity: String = ""
    var resolvedIsp: String = ""

    // Multi-language geo-data cache to support zero-latency background switching
    val geoCache = mutableMapOf<String, GeoResponse>()

    /**
     * Null until the first test completes all three cycles; a failed run leaves the earlier report
     * in place.
     */
    private var lastReport: FullSpeedReport? = null
    /**
     * Only "ru" and "en" are handled; every check compares against "ru", so any other code is
     * shown with English hard-coded texts.
     */
    var currentLang: String = "en"

    /**
     * Runs before onCreate, so resources fetched through this context follow whatever
     * LanguageManager.wrapContext returns.
     */
    override fun attachBaseContext(newBase: Context) {
        // Enforce correct language context on startup
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Retrieve active saved language or default fallback language setting
        currentLang = LanguageManager.getLanguage(this)
        // Called before super.onCreate and before inflation, so the layout inflated below resolves
        // its strings after the locale is applied.
        LanguageManager.applyLocale(this, currentLang)

        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize update manager
        updateManager = UpdateManager(this)

        // Wires listeners first; detection below fills views asynchronously and needs them in
        // place.
        setupUI()

        // Automatically detect user location and IP on launch
        detectLocationAndInitialize()

        // Background update check on launch (runs after a 2.5 seconds delay)
        scheduleUpdateCheck()
    }

    /**
     * Waits 2.5 seconds inside lifecycleScope, so the check is dropped if the activity is
     * destroyed first.
     */
    private fun scheduleUpdateCheck() {
        lifecycleScope.launch {
            delay(2500L)
            // Also skips the check when the activity is finishing but not yet destroyed.
            if (!isFinishing && !isDestroyed) {
                updateManager.checkForUpdates(this@MainActivity)
            }
        }
    }

    private fun setupUI() {
        // Setup Tabs Click Listeners (Mutual Exclusion)
        binding.btnTabAuto.setOnClickListener {
            // Each tab is ignored while a test or cooldown runs and when it is already the current
            // node, so one tap never restarts a refresh for the same node.
            if (!isTestingRunning && currentNode != ServerNode.AUTO_ISP) {
                switchServerNode(ServerNode.AUTO_ISP)
            }
        }
        binding.btnTabEu.setOnClickListener {
            if (!isTestingRunning && currentNode != ServerNode.EU_DE_222) {
                switchServerNode(ServerNode.EU_DE_222)
            }
        }
        binding.btnTabRu.setOnClickListener {
            if (!isTestingRunning && currentNode != ServerNode.RU_109) {
                switchServerNode(ServerNode.RU_109)
            }
        }

        // Copy buttons and cards actions
        binding.btnCopyIp.setOnClickListener {
            val ipText = binding.tvPublicIp.text.toString().trim()
            // Text containing "..." (such as a resolving placeholder) is not copied, so only a
            // real address reaches the clipboard.
            if (ipText.isNotBlank() && !ipText.contains("...")) {
                copyToClipboard("IP Address", ipText)
                Toast.makeText(this, getString(R.string.copied_ip), Toast.LENGTH_SHORT).show()
            }
        }

        // Tapping the whole IP box behaves exactly like the copy button.
        binding.boxIp.setOnClickListener {
            val ipText = binding.tvPublicIp.text.toString().trim()
            if (ipText.isNotBlank() && !ipText.contains("...")) {
                copyToClipboard("IP Address", ipText)
                Toast.makeText(this, getString(R.string.copied_ip), Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnRefreshIp.setOnClickListener {
            // Refresh is a visible (silent = false) lookup and is refused during a test so the IP
            // and geo fields stay fixed for the report being built.
            if (!isTestingRunning) {
                lifecycleScope.launch { refreshIpAndGeo(silent = false) }
            }
        }

        // Start test button click listener
        binding.btnStartTest.setOnClickListener {
            // startSpeedTest repeats this check, so a second tap before the flag is read still
            // cannot start two runs.
            if (!isTestingRunning) {
                startSpeedTest()
            }
        }

        // Copy speed test report button action
        binding.btnCopyReport.setOnClickListener {
            // Copied to a local val so the null check smart-casts; lastReport is a mutable
            // property.
            val report = lastReport
            if (report != null) {
                copyToClipboard("Speed Test Report", report.toFormattedReport())
                Toast.makeText(this, getString(R.string.copied_report), Toast.LENGTH_SHORT).show()
            }
        }

        // Focus the start test button after the UI has been laid out
        binding.btnStartTest.post {
            // Posted so focus is requested after layout, when the button can actually take it.
            binding.btnStartTest.requestFocus()
        }

        // Bind footer signature text and its click action
        binding.tvFooterSignature.text = getString(R.string.footer_signature)
        // The footer doubles as a manual update-check trigger, run in lifecycleScope.
        binding.tvFooterSignature.setOnClickListener {
            lifecycleScope.launch {
                checkForUpdatesManually()
            }
        }

        // Language buttons initial visual states and listeners
        binding.btnLangRu.setOnClickListener {
            // Re-tapping the active language does nothing, avoiding a redundant save, toast and
            // geo fetch.
            if (currentLang != "ru") {
                applyLanguage("ru")
            }
        }
        binding.btnLangEn.setOnClickListener {
            if (currentLang != "en") {
                applyLanguage("en")
            }
        }
        // Uses currentLang read in onCreate, so the highlighted button matches the saved language.
        updateLangButtonsVisuals(currentLang)
    }

    /**
     * Switches language without recreating the activity: saves it, restyles buttons, rewrites the
     * texts set from code, then refreshes geo fields from geoCache or the network.
     */
    private fun applyLanguage(lang: String) {
        currentLang = lang
        LanguageManager.setLanguage(this, lang)
        updateLangButtonsVisuals(lang)
        updateLocalizedTexts()
        Toast.makeText(this, getString(R.string.lang_switched), Toast.LENGTH_SHORT).show()

        // Re-translate the cached geographical fields instantaneously without network requests
        val cached = geoCache[lang]
        // A cached response for this language updates country, city and ISP at once with no
        // request.
        if (cached != null) {
            resolvedCountry = cached.country ?: "Unknown"
            resolvedCity = formatCityRegion(cached.city, cached.region)
            resolvedIsp = cached.isp ?: "Internet Provider"
            displayResolvedGeo()
        } else if (resolvedIp.isNotBlank() && !resolvedIp.contains("...")) {
            // Fetched only when a real IP is known; without one, geo fields keep their old
            // language until the next detection.
            lifecycleScope.launch {
                val fetchedGeo = engine.fetchGeoMultiSource(resolvedIp, currentNode, lang)
                geoCache[lang] = fetchedGeo
                resolvedCountry = fetchedGeo.country ?: "Unknown"
                resolvedCity = formatCityRegion(fetchedGeo.city, fetchedGeo.region)
                resolvedIsp = fetchedGeo.isp ?: "Internet Provider"
                displayResolvedGeo()
            }
        }
    }

    /**
     * Exactly one of the two language buttons gets the active background and white text.
     */
    private fun updateLangButtonsVisuals(lang: String) {
        if (lang == "ru") {
            binding.btnLangRu.setBackgroundResource(R.drawable.bg_btn_lang_active)
            binding.btnLangRu.setTextColor(Color.WHITE)
            
            binding.btnLangEn.setBackgroundResource(R.drawable.bg_btn_lang_inactive)
            // Fixed ARGB value used as the inactive button text colour.
            binding.btnLangEn.setTextColor(0xFFCBD5E1.toInt())
        } else {
            binding.btnLangEn.setBackgroundResource(R.drawable.bg_btn_lang_active)
            binding.btnLangEn.setTextColor(Color.WHITE)
            
            binding.btnLangRu.setBackgroundResource(R.drawable.bg_btn_lang_inactive)
            binding.btnLangRu.setTextColor(0xFFCBD5E1.toInt())
        }
    }

    /**
     * Rewrites texts set from code, which do not follow the new locale on their own since the
     * activity is not recreated.
     */
    private fun updateLocalizedTexts() {
        // Update tabs titles
        binding.btnTabAuto.text = getString(R.string.server_auto_title)
        binding.btnTabEu.text = getString(R.string.server_eu_title)
        binding.btnTabRu.text = getString(R.string.server_ru_title)
        
        // Update footer
        binding.tvFooterSignature.text = getString(R.string.footer_signature)
        
        // Update copy report button text
        binding.btnCopyReport.text = getString(R.string.btn_copy_report)
        
        // Update subtitles & badges to match new language
        updateServerTabsVisuals(currentNode)
        // While a test runs, the loop owns the badge and progress texts, so they are left alone
        // here.
        if (!isTestingRunning) {
            if (lastReport != null) {
                binding.btnStartTest.text = getString(R.string.btn_test_again)
                // Same hard-coded pair that startSpeedTest writes on completion, so both stay
                // consistent.
                binding.tvBadge.text = if (currentLang == "ru") "Завершено ★" else "Complete ★"
                binding.tvProgress.text = getString(R.string.test_completed)
            } else {
                binding.btnStartTest.text = getString(R.string.btn_start_test)
                binding.tvBadge.text = getString(R.string.badge_ready)
                binding.tvProgress.text = getString(R.string.prompt_start)
            }
        }
        
        // Re-format Country & City dynamically
        displayResolvedGeo()
    }

    /**
     * Joins city and region, dropping the region when one repeats the other; e.g.
     * "Berlin"/"Berlin" gives "Berlin", "Moscow"/"Moscow Oblast" gives "Moscow",
     * "Munich"/"Bavaria" gives "Munich, Bavaria".
     */
    fun formatCityRegion(city: String?, region: String?): String {
        val cityTrim = city?.trim() ?: ""
        val regTrim = region?.trim() ?: ""
        return if (cityTrim.isNotBlank() && regTrim.isNotBlank()) {
            // Containment is checked both ways and ignoring case, so partial overlap in either
            // direction keeps only the city.
            if (cityTrim.equals(regTrim, ignoreCase = true) || regTrim.contains(cityTrim, ignoreCase = true) || cityTrim.contains(regTrim, ignoreCase = true)) {
                cityTrim
            } else {
                "$cityTrim, $regTrim"
            }
        } else {
            // With one side blank the other is returned alone; e.g. null and "Bavaria" gives
            // "Bavaria", both blank gives an empty string.
            if (cityTrim.isNotBlank()) cityTrim else if (regTrim.isNotBlank()) regTrim else ""
        }
    }

    /**
     * Runs once from onCreate; the views show the resolving label until the coroutine below fills
     * them.
     */
    private fun detectLocationAndInitialize() {
        // Show localized "Resolving..." placeholders
        binding.tvPublicIp.text = getString(R.string.lbl_resolving)
        binding.tvCountryCity.text = getString(R.string.lbl_resolving)
        binding.tvIsp.text = getString(R.string.lbl_resolving)

        // Runs on the main thread via lifecycleScope; the two engine calls are awaited in order
        // because the geo lookup needs the resolved IP.
        lifecycleScope.launch {
            // 1. Resolve public IP
            val finalIp = engine.resolvePublicIp(currentNode)

            // 2. Fetch geographic details in the active language
            val geo = engine.fetchGeoMultiSource(finalIp, currentNode, currentLang)

            // A tab chosen meanwhile has started its own refresh, which shows that node's data.
            if (currentNode != ServerNode.AUTO_ISP) return@launch

            // Cache geographical data for the active language
            geoCache[currentLang] = geo

            // 3. Update UI values
            resolvedIp = if (finalIp.isBlank()) "127.0.0.1" else finalIp
            resolvedCountry = geo.country ?: "Unknown"
            resolvedCity = formatCityRegion(geo.city, geo.region)
            resolvedIsp = geo.isp ?: "Internet Provider"

            // Start in auto mode
            currentNode = ServerNode.AUTO_ISP
            // Repaints the tabs and subtitle after the early return above has confirmed the auto
            // node is still selected.
            updateServerTabsVisuals(currentNode)

            // Update UI Panel
            displayResolvedGeo()

            // 4. Resolve the optimal node target
            resolveOptimalTargetAsync()

            // 5. Background pre-fetch for the alternative language
            val alternativeLang = if (currentLang == "ru") "en" else "ru"
            // Launched separately on Dispatchers.IO, so the focus step below does not wait for the
            // other language's data.
            lifecycleScope.launch(Dispatchers.IO) { fetchGeoIfMissing(alternativeLang) }

            // Restore focus to start test button after IP info update completes
            binding.btnStartTest.post {
                binding.btnStartTest.requestFocus()
            }
        }
    }

    /**
     * Looks up the target off the main thread for the node and geo values current at launch, then
     * updates the views back on Main.
     */
    fun resolveOptimalTargetAsync() {
        lifecycleScope.launch(Dispatchers.IO) {
            currentTarget = engine.resolveOptimalTarget(currentNode, resolvedIsp, resolvedCountry)
            withContext(Dispatchers.Main) {
                resolveOptimalTargetVisuals()
            }
        }
    }

    fun displayResolvedGeo() {
        // Update textual UI for IP
        binding.tvPublicIp.text = resolvedIp

        // Country comes first and the city is added only when it differs; e.g. "Germany" and
        // "Berlin" give "Germany, Berlin", while a city equal to the country shows only the
        // country.
        val cityStr = if (resolvedCountry.isNotBlank() && resolvedCity.isNotBlank() && !resolvedCity.equals(resolvedCountry, ignoreCase = true)) {
            "$resolvedCountry, $resolvedCity"
        } else if (resolvedCountry.isNotBlank()) {
            resolvedCountry
        } else if (resolvedCity.isNotBlank()) {
            resolvedCity
        } else {
            // Reached only when both fields are blank, i.e. before detection has stored anything.
            getString(R.string.lbl_resolving)
        }
        binding.tvCountryCity.text = cityStr

        // Configure ISP
        binding.tvIsp.text = if (resolvedIsp.isNotBlank()) resolvedIsp else getString(R.string.lbl_resolving)

        // Show the IPv6 row only for IPv6 addresses
        if (resolvedIp.contains(":")) {
            // A colon marks the address as IPv6; an IPv4 address hides the extra row.
            binding.rowIpv6.visibility = View.VISIBLE
            binding.tvIpv6.text = resolvedIp
        } else {
            binding.rowIpv6.visibility = View.GONE
        }
    }

    /**
     * Called only from a tab click that passed the running and same-node checks.
     */
    private fun switchServerNode(node: ServerNode) {
        currentNode = node
        currentTarget = null // Clear target to trigger path discover
        updateServerTabsVisuals(node)
        // Clears results measured against the old node; lastReport itself is kept.
        resetTestTable()
        // Refreshes IP and geo for the new node with silent = true, unlike the refresh button.
        lifecycleScope.launch { refreshIpAndGeo(silent = true) }

        // Restore focus to start test button after server selection completes
        binding.btnStartTest.post {
            binding.btnStartTest.requestFocus()
        }
    }

    /**
     * Styles all three tabs so only the node passed in looks selected, then writes the subtitle.
     */
    fun updateServerTabsVisuals(node: ServerNode) {
        val accentBg = R.drawable.bg_tab_selected
        val inactiveBg = R.drawable.bg_tab_unselected
        val activeTxt = ContextCompat.getColor(this, R.color.tab_active_text)
        val inactiveTxt = ContextCompat.getColor(this, R.color.tab_inactive_text)

        // Update styling of tabs
        binding.btnTabAuto.setBackgroundResource(if (node == ServerNode.AUTO_ISP) accentBg else inactiveBg)
        binding.btnTabAuto.setTextColor(if (node == ServerNode.AUTO_ISP) activeTxt else inactiveTxt)

        binding.btnTabEu.setBackgroundResource(if (node == ServerNode.EU_DE_222) accentBg else inactiveBg)
        binding.btnTabEu.setTextColor(if (node == ServerNode.EU_DE_222) activeTxt else inactiveTxt)

        binding.btnTabRu.setBackgroundResource(if (node == ServerNode.RU_109) accentBg else inactiveBg)
        binding.btnTabRu.setTextColor(if (node == ServerNode.RU_109) activeTxt else inactiveTxt)

        // Update subtitles & real latency
        val target = currentTarget
        if (target != null) {
            // A ping of 0 or less is omitted; e.g. pingMs 42 shows "displayName — 42 ms", and a
            // target with pingMs 0 shows the name alone.
            val ms = if (target.pingMs > 0) " — ${target.pingMs} ms" else ""
            binding.tvServerSubtitle.text = "${target.displayName}$ms"
        } else {
            // Without a resolved target, the node's own title and subtitle are shown.
            binding.tvServerSubtitle.text = "${node.title} — ${node.subtitle}"
        }
    }

    /**
     * Returns the table and controls to the idle state; also used when a cooldown ends.
     */
    private fun resetTestTable() {
        binding.tvPing1.text = "--"
        binding.tvDown1.text = "--"
        binding.tvUp1.text = "--"

        binding.tvPing2.text = "--"
        binding.tvDown2.text = "--"
        binding.tvUp2.text = "--"

        binding.tvPing3.text = "--"
        binding.tvDown3.text = "--"
        binding.tvUp3.text = "--"

        binding.tvPingAvg.text = "--"
        binding.tvDownAvg.text = "--"
        binding.tvUpAvg.text = "--"

        binding.tvBadge.text = getString(R.string.badge_ready)
        binding.tvBadge.setBackgroundResource(R.drawable.bg_badge)
        binding.tvBadge.setTextColor(ContextCompat.getColor(this, R.color.accent_blue))
        binding.tvProgress.text = getString(R.string.prompt_start)
        binding.tvProgress.setTextColor(ContextCompat.getColor(this, R.color.accent_green))
        
        // Re-enables the start button, which runCooldownTimer disables.
        binding.btnStartTest.isEnabled = true
        binding.btnStartTest.text = getString(R.string.btn_start_test)

        // Hide copy button
        binding.btnCopyReport.visibility = View.GONE

        // Reset row highlight
        binding.rowTest1.setBackgroundColor(Color.TRANSPARENT)
        binding.rowTest2.setBackgroundColor(Color.TRANSPARENT)
        binding.rowTest3.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun startSpeedTest() {
        // Guards against re-entry; the flag is set before the coroutine starts, so a second call
        // returns at once.
        if (isTestingRunning) return
        isTestingRunning = true

        // Runs on the main thread via lifecycleScope; engine calls suspend while views update
        // between steps.
        currentTestJob = lifecycleScope.launch {
            try {
                // Check cooldown status
                val remaining = engine.checkCooldown(currentNode)
                // A positive value is the seconds left before this node may be tested again;
                // returning here still runs finally, which clears the flag and re-enables the
                // tabs.
                if (remaining > 0) {
                    runCooldownTimer(remaining)
                    return@launch
                }

                // Lock UI
                binding.btnStartTest.isEnabled = false
                binding.btnCopyReport.visibility = View.GONE
                binding.btnTabAuto.isEnabled = false
                binding.btnTabEu.isEnabled = false
                binding.btnTabRu.isEnabled = false

                // Ensure we have target selected
                if (currentTarget == null) {
                    // This string is hard-coded per language instead of coming from resources.
                    binding.tvProgress.text = if (currentLang == "ru") "Подбор оптимального сервера..." else "Discovering optimal server..."
                    // Resolved inline here when no earlier background lookup stored a target.
                    currentTarget = engine.resolveOptimalTarget(currentNode, resolvedIsp, resolvedCountry)
                    updateServerTabsVisuals(currentNode)
                }
                // From here the run uses this one target, even if currentTarget changes later.
                val target = currentTarget!!

                // Collects one result per cycle; averages and the report are built from it.
                val cycleResults = mutableListOf<CycleResult>()

                // Run 3 test cycles
                for (cycle in 1..3) {
                    // Highlight active row
                    highlightRow(cycle)
                    // Cycle counter text shown in the badge for cycle N of 3.
                    binding.tvBadge.text = if (currentLang == "ru") "Цикл $cycle из 3" else "Cycle $cycle of 3"
                    binding.tvBadge.setBackgroundResource(R.drawable.bg_badge)
                    binding.tvBadge.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.accent_blue))
                    binding.tvProgress.text = getString(R.string.measuring_latency, cycle)

                    // 1. Measure Ping
                    val ping = engine.measurePing(target)
                    // Each cycle writes into its own table row, numbered 1 to 3.
                    updatePingUi(cycle, ping)

                    // 2. Measure Download
                    binding.tvProgress.text = getString(R.string.measuring_down, cycle)
                    // The callback gets a running average, rounded to one decimal for display;
                    // e.g. 93.47 becomes round(934.7) = 935, shown as 93.5.
                    val down = engine.measureDownload(target) { currentAvg ->
                        updateDownUi(cycle, Math.round(currentAvg * 10).toDouble() / 10.0)
                    }
                    // The final returned value overwrites the last progress value, unrounded here.
                    updateDownUi(cycle, down)

                    // 3. Measure Upload
                    binding.tvProgress.text = getString(R.string.measuring_up, cycle)
                    // Same live-update pattern as download, in the upload column.
                    val up = engine.measureUpload(target) { currentAvg ->
                        updateUpUi(cycle, Math.round(currentAvg * 10).toDouble() / 10.0)
                    }
                    // Overwrites the last live value with the final figure.
                    updateUpUi(cycle, up)

                    // Compile cycle results
                    cycleResults.add(CycleResult(cycle, ping, down, up))

                    // Unhighlight active row
                    unhighlightRow(cycle)

                    // Pause 3 seconds between cycles
                    if (cycle < 3) {
                        // Counts 3, 2, 1 with one-second delays, so cycles are about three seconds
                        // apart; no pause follows cycle 3.
                        for (sec in 3 downTo 1) {
                            binding.tvProgress.text = getString(R.string.cycle_pause, cycle, sec)
                            binding.tvBadge.text = if (currentLang == "ru") "Пауза ${sec}с" else "Pause ${sec}s"
                            delay(1000)
                        }
                    }
                }

                // Calculate Averages
                val avgPing = cycleResults.map { it.pingMs }.average().toLong()
                // avgPing above truncates, e.g. pings 20, 21, 21 average 20.67 and show 20; the
                // speed averages round to one decimal, e.g. 93.46 gives 93.5.
                val avgDown = Math.round(cycleResults.map { it.downloadMbps }.average() * 10).toDouble() / 10.0
                val avgUp = Math.round(cycleResults.map { it.uploadMbps }.average() * 10).toDouble() / 10.0

                // Update averages UI
                binding.tvPingAvg.text = avgPing.toString()
                binding.tvDownAvg.text = avgDown.toString()
                binding.tvUpAvg.text = avgUp.toString()

                // Same hard-coded completion badge that updateLocalizedTexts rewrites after a
                // language change.
                binding.tvBadge.text = if (currentLang == "ru") "Завершено ★" else "Complete ★"
                binding.tvProgress.text = getString(R.string.test_completed)
                binding.tvProgress.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.accent_green))

                // Record completion for the anti-flood cooldown
                engine.markComplete(currentNode)

                // Build the full report
                lastReport = FullSpeedReport(
                    node = currentNode,
                    target = target,
                    publicIp = resolvedIp,
                    ipv6 = if (resolvedIp.contains(":")) resolvedIp else null,
                    country = resolvedCountry,
                    city = resolvedCity,
                    isp = resolvedIsp,
                    cycles = cycleResults,
                    avgPingMs = avgPing,
                    avgDownloadMbps = avgDown,
                    avgUploadMbps = avgUp
                )
                // The copy button appears only after lastReport has been assigned, so it never
                // copies a half-built run.
                binding.btnCopyReport.visibility = View.VISIBLE

                // Start becomes "test again"; the next tap still goes through the cooldown check.
                binding.btnStartTest.text = getString(R.string.btn_test_again)
                binding.btnStartTest.isEnabled = true

                // Restore focus to start test button after speed test completes
                binding.btnStartTest.requestFocus()

            } catch (e: Exception) {
                // Any exception in a cycle ends the run here; markComplete is not called,
                // lastReport is not replaced and the copy button stays hidden.
                binding.tvProgress.text = "Connection error: ${e.localizedMessage ?: "Timeout"}"
                binding.tvProgress.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.accent_red))
                binding.btnStartTest.isEnabled = true
                binding.btnStartTest.text = getString(R.string.btn_retry_test)
            } finally {
                // Runs on success, failure and the cooldown return alike, unlocking the tabs and
                // allowing a new start.
                isTestingRunning = false
                binding.btnTabAuto.isEnabled = true
                binding.btnTabEu.isEnabled = true
                binding.btnTabRu.isEnabled = true
            }
        }
    }

    /**
     * Counts down once per second with the start button disabled; e.g. 3 shows 3, 2, 1 over three
     * seconds, then resetTestTable restores the idle state.
     */
    private suspend fun runCooldownTimer(seconds: Int) {
        binding.btnStartTest.isEnabled = false
        binding.tvBadge.setBackgroundResource(R.drawable.bg_badge_cooldown)
        binding.tvBadge.setTextColor(ContextCompat.getColor(this, R.color.accent_orange))

        var rem = seconds
        while (rem > 0) {
            // Unit suffix depends on currentLang, rechecked each second, so a language switch
            // mid-countdown takes effect on the next tick.
            val secStr = if (currentLang == "ru") "сек" else "s"
            binding.tvBadge.text = "Cooldown $rem$secStr"
            binding.btnStartTest.text = "Cooldown (${rem}$secStr)"
            val cooldownMsg = if (currentLang == "ru") {
                "Анти-флуд защита: повтор через $rem сек..."
            } else {
                "Anti-flood protection: retry in ${rem}s..."
            }
            binding.tvProgress.text = cooldownMsg
            binding.tvProgress.setTextColor(ContextCompat.getColor(this, R.color.accent_orange))
            // Suspends instead of blocking, so the screen stays responsive and cancelling the job
            // stops the countdown.
            delay(1000)
            rem--
        }

        // Cooldown complete! Reset UI back to idle so users don't see stale cooldown text
        resetTestTable()
    }

    /**
     * Cycle numbers other than 1 to 3 match no branch and change nothing; the row helpers below
     * follow the same rule.
     */
    private fun highlightRow(cycle: Int) {
        val color = ContextCompat.getColor(this, R.color.row_active_bg)
        when (cycle) {
            1 -> binding.rowTest1.setBackgroundColor(color)
            2 -> binding.rowTest2.setBackgroundColor(color)
            3 -> binding.rowTest3.setBackgroundColor(color)
        }
    }

    private fun unhighlightRow(cycle: Int) {
        when (cycle) {
            1 -> binding.rowTest1.setBackgroundColor(Color.TRANSPARENT)
            2 -> binding.rowTest2.setBackgroundColor(Color.TRANSPARENT)
            3 -> binding.rowTest3.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Shows the ping as a plain number in that cycle's row.
     */
    private fun updatePingUi(cycle: Int, ping: Long) {
        when (cycle) {
            1 -> binding.tvPing1.text = "$ping"
            2 -> binding.tvPing2.text = "$ping"
            3 -> binding.tvPing3.text = "$ping"
        }
    }

    /**
     * Values arrive both rounded from the live callback and unrounded as the final figure.
     */
    private fun updateDownUi(cycle: Int, mbps: Double) {
        when (cycle) {
            1 -> binding.tvDown1.text = "$mbps"
            2 -> binding.tvDown2.text = "$mbps"
            3 -> binding.tvDown3.text = "$mbps"
        }
    }

    private fun updateUpUi(cycle: Int, mbps: Double) {
        when (cycle) {
            1 -> binding.tvUp1.text = "$mbps"
            2 -> binding.tvUp2.text = "$mbps"
            3 -> binding.tvUp3.text = "$mbps"
        }
    }

    /**
     * The label names the clip for the system; only the text is the copied content.
     */
    private fun copyToClipboard(label: String, text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /**
     * Runs on every return to the screen, not only after the settings screen.
     */
    override fun onResume() {
        super.onResume()
        // Back from the unknown-sources setting, a downloaded update is installed.
        updateManager.resumePendingInstall(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a running test so its coroutine stops touching views after destruction.
        currentTestJob?.cancel()
    }

}
