package com.talvezo.vioozersdk.util.log

import com.talvezo.vioozersdk.BalconySdk
import java.io.File

/**
 * The AR log: CSV rows appended to ar_log.csv in the app's files folder.
 */
object ARLog {

    fun appendLog(line: String) {
        File(BalconySdk.context.filesDir, "ar_log.csv").appendText(line + "\n")
    }
}
