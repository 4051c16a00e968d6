/*
 * Records the device logcat output into a file under the app root directory on a background
 * thread, and lets the user share or delete that file. startRecord spawns a reader thread that
 * copies the logcat process stream into the file in 16-byte reads. The reader stops when
 * continueReading is cleared, the stream ends, or about 5,000,000 bytes have been written.
 * stopRecord clears that flag, waits for the process to exit and resets the shared companion
 * state. A persisted integer records whether recording is on (1) or off (0).
 */
package com.lanreno.app.logger

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import com.lanreno.app.KEY_MESSAGE
import com.lanreno.app.KEY_TITLE
import com.lanreno.app.MyApp
import com.lanreno.app.SIGNAL_ON_ALERT
import com.lanreno.app.getRootDirectory
import com.lanreno.app.humanReadableByteCount
import com.lanreno.app.loadIntVar
import com.lanreno.app.postValue
import com.lanreno.app.saveIntVar
import com.lanreno.app.share
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

class Logger {
    companion object {
        val TAG = "CameraAR-lg"

        /**
         * Cleared by stopRecord and checked by the reader loop before every read. It is volatile
         * so the reader thread sees the change made on another thread.
         */
        @Volatile
        var continueReading = false
        var fileName = "app_log.txt"

        /**
         * Reset to empty when a recording starts and when stopRecord finishes. stopRecord polls it
         * while it stays empty.
         */
        var text = ""
        /**
         * Set by the reader thread once the process has started. While it is non-null, startRecord
         * returns early and stopRecord is allowed to proceed.
         */
        var logcat: Process? = null
        private var reader: Thread? = null

        /**
         * Preference key for the recording state. It holds 1 after startRecord spawns a reader and
         * 0 after stopRecord's thread finishes.
         */
        val KEY = "logcatrecording"

        /**
         * The size is read before deleting, so the success alert reports how much was removed. A
         * missing file only posts a "does not exist" alert.
         */
        fun deleteFile() {
            val file = File(getRootDirectory(""), fileName)
            if (file.exists()) {
                val size = humanReadableByteCount(file.length()) ?: "0"
                file.delete()
                postValue(SIGNAL_ON_ALERT, mapOf(KEY_TITLE to "Success", KEY_MESSAGE to "The log file deleted (${size})"))
            } else {
                postValue(SIGNAL_ON_ALERT, mapOf(KEY_TITLE to "Sorry", KEY_MESSAGE to "The log file does not exist"))
            }
        }

        /**
         * A missing file reports length 0 through File.length, so this formats zero bytes rather
         * than failing.
         */
        fun getFileSize(): String {
            val file = File(getRootDirectory(""), fileName)

            return humanReadableByteCount(file.length()) ?: ""
        }

        fun loadRecordingState(): Int {
            return loadIntVar(KEY, 0)
        }

        /**
         * Reads the stored value before and after writing so the log shows whether the write took
         * effect.
         */
        fun saveRecordingState(value: Int) {
            Log.w(TAG, "saveRecordingState was: " + loadRecordingState() + ", willbe: " + value)
            saveIntVar(KEY, value)
            Log.w(TAG, "saveRecordingState now is: " + loadRecordingState() + ", should be: " + value);
        }

        /**
         * Needs a current activity to share from and returns silently when none is held. The share
         * call is posted to that activity's UI thread.
         */
        fun shareFile() {
            val file = File(getRootDirectory(""), fileName)
            if (file != null && file.exists()) {
                val app = MyApp.currentActivity?.get() ?: return
                app.runOnUiThread {
                    share(file, "log.txt", "text/plain", app);
                }
            } else {
                postValue(SIGNAL_ON_ALERT, mapOf(KEY_TITLE to "Sorry", KEY_MESSAGE to "The log file does not exist"))
            }
        }

        /**
         * Synchronized, so two concurrent starts cannot both pass the guards below.
         */
        @Synchronized
        fun startRecord(clear: Boolean = true) {

            // While a logcat process is held or the reader thread runs, a second start returns
            // here instead of starting another reader.
            logcat?.apply {
                return
            }
            if (reader?.isAlive == true) {
                return
            }

            // Below API 21 recording is never started and the saved state is left unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return
            }

            val file = File(getRootDirectory(""), fileName)
            (file.parentFile)?.mkdirs()

            Log.w(TAG, "startRecord " + file.path);

            try {
                continueReading = true
                // The logcat field is only assigned inside this thread. Until then, a repeated
                // start is blocked by the isAlive check on reader instead.
                reader = thread {
                    try {
                        if (clear) {
                            //Clear logcat files
                            Runtime.getRuntime().exec("logcat -c ")
                        }

                        // Assigned before any reading so stopRecord can find the process as soon
                        // as it exists.
                        val logcat = Runtime.getRuntime().exec("logcat d main")
                        this.logcat = logcat
                        this.text = ""

                        try {
                            // Each read asks for at most 16 bytes, and the loop stops before the
                            // total could pass bufferSize. At len 4,999,984 one more read still
                            // fits; at 4,999,985 the loop ends.
                            val bufferSize = 5000000
                            val chunkSize = 16
                            val bytes = ByteArray(bufferSize)
                            // Opened without append, so each recording overwrites the previous log
                            // file.
                            val output = FileOutputStream(file)
                            try {
                                var len = 0
                                var ind = 0
                                loop@ while (continueReading and ((len + chunkSize) <= bufferSize)) {
                                    val read = logcat.inputStream.read(bytes, 0, chunkSize)
                                    if (read == -1) {
                                        break@loop
                                    }
                                    output.write(bytes, 0, read)
                                    len += read
                                    ind += 1
                                }
                                Log.w(TAG, "startRecord total rows readed: " + ind)
                            } finally {
                                output.close()
                            }
                        } finally {
                            // Runs on every exit path, so the process is destroyed even when the
                            // write fails. The exit wait in stopRecord depends on this.
                            logcat.inputStream.close()
                            logcat.destroy()
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "startRecord " + file.path + " " + e)
                    }
                }

                // Saved as soon as the thread is spawned, before the logcat process has
                // necessarily started.
                saveRecordingState(1)

            } catch (e: Exception) {
                Log.w(TAG, "startRecord " + file.path + " " + e);
            }
        }

        /**
         * Does nothing unless ct is an Activity and a logcat process is held. The cleared flag
         * makes the reader leave its loop at its next check.
         */
        fun stopRecord(ct: Context) {
            val activity = ct as? Activity ?: return

            val logcat = this.logcat ?: return
            this.continueReading = false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return
            }

            thread {
                // Process.isAlive exists only from API 26. On older versions the wait for exit is
                // skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    while (logcat.isAlive) {
                        Thread.sleep(100)
                    }
                }

                var file = File(getRootDirectory(""), fileName)

                var cnt = 0
                // Waits at most three 100 ms ticks, about 300 ms, while text stays empty.
                loop@ while ((this.text == "") and (cnt < 3)) {
                    Thread.sleep(100)
                    cnt += 1
                }

                // Clearing the process reference lets a later startRecord pass its first guard.
                this.logcat = null
                this.text = ""
                try {
                    Log.w(TAG, file.path + " size: " + file.length());
                } catch (e: Exception) {
                    Log.w(TAG, "stopRecord " + file.path + " log fail: " + e);
                }

                saveRecordingState(0);
            }
        }
    }
}
