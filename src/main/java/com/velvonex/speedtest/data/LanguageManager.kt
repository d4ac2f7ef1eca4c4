/*
 * Stores a language code in private shared preferences and builds a copy of the context's
 * configuration with that locale. setLanguage pushes the configuration into the given context's
 * resources at once, while wrapContext returns a new context built on the stored code.
 */
package com.velvonex.speedtest.data

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the chosen language ("en" or "ru") across restarts and makes a context's resources
 * resolve in it.
 */
object LanguageManager {
    private const val PREFS = "language_settings"
    private const val KEY_LANGUAGE = "language"

    /**
     * Falls back to "en" both when nothing is stored and when a null was stored.
     */
    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "en") ?: "en"

    fun setLanguage(context: Context, lang: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, lang).apply()
        applyLocale(context, lang)
    }

    @Suppress("DEPRECATION")
    fun applyLocale(context: Context, lang: String) {
        val config = localeConfiguration(context, lang)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    fun wrapContext(context: Context): Context =
        context.createConfigurationContext(localeConfiguration(context, getLanguage(context)))

    private fun localeConfiguration(context: Context, lang: String): Configuration {
        val locale = Locale(lang)
        // Every call, wrapContext's included, also replaces the JVM-wide default Locale, which
        // default-locale formatting then uses.
        Locale.setDefault(locale)
        return Configuration(context.resources.configuration).apply { setLocale(locale) }
    }
}
