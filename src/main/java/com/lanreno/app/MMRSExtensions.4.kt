package com.lanreno.app

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlin.math.max
import kotlin.random.Random

fun String.getRequestExpectedFile(
    savedTo: File, // пример context?.filesDir?.canonicalPath + "/name"
    onSuccess: ((Long) -> Unit)? = null,
    onProgress: ((Long, Long) -> Unit)? = null,
    onResponse: ((Int, Map<String, List<String>>) -> Unit)? = null,
    onError: ((String) -> Unit)? = null,
) {
    val url = URL(this)
    Log.w("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) ${url}")
    val urlConnection = (url.openConnection() as HttpURLConnection).apply {
        useCaches = false
    }
    var read = 0L
    try {

        if (EMULATE_NETWORK_DELAY) {
            val connectDelay = Random.nextLong(
                NETWORK_CONNECT_DELAY_MIN_MS,
                NETWORK_CONNECT_DELAY_MAX_MS
            )
            val connectSuccess = Random.nextDouble(
                0.0, 1.0
            ) <= NETWORK_CONNECT_SUCCESS_CHANCE
            Log.w(
                "CameraAR-emulate",
                "connectDelay: ${connectDelay} connectSuccess: ${connectSuccess}"
            )
            Thread.sleep(
                connectDelay
            )
            if (connectSuccess == false) {
                throw Exception(
                    "Emulated connect exception connectSuccess: ${connectSuccess}, NETWORK_CONNECT_SUCCESS_CHANCE: ${NETWORK_CONNECT_SUCCESS_CHANCE}"
                )
            }
        }
        Log.w(
            "CameraAR-gret",
            "GET (Thread: ${Thread.currentThread().name}) STATUS: ${urlConnection.responseCode},\nHEADERS: ${urlConnection.headerFields}"
        )
        onResponse?.invoke(urlConnection.responseCode, urlConnection.headerFields)
        val size = max(1L,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                urlConnection.contentLength.toLong()
            } else {
                urlConnection.contentLengthLong
            }
        )
        savedTo.parentFile?.mkdirs()
        FileOutputStream(savedTo).use { output ->
            val fileReadBufferSize =
                if (EMULATE_NETWORK_DELAY) NETWORK_FILE_BUFFER_SIZE else 65535
            val data = ByteArray(fileReadBufferSize)

            val input = urlConnection.inputStream.let {
                if (it is BufferedInputStream) it else BufferedInputStream(it, fileReadBufferSize)
            }
            input.use {
                while (true) {
                    val count = it.read(data)
                    if (count < 0L) break

                    output.write(data, 0, count)
                    read += count

                    onProgress?.invoke(read, size)

                    if (EMULATE_NETWORK_DELAY) {
                        val connectDelay = Random.nextLong(
                            NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MIN_MS,
                            NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MAX_MS
                        )
                        val connectSuccess = Random.nextDouble(
                            0.0, 1.0
                        ) <= NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE
                        Log.w(
                            "CameraAR-emulate",
                            "connectDelay: ${connectDelay} connectSuccess: ${connectSuccess}"
                        )
                        Thread.sleep(
                            connectDelay
                        )
                        if (connectSuccess == false) {
                            throw Exception(
                                "Emulated progress exception progressSuccess: ${connectSuccess}, NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE: ${NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE}"
                            )
                        }
                    }
                }
            }
        }
    } catch (ex: Exception) {
        if (onError == null) throw ex
        onError.invoke("${ex.localizedMessage}\n${ex.stackTrace} $ex")
        return
    } finally {
        urlConnection.disconnect()
    }
    // Reported only after the streams are closed and the connection is released
    onSuccess?.invoke(read)
}

@Throws(IOException::class)
inline fun <reified T : Any> String.getRequestExpectedObject(
    type: DeserializationStrategy<T>,
    headers: List<Pair<String, String>>? = null
): T {
    Log.w("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $this")
    var connectTimeoutInStatic = 1000
    var connectTimeout: Boolean
    var response: String? = null
    do {
        try {
            val url = URL(this)
            val connection = url.openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = connectTimeoutInStatic
            headers?.forEach {
                connection.addRequestProperty(it.first, it.second)
            }
            response = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
            Log.w(
                "CameraAR-gret",
                "GET (Thread: ${Thread.currentThread().name}) $this STATUS: ${connection.responseCode},\nHEADERS: ${connection.headerFields}\nDATA: ${response ?: ""}"
            )
            connection.disconnect()
            connectTimeout = false
        } catch (ex: SocketTimeoutException) {
            val newTimeout = connectTimeoutInStatic < 130000
            if (newTimeout == false) {
                throw ex
            }
            connectTimeout = true
            Log.e(
                "CameraAR-gret",
                "GET (Thread: ${Thread.currentThread().name}) $this SocketTimeoutException($connectTimeoutInStatic) trying more timeout (${connectTimeoutInStatic * 5} ms)"
            )
            connectTimeoutInStatic *= 5
        }
    } while (connectTimeout)

    return Json {
        ignoreUnknownKeys = true
    }.decodeFromString(type, response!!)
}

@Throws(Exception::class)
fun String.getRequestExpectedText(connectTimeout: Int = 1000): String {
    var connectTimeoutInStatic1 = connectTimeout
    Log.w("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $this")
    var retry: Boolean
    var response: String? = null
    do {
        try {
            val url = URL(this)
            val connection = url.openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = connectTimeoutInStatic1
            if (connection.responseCode >= 500) {
                Log.e(
                    "CameraAR-gret",
                    "${connection.responseCode}, server error ${connection.headerFields}"
                )
                throw Exception(
                    "${connection.responseCode} ${connection.responseMessage}\n${
                        connection.errorStream.bufferedReader(
                            Charsets.UTF_8
                        ).readText()
                    }"
                )

            }
            if (connection.responseCode >= 400) {
                Log.e("CameraAR-gret", "${connection.responseCode}, ${connection.headerFields}")
                throw Exception(
                    "${connection.responseCode} ${connection.responseMessage}\n${
                        connection.errorStream.bufferedReader(
                            Charsets.UTF_8
                        ).readText()
                    }"
                )

            }
            if (connection.responseCode >= 300) {
                Log.w("CameraAR-gret", "${connection.responseCode}, ${connection.headerFields}")
            }
            response = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
            Log.w(
                "CameraAR-gret",
                "GET (Thread: ${Thread.currentThread().name}) $this STATUS: ${connection.responseCode},\nHEADERS: ${connection.headerFields}\nDATA: ${response ?: ""}"
            )
            connection.disconnect()
            retry = false
        } catch (ex: SocketTimeoutException) {
            val newTimeout = connectTimeoutInStatic1 < 130000
            if (newTimeout == false) {
                throw ex
            }
            retry = true
            Log.e(
                "CameraAR-gret",
                "GET (Thread: ${Thread.currentThread().name}) $this SocketTimeoutException($connectTimeoutInStatic1) trying more timeout (${connectTimeoutInStatic1 * 5} ms)"
            )
            connectTimeoutInStatic1 *= 5
        }

    } while (retry)

    return response!!
}


fun String.getRootDirectory(
    internal: Boolean = false
): String {
    val context =
        (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return "")
    val path = if (internal) {
        context.getRootDir()
    } else {
        context.getRootDir()
    }
    return path
}

fun Context.getRootDir(): String {
    return filesDir.canonicalPath
}

fun String.getSign() : String
{
    val dataString = "id".plus(this.replace("id", ""))
    var ascii = 0
    dataString.toByteArray().forEach { b ->
        ascii += b.toInt()
    }
    return "${dataString.md5()[(ascii.rem(32) + 0).rem(32)]}${dataString.md5()[(ascii.rem(32) + 1).rem(32)]}${dataString.md5()[(ascii.rem(32) + 2).rem(32)]}"
}
