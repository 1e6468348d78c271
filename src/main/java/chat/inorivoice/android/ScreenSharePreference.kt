/*
 * What an advanced share keeps when bandwidth runs short: the SDK's own choice, smooth motion or
 * sharp detail. The choice is stored in the "settings" preferences and read back by load.
 */
package chat.inorivoice.android

import android.content.Context

enum class ScreenSharePreference {
    SDK_DEFAULT,
    MOTION,
    DETAIL;

    fun save(context: Context) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(KEY, name).apply()
    }

    companion object {
        private const val KEY = "screenSharePreference"

        /** An unknown or missing stored value gives SDK_DEFAULT. */
        fun load(context: Context): ScreenSharePreference =
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(KEY, null)
                ?.let { stored -> entries.firstOrNull { it.name == stored } } ?: SDK_DEFAULT
    }
}
