/*
 * Keeps the server address, token, selected environment and device name in app-private
 * SharedPreferences, with each property reading and writing its own key.
 */
package com.zenmevo.ent

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

// ──────────── 本地持久化 ────────────
object Store {
    private const val PREFS = "zenmevo_ent_store"
    /**
     * Must be assigned before any property is read, because prefs reads it on first access.
     */
    lateinit var context: Context
    /**
     * Created on first access only, then reused.
     */
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    /**
     * Like token, envId and envName, this getter returns an empty string when the key is unset;
     * setters save with apply, which does not wait for the disk write.
     */
    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(v) = prefs.edit().putString("server_url", v).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    var envId: String
        get() = prefs.getString("env_id", "") ?: ""
        set(v) = prefs.edit().putString("env_id", v).apply()

    var envName: String
        get() = prefs.getString("env_name", "") ?: ""
        set(v) = prefs.edit().putString("env_name", v).apply()

    /**
     * Falls back to the device model when no name is saved; saving an empty string keeps it empty.
     */
    var deviceName: String
        get() = prefs.getString("device_name", null) ?: Build.MODEL
        set(v) = prefs.edit().putString("device_name", v).apply()
}
