package com.talvezo.vioozersdk.util.log

import android.util.Log

/**
 * The SDK's log calls, passed on to android.util.Log.
 */
object BLog {
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
