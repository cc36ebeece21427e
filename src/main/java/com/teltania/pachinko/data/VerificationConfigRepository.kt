/*
 * Stores the verification platform configuration as one Gson JSON string in the private
 * "device_config" preferences. Load returns a default config when nothing is stored. Save
 * overwrites the stored string with the whole config.
 */
package com.teltania.pachinko.data

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson

object VerificationConfigRepository {

    private const val PREFS_NAME = "device_config"
    private const val KEY_VERIFICATION_PLATFORMS = "verification_platform_config"
    private val gson = Gson()

    fun load(context: Context): VerificationPlatformConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_VERIFICATION_PLATFORMS, null)
        if (json == null) {
            return VerificationPlatformConfig()
        }
        // If parsing fails, the error is not raised and a default config is returned.
        return runCatching {
            gson.fromJson(json, VerificationPlatformConfig::class.java)
        }.getOrDefault(VerificationPlatformConfig())
    }

    fun save(context: Context, config: VerificationPlatformConfig) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                putString(KEY_VERIFICATION_PLATFORMS, gson.toJson(config))
            }
    }
}
