/*
 * Fetches a per-ABI zip of native libraries, unpacks it into a library folder and leaves a marker
 * file so later runs skip the work. processDownloadingSoFiles picks the folder and ABI from the
 * install kind. downloadSoFilesIfNeedOperation lets one caller at a time start a worker thread,
 * guarded by the shared isBusy flag, and that thread runs downloadSoFilesIfNeed. isOk judges
 * completion from the marker and the exact size of libGarreTix.so. isSoFilesDownloaded repeats the
 * folder and ABI choice so that it checks the same files.
 */
package com.lanreno.app

import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.zip.ZipFile
import kotlin.concurrent.thread

class SoDownloader {

    /**
     * Returns true when the files are already in place or were unpacked. Returns false in
     * BRAND_MODE, without a context, or when the download or opening the zip throws. Errors on
     * single entries are only logged.
     */
    private fun downloadSoFilesIfNeed(armv7: Boolean = true, pathToNativeLibs: String? = null): Boolean {
        if (BRAND_MODE)
            return false

        val zipFileName = if (armv7) "armeabi-v7a.zip" else "arm64-v8a.zip"
        // The version prefix sits between the base and the zip name; for version 23 it is empty.
        val zipUrl = "https://downloads.example/files/android/instantapps-1/" + getSDKVersionPrefixForURL(GARRETIX_VERSION) + zipFileName
        val context = MyApp.self?.applicationContext ?: return false
        // An explicit path wins, then nativeLibraryDir; a null applicationInfo gives "", which
        // puts files at the root, e.g. "/libGarreTix.so".
        val nativeLibsPath = if (pathToNativeLibs !== null) pathToNativeLibs else context.applicationInfo?.nativeLibraryDir ?: ""
        val savedZipFile = File(nativeLibsPath + "/" + zipFileName) // Create a file object for using it
        val savedZipFileMeta = File(savedZipFile.path + ".txt") // Create a file object for using it
        val savedSoFile = File(nativeLibsPath + "/libGarreTix.so") // Create a file object for using it

        // Skipping needs both the marker and a library of the exact expected size; a marker next
        // to a wrong-sized library still triggers a download.
        if (isOk(savedZipFileMeta, savedSoFile, armv7, GARRETIX_VERSION)) {
            Log.w(TAG, zipFileName + " skip download (savedSoFile (${savedSoFile.length().humanReadableByteCount()}): " +
                    (if (savedSoFile.exists()) "exist" else "doesn't exist") + " in \"" + savedSoFile + "\", savedZipFileMeta: ${
                        if (!savedZipFileMeta.exists()) "doesn't exist" else "exist"
                    } in \"" + savedZipFileMeta + "\") " +

                    " ")
            return true
        } else {
            Log.w(TAG, zipFileName + " need download (savedSoFile (${savedSoFile.length().humanReadableByteCount()}): " +
                    (if (savedSoFile.exists()) "exist" else "doesn't exist") + " in \"" + savedSoFile + "\", savedZipFileMeta (${savedZipFileMeta.length().humanReadableByteCount()}): " +
                            (if (!savedZipFileMeta.exists()) "doesn't exist" else "exist") + " in \"" + savedZipFileMeta + "\") ")
        }

        var startDownloadTime = System.currentTimeMillis()
        var endDownloadTime = startDownloadTime
        var progressTicks = 0
        var progressPercentageTickText = ""

        try {
            // Any exception returns false before unzipping. The progress lambda turns read 512 of
            // size 1024 into "50.000", and maxOf keeps the divisor at 1 when size is 0.
            getRequestExpectedFile(zipUrl, savedZipFile, {
                endDownloadTime = System.currentTimeMillis()
                Log.w(
                    TAG,
                    zipFileName + " download success: $it (elapcedTime: ${endDownloadTime - startDownloadTime} ms, progresTicks: $progressTicks)"
                )
            }, { read, size ->
                progressTicks++
                progressPercentageTickText = String.format("%.3f", 100.0 * read.toDouble() / maxOf(size, 1).toDouble())
                Log.w(TAG, zipFileName + " download bytes: $read / $size ($progressPercentageTickText %)")
            }, null, null)
        } catch (e: Exception) {
            endDownloadTime = System.currentTimeMillis()
            Log.e(TAG, zipFileName + " download error: $e elapcedTime: ${endDownloadTime - startDownloadTime} ms, ticks: $progressTicks")
            return false
        }
        endDownloadTime = System.currentTimeMillis()

        try {
            // Create a ZipFile for reading ZipEntries
            val zipFile = ZipFile(savedZipFile)
            try {
            val entries = zipFile.entries()
            for (entry in Collections.list(entries)) {
                Log.w(TAG, zipFileName + " unzip... \"${entry.name}\"")
                try {
                    val entrystream = zipFile.getInputStream(entry)
                    // Only the last path component is kept, so "lib/x/libA.so" is written as
                    // nativeLibsPath/libA.so, and same-named entries overwrite each other.
                    val currentFile = File(File(entry.name).name)
                    entrystream.use {
                        val fos = FileOutputStream(File(nativeLibsPath, currentFile.name))
                        fos.use { entrystream.copyTo(fos) }
                    }
                    Log.w(TAG, zipFileName + " unzip...: \"${entry.name}\" to \"${nativeLibsPath}/${currentFile.name}\"")
                } catch (e: Exception) {
                    Log.e(TAG, zipFileName + " unzip...: \"${entry.name}\" Error: " + (e.message ?: ""))
                }
            }
            } finally {
                zipFile.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, zipFileName + " unzip...: Error: $e")
            return false
        }

        if (savedZipFile.exists()) {
            try {
                savedZipFile.delete()
                Log.w(TAG, zipFileName + " remove downloaded zip: success")
            } catch (e: Exception) {
                Log.w(TAG, zipFileName + " remove downloaded zip error: " + e.message)
                return false
            }
        }
        try {
            // A failed marker creation is only logged and true is still returned, so the next isOk
            // check fails and the download repeats.
            savedZipFileMeta.createNewFile()
            Log.w(TAG, zipFileName + " create meta file: success")
        } catch (e: Exception) {
            Log.w(TAG, zipFileName + " create meta file error: $e")
        }

        Log.w(TAG, "savedZipFile.totalSpace: ${savedZipFile.totalSpace}, savedZipFileMeta.totalSpace: ${savedZipFileMeta.totalSpace}")
        return true
    }

    companion object {
        val TAG = "CameraAR-sodo"
        val GARRETIX_VERSION = 23
        /**
         * Set to true only under the lock on Companion and cleared by the worker thread; volatile
         * so the polling loops see the change.
         */
        @Volatile
        var isBusy = false
            private set

        /**
         * Passes only when the byte length equals the constant for its ABI and version, e.g. armv7
         * at version 23 needs 8932412. Every version other than 44 uses the second constant of its
         * pair. A missing file has length 0 and fails.
         */
        private fun checkSoFile(isArmv7: Boolean, sdkVersion: Int, soFile: File): Boolean {
            return if (isArmv7) {
                if (sdkVersion == 44) {
                    soFile.length() == 8787548L
                } else { // 23 version
                    soFile.length() == 8932412L
                }
            } else {
                if (sdkVersion == 44) {

                    soFile.length() == 12029680L
                } else { // 23 version
                    soFile.length() == 11560856L
                }
            }
        }

        private fun isOk(savedSoFileMeta: File, savedSoFile: File, isArmv7: Boolean, sdkVersion: Int): Boolean {
            return (savedSoFileMeta.exists() && checkSoFile(isArmv7, sdkVersion, savedSoFile)) || BRAND_MODE
        }

        fun isSDKNotAvailable(): Boolean {
            // With GARRETIX_VERSION at 23 this is always false.
            return GARRETIX_VERSION == 44 && Build.VERSION.SDK_INT <= 16
        }

        /**
         * Returns null without a context or applicationInfo and true in BRAND_MODE. Otherwise it
         * returns isOk for the folder and ABI that processDownloadingSoFiles would use.
         */
        fun isSoFilesDownloaded(): Boolean? {
            if (BRAND_MODE)
                return true

            val context = MyApp.self?.applicationContext ?: return null
            val applicationInfo = context.applicationInfo ?: return null

            // Old instant apps look in nativeLibraryDir, matching the null path they pass for
            // download, and all other installs use dataDir.
            val pathToNativeLibs =
                if (!isOldInstant(context)) {
                    if (isNewInstant(context)) {
                        applicationInfo.dataDir
                    } else {
                        applicationInfo.dataDir
                    }
                } else let {
                    MyApp.self?.applicationContext?.applicationInfo?.nativeLibraryDir ?: ""
                }


            // Only the store app picks the ABI; instant apps always use armv7
            val abiIs64 = !isOldInstant(context) && !isNewInstant(context) && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Build.SUPPORTED_ABIS[0].contains("64") else false)
            val zipFileName = if (abiIs64) "arm64-v8a.zip" else "armeabi-v7a.zip"

            val savedZipFile = File(pathToNativeLibs + "/" + zipFileName) // Create a file object for using it
            val savedZipFileMeta = File(savedZipFile.path + ".txt") // Create a file object for using it
            val savedSoFile = File(pathToNativeLibs + "/libGarreTix.so") // Create a file object for using it

            return isOk(savedZipFileMeta, savedSoFile, !abiIs64, GARRETIX_VERSION)
        }
    }

    private fun downloadSoFilesIfNeedOperation(armv7: Boolean = true, pathToNativeLibs: String? = null, threadBlocking: Boolean = true) {
        // Test and set happen under one lock, so only one concurrent caller sees false and starts
        // the worker.
        val alreadyBusy = synchronized(Companion) { isBusy.also { if (!it) isBusy = true } }
        if (alreadyBusy) {
            Log.w(TAG, "downloadSoFilesIfNeedOperation IS BUSY " + if (threadBlocking) "waiting until complete" else "skip")
            // Later callers poll until isBusy clears or return at once; they never start their own
            // download.
            while (threadBlocking && isBusy)
                Thread.sleep(1)
            return
        }

        var isOperationCompleted = false
        // The worker discards the download result, then marks completion and frees isBusy.
        thread { downloadSoFilesIfNeed(armv7, pathToNativeLibs); isOperationCompleted = true; isBusy = false }

        while (threadBlocking && !isOperationCompleted)
            Thread.sleep(1)
    }

    fun processDownloadingSoFiles(threadBlocking: Boolean = true) {
        val context = MyApp.self?.applicationContext ?: return
        val applicationInfo = context.applicationInfo ?: return

        if (isOldInstant(context)) {
            downloadSoFilesIfNeedOperation(armv7 = true, pathToNativeLibs = null, threadBlocking = threadBlocking) // use for instant app old method
        } else {
            if (isNewInstant(context)) {
                downloadSoFilesIfNeedOperation(armv7 = true, pathToNativeLibs = applicationInfo.dataDir, threadBlocking = threadBlocking) // use for instant app new method
            } else {
                // is32 is true when the primary ABI contains "64", so such devices get the arm64
                // zip; before Lollipop armv7 is always used.
                val is32 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Build.SUPPORTED_ABIS[0].contains("64") else false
                downloadSoFilesIfNeedOperation(armv7 = !is32, pathToNativeLibs = applicationInfo.dataDir, threadBlocking = threadBlocking) // use for play store app method
            }
        }
    }

    private fun getSDKVersionPrefixForURL(sdkVer: Int): String {
        return if (sdkVer == 44) "garretix44/" else ""
    }
}
