/*
 * A Timber tree that writes every message to logcat and appends only ERROR-priority messages to
 * logs.txt in a logs folder under the app's files directory. Each entry is stamped with the day
 * and minute. Constructing the tree sets the shared LOGS_DIR, so getLogsText depends on an
 * instance having been created first.
 */
package com.ixritec.common.util

import android.util.Log
import com.ixritec.common.gui.IxriTecApplication
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Timber tree that also appends error logs to a file.
 */
class LogInFileTree : Timber.Tree() {
    companion object {
        var LOGS_DIR = ""
            private set

        val LOGS_FILENAME = "logs.txt"

        /**
         * Any read failure, including a missing file, returns the text EMPTY instead of throwing.
         */
        fun getLogsText(): String {
            return try {
                val logDir = File(LOGS_DIR)
                val logFile = File(logDir, LOGS_FILENAME)
                logFile.readText()
            } catch (e: Exception) {
                "EMPTY"
            }
        }
    }

    init {
        LOGS_DIR = IxriTecApplication.context.filesDir.toString() + File.separator + "logs"
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag, message)

        // Only the message is stored; the throwable argument never reaches the file.
        if (priority != Log.ERROR) return
        try {
            val logDir = File(LOGS_DIR)
            if (!logDir.exists()) {
                logDir.mkdirs()
            }

            val logFile = File(logDir, LOGS_FILENAME)
            // createNewFile leaves an existing file untouched, so the exists check passes whether
            // or not the file was just created.
            logFile.createNewFile()
            if (logFile.exists()) {
                val sdf = SimpleDateFormat("dd-MM-yyyy||HH:mm")
                val c = Date(System.currentTimeMillis())
                // Append mode keeps earlier errors, and each entry ends with a blank line.
                FileOutputStream(logFile, true).use { f ->
                    f.write("/E: ${sdf.format(c)} ${message}\n\n".toByteArray(Charsets.UTF_8))
                }
            }
        } catch (e: IOException) {
            // This logs through android.util.Log rather than Timber, so a file error cannot loop
            // back into this tree.
            Log.println(Log.ERROR, "FileLogTree", "Error while logging into file: $e")
        }
    }
}
