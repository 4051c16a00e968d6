/*
 * Unpacks a .zip archive into the sibling directory "<path>.dir", writes "<path>.txt" holding the
 * archive's byte length as a completion marker, then deletes the archive. The constructor and
 * refreshStatus derive the state from the disk: the marker and the directory without the archive
 * mean EXTRACTED, and all three together mean ERROR once a delete attempt fails. extract does the
 * work on the calling thread and stores its outcome in status and error as well as returning it,
 * while extractAsync runs it on a background thread. refreshStatus reads extractingFlag, so during
 * an unpack it reports EXTRACTING instead of judging half-written files. Error texts come from
 * LocaleAPI, with Android string resources as the fallback.
 */
package com.lanreno.app.cameraeasyar2.ddd

import android.os.Build
import android.util.Log
import com.lanreno.app.MyApp
import com.lanreno.app.R
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.humanReadableByteCount
import com.lanreno.app.parentAndName
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.zip.ZipFile

class Extractor3D(path: String) {
    /**
     * The Int carried by each constant is not read anywhere in this class.
     */
    enum class Status(val status: Int) {
        UNDEFINED(0),
        NOT_EXTRACTED(1),
        EXTRACTING(2),
        EXTRACTED(3),
        ERROR(4),
    }

    //region Properties
    companion object {
        val TAG = "CameraAR-e3d"
        /**
         * Shared by all instances: above 0 logs failures, and above 1 also logs start and step
         * messages; many Log.w calls ignore it.
         */
        var verbose = 2

        /**
         * For "/a/model.zip" this yields "/a/model.zip.txt"; it counts as finished only together
         * with an existing output directory.
         */
        fun getOutputTxt(path: String): String {
            return "$path.txt"
        }

        /**
         * For "/a/model.zip" this yields "/a/model.zip.dir"; entry names are resolved inside it.
         */
        fun getOutputDir(path: String): String {
            return "$path.dir"
        }
    }

    /**
     * Becomes true only after the existence and extension checks pass, and is cleared on every
     * later exit; refreshStatus reads it to report EXTRACTING.
     */
    private var extractingFlag = false
    var status: Status = Status.UNDEFINED
    var error: String = ""
    //endregion

    init {
        // Declared after the property initializers, so it runs after them and refreshStatus sees
        // extractingFlag as false.
        val (status, error) = refreshStatus(path)
        this.error = error
        this.status = status
    }

    /**
     * Validates, unpacks, writes the marker and removes the archive, in that order; each failing
     * step sets status and error and returns the same pair, so the marker exists only when the
     * unpack loop finished.
     */
    fun extract(
        path: String,
        onProgress: ((Double) -> Void?)?
    ): Pair<Status, String> {
        Log.w(TAG, "--Extractor3D-- extract...")

        // Returns before status is touched, so status keeps its previous value unless extractAsync
        // copies this pair in.
        val activity = MyApp.currentActivity?.get() ?: return Pair(
            Status.ERROR,
            "Missing context"
        )

        status = Status.EXTRACTING
        // Kept false through the checks, so their early returns leave no in-progress flag behind.
        extractingFlag = false

        val outputTxtPath = getOutputTxt(path)
        val outputDirPath = getOutputDir(path)

        val zipFile = File(path)
        val txtFile = File(outputTxtPath)
        val outputDir = File(outputDirPath)

        // Existence is checked before the extension, so a missing "x.rar" is reported as not
        // found.
        if (!zipFile.exists()) {
            status = Status.ERROR
            if (verbose > 0) Log.w(
                TAG,
                "--Extractor3D-- Archive file not found ${zipFile.name}"
            )
            error =
                "${(LocaleAPI.value("extract_3d_error_3") ?: activity.getString(R.string.extract_3d_error_3))}\n\"${zipFile.name}\""
            return Pair(
                status,
                "${(LocaleAPI.value("extract_3d_error_3") ?: activity.getString(R.string.extract_3d_error_3))}\n\"${zipFile.name}\""
            )
        }

        if (!path.endsWith(".zip")) {
            status = Status.ERROR
            if (verbose > 0) Log.w(
                TAG,
                "--Extractor3D-- Archive file has the wrong extension (it should be only \".zip\") found \"${zipFile.name}\""
            )
            error =
                "${(LocaleAPI.value("extract_3d_error_2") ?: activity.getString(R.string.extract_3d_error_2))} ${(LocaleAPI.value("found") ?: activity.getString(R.string.found))} \"${zipFile.name}\""
            return Pair(
                status,
                "${(LocaleAPI.value("extract_3d_error_2") ?: activity.getString(R.string.extract_3d_error_2))} ${(LocaleAPI.value("found") ?: activity.getString(R.string.found))} \"${zipFile.name}\""
            )
        }

        extractingFlag = true
        if (verbose > 1) Log.w(
            TAG,
            "--Extractor3D-- extracting started (zip file: \"${zipFile.parentAndName()}\" (${zipFile.length().humanReadableByteCount()}) to directory: \"${outputDir.parentAndName()})\""
        )

        try {
            // This branch closes the ZipFile and each entry stream with explicit try/finally
            // instead of use.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                val zip = ZipFile(zipFile)
                try {
                // Lists every entry once just to count them; the count is not read in this branch.
                val size = Collections.list(zip.entries()).size
                val zipIter = zip.entries().iterator()
                while (zipIter.hasNext()) {
                    val entry = zipIter.next()
                    val zipInputStream = zip.getInputStream(entry)
                    try {
                    // entry.name is joined to outputDir as given, so a name containing ".." can
                    // resolve outside it, which isInsideDir checks next.
                    val entryFile = File(outputDir, entry.name)

                    // Verifica che il file estratto sia effettivamente all'interno della directory di output
                    if (!isInsideDir(outputDir, entryFile)) {
                        // Caught by the outer catch, which turns it into ERROR with this message;
                        // entries written before it stay on disk and no marker is written.
                        throw SecurityException("Zip Path Traversal attack")
                    }

                    //Check if not existing Mac OS hidden directory
                    if (entry.name.lowercase().indexOf("_macosx/") <= 0) {
                        //Check if not a directory
                        if (!entry.name.lowercase().endsWith("/")) {
                            // Creates folders for nested entries such as "tex/a.png"; the result
                            // is ignored and a failure surfaces when the output stream opens.
                            entryFile.parentFile?.mkdirs()
                            val fos = FileOutputStream(entryFile)
                            try {
                                zipInputStream.copyTo(fos)
                            } finally {
                                fos.close()
                            }
                        } else {
                            Log.w(
                                TAG,
                                "extracting \"${entry.name}\" a directory -> skip"
                            )
                        }
                    }

                    } finally {
                        zipInputStream.close()
                    }
                }
                } finally {
                    zip.close()
                }
            } else {
                // use closes the archive even when an entry throws and control leaves through the
                // catch below.
                ZipFile(zipFile).use { zip ->
                    val size = Collections.list(zip.entries()).size
                    zip.entries().asSequence().forEachIndexed { i, entry ->
                        Log.w(
                            TAG,
                            "extracting... (${i + 1}/${size} - \"${entry.name}\")"
                        )
                        // Each entry stream is closed by use, including when the entry is skipped
                        // via return@forEachIndexed.
                        zip.getInputStream(entry).use { input ->
                            val entryFile = File(outputDir, entry.name)

                            // Verifica che il file estratto sia effettivamente all'interno della directory di output
                            if (!isInsideDir(outputDir, entryFile)) {
                                throw SecurityException("Zip Path Traversal attack")
                            }

                            //Check if not existing Mac OS hidden directory
                            if (entry.name.lowercase().indexOf("_macosx/") > 0) {
                                // indexOf greater than 0 matches "_macosx/" anywhere except at the
                                // very start; for "__MACOSX/a.png" the lowercased name has it at
                                // index 1, so the entry is skipped.
                                Log.w(
                                    TAG,
                                    "extracting \"${entry.name}\" skip (check \"_macosx/\")"
                                )
                                // Acts as continue for the loop: it moves on to the next entry.
                                return@forEachIndexed
                            }

                            //Check if not a directory
                            if (entry.name.lowercase().endsWith("/")) {
                                Log.w(
                                    TAG,
                                    "extracting \"${entry.name}\" a directory -> skip (check \"/\")"
                                )
                                return@forEachIndexed
                            }

                            // false when the parent already existed or could not be made; the
                            // value is only logged.
                            val d = entryFile.parentFile?.mkdirs() ?: false
                            Log.w(
                                TAG,
                                "extracting (${i + 1}/${size} \"${entry.name}\" to file: \"${entryFile.parentAndName()}\") mkdirs success(\"${d}\")"
                            )

                            // Opening the stream replaces any file already at that path, so a
                            // repeated run overwrites earlier output.
                            FileOutputStream(entryFile).use { output ->
                                input.copyTo(output)
                            }
                            Log.w(
                                TAG,
                                "extracted (${i + 1}/${size} \"${entry.name}\" to file: \"${entryFile.parentAndName()}\")"
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catches any Exception, including IOException from canonical paths or writing and the
            // traversal SecurityException; a null message becomes the text "null".
            Log.e(TAG, "${e.localizedMessage}")
            extractingFlag = false
            status = Status.ERROR
            if (verbose > 0) Log.e(
                TAG,
                "--Extractor3D-- extracting archive error: ${e.localizedMessage}"
            )
            error = "${e.localizedMessage}"
            return Pair(status, "${e.localizedMessage}")
        }

        if (verbose > 1) Log.w(
            TAG,
            "--Extractor3D-- Create txt file \"${txtFile.canonicalPath}\" (extractingFlag: ${extractingFlag})"
        )

        var writeTextFileSuccess = false
        var writeTextFileError = ""
        // The length is read before the archive is deleted below.
        val text = zipFile.length().toString()

        try {
            // Written after the loop, so a crash mid-unpack leaves no marker and refreshStatus
            // reports NOT_EXTRACTED while the archive remains.
            txtFile.writeText(text)
            writeTextFileSuccess = true
        } catch (e: Exception) {
            writeTextFileSuccess = false
            writeTextFileError = e.localizedMessage
            if (verbose > 0) Log.e(
                TAG,
                "--Extractor3D-- write txt file error: ${e.localizedMessage}"
            )
        }

        if (!writeTextFileSuccess) {
            extractingFlag = false
            status = Status.ERROR
            if (verbose > 0) Log.e(
                TAG,
                "--Extractor3D-- Text file override fail (extractingFlag: ${extractingFlag})"
            )
            error = "${writeTextFileError}\n(extractingFlag: ${extractingFlag})"
            return Pair(
                status,
                "${writeTextFileError}\n(extractingFlag: ${extractingFlag})"
            )
        }

        if (verbose > 1) Log.w(
            TAG,
            "--Extractor3D-- Removing archive \"${zipFile}\" (extractingFlag: ${extractingFlag})"
        )
        try {
            // delete signals failure by returning false, which continues to success here; a
            // leftover archive is deleted later by refreshStatus.
            zipFile.delete()
        } catch (e: Exception) {
            extractingFlag = false
            status = Status.ERROR
            if (verbose > 0) Log.w(
                TAG,
                "--Extractor3D-- Removing archive error: ${e.localizedMessage} {extractingFlag: ${extractingFlag})"
            )
            error = "${e.localizedMessage})"
            return Pair(Status.ERROR, "${e.localizedMessage})")
        }

        Log.w(
            TAG,
            "--Extractor3D-- extract success1 (extractingFlag: ${extractingFlag})"
        )

        // Cleared before status becomes EXTRACTED, so refreshStatus judges by the disk from here
        // on.
        extractingFlag = false

        Log.w(
            TAG,
            "--Extractor3D-- extract success2 (extractingFlag: ${extractingFlag})"
        )
        status = Status.EXTRACTED
        return Pair(status, "")
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the added separator stops "/a/m.zip.dir"
     * from matching "/a/m.zip.dirX/f", while the directory itself still matches through equality.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalPath
        val target = file.canonicalPath
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return target == base || target.startsWith(prefix)
    }

    fun extractAsync(path: String, onProgress: ((Double) -> Void?)?) {
        // The status is set before the thread starts, so a caller checking right away sees
        // EXTRACTING. The returned pair is copied into status and error, where the outcome is
        // read.
        status = Status.EXTRACTING
        Log.w(
            TAG,
            "--Extractor3D-- extractAsync... path: \"$path\""
        )

        // The result reaches the caller only through the status and error fields; no callback is
        // invoked.
        Thread {
            val (status, error) = extract(path, onProgress)
            this.status = status
            this.error = error
        }.apply {
            // One below normal priority, so the UI thread is favoured while files are written.
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }

    /**
     * Derives the state from the three paths plus extractingFlag; it deletes a leftover archive as
     * a side effect and sets no fields itself.
     */
    fun refreshStatus(path: String): Pair<Status, String> {
        val outputTxtPath = getOutputTxt(path)
        val outputDirPath = getOutputDir(path)

        val zipFile = File(path)
        val txtFile = File(outputTxtPath)
        val outputDir = File(outputDirPath)

        // A var because the deletion attempt below can change it.
        var zipIsNotDeleted = zipFile.exists()
        val isExtracting = extractingFlag
        val isExtracted = txtFile.exists() && outputDir.isDirectory
        // A finished extraction whose archive is still present is cleaned up here; the archive is
        // re-checked because delete may fail without throwing.
        if (!isExtracting && isExtracted && zipIsNotDeleted) {
            try {
                zipFile.delete()
                zipIsNotDeleted = zipFile.exists()
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "--Extractor3D-- getStatus Remove archive error: ${e.localizedMessage} url: ${zipFile}"
                )
            }
        }

        // True only when the archive survived the deletion attempt above beside complete output.
        val isError = zipIsNotDeleted && isExtracted && !isExtracting
        Log.w(
            TAG,
            "--Extractor3D-- getStatus isExtracting: ${isExtracting}, zipExists: ${zipIsNotDeleted}, txtExists: ${txtFile.exists()}, dirExists: ${outputDir.isDirectory} = isError: ${isError} (zipExists && isExtracted && !isExtracting), isExtracted: ${isExtracted} (txtExists && dirExists)\npath:${path}"
        )

        if (isError) {
            Log.e(
                TAG,
                "--Extractor3D-- getStatus ERROR (zipIsNotDeleted:${zipIsNotDeleted}, isExtracted: ${isExtracted}, !isExtracting: ${!isExtracting}) (Archive file is not removed)"
            )
            return Pair(
                Status.ERROR,
                "${(LocaleAPI.value("extract_3d_error_1") ?: MyApp.currentActivity?.get()
                    ?.getString(R.string.extract_3d_error_1))}"
            )
        } else if (isExtracting) {
            // An active extraction takes precedence over disk state, since the marker and
            // directory may still be missing.
            return Pair(Status.EXTRACTING, "")
        } else if (!zipIsNotDeleted) {
            // Archive gone: marker and directory mean EXTRACTED; otherwise UNDEFINED, for example
            // a path that was never downloaded.
            if (isExtracted) {
                return Pair(Status.EXTRACTED, "")
            } else {
                return Pair(Status.UNDEFINED, "")
            }
        } else if (!path.endsWith(".zip")) {
            // Reached only when the archive exists and no completed output was found.
            Log.w(
                TAG,
                "--Extractor3D-- getStatus ERROR (Archive file has the wrong extension (it should be only \".zip\") found \"${zipFile.name}\")"
            )
            return Pair(
                Status.ERROR,
                "${(LocaleAPI.value("extract_3d_error_2") ?: MyApp.currentActivity?.get()
                    ?.getString(R.string.extract_3d_error_2))} ${(MyApp.currentActivity?.get()
                    ?.getString(R.string.found))} \"${zipFile.name}\""
            )
        } else {
            // A ".zip" archive exists without the marker; a partly written directory from an
            // earlier failed run also lands here.
            return Pair(Status.NOT_EXTRACTED, "")
        }
    }
}
