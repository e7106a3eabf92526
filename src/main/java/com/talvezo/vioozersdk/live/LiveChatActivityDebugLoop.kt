/*
 * Redraws the activity's AR debug text every 500 ms until the calling coroutine is cancelled.
 */
package com.talvezo.vioozersdk.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.printDebugLoop(activity: LiveChatActivity) {
    while (isActive) {
        activity.printDebugText()
        delay(500)
    }
}
