/*
 * Collects app, locale, OS, device-model and dark-mode details into a string-keyed map. The map
 * builder and getDarkMode both reuse the same night-mode check.
 */
package com.quarorix.quarorix.utils.helper

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.HashMap
import java.util.Locale

class ConfigurationUtils {

    companion object {

        /**
         * Builds a new map on every call, and every key has the same prefix. If the package cannot
         * be found, getPackageInfo throws PackageManager.NameNotFoundException, and that exception
         * reaches the caller.
         */
        fun getDeviceInformations(context: Context): HashMap<String, Any> {
            val deviceInformations: HashMap<String, Any> = HashMap()

            //App Infos
            deviceInformations["quarorix_appId"] = context.packageName
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 1)
            deviceInformations["quarorix_appVersion"] = packageInfo.versionName
            deviceInformations["quarorix_appShortVersion"] = packageInfo.versionName

            // Quarorix SDK infos
            deviceInformations["quarorix_quarorixVersion"] = "1.0.3"
            deviceInformations["quarorix_quarorixShortVersion"] = "null"

            // User's language
            deviceInformations["quarorix_appLanguage"] = Locale.getDefault().language

            // System Infos
            deviceInformations["quarorix_systemName"] = "Android"
            // Holds the numeric API level, such as 33, rather than a release name.
            deviceInformations["quarorix_systemVersion"] = Build.VERSION.SDK_INT.toString()

            // Device Model
            deviceInformations["quarorix_deviceModel"] = Build.DEVICE

            // Dark mode
            deviceInformations["quarorix_darkMode"] = isDarkModeEnabled(context).toString()
            return deviceInformations
        }

        fun getDarkMode(context: Context): Boolean {
            return isDarkModeEnabled(context)
        }

        /**
         * Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits. UI_MODE_NIGHT_NO,
         * UI_MODE_NIGHT_UNDEFINED, or missing resources or configuration all give false.
         */
        fun isDarkModeEnabled(context: Context): Boolean {
            val configuration: Configuration? = context.resources?.configuration

            return configuration?.uiMode
                ?.and(Configuration.UI_MODE_NIGHT_MASK)
                ?.let { currentNightMode -> currentNightMode == Configuration.UI_MODE_NIGHT_YES }
                ?: false
        }
    }
}
