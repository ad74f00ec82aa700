/*
 * Stores typed values in private SharedPreferences files chosen by name, looked up from
 * AndroidPlatform.appContext on every call.
 */
package com.nortafen.app.platform

import android.content.Context
import android.content.SharedPreferences

/** 轻量 KV 存储（SharedPreferences，按名称分文件）。 */
object KeyValueStore {

  private fun prefs(name: String): SharedPreferences =
    AndroidPlatform.appContext.getSharedPreferences(name, Context.MODE_PRIVATE)

  fun getString(name: String, key: String): String? = prefs(name).getString(key, null)

  fun putString(name: String, key: String, value: String) {
    // apply updates memory at once and writes to disk in the background, so no result or failure
    // is reported.
    prefs(name).edit().putString(key, value).apply()
  }

  fun getLong(name: String, key: String, def: Long): Long = prefs(name).getLong(key, def)

  fun putLong(name: String, key: String, value: Long) {
    prefs(name).edit().putLong(key, value).apply()
  }

  /**
   * Reading a key stored as another type throws ClassCastException rather than returning def.
   */
  fun getInt(name: String, key: String, def: Int): Int = prefs(name).getInt(key, def)

  fun putInt(name: String, key: String, value: Int) {
    prefs(name).edit().putInt(key, value).apply()
  }

  fun remove(name: String, key: String) {
    prefs(name).edit().remove(key).apply()
  }

  fun clear(name: String) {
    prefs(name).edit().clear().apply()
  }
}
