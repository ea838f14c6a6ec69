// Stand-in for the Getui push SDK's PushManager: its push server is not rebuilt. initialize gives
// this install a random client id once, as the server would, and keeps it in its own preferences.
package com.igexin.sdk

import android.content.Context
import java.util.UUID

class PushManager private constructor() {
    companion object {
        private val instance = PushManager()

        fun getInstance() = instance
    }

    private fun prefs(context: Context) = context.getSharedPreferences("getui_stand_in", Context.MODE_PRIVATE)

    fun initialize(context: Context) {
        val prefs = prefs(context)
        if (!prefs.contains("clientid")) {
            prefs.edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).apply()
        }
    }

    fun turnOnPush(context: Context) {
        prefs(context).edit().putBoolean("push_on", true).apply()
    }

    fun getClientid(context: Context): String? = prefs(context).getString("clientid", null)
}
