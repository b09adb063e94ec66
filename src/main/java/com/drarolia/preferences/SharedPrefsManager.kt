/*
 * Chooses the SharedPreferences exposed as prefs. On API 23 and above it opens an encrypted store,
 * moves every entry from the package's default preferences file and the "user" file into it, and
 * clears both sources. Older releases use the "user" file directly. The migration runs in the
 * constructor, so each instance repeats it, but it only does work while a source still holds
 * entries.
 */
package com.drarolia.preferences

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class SharedPrefsManager(val context: Context) {
    private val nonEncryptedPreferencesName = context.packageName + "_preferences"
    private val encryptedPreferencesName = context.packageName + "_s_preferences"
    lateinit var prefs: SharedPreferences
        private set

    init {
        val nonEncryptedPrefs: SharedPreferences = context.getSharedPreferences(nonEncryptedPreferencesName, Context.MODE_PRIVATE)
        val userPrefs: SharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            prefs = initializeEncryptedSharedPreferencesManager()
            copyAllPrefsAndClear(nonEncryptedPrefs, prefs)
            copyAllPrefsAndClear(userPrefs, prefs)

        } else {
            prefs = userPrefs
        }
    }

    /**
     * Entries are written to dst before src is cleared. Both edits use apply, which updates memory
     * at once and writes to disk in the background.
     */
    private fun copyAllPrefsAndClear(src: SharedPreferences, dst: SharedPreferences) {
        if (src.all.isNotEmpty()) {
            val dstEditor: SharedPreferences.Editor = dst.edit()
            // String, null, Int, Boolean, Float, Long and string-set values are carried over
            // before the source is cleared.
            for ((key, v) in src.all) {
                if (v == null || v is String)
                    dstEditor.putString(key, v as String?)
                else if (v is Int) {
                    dstEditor.putInt(key, v)
                } else if (v is Boolean) {
                    dstEditor.putBoolean(key, v)
                } else if (v is Float) {
                    dstEditor.putFloat(key, v)
                } else if (v is Long) {
                    dstEditor.putLong(key, v)
                } else if (v is Set<*>) {
                    // Set members that are not strings are dropped, so a set holding "a" and 3
                    // arrives as just "a".
                    dstEditor.putStringSet(key, v.filterIsInstance<String>().toSet())
                }
            }
            dstEditor.apply()

            val srcEditor = src.edit()
            srcEditor.clear().apply()
        }
    }


    @TargetApi(23)
    private fun initializeEncryptedSharedPreferencesManager(): SharedPreferences {
        // getOrCreate reuses the AES-256 GCM key kept in the Android keystore under its alias, so
        // the encrypted store stays readable across launches.
        val masterKeyAlias: String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
                encryptedPreferencesName,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

}
