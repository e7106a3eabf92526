package com.talvezo.vioozersdk.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * A private SharedPreferences file by name, with typed helpers. Objects are stored as Gson JSON
 * and enums by constant name.
 */
class BasePrefs(name: String, context: Context, val gson: Gson) :
    SharedPreferences by context.getSharedPreferences(name, Context.MODE_PRIVATE) {

    fun putLong(key: String, value: Long) = edit().putLong(key, value).apply()

    fun putInt(key: String, value: Int) = edit().putInt(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = edit().putBoolean(key, value).apply()

    /**
     * Null removes the key.
     */
    fun putObject(key: String, value: Any?) {
        if (value == null) edit().remove(key).apply()
        else edit().putString(key, gson.toJson(value)).apply()
    }

    inline fun <reified T> getObject(key: String): T? =
        getString(key, null)?.let { gson.fromJson(it, T::class.java) }

    fun <E : Enum<E>> putEnum(key: String, value: E) = edit().putString(key, value.name).apply()

    inline fun <reified E : Enum<E>> getEnum(key: String): E? =
        getString(key, null)?.let { enumValueOf<E>(it) }
}
