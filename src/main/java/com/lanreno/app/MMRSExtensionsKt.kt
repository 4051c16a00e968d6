package com.lanreno.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lanreno.app.api.ARMapItemModel
import com.lanreno.app.api.MediaTableItem
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.signal.LiveSignal
import java.io.File
import java.io.FileInputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.security.MessageDigest
import kotlin.math.abs
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlin.io.readText

/**
 * The digest covers only the bytes read before any failure; with throwException false, a missing
 * file yields the digest of empty input instead of an error.
 */
fun File.md5(throwException: Boolean = false): ByteArray {
    val buf = this
    val digest: MessageDigest = MessageDigest.getInstance("MD5")
    var fis: FileInputStream? = null
    var byteArray = ByteArray(8192)
    var bytesCount = 0

    try {
        fis = FileInputStream(buf);

        while (fis.read(byteArray).also { bytesCount = it } > 0) {
            digest.update(byteArray, 0, bytesCount)
        }
    } catch (e: Exception) {
        if (throwException) {
            throw e
        } else {
            Log.w("md5", e.toString())
        }
    } finally {
        if (fis != null) {
            fis.close()
        }
    }

    return digest.digest()
}

fun String.md5Short(v: Int): String {
    if (v == 0) return ""
    // A length beyond 32 either way returns the full md5(); v == 0 returns an empty string; a
    // positive v keeps md5() from index 32 - v to the end.
    if (v > 32 || v < -32) return md5()

    if (v < 0) return md5().substring(0, abs(v) - 1)

    return md5().substring(32 - v)
}

// @returns null if fail or array item for received mediaIndex
fun ARMapItemModel.mediaItemAt(i: Int, mediaTable: Array<MediaTableItem>): MediaTableItem? {
    // mediaContent holds indices into mediaTable; an index out of range at either level gives null
    // rather than an exception.
    if (i >= mediaContent.count()) return null
    if (i < 0) return null

    val item = mediaContent[i]
    if (item < 0) return null
    if (item >= mediaTable.count()) return null

    return mediaTable[item]
}

fun Int.msToSec(): Int {
    return ((this / 1000f).toInt() % 60)
}
fun Int.msToMin(): Int {
    return ((this / 60000f).toInt() % 60)
}
/**
 * Hours wrap at 24, so 90,000,000 ms (25 h) shows as 01:00:00.
 */
fun Int.msToHours(): Int {
    return ((this / 3600000f).toInt() % 24)
}

fun Int.msToText(): String {
    val sec = this.msToSec()
    val min = this.msToMin()
    val h = this.msToHours()

    // The hour field appears only from one hour up: 75,000 ms gives "01:15", 3,723,000 ms gives
    // "01:02:03".
    return when (h >= 1) {
        true -> "${h.toString().padStart(2, '0')}:${min.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
        else -> "${min.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
    }
}

/**
 * The receiver string is the key passed to LiveSignal.get.
 */
fun String.observe(livecycle: LifecycleOwner, observer: Observer<Any?>) {
    LiveSignal.get(this).observe(livecycle, observer)
}

fun String.observeForever(observer: Observer<Any?>) {
    LiveSignal.get(this).observeForever(observer)
}

fun String.openLink(context: Context) {
    // An empty string is only logged. Only ActivityNotFoundException is caught; it shows a toast
    // with the LocaleAPI text, or the string resource when that is null.
    if (this.length > 0) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(this@openLink)
            }
            context.startActivity(intent)

        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                LocaleAPI.value("ActivityNotFoundException") ?: context.getString(R.string.ActivityNotFoundException),
                Toast.LENGTH_LONG
            ).show()
        }
    } else {
        Log.w("openlink", "Fail to open link: \"${this}\"")
    }
}

fun File.parentAndName(): String {
    // A file without a parent gives "/name".
    return "${this.parentFile?.name ?: ""}/${this.name}"
}

fun <TResponse : Any> String.postRequestExpectedObject(
    responceLike: DeserializationStrategy<TResponse>,
    requestBody: String?,
    logoutput: Boolean = false
): TResponse? {
    var retry = true
    var timeout: Int = 1_000
    var result: TResponse? = null
    Log.w(
        "CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}, " +
                "priority: ${Thread.currentThread().priority}/10) ${this}"
    )

    while (retry) {
        try {
            val urlConnection = with(URL(this).openConnection() as HttpURLConnection) {
                requestMethod = "POST"
                useCaches = false
                connectTimeout = timeout

                // requestProperties is read before getOutputStream or inputStream opens the
                // connection, because HttpURLConnection throws IllegalStateException for it once
                // connected.
                Log.w("CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}, " +
                        "priority: ${Thread.currentThread().priority}/10) " +
                        "${this@postRequestExpectedObject} REQUEST_HEADERS: $requestProperties")
                // A null or empty body sends nothing; doOutput has to be set before
                // getOutputStream is called.
                if (!requestBody.isNullOrEmpty()) {
                    doOutput = true
                    val wr = OutputStreamWriter(getOutputStream())
                    wr.write(requestBody)
                    wr.flush()
                    wr.close()
                    Log.w("CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}, " +
                            "priority: ${Thread.currentThread().priority}/10) " +
                            "${this@postRequestExpectedObject} BODY_UPLOADED: \"$requestBody\"")
                }

                // For an error status inputStream throws instead of returning the body, so error
                // responses never reach the decoder.
                val output = inputStream.bufferedReader().readText();
                Log.w(
                    "CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}, " +
                            "priority: ${Thread.currentThread().priority}/10) " +
                            "${this@postRequestExpectedObject} STATUS: ${responseCode}," +
                            "\nHEADERS: $headerFields\nDATA: $output"
                )

                disconnect()

                if (logoutput) Log.w(QRActivator.TAG, "$this output\n$output")

                // ignoreUnknownKeys lets the server add fields without breaking decoding; a
                // missing required field still throws.
                return@with Json {
                    ignoreUnknownKeys = true
                }.decodeFromString(responceLike, output)
            }
            result = urlConnection
            retry = false
            break;

        } catch (e: java.net.SocketTimeoutException) {
            // Only connect timeouts are retried, each on a new connection with the body sent
            // again: 1 s, 5 s, 25 s, 125 s, then 625 s; a timeout at 625 s is rethrown. Read
            // timeout stays unset. Any other exception propagates at once.
            retry = timeout < 130_000
            if (!retry) throw e;

            Log.e(
                "CameraAR-gret",
                "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) ${this@postRequestExpectedObject} SocketTimeoutException(${timeout}) trying more timeout (${timeout * 5} ms)"
            )

            timeout *= 5
        }
    }

    return result
}

fun <TResponse: Any> String.postRequestExpectedEncryptedObject(
    responceLike: DeserializationStrategy<TResponse>,
    requestBody: String?,
    logoutput: Boolean = false
): TResponse? {
    var retry = true
    var timeout = 1_000
    var result: TResponse? = null
    Log.w("CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}) ${this}")

    while (retry) {
        try {
            val urlConnection: URLConnection = URL(this).openConnection()
            with (urlConnection as HttpURLConnection) {
                    requestMethod = "POST"
                    useCaches = false
                    connectTimeout = timeout

                    if (!requestBody.isNullOrEmpty()) {
                        doOutput = true
                        val wr = OutputStreamWriter(getOutputStream())
                        wr.write(requestBody)
                        wr.flush()
                        Log.w("CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}) ${this@postRequestExpectedEncryptedObject} BODY_UPLOADED: \"$requestBody\"")
                    }
                    val output = inputStream.bufferedReader().readText()
                    Log.w(
                        "CameraAR-gret",
                        "POST (Thread: ${Thread.currentThread().name}) $this STATUS: ${responseCode},\nHEADERS: $headerFields\nDATA: $output"
                    )

                    disconnect()

                    if (logoutput) Log.w(QRActivator.TAG, "$this output\n$output")
                    val json = Json {
                        ignoreUnknownKeys = true
                    }

                    // The body is decrypted before decoding; a failure in either step propagates
                    // and ends the retries.
                    result = json.decodeFromString(responceLike, output.decryptAES256())

                    retry = false
                    return result
                }

        } catch (e: java.net.SocketTimeoutException) {
            // Same schedule as the plain variant: five tries from 1 s up to 625 s, the last
            // timeout rethrown.
            retry = timeout < 130_000
            if (!retry) throw e;

            Log.e("CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) ${this@postRequestExpectedEncryptedObject} SocketTimeoutException(${timeout}) trying more timeout (${timeout * 5} ms)")

            timeout *= 5
        }
    }
    return result
}

fun String.postValue(value: Any? = null, atleastState: Lifecycle.State = Lifecycle.State.STARTED) { LiveSignal.get(this).postValue(value, atleastState) }

/**
 * Renders Kotlin source with signed values, e.g. [1, -2] as "byteArrayOf(1, -2)"; an empty array
 * gives "byteArrayOf()".
 */
fun ByteArray.prValues(): String {
    var callScript = "byteArrayOf("
    val size = size

    for (i in 0 until size) {
        val item = this[i].toString()
        callScript += if (i != 0) ", $item" else item
    }

    callScript += ")"

    return callScript
}

/**
 * True only when none of the listed services match and predict_noname holds.
 */
fun String.predictNoname() : Boolean {
    return when {
        predict_vk() -> false;
        predict_in() -> false;
        predict_fa() -> false;
        predict_yo() -> false;
        predict_tw() -> false;
        predict_wh() -> false;
        predict_te() -> false;
        predict_vi() -> false;
        predict_ok() -> false;
        predict_li() -> false;
        else -> predict_noname()
    }
}

fun String.predict_vk() : Boolean {
    return httpsFix().checkSocial("vk") || checkSocialDeep("vkontakte");
}

fun String.predict_in() : Boolean {
    return httpsFix().checkSocial("instagram");
}

fun String.predict_fa() : Boolean {
    return httpsFix().checkSocial("facebook");
}

fun String.predict_yo() : Boolean {
    return httpsFix().checkSocial("youtube") || checkSocialDeep("yt.be");
}

fun String.predict_tw() : Boolean {
    return httpsFix().checkSocial("twitter") || httpsFix().checkSocial("t", "co")
}

fun String.predict_wh() : Boolean {
    return httpsFix().checkSocial("whatsapp") || checkSocialDeep("whatsapp") || httpsFix().checkSocial("wa", "me")
}

fun String.predict_te() : Boolean {
    return httpsFix().checkSocial("telegram") || httpsFix().checkSocial("t","me")
}

fun String.predict_vi() : Boolean {
    return httpsFix().checkSocial("viber") || checkSocialDeep("viber")
}

fun String.predict_ok() : Boolean {
    // A match for "ok" is rejected when "tiktok" also matches.
    return httpsFix().checkSocial("ok") && !httpsFix().checkSocial("tiktok")
}

fun String.predict_li() : Boolean {
    return httpsFix().checkSocial("linkedin");
}

fun String.predict_noname() : Boolean {
    return httpsFix().isNullOrEmpty()
            || httpsFix().checkSocial("docs", "google")
            || httpsFix().checkSocial("drive", "google")
            || httpsFix().checkSocialDeep("devopsman")
            || httpsFix().checkSocialDeep("gmail")
            || httpsFix().checkSocialDeep("yahoo")
            || httpsFix().checkSocial("icloud")
            || httpsFix().checkSocial("outlook")
            || httpsFix().checkSocial("tor")
            || httpsFix().checkSocial("i2p")
            || httpsFix().checkSocial("zeronet")
}

fun aliases() {
}
