/*
 * Turns a scanned QR string into a loaded photo package. onQRDetected hands the text to
 * qrDetected, which checks it, builds a QRActivatorSession and checks the local cache. It then
 * loads offline, reuses a cached activation answer through multiActivationSuccess, or asks the
 * activation server through newSingleActivation. A successful answer leads to activate, which
 * fetches index.json, downloads and unpacks the listed files, and then calls loadQR to announce
 * the model through SIGNAL_ON_WILL_ACTIVATE_QR. Every failure goes through completeWithError and
 * skipQR into popPendingQR, which drains queued QRs and clears qrProcessing. The activity is held
 * weakly, so each step stops quietly once GetActivity returns null.
 */
package com.lanreno.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.lanreno.app.activationapi.ActivationAPI
import com.lanreno.app.activationapi.ActivationAPIResultData
import com.lanreno.app.api.CategoryType
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaTableItem
import com.lanreno.app.api.MediaType
import com.lanreno.app.api.Model
import com.lanreno.app.api.ModelRequestMessageActivation
import com.lanreno.app.api.ResponseMessage
import com.lanreno.app.api.locale.LocaleAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import kotlin.math.min
import kotlin.random.Random

/**
 * Implements IQRListener only through onQRDetected. Holding the activity in a WeakReference means
 * every method must re-fetch it and handle null.
 */
class QRActivator(val context: WeakReference<Activity>): IQRListener {

    /**
     * The single progress dialog, shared by the download, unzip and load steps. showProgressWindow
     * creates it only when none exists. dismissProgres and loadQR set it back to null, and
     * receiveProgress does nothing while it is null.
     */
    var customProgressBar: AlertController.CustomProgress? = null
    /**
     * Ids loaded by this instance. qrDetected rejects an id already here, loadQR adds it, and
     * deleteActivatedQR removes it so it can be scanned again.
     */
    var activatedQRs = arrayListOf<Int>()
    /**
     * Set at the very start of qrDetected, before any validation, so that skipQR can pop even a
     * rejected QR from pendingQRs.
     */
    var lastQR: String = ""
    /**
     * QR strings waiting to be processed. As a set, a QR queued twice is handled once.
     * popPendingQR fills it from remoteQRs and continues with its first element.
     */
    var pendingQRs = mutableSetOf<String>()
    /**
     * Three-state flag that starts as null. The setter posts an event only when the value changes:
     * true posts ACTIVATION_START_EVENT. false posts ACTIVATION_COMPLETE_EVENT and also clears
     * needForceOfflineActivation, so a forced-offline request lasts for one processing run. For
     * example, the first move from null to false still posts the complete event.
     */
    var qrProcessing: Boolean? = null
        set(value) {
            val oldValue = field
            field = value
            if (value != oldValue) {
                if (value == true) {
                    postValue(ACTIVATION_START_EVENT, true);
                } else if (value == false) {
                    postValue(ACTIVATION_COMPLETE_EVENT, true);
                    needForceOfflineActivation = false
                }
            }
        }

    /**
     * Shared by every QRActivator instance. remoteQRs is a queue that popPendingQR empties into
     * pendingQRs. intentQRs marks QR strings that arrived through an intent, and qrDetected
     * consumes each of them once.
     */
    companion object {
        var TAG = "CameraAR-qr"
        var DEBUG = false
        var remoteQRs = arrayListOf<String>()
        var intentQRs = arrayListOf<String>()
        /**
         * When set while online, qrDetected loads an already downloaded index.json instead of
         * contacting the server. It is cleared whenever qrProcessing becomes false.
         */
        var needForceOfflineActivation: Boolean = false
        /**
         * Cache of activation answers. multiActivationSuccess reads it by item id, and
         * newSingleActivation replaces entries in it and saves it to the activations file.
         */
        var activationData: ActivationAPIResultData? = null
        val ACTIVATION_START_EVENT = "ACTIVATION_START_EVENT"
        val ACTIVATION_COMPLETE_EVENT = "ACTIVATION_COMPLETE_EVENT"
        val ACTIVATION_COMPLETE_AFTER_DOWNLOAD_EVENT = "ACTIVATION_COMPLETE_AFTER_DOWNLOAD_EVENT"
    }

    /**
     * Observers are registered only once, at construction, and only if the activity is a
     * LifecycleOwner. Otherwise none of these three signals reaches this instance.
     */
    init {
        context.get().let {
            if (it is LifecycleOwner) {
                observe(SIGNAL_NEED_OFFLINE_ACTIVATION, it) {
                    // Only a Map payload whose KEY_OFFLINE_ACTIVATION value is a Boolean changes
                    // the flag. Any other payload is ignored.
                    if (it is Map<*, *>) {
                        val m = it
                        (m[KEY_OFFLINE_ACTIVATION] as? Boolean)?.let {
                            Log.w(TAG, "SIGNAL_NEED_OFFLINE_ACTIVATION: $it")
                            needForceOfflineActivation = it
                        }
                    }
                }
                observe(SIGNAL_ON_FULLSCREEN_VIDEO_WILL_OPEN, it) {
                    needForceOfflineActivation = true
                    Log.w(TAG, "SIGNAL_ON_FULLSCREEN_VIDEO_WILL_OPEN")
                }
                observe(SIGNAL_ON_SKIP_QR, it) {
                    skipQR()
                }
            }
        }
    }

    /**
     * Treats the initial null state as not processing.
     */
    val unwrappedQRProcessing get() = (qrProcessing == true)

    /**
     * True from the moment onQRDetected accepts a scan until qrDetected returns on the UI thread.
     * Any scan that arrives in that window is dropped.
     */
    private var incompleteQRDetected = false

    /**
     * Company ids snapshotted by processBadge1 before a QR is processed. processBadge2 compares
     * against them once processing ends.
     */
    private  var oldCompanyIDs: List<String>? = null

    interface IGetQRActivator {
        fun isCompleteActivation(): Boolean
        fun GetQRActivator(): QRActivator
    }

    /**
     * Ends the current QR with an error: it logs, closes the progress dialog, then skips the QR.
     * With showModal the skip waits until the alert's callback runs, and onComplete runs just
     * before it. Otherwise skipQR runs at once, on the main thread when skipInMain is set. If the
     * activity is gone, the method returns before anything, including the skip.
     */
    private fun completeWithError(
        label: String,
        message: String,
        showModal: Boolean = false,
        skipInMain: Boolean = true,
        onComplete: (()->Unit)? = null) {

        val ac = GetActivity() ?: return
        Log.e(TAG, "completeWithError:\n\nlabel:\n$label\n\nmessage:\n$message")
        dismissProgres()
        if (showModal) {
            // The alert id is derived from the label text, so the same label always gives the same
            // id.
            AlertController(ac).displayAlert(label.hashCode(), label, message, true, {
                onComplete?.invoke()
                skipQR()
            })
        } else {
            skipQR(skipInMain)
        }
    }

    /**
     * The dialog is normally touched on the main thread. The false branch acts on the calling
     * thread directly.
     */
    private fun dismissProgres(inMainThread: Boolean = true) {
        if (inMainThread) {
            runOnMainThread {
                customProgressBar?.dismiss()
                customProgressBar = null
            }
        } else {
            customProgressBar?.dismiss()
            customProgressBar = null
        }
    }

    /**
     * Downloads every entry, unzips any .zip among them, then either reports the collected errors
     * or calls loadQR. runBlocking blocks the calling thread until each batch ends. For example,
     * 12 files run as batches of 5, 5 and 2, and unpacking follows the same pattern.
     */
    @Throws(InterruptedException::class)
    private fun downloadFilesAndExtract(fromTo: List<QRFileDownload>, activator: QRActivatorSession) {
        Log.w(TAG, "${Thread.currentThread().name} downloadFilesAndExtract enter fromTo:" + fromTo)
        activator.isDownloading = true
        showProgressWindow(activator)
        var remainsToDownload = fromTo.toMutableList()
        val errors = mutableListOf<Error>()

        var totalIncomplete = fromTo.size
        // The expected total is the sum of the entries' declared sizes. It is the denominator for
        // every progress update, while the received count is an AtomicLong because several
        // coroutines add to it at once.
        var totalRemainingBytesForDownlod: Long = fromTo.map {it.bytesExpectedDownload}.sum()
        var totalReceivedBytes = AtomicLong(0)

        // Downloads go in chunks of up to 5 files at a time
        while (totalIncomplete > 0) {
            val count = Math.min(totalIncomplete, 5)
            // runBlocking returns only after every launched download in the batch has finished or
            // failed, so the next batch never overlaps this one.
            runBlocking {
                remainsToDownload.take(count).forEach { download ->
                    launch(Dispatchers.IO) {
                        try {
                            // Creates the target's parent directories so nested relative paths can
                            // be written.
                            download.to.parentFile?.mkdirs()
                            URL(download.from).openStream().use { input ->
                                FileOutputStream(download.to).use { output ->
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                    var read = input.read(buffer)
                                    while (read >= 0) {
                                        output.write(buffer, 0, read)
                                        receiveProgress(totalReceivedBytes.addAndGet(read.toLong()), totalRemainingBytesForDownlod, 0.0, 1.0, activator)
                                        read = input.read(buffer)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Coroutines on Dispatchers.IO run in parallel, so the shared list is
                            // locked. One failed file is recorded and does not stop the others.
                            synchronized(errors) {
                                errors.add(Error(e.localizedMessage ?: ""))
                            }
                        }
                    }
                }
            }
            Log.w(TAG, "${Thread.currentThread().name} runBlocking exit (totalIncomplete: $totalIncomplete)")

            // Drops the finished batch from the front of the queue. With 12 items the queue
            // shrinks to 7 after the first batch, then 2, then 0.
            totalIncomplete = Math.max(0, totalIncomplete - 5)

            while (remainsToDownload.size > totalIncomplete) {
                remainsToDownload.removeAt(0)
            }
        }

        // Archives are chosen by a case-insensitive .zip extension and unpacked in batches of 5.
        // For example, with 7 archives, takeLast(7).take(5) picks archives 0 to 4, then
        // takeLast(2) picks 5 and 6.
        val zips = fromTo.filter {it.to.extension.lowercase(Locale.getDefault()) == "zip"}.map {it.to}
        var zipsToExtract = zips.size
        while (zipsToExtract > 0) {
            activator.isUnziping = true
            val count = Math.min(zipsToExtract, 5)
            runBlocking {
                zips.takeLast(zipsToExtract).take(count).forEach { zip ->
                    launch(Dispatchers.IO) {
                        // Each archive reports entries done against its own entry count, so
                        // parallel archives feed the same bar in turn.
                        extractFile(zip, errors) { done, total ->
                            receiveProgress(done.toLong(), total.toLong(), 0.0, 1.0, activator)
                        }
                    }
                }
            }
            zipsToExtract = Math.max(0, zipsToExtract - 5)
        }

        // Any download or unzip error shows one modal listing all messages and skips the QR.
        // loadQR runs only when nothing failed.
        if (errors.size > 0) {
            dismissProgres()
            val ac = GetActivity() ?: return
            completeWithError(
                LocaleAPI.value("load_errors_exist") ?: ac.getString(R.string.load_errors_exist),
                errors.joinToString(separator = "\n"),
                true,
                true,
                {}
            )
        } else {
            loadQR(activator)
        }
        Log.w(TAG, "${Thread.currentThread().name} downloadFilesAndExtract exit")
    }

    /**
     * Unpacks the archive into its own parent directory, then deletes the archive. Any exception
     * is added to errors and leaves the archive in place. An entry whose canonical path falls
     * outside the parent directory throws SecurityException, which ends up in errors. An entry is
     * written only if "_macosx/" does not occur in its lowercased name at a position after the
     * first character.
     */
    internal fun extractFile(to: File, errors: MutableList<Error>, onProgress: ((s: Int, t: Int)->Unit)?) {
        try {
            ZipFile(to).use { zip ->
            val totalZipEntries = Collections.list(zip.entries()).size
            // Below API 19 the streams are closed by hand. Otherwise the archive is reopened and
            // the streams are managed with use.
            if (Build.VERSION.SDK_INT < 19) {
                var e = 0

                for (entry in zip.entries()) {
                    val input = zip.getInputStream(entry)
                    if (!File(to.parentFile, entry.name).canonicalPath.startsWith(to.parentFile.canonicalPath + File.separator)) {
                        throw SecurityException("Zip Path Traversal attack")
                    }
                    if (entry.name.lowercase(Locale.getDefault()).indexOf("_macosx/") <= 0) {
                        val output = FileOutputStream(File(to.parentFile, entry.name))
                        input.copyTo(output)
                        output.close()
                        onProgress?.invoke(e, totalZipEntries)
                    }
                    input.close()
                    e += 1
                }
            } else {
                ZipFile(to).use { zipFile ->

                    val totalEntries = Collections.list(zipFile.entries()).size

                    zipFile.entries().asSequence().forEachIndexed { e, entry ->
                        zipFile.getInputStream(entry).use { input ->
                            if (!File(to.parentFile, entry.name).canonicalPath.startsWith(to.parentFile.canonicalPath + File.separator)) {
                                throw SecurityException("Zip Path Traversal attack")
                            }
                            if (entry.name.lowercase(Locale.getDefault()).indexOf("_macosx/") <= 0) {
                                FileOutputStream(File(to.parentFile, entry.name)).use { output ->
                                    input.copyTo(output)
                                    // After an entry is written, any sibling named entry plus
                                    // ".txt" is deleted, and any sibling directory named entry
                                    // plus ".dir" is removed with its contents.
                                    val file0 = File(to.parentFile, entry.name + ".txt")
                                    if (file0.exists()) {
                                        file0.delete()
                                    }
                                    val file1 = File(to.parentFile, entry.name + ".dir")
                                    if (file1.isDirectory) {
                                        file1.deleteRecursively()
                                    }
                                    // The index counts from zero, so the last report is total
                                    // minus one. For example, 4 entries report 0 to 3 of 4, a peak
                                    // of 75 percent.
                                    onProgress?.invoke(e, totalEntries)
                                }
                            }
                        }
                    }
                }
            }
            }
            // Reached only after every entry was written without an exception.
            to.delete()
        } catch (e: Exception) {
            synchronized(errors) {
                errors.add(Error(e.localizedMessage ?: ""))
            }
        }
    }
    /**
     * Pairs the three lists by index, so to and bytes must be at least as long as from. Any source
     * URL containing "favicon" sets the fifth constructor argument. Duplicates by source URL are
     * then dropped, keeping the first. For example, sources A, B, A give two downloads, A and B.
     */
    private fun fromTo2FromTo(from: List<String>, to: List<File>, bytes: List<Long>): List<QRFileDownload> {

        val arrayList = ArrayList<QRFileDownload>(from.size)
        from.forEachIndexed { index, it ->
            arrayList.add(QRFileDownload(it, to[index], bytes[index], 0, it.contains("favicon")))
        }

        val seen = HashSet<String>()
        val filteredList = ArrayList<QRFileDownload>()

        for (item in arrayList) {
            if (seen.add(item.from)) {
                filteredList.add(item)
            }
        }

        return filteredList
    }

    @SuppressLint("HardwareIds")
    private fun multiActivationSuccess(activator: QRActivatorSession): Boolean {

        if (GetActivity() == null) return false

        val text = activator.qr
        val hash = activator.localHash

        val idInt = activator.idInt

        activationData?.let { activationData ->
            val item = try {
                // first throws when no item matches. The catch turns that into null, and the
                // method returns false.
                activationData.items.first { it.id == idInt }
            } catch (e: Exception) {
                null
            } ?: return false
            // A DEMO_MESS_ID answer marks the session as demo, even when the activation itself
            // succeeds.
            activator.isDemo = item.answer.mess_id == DEMO_MESS_ID
            if (item.answer.success) {
                // A cached answer with a matching local hash loads straight from disk, without
                // fetching index.json.
                if (item.hash == hash) {
                    loadQR(activator)
                    return true
                }
                Log.w(
                    TAG, "qrDetected 5.2.2.2" +
                            " isMainThread: " + isMainThread() +
                            ", activate multiActivationSuccess(text: \"$text\", " +
                            "-//-)"
                )

                // activate performs network and file I/O, so when called from the main thread it
                // runs on a new thread.
                if (isMainThread()) {
                    thread {
                        activate(activator)
                    }
                } else {
                    activate(activator)
                }
                return true
            }
            Log.w(
                TAG, "qrDetected 5.2.3" +
                        " isMainThread: " + isMainThread() +
                        ", singleActivationFailBehaviour multiActivationSuccess(text: \"$text\", " +
                        "-//-)"
            )
            singleActivationFailBehaviour(item.answer)
        }
        return false
    }

    @SuppressLint("HardwareIds")
    private fun newSingleActivation(activator: QRActivatorSession) {
        val text = activator.qr
        val hash = activator.localHash
        val idInt = activator.idInt
        val cloudIndex = activator.cloudIndex

        val metaIds: IntArray = intArrayOf(idInt)

        val ac = GetActivity() ?: return

        val Ctx: Activity = ac
        val android_id = getDeviceId(Ctx)

        Thread {
            val responseMessage: ResponseMessage
            try {
                val result = ActivationAPI.requestObject(metaIds, android_id, DEBUG) ?: throw Exception("ActivationAPI result is null (metaIds: $metaIds)")
                val d = result.data ?: throw Exception("ActivationAPI result.data is null (metaIds: [$idInt])\n\n${result.mess_id}, ${result.message}")
                val list = activationData?.items
                val id = metaIds[0]
                list?.removeAll { it.id == id }
                // Index 0 throws when the server returned no items, which leads to the catch
                // below.
                val i = d.items[0]
                list?.add(i)
                // With no cache yet, the whole response becomes the cache. Otherwise, under locks
                // on both item lists, the entry for this id is removed and the response's first
                // item is added.
                val da = activationData
                if (da == null) {
                    activationData = d
                } else {
                    val items = da.items
                    Log.w(TAG, "synchronized(items) enter")
                    synchronized(items) {
                        items.removeAll { it.id == id }
                        val its = d.items
                        synchronized(its) {
                            if (its.size > 0) items.add(its[0])
                        }
                    }
                    Log.w(TAG, "synchronized(items) exit")
                }
                // The whole cache is written to the activations file after every successful
                // request.
                ActivationAPI.saveLocalActivations(getActivationsFile(ac), activationData)
                responseMessage = i.answer
            } catch (e: Exception) {
                completeWithError(
                    LocaleAPI.value("error") ?: ac.getString(R.string.error),
                    e.toString(),
                    true,
                    true,
                    null
                )
                return@Thread
            }
            activator.isDemo = responseMessage.mess_id == DEMO_MESS_ID
            if (responseMessage.success) {
                this.activate(activator)
            } else {
                singleActivationFailBehaviour(responseMessage)
            }
        }.start()
    }
    /**
     * Avoids downloading effect files that already exist on the device. A queued download is
     * dropped when its source matches an EFFECT_H or EFFECT_V table entry and some file in
     * allFiles has the same name and passes checkSize. That file is copied over the target. A
     * failed copy keeps the download queued, and all other downloads pass through unchanged.
     */
    private fun optimizeFromToQueue(fromTo: List<QRFileDownload>, table: List<MediaTableItem>, allFiles: List<File>): List<QRFileDownload> {
        var fromTo2 = mutableListOf<QRFileDownload>()
        fromTo.forEach { download ->
            var needAddToQueue = true
            table.firstOrNull { t -> t.relativePath == download.from && (t.type == MediaType.EFFECT_H.value || t.type == MediaType.EFFECT_V.value) }?.let { item ->
                allFiles.firstOrNull { f -> f.name == download.to.name && checkSize(item, f.length().toInt()) }?.let { file ->
                    try {
                        Log.w(TAG, "optimization fromTo copyfile ${parentAndName(file) ?: ""} to ${parentAndName(download.to)}")
                        file.copyTo(download.to, true)
                        needAddToQueue = false
                    } catch (e: Exception) {
                        Log.e(TAG, "QRActivator.optimizeFromToQueue copyFile error ${e}")
                    }
                }
            }
            if (needAddToQueue) {
                fromTo2.add(download)
            }
        }
        return fromTo2.toMutableList()
    }
    /**
     * Computes percent as (min(1, received/expected) × amplitude + offset) × 100. For example, 3
     * MB of 12 MB with offset 0 and amplitude 1 gives 25. Both callers pass offset 0 and amplitude
     * 1.
     */
    internal fun receiveProgress(receivedBytes: Long, expectedBytes: Long, offset: Double, amplitude: Double, session: QRActivatorSession) {

        val alert = customProgressBar ?: return
        val ac = GetActivity() ?: return

        // The speed window is updated on the calling thread before the UI work is posted.
        updateSpeedInProgress(customProgressBar, receivedBytes, expectedBytes)

        Log.w(TAG, "1 receivedBytes: $receivedBytes, expectedBytes: $expectedBytes")
        ac.runOnUiThread {
            val progressPercent = ((min(1.0, receivedBytes.toDouble()/expectedBytes.toDouble()) * amplitude + offset) * 100.0).toInt()

            Log.w(TAG, "2 receivedBytes: $receivedBytes, expectedBytes: $expectedBytes, progressPercent: $progressPercent")

            alert.setProgress(progressPercent)

            alert.apply {
                textView2?.let { textView2 ->
                    if (textView2.visibility == View.VISIBLE) { //Рассчёт требующийся только если есть кому показать результат
                        textView2.setText("")
                        // The speed is floored at 0.001 bytes per second so the division below
                        // never divides by zero.
                        val commonSpeed = alert.speed.coerceAtLeast(0.001)

                        // Remaining seconds are rounded up to a multiple of 5. For example,
                        // 1,000,000 bytes left at 30,000 B/s is 33.3 s, which gives 35 s, shown as
                        // 00:35. More than 60 minutes shows as "60+".
                        val secondWaitingNormalized = (kotlin.math.ceil((expectedBytes - receivedBytes).toDouble() / commonSpeed / 5.0) * 5.0).toLong()
                        val minWaiting = secondWaitingNormalized/60
                        val secWaitingNormalized = secondWaitingNormalized % 60

                        val txtMinutesFormat = LocaleAPI.value("minutes") ?: ac.resources.getString(R.string.minutes)
                        val txtSpeedHead = LocaleAPI.value("speed") ?: ac.resources.getString(R.string.speed)
                        val txtSpeedTail = LocaleAPI.value("ps") ?: ac.resources.getString(R.string.ps)
                        val txtWaitingHead = LocaleAPI.value("wait") ?: ac.resources.getString(R.string.wait)
                        val txtWaiting = if (minWaiting > 60) "60+ $txtMinutesFormat" else String.format("%02d:%02d", minWaiting, secWaitingNormalized)

                        // The received figure comes from alert.currentReceivedBytes, which
                        // updateSpeedInProgress set to the latest receivedBytes.
                        val progressBar1Text = "${session.idInt}\n" +
                                "${humanReadableByteCount(alert.currentReceivedBytes)}/${humanReadableByteCount(expectedBytes)}\n$txtSpeedHead: $humanReadableSpeed$txtSpeedTail\n$txtWaitingHead: $txtWaiting"

                        textView2.text = progressBar1Text
                    }
                }
            }
        }
    }
    /**
     * Creates the dialog once per run. Later calls while it is open do nothing. In DEBUG the id is
     * appended to the title.
     */
    private fun showProgressWindow(activator: QRActivatorSession) {
        val ac = GetActivity() ?: return
        val idInt = activator.idInt
        if (customProgressBar == null) {
            val alertcontroller = AlertController(ac)
            customProgressBar = alertcontroller.displayCustomProgressAlert(
                R.string.loading_photo,
                (LocaleAPI.value("loading_photo") ?: ac.getString(R.string.loading_photo )) + (if(DEBUG) "$idInt" else ""),
                null,
                true,
                -1.0
            )
        }
    }
    /**
     * Turns a failed activation answer into an error. A null answer is reported as a parse error,
     * and a successful answer does nothing. The modal is shown only when the QR being processed
     * equals the current realtime QR string. Code 455 never shows a modal.
     */
    private fun singleActivationFailBehaviour(messageResponse: ResponseMessage?) {

        val ac = GetActivity() ?: return

        if (ac.isFinishing) return

        val isRealtimeQR = requestRealtimeQRString() == lastQR

        if (messageResponse == null) {
            completeWithError(
                LocaleAPI.value("activation_request") ?: ac.getString(R.string.activation_request),
                LocaleAPI.value("json_parce_error") ?: ac.getString(R.string.json_parce_error),
                isRealtimeQR,
                true)
        } else if (!messageResponse.success) {
            when (messageResponse.mess_id) {
                404 -> {
                    completeWithError(
                        LocaleAPI.value("activation_request") ?: ac.getString(R.string.activation_request),
                        LocaleAPI.value("photo_not_found") ?: ac.getString(R.string.photo_not_found),
                        isRealtimeQR,
                        true)
                }
                406 -> {
                    val message = messageResponse.message
                    // The limit is the text between the first and second dot. For example, "Limit.
                    // 5 of 5. end" gives " 5 of 5".
                    val limit = if (!message.isNullOrEmpty() && message.contains('.')) message.split('.')[1] else ""
                    completeWithError(
                        LocaleAPI.value("activation_exceeded") ?: ac.getString(R.string.activation_exceeded),
                        (LocaleAPI.value("please_contact_your_seller") ?: ac.getString(R.string.please_contact_your_seller)) + '\n' + limit,
                        isRealtimeQR,
                        true)
                }
                421 -> {
                    completeWithError(
                        LocaleAPI.value("activation_request") ?: ac.getString(R.string.activation_request),
                        LocaleAPI.value("parsing_failed") ?: ac.getString(R.string.parsing_failed),
                        isRealtimeQR,
                        true)
                }
                455 -> {
                    completeWithError(
                        LocaleAPI.value("activation_request") ?: ac.getString(R.string.activation_request),
                        LocaleAPI.value("demo_period_1_label_1") ?: ac.getString(R.string.demo_period_1_label_1),
                        false,
                        true)
                }
                else -> {
                    completeWithError(
                        LocaleAPI.value("activation_request") ?: ac.getString(R.string.activation_request),
                        "${messageResponse.message} ( ${messageResponse.mess_id} )",
                        isRealtimeQR,
                        true)
                }
            }
        }
    }
    /**
     * Pops lastQR, normally on the main thread.
     */
    internal fun skipQR(inMainThread: Boolean = true) {
        if (inMainThread) {
            runOnMainThread { popPendingQR(lastQR) }
        } else {
            popPendingQR(lastQR)
        }
    }
    /**
     * Keeps a sliding window of at most eventsMaxSize progress events. Speed is the bytes over the
     * seconds between the window's first and last event. For example, 500,000 bytes over 2×10^9 ns
     * gives 250,000 B/s.
     */
    private fun updateSpeedInProgress(alert: AlertController.CustomProgress?, receivedBytes: Long, expectedBytes: Long) {
        if (alert == null) return
        // On the first call the previous event time is the current time.
        alert.previewEventTime = if (alert.currentEventTime == 0L) System.nanoTime() else alert.currentEventTime
        alert.currentEventTime = System.nanoTime()
        alert.previewReceivedBytes = alert.currentReceivedBytes
        alert.currentReceivedBytes = receivedBytes

        alert.apply {
            // The event list is locked because several download coroutines call this at once.
            synchronized(events) {
                events.add(AlertController.CustomProgress.Event(alert.currentEventTime, alert.currentReceivedBytes))
                if (events.size > eventsMaxSize) {
                    var toRemove = events.size - eventsMaxSize
                    if (toRemove < 0) toRemove = 0
                    0.until(toRemove).forEach { events.removeFirst() }
                }

                val timeDifference: Double = (events.last().time - events.first().time) / 1E9
                val receivedDifference: Long = events.last().receivedBytes - events.first().receivedBytes
                val result = receivedDifference/timeDifference
                speed = result
            }
        }

        alert.apply {
            // Speeds over 100,000 B/s show in MB with one decimal: 2,500,000 gives "  2.5MB".
            // Speeds over 1,000 B/s show in whole KB: 50,000 gives " 50KB". Slower speeds show in
            // bytes.
            if (speed > 100000) {
                humanReadableSpeed = (String.format("%5.1fMB", speed.toDouble() / 1000000)).padStart(7, 0.toChar())
            } else if (speed > 1000) {
                humanReadableSpeed = (String.format("%3.0fKB", speed.toDouble() / 1000)).padStart(5, 0.toChar())
            } else {
                humanReadableSpeed = (String.format("%3.0fB", speed.toDouble())).padStart(4, 0.toChar())
            }
        }
    }

    /**
     * Returns the file only when the canonical target lies strictly inside dir. Names such as
     * "../x", or names that resolve to dir itself, give null. The returned File is built from the
     * original dir and name, not the canonical path.
     */
    private fun fileInside(dir: String, name: String): File? {
        val base = File(dir).canonicalFile
        val target = File(base, name).canonicalFile
        return if (target.path.startsWith(base.path + File.separator)) File(dir, name) else null
    }

    /**
     * Every flow step calls this and stops on null, treating a finishing activity as gone.
     */
    fun GetActivity(): Activity? {
        val ac = context.get()
        return if (ac == null || ac.isFinishing) {
            null
        } else {
            ac
        }
    }
    /**
     * Fetches index.json from the storage chosen by cloudIndex, which must be 0 or 1 because it
     * indexes a two-element list. It then loads from cache when the hash matches. Otherwise it
     * saves the new index and downloads the content. Fetch or parse errors show up to 500
     * characters of the response, and a disabled model ends with a not-bought message.
     */
    fun activate(session: QRActivatorSession) {

        val text = session.qr
        val hash = session.localHash
        val cloudIndex = session.cloudIndex

        Log.w(TAG, "activate(text: \"$text\", hash: \"$hash\", cloudIndex: $cloudIndex)")

        val ac = GetActivity() ?: return

        val cloudName = listOf(
            LocaleAPI.value("storage_yandex") ?: ac.getString(R.string.storage_yandex),
            LocaleAPI.value("storage_amazon") ?: ac.getString(R.string.storage_amazon)
        )

        // A random number from 1,000,000 to 9,999,999 is added as a query parameter, so each
        // request URL differs.
        val random = "?c=${Random.nextInt(1000000, 10000000)}"
        val indexJsonURL = cloudName[cloudIndex] + (if (DEBUG) { "debug/" } else { "" }) + getUsefullPartOfQR(text) + "/index.json$random"

        var textFromServer = ""

        val m = try {
            textFromServer = getRequestExpectedText(indexJsonURL, 2000)
            // ignoreUnknownKeys lets the server add fields without breaking parsing.
            Json { ignoreUnknownKeys = true }.decodeFromString(IndexModel.serializer(), textFromServer)
        } catch (e: Exception) {
            dismissProgres()
            completeWithError(
                LocaleAPI.value("loading_error") ?: ac.getString(R.string.loading_error),
                e.localizedMessage +
                        "\n\n" +
                        textFromServer.substring(0 until Math.min(500, textFromServer.length)),
                session.isRealtimeQR,
                true)
            return
        }

        if (m.meta.disabled) {
            dismissProgres()

            val title = LocaleAPI.value("the_photo_doesnt_bought")
                ?: ac.getString(R.string.the_photo_doesnt_bought)
            val msg = LocaleAPI.value("please_contact_your_photographer")
                ?: ac.getString(R.string.please_contact_your_photographer)

            completeWithError(
                title,
                msg,
                session.isRealtimeQR,
                true
            )
            return
        }

        val filePath = session.idDirectory

        // localHash comes from checkCache, so it matches only when every cached file is complete.
        if (m.hash == hash) {
            Log.w(TAG, "activate() (use local cache) ${getIntPartOfQR(text)}")
            loadQR(session)
        } else {

            Log.w(TAG, "use web data ${getIntPartOfQR(text)} web hash: ${m.hash} local hash: $hash")

            val indexFilePath = File(filePath, "index.json").canonicalPath

            // The load statistic is reported only when the id's directory does not exist yet, that
            // is, on the first download for this id.
            if (!File(filePath).exists()) {
                getStatParamsQR(m, text)
                reportEvent(STAT_QR_LOAD, getStatParamsQR(m, session.qr, session))
            }

            // index.json is written before the downloads, because loadQR parses it from disk after
            // they finish.
            try {
                File(indexFilePath).parentFile?.mkdirs()
                File(indexFilePath).writeText(textFromServer)
            } catch (e: Exception) {
                dismissProgres()
                completeWithError(
                    LocaleAPI.value("write_file_error") ?: ac.getString(R.string.write_file_error),
                    e.localizedMessage?:(e.toString() + "\n" + indexFilePath),
                    session.isRealtimeQR,
                    true
                )
                return
            }

            //загружаем данные, потом qr
            val category = m.meta?.category
            // These categories download each media file separately. Every other category downloads
            // a single data.zip plus any absolute-URL entries.
            if (category == CategoryType.PHOTO.value || category == CategoryType.CARD.value || category == CategoryType.CALENDAR_A3.value || category == CategoryType.CALENDAR_DESKTOP.value || category == CategoryType.CALENDAR_CIRCLE.value || category == CategoryType.FLAER.value) {

                val fromArray = ArrayList<String>(m.mediaTable?.size ?: 0)
                val toArray = ArrayList<File>(m.mediaTable?.size ?: 0)
                val bytesArray = ArrayList<Int>(m.mediaTable?.size ?: 0)

                val photoPathHTTP = cloudName[cloudIndex] + (if (DEBUG) { "debug/" } else { "" }) + session.usefullPartOfQR

                m.mediaTable?.forEach {
                    val text = it.relativePath

                    // Absolute URLs are used as they are, and relative paths are appended to the
                    // storage path. Either way the local name goes through safe.
                    if (text.isHttpOrHttps()) {
                        fromArray.add(text)
                        toArray.add(File(filePath, safe(text)))
                    } else {
                        fromArray.add("$photoPathHTTP/$text")
                        toArray.add(File(filePath, safe(text)))
                    }
                    bytesArray.add(it.size)
                }


                if (m.meta.category == CategoryType.CARD.value) {

                    val visitka = m.meta.data

                    // An avatar is queued only if fileInside keeps it inside the directory. Its
                    // size defaults to 250,000 when missing.
                    val avatar = visitka?.avatar ?: ""
                    val avatarFile = if (avatar.isNotEmpty()) fileInside(filePath, avatar) else null
                    if (avatarFile != null) {
                        fromArray.add("$photoPathHTTP/$avatar")
                        toArray.add(avatarFile)
                        bytesArray.add(visitka?.avatarSize ?: 250000)
                    }

                    visitka?.social?.forEach {
                        if (!it.isNullOrEmpty() && predictNoname(it)) {
                            val it = httpFix(it)
                            val domain = linkToHost(it)
                            try {
                                URL("http://$domain")
                                val fileName = socialLinkToFileName(it)
                                fromArray.add("https://t3.gstatic.com/faviconV2?client=SOCIAL&type=FAVICON&fallback_opts=TYPE,SIZE,URL&url=http://$domain&size=256")
                                toArray.add(File(filePath, fileName))
                                bytesArray.add(250000)
                            } catch (e: Exception) {}
                        }
                    }
                } else if (m.meta.category == CategoryType.FLAER.value) {
                    val visitka = m.meta.data
                    val buttons = visitka?.buttons
                    // Each button image is queued like the avatar, with a default size of 40,000
                    // when missing.
                    buttons?.forEach {
                        val avatar = it?.image ?: ""
                        val avatarFile = if (avatar.isNotEmpty()) fileInside(filePath, avatar) else null
                        if (avatarFile != null) {
                            fromArray.add("$photoPathHTTP/$avatar")
                            toArray.add(avatarFile)
                            bytesArray.add(it?.size ?: 40000)
                        }
                    }
                }
                val to = toArray.toList()
                val bytes = bytesArray.map {it.toLong()}

                val fromTo = fromTo2FromTo(fromArray, to, bytes)
                Log.w(TAG, "fromTo beefor optimisation, $fromTo")
                val fromTo2 = optimizeFromToQueue(fromTo, m.getTable(), getAllFiles(ac))
                downloadFilesAndExtract(fromTo2, session)

            } else {

                // Absolute-URL entries are downloaded one by one into effectRelativePath. Every
                // other entry is expected inside data.zip, whose expected size is the sum of their
                // sizes. For example, relative entries of 100 and 200 and an absolute one of 50
                // give a zip of 300.
                val fromToDownload = m.mediaTable?.filter {it.relativePath.isHttpOrHttps()}?.map { QRFileDownload(it.relativePath, File(filePath, effectRelativePath(it.relativePath)), it.size.toLong(), 0, it.relativePath.contains("favicon"))
                }?.toMutableList() ?: mutableListOf<QRFileDownload>()

                val fromArray = arrayListOf("${cloudName[cloudIndex] + (if (DEBUG) { "debug/" } else { "" }) + getUsefullPartOfQR(text)}/data.zip")

                fromToDownload.add(QRFileDownload(fromArray.first(),File(filePath, "data.zip"), m.mediaTable?.filterNot{it.relativePath.isHttpOrHttps()}?.map{it.size.toLong()}?.sum() ?: 0, 0, false))

                // Deduplicates by source URL, keeping the first occurrence, as fromTo2FromTo does.
                val seen = HashSet<String>()
                val filteredList = ArrayList<QRFileDownload>()

                for (item in fromToDownload) {
                    if (seen.add(item.from)) {
                        filteredList.add(item)
                    }
                }

                Log.w(TAG, "fromTo beefor optimisation, ${filteredList.toMutableList()}")
                val fromTo2 = optimizeFromToQueue(filteredList.toMutableList(), m.getTable(), getAllFiles(ac))
                downloadFilesAndExtract(fromTo2, session)
            }
        }
    }
    /**
     * Adds the value to the "last_qrs" string set in the "label" preferences. commit writes
     * synchronously.
     */
    fun addActivatedQRToSet(value: String) {
        val ac = GetActivity() ?: return
        val idSet = readAllActivatedQRStrings()
        idSet.add(value)

        val sharedPref = ac.getSharedPreferences("label", Context.MODE_PRIVATE) ?: return
        with (sharedPref.edit()) {
            putStringSet("last_qrs", idSet)
            commit()
        }
    }
    /**
     * Returns the hash of the cached index.json only if every table entry is on disk with a size
     * that passes checkSize. It returns "" otherwise, or when the activity, index or table is
     * missing. 3D content is checked as the zip, as a side text file holding a size, or both.
     */
    fun checkCache(forId: Int): String {
        val filePath = getIDDirectoryURL(GetActivity() ?: return "", forId)
        val indexFilePath = File(filePath, "index.json").canonicalPath
        val checkModel = Model.tryParseFile(indexFilePath) ?: return ""

        val hash = checkModel.hash
        val mediaTable = checkModel.mediaTable ?: return ""
        mediaTable.forEach {
            val pathForIndex = File(filePath, safe(it.relativePath)).canonicalPath
            if (it.type == MediaType.CONTENT_3D.value) {

                val exists = File(pathForIndex).exists()

                // The value read right after setValue is taken as the extractor's answer. If no
                // observer changes it, it still equals pathForIndex and the entry is skipped
                // unchecked.
                val t = AnyToken(pathForIndex)
                Log.w(TAG, "qrDetected 4.2.8.1" +
                        " isMainThread: " + isMainThread())
                setValue(SIGNAL_EXTRACTOR_3D_OUTPUT_PATH_GET, t)
                Log.w(TAG, "qrDetected 4.2.8.2" +
                        " isMainThread: " + isMainThread())

                val txtFilePath = t.value as? String ?: pathForIndex
                if (pathForIndex == txtFilePath) {
                    return@forEach
                }

                Log.w(TAG, "qrDetected 4.2.8.3" +
                        " isMainThread: " + isMainThread() +
                        " txtFilePath: \"$txtFilePath\"" +
                        ", t.value: ${t.value}"
                )

                val txtFileExist = File(txtFilePath).exists()
                val txtFileSize = File(txtFilePath).length()
                val txtFileIsDirectory = File(txtFilePath).isDirectory

                Log.w(TAG, "qrDetected 4.2.8.4" +
                        " isMainThread: " + isMainThread() +
                        " txtFilePath: \"$txtFilePath\"" +
                        ", txtFileExist: $txtFileExist" +
                        ", t.value: ${t.value}"+
                        ", txtFileExist: $txtFileExist" +
                        ", txtFileSize: $txtFileSize" +
                        ", txtFileIsDirectory: $txtFileIsDirectory"
                )

                Log.w(TAG, "qrDetected 4.2.8.5" +
                        " isMainThread: " + isMainThread() +
                        " txtFilePath: \"$txtFilePath\"" +
                        ", txtFileExist: $txtFileExist" +
                        ", t.value: ${t.value}"+
                        ", txtFileExist: $txtFileExist" +
                        ", txtFileSize: $txtFileSize" +
                        ", txtFileIsDirectory: $txtFileIsDirectory"
                )

                // Only a text file of 1 to 99 bytes is read, and its content must be an integer.
                // For example, "524288" gives 524288. Non-numeric content throws out of this
                // method.
                val c2 =
                    if (
                        txtFileExist && txtFileSize > 0 && txtFileSize < 100
                    ) {
                        File(txtFilePath).readText().toInt()
                    }
                    else 0

                // Fails when neither the zip nor the text file exists. Each one that does exist
                // must pass its own size check.
                if (!txtFileExist && !exists) {
                    Log.e(TAG, "CHECK_FILE_BARRIER($forId) ${parentAndName(File(pathForIndex))} (checkSize fail (3D zip, txt files not exists)")
                    return ""
                }

                if (exists && !checkSize(it, File(pathForIndex).length().toInt())) {
                    Log.e(TAG, "CHECK_FILE_BARRIER($forId) ${parentAndName(File(pathForIndex))} (checkSize fail (3D zip size: ${File(pathForIndex).length().toInt()}, mti: ${it.size}, config: ${configFileSize(0, it.relativePath) ?: -1} )")
                    return ""
                }
                if (txtFileExist && !checkSize(it, c2)) {
                    Log.e(TAG, "CHECK_FILE_BARRIER($forId) ${parentAndName(File(pathForIndex))} (checkSize fail (3D txt content: $c2, mti: ${it.size}, config: ${configFileSize(0, it.relativePath) ?: -1} )")
                    return ""
                }
            } else {
                // Non-3D entries must exist, and their byte length must pass checkSize.
                if (!File(pathForIndex).exists()) {
                    Log.e(TAG, "CHECK_FILE_BARRIER($forId) ${parentAndName(File(pathForIndex))} (not exist)")
                    return ""
                }

                if (!checkSize(it, File(pathForIndex).length().toInt())) {
                    Log.e(TAG, "CHECK_FILE_BARRIER($forId) ${parentAndName(File(pathForIndex))} (checkSize fail (actual: ${File(pathForIndex).length().toInt()}, mti: ${it.size}, config: ${configFileSize(0, it.relativePath) ?: -1} )")
                    return ""
                }
            }
        }
        return hash
    }
    /**
     * Removes the whole "last_qrs" set from the "label" preferences.
     */
    fun clearActivatedQRSet() {
        val ac2 = GetActivity() ?: return
        val sharedPref = ac2.getSharedPreferences("label", Context.MODE_PRIVATE) ?: return
        with (sharedPref.edit()) {
            remove("last_qrs")
            commit()
        }
    }
    /**
     * Lets qrDetected accept this id again in this instance.
     */
    fun deleteActivatedQR(id: Int) {
        if (activatedQRs.contains(id)) {
            activatedQRs.remove(id)
        }
    }
    fun isMainThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }
    /**
     * Unlike checkCache, returns the index hash without checking any media files.
     */
    fun getLocalHash(forId: Int): String {
        val filePath = getIDDirectoryURL(GetActivity() ?: return "", forId)
        val indexFilePath = File(filePath, "index.json").canonicalPath
        return Model.tryParseFile(indexFilePath)?.hash ?: ""
    }
    /**
     * Parses the saved index.json and finishes the QR on the UI thread. It closes the dialog,
     * emits SIGNAL_ON_WILL_ACTIVATE_QR with the model, path and session, and records the id. Then
     * it pops the QR either at once or after a success alert. A parse error or a disabled model
     * skips the QR instead.
     */
    fun loadQR(session: QRActivatorSession) {

        val ac = GetActivity() ?: return
        val filePath = session.idDirectory

        val indexFilePath = File(filePath, "index.json").canonicalPath

        val model = try {
            Model.parseFile(indexFilePath)
        } catch (e: Exception) {
            dismissProgres()
            completeWithError(
                LocaleAPI.value("json_parce_error") ?: ac.getString(R.string.json_parce_error),
                e.localizedMessage + '\n',
                session.isRealtimeQR,
                true,
                {}
            )
            return
        }

        // A QR given as a link is kept in qr.txt next to the downloaded data
        if (session.qr.contains("://")) {
            val qrTxtPath = File(filePath, "qr.txt").canonicalPath
            try {
                File(qrTxtPath).writeText(session.qr)
            } catch (e: Exception) {
                // A failure to write qr.txt is only printed, and loading continues.
                print(e.message)
            }
        }

        if (model.meta.disabled) {
            skipQR()
            return
        }

        ac.runOnUiThread {
            val ac = GetActivity() ?: return@runOnUiThread
            customProgressBar?.dismiss()
            customProgressBar = null

            setValue(SIGNAL_ON_WILL_ACTIVATE_QR, mapOf(
                KEY_MODEL to model,
                KEY_PATH to filePath,
                KEY_QR_SESSION to session
            ))
            if (!activatedQRs.contains(session.idInt)) {
                activatedQRs.add(session.idInt)
            }

            Log.w(TAG, "QRActivator loadQR session: $session")

            // The extra event is posted only when this session went through
            // downloadFilesAndExtract.
            if (session.isDownloading) {
                postValue(ACTIVATION_COMPLETE_AFTER_DOWNLOAD_EVENT)
            }

            // If an observer sets the token to true, meaning something is being tracked, the
            // success alert is not shown.
            if (true == AnyToken(false).also { setValue(SIGNAL_REALTIME_TRACKING_SOMEONE_GET, it) }.value) {
                popPendingQR(session.qr)
            } else if (session.isRealtimeQR && !session.forceOfflineActivation) {

                val alertcontroller = AlertController(ac)

                // The alert is shown for a realtime QR that was not force-loaded offline, and
                // closing it pops the QR.
                alertcontroller.displayCustomSuccessAlert(
                    R.string.photo_activated,
                    LocaleAPI.value("photo_activated")
                        ?: ac.getString(R.string.photo_activated),
                    false,
                    2.0,
                    { popPendingQR(session.qr) }
                )
            } else {
                popPendingQR(session.qr)
            }
        }
    }
    /**
     * Accepts a scan only when nothing is processing and no earlier scan is still waiting for the
     * UI thread. qrDetected runs on the UI thread, and an exception there sets qrProcessing to
     * false. The finally block always reopens the gate.
     */
    override fun onQRDetected(text: String) {
        Log.w(TAG, "onQRDetected (qrProcessing: $qrProcessing, incompleteQRDetected: $incompleteQRDetected) $text ${this}, ac: ${GetActivity()}")
        val ac = GetActivity() ?: return
        if ((qrProcessing != true) && !incompleteQRDetected) {
            incompleteQRDetected = true
            // Snapshots company ids before processing so processBadge2 can find new ones.
            processBadge1()
            ac.runOnUiThread {
                try {
                    qrDetected(text)
                } catch (e: Exception) {
                    Log.w(TAG, "Error qrDetected(\"$text\")")
                    qrProcessing = false
                } finally {
                    incompleteQRDetected = false
                }
            }
        }
    }
    /**
     * Moves every remoteQRs entry into pendingQRs and removes lastQR. Processing ends when nothing
     * else is pending: qrProcessing becomes false, the realtime string is invalidated and badges
     * are updated. Any remaining QR is started next. For example, pending {A} with lastQR A ends
     * processing. Pending {A, B} removes A and starts B while qrProcessing stays true.
     */
    fun popPendingQR(lastQR: String?) {
        var endProcessing = false
        remoteQRs.apply {
            var toRemove = size
            // The count is taken before the loop, and isNotEmpty guards each removal.
            0.until(toRemove).forEach {
                if (isNotEmpty()) {
                    pendingQRs.add(get(0))
                    removeAt(0)
                }
            }
        }
        if (pendingQRs.contains(lastQR) && pendingQRs.size == 1) {
            endProcessing = true
        } else if (pendingQRs.size == 0) {
            endProcessing = true
        }
        Log.w(TAG, "onPopPendingQR lastQR: \"$lastQR\" endProcessing: $endProcessing, pendingQRs: $pendingQRs ${this}")
        pendingQRs.remove(lastQR)
        if (endProcessing) {
            qrProcessing = false
            setValue(SIGNAL_REALTIME_QR_STRING_INVALIDATE)
            processBadge2()
        }
        if (pendingQRs.isNotEmpty()) {
            qrDetected(pendingQRs.first())
        }
    }
    @Throws(UnsupportedEncodingException::class)
    fun prepareActivationRequestBody(messageModel: ModelRequestMessageActivation): String {
        val message = Json { encodeDefaults = true }.encodeToString(ModelRequestMessageActivation.serializer(), messageModel)

        var postData = URLEncoder.encode("data", "UTF-8") +
                "=" +
                URLEncoder.encode(message, "UTF-8")

        postData +=
            "&" + URLEncoder.encode("key", "UTF-8") +
            "=" + URLEncoder.encode("API_KEY_PLACEHOLDER", "UTF-8")

        return postData
    }
    fun processBadge1() {
        val ac = GetActivity() ?: return
        oldCompanyIDs = getAllCompanyIds(ac)
    }
    /**
     * Compares the current company ids with the snapshot, or with the current list when there is
     * no snapshot. If a new id appears, the first one is saved as the new photographer, the
     * catalog badge is set and the icon refreshed. The snapshot is cleared only in that case.
     */
    fun processBadge2() {
        runOnMainThread {
            val ac = GetActivity() ?: return@runOnMainThread
            val newCompanyIds = getNewCompanyIds(ac, oldCompanyIDs ?: getAllCompanyIds(ac))
            val newCompanyId = if(newCompanyIds.isEmpty()) "" else newCompanyIds.first()
            if (newCompanyId.isNotEmpty()) {
                saveStringVar(KEY_NEW_PHOTOGRAPHER, newCompanyId)
                saveBoolVar(KEY_BADGE_CATALOG, true)
                configureCatalogIcon(ac)
                oldCompanyIDs = null
            }
        }
    }
    /**
     * Validates the QR and starts its activation. The validation failures below skip the QR before
     * qrProcessing is set. A QR passes only with a non-negative id, an id not yet loaded here, and
     * a company id from the fixed list. Online it may force an offline load, use the cached
     * answer, or request activation. Offline it loads only when the cache is complete, and
     * otherwise shows a modal no-connection error.
     */
    fun qrDetected(text: String) {

        Log.w(TAG, "qrDetected $text ${this} ${GetActivity()}")

        lastQR = text

        val ac = GetActivity() ?: return

        val cloudIndex = getCloudPartOfQR(text)
        val idInt = getIntPartOfQR(text)
        val companyId = readCompanyIdFromQR(text)

        if (idInt < 0) {
            completeWithError(
                LocaleAPI.value("wrong_qr") ?: ac.getString(R.string.wrong_qr),
                LocaleAPI.value("please_point_camera_to_another_qr") ?: ac.getString(R.string.please_point_camera_to_another_qr),
                false, true)
            return
        }
        if (activatedQRs.contains(idInt)) {
            val id = "$idInt"
            completeWithError(
                id,
                " ${LocaleAPI.value("allready_activated")  ?: ac.getString(R.string.allready_activated)} $activatedQRs",
                false,
                true)
            return
        }
        // Only QRs whose company id is one of these listed values go on.
        if (!intArrayOf(3, 26, 28, 4192, 21455, 35786).contains(companyId)) {
            completeWithError(
                LocaleAPI.value("wrong_qr") ?: ac.getString(R.string.wrong_qr),
                LocaleAPI.value("please_point_camera_to_another_qr") ?: ac.getString(R.string.please_point_camera_to_another_qr),
                false,
                true
            )
            return
        }

        qrProcessing = true
        var activator = QRActivatorSession()

        activator.apply {
            this.qr = text
            this.cloudIndex = cloudIndex
            this.companyId = companyId
            this.idInt = idInt
            this.isAppClip = ac.isInstantApp()
            // A realtime QR is one that equals the string the camera currently tracks. Its errors
            // and success are shown as modals.
            this.isRealtimeQR = requestRealtimeQRString() == text
            this.usefullPartOfQR = getUsefullPartOfQR(lastQR)
            this.isIntentQR = intentQRs.contains(text)
            this.idDirectory = getIDDirectoryURL(ac, idInt)
        }

        // Each intent QR is marked as such only for its first session.
        intentQRs.remove(text)

        val connected = ac.isConnectedToNetwork()

        // hash is empty unless all files are present and valid. localHash needs only index.json,
        // which allows a forced offline load with incomplete files.
        val hash = checkCache(idInt)
        val localHash = getLocalHash(idInt)

        activator.localHash = hash

        if (connected || hash.isNotEmpty()) {
            if (connected) {
                // Forced offline loading needs a saved index, and either a non-realtime QR or a
                // complete cache.
                if (needForceOfflineActivation && (!activator.isRealtimeQR || hash.isNotEmpty()) && localHash.isNotEmpty()) {
                    activator.forceOfflineActivation = true
                    loadQR(activator)
                    return
                }
                // With no complete cache a download follows, so the progress dialog is opened up
                // front.
                if (hash.isEmpty()) {
                    showProgressWindow(activator)
                }
                if (multiActivationSuccess(activator)) {
                    return
                }
                newSingleActivation(activator)
            } else {
                activator.isOffline = true
                loadQR(activator)
            }
        } else {
            activator.isOffline = true
            completeWithError(
                LocaleAPI.value("no_connection") ?: ac.getString(R.string.no_connection),
                LocaleAPI.value("please_turn_on_internet_and_try_again") ?: ac.getString(R.string.please_turn_on_internet_and_try_again),
                true,
                true
            )
        }
    }
    /**
     * Returns an empty set when the activity is gone or the key is absent.
     */
    fun readAllActivatedQRStrings(): MutableSet<String> {
        val sharedPref =
            GetActivity()?.getSharedPreferences("label", Context.MODE_PRIVATE) ?: return mutableSetOf()
        return sharedPref.getStringSet(
            "last_qrs", mutableSetOf()
        ) ?: mutableSetOf()
    }
    /**
     * Returns 0 when the activity is gone or no id has been stored.
     */
    fun readLastActivatedQRID(): Int {
        return GetActivity()?.getSharedPreferences("label", Context.MODE_PRIVATE)?.getInt(
            "last_qr_id", 0
        ) ?: 0
    }
    fun readLastActivatedQRString(): String {
        return GetActivity()?.getSharedPreferences("label", Context.MODE_PRIVATE)?.getString(
            "last_qr", ""
        ) ?: ""
    }
    fun removeActivatedQRFromSet(value: String) {
        val ac = GetActivity() ?: return
        val idSet = readAllActivatedQRStrings()
        idSet.remove(value)

        val sharedPref = ac.getSharedPreferences("label", Context.MODE_PRIVATE) ?: return
        with (sharedPref.edit()) {
            putStringSet("last_qrs", idSet)
            commit()
        }
    }
    fun removeLastActivatedQRString() {
        val ac = GetActivity()
        if (ac == null) {
            return
        }
        with (ac.getSharedPreferences("label", Context.MODE_PRIVATE).edit()) {
            remove("last_qr")
            commit()
        }

    }
    /**
     * Observers of SIGNAL_REALTIME_QR_STRING_GET are expected to fill the token. If none does, the
     * result is "".
     */
    fun requestRealtimeQRString(): String {
        var realtimeQRTokenString = AnyToken("")
        setValue(SIGNAL_REALTIME_QR_STRING_GET, realtimeQRTokenString)
        return realtimeQRTokenString.value as? String ?: ""
    }
    /**
     * A value of zero or less removes the key, so readLastActivatedQRID returns 0 again.
     */
    fun writeLastActivatedQRID(value: Int) {
        val ac = GetActivity() ?: return

        with (ac.getSharedPreferences("label", Context.MODE_PRIVATE).edit()) {
            if (value <= 0) {
                remove("last_qr_id")
            } else {
                putInt("last_qr_id", value)
            }
            commit()
        }

    }
    /**
     * Stores the string under "last_qr". commit writes synchronously.
     */
    fun writeLastActivatedQRString(value: String) {
        val ac = GetActivity()
        if (ac == null) {
            return
        }
        with (ac.getSharedPreferences("label", Context.MODE_PRIVATE).edit()) {
            putString("last_qr", value)
            commit()
        }

    }
}
