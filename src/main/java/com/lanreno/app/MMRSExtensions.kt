package com.lanreno.app

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.lanreno.app.api.MediaTableItem
import com.lanreno.app.configapi.ConfigAPI
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.regex.Pattern
import kotlin.experimental.xor
import kotlin.io.copyTo
import kotlin.io.walk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun FragmentActivity.FRAGMENT_CLEAR_BACK_STACK() {
    // A null name with INCLUSIVE pops every back stack entry; the pop is asynchronous.
    supportFragmentManager.popBackStack(
        null,
        FragmentManager.POP_BACK_STACK_INCLUSIVE
    )
}

/**
 * getDeclaredField looks only at the runtime class itself, not its superclasses, and throws
 * NoSuchFieldException when the name is absent.
 */
fun <T : Any> T.accessField(fieldName: String): Any? {
    val field = javaClass.getDeclaredField(fieldName)
    field.setAccessible(true)
    return field[this]
}

fun File.addImageToGallery(mime: String, context: Context) {
    val values = ContentValues()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
    }
    values.put(MediaStore.Images.Media.MIME_TYPE, mime)
    values.put(MediaStore.Images.Media.DATA, absolutePath)
    context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
}

fun File.addVideoToGallery(mime: String, context: Context) {
    val values = ContentValues()
    values.put(MediaStore.Video.Media.MIME_TYPE, mime)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
        // This is the same column as the mime value put above, so the stored type is always
        // video/mp4 and mime only appears in the log.
        values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        // From Q on, the row is placed under DCIM by relative path and the bytes are copied
        // through the returned Uri; the source file is left where it is.
        val cr = context.contentResolver ?: return
        val res = cr.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            values,
        )
        Log.w(
            "CameraAR-ext",
            "File.addVideoToGallery" +
                    "(mime: \"$mime\") path: \"${absolutePath}\" resultUri: \"$res\""
        )
        if (res != null) {
            var outputStream: OutputStream? = null
            var inputStream: InputStream? = null
            try {
                outputStream = cr.openOutputStream(res)
                if (outputStream != null) {
                    inputStream = FileInputStream(this)
                    inputStream.copyTo(outputStream)
                }
            } catch (e: Exception) {
                Log.e(
                    "CameraAR-ext",
                    "fail to copy file (size: ${length().humanReadableByteCount()}) " +
                            "to (\"$res\" <- \"${absolutePath}\") because: $e"
                )
                // On a failed copy the row inserted above is deleted, so the gallery never keeps
                // an entry with no bytes behind it.
                cr.delete(res, null, null)
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close()
                    } catch (e: Exception) {
                        Log.e(
                            "CameraAR-ext",
                            "fail to close outputStream to (\"$res\") because: $e"
                        )
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (e: Exception) {
                        Log.e(
                            "CameraAR-ext",
                            "fail to close inputStream to (\"${absolutePath}\") because: $e"
                        )
                    }
                }
            }
        }
    } else {
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4")
        // Before Q the existing file is registered by its absolute path and nothing is copied.
        values.put(MediaStore.Images.Media.DATA, absolutePath)
        val res = context.contentResolver.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            values,
        )
        Log.w(
            "CameraAR-ext",
            "File.addVideoToGallery(mime: \"$mime\") path: \"${absolutePath}\" result: \"$res\""
        )
    }
}

fun Activity.afterSoDownload(onComplete: () -> Unit) {
    // Anything other than true, null included, takes the download path.
    if (SoDownloader.isSoFilesDownloaded == true) {
        if (!MyApp.metricaInited) MyApp.self?.initMetrica()
        onComplete()
    } else {
        val soDownloadScreen = findViewById<View>(
            R.id.soDownloadScreen
        )
        soDownloadScreen?.visibility = View.VISIBLE
        Log.w(
            SoDownloader.TAG,
            "GlobalScope.launch(Dispatchers.IO) started... this: $this" +
                    "\nsoDownloadScreen?.visibility: ${soDownloadScreen?.visibility}"
        )
        // This job is not cancelled with the Activity, so onComplete still runs on the main thread
        // once the download returns.
        GlobalScope.launch(Dispatchers.IO) {
            SoDownloader().processDownloadingSoFiles()
            withContext(Dispatchers.Main) {
                soDownloadScreen?.visibility = View.GONE
                onComplete()
            }
        }
    }
}

/**
 * The walk includes the receiver itself, so a plain file yields a list holding just that file.
 */
fun File.allSubFiles(): List<File> = walk().filter {
    it.isFile
}.toList()

@Throws(IOException::class)
fun File.bufferedForEachLine(charset: Charset, action: (line: String) -> Boolean) {
    val reader = inputStream()
        .reader(charset)
        .buffered()
    // Reads lines until the end of the file or until action returns true
    do {
        val line = reader.readLine()
    } while (line != null && !action(line))
}

/**
 * A size configured for relativePath wins over the item's own size; e.g. config 2048 and item size
 * 1000 gives true only for 2048.
 */
@Suppress("EXPERIMENTAL_API_USAGE_FUTURE_ERROR", "EXPERIMENTAL_API_USAGE_ERROR")
fun MediaTableItem.checkSize(value: Int) =
    (value.configFileSize(relativePath) ?: size).run { value == this }

@Suppress("EXPERIMENTAL_API_USAGE_FUTURE_ERROR", "EXPERIMENTAL_API_USAGE_ERROR")
fun String.checkSocial(patternCore: String, suffix: String? = null): Boolean =
    "((https|http):\\/\\/).*$patternCore\\.${suffix ?: "[^.]{2,3}"}\\??\\/?.*"
        .run { Pattern.compile(this) }.matcher(trim()).matches()

/**
 * patternCore may be an alternation such as "fb|vk"; only the scheme before "://" is checked.
 */
@Suppress("EXPERIMENTAL_API_USAGE_FUTURE_ERROR", "EXPERIMENTAL_API_USAGE_ERROR")
fun String.checkSocialDeep(patternCore: String): Boolean =
    "(($patternCore):\\/\\/).*"
        .run { Pattern.compile(this) }.matcher(trim()).matches()

fun Activity.coloredStatusAndNavigation(statusColor: Int = 0, navColor: Int = 0)
{
    window?.apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later only translucent navigation is set, and only when navColor is
            // nonzero.
            setWindowFlag(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                navColor != 0
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWindowFlag(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                true
            )
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }
}

@Throws(IOException::class)
fun ByteArray.bin2Hex(): String =
    joinToString("") { byte ->
        byte.toInt().let { i ->
            "0123456789abcdef"[(i and 0xF0)/0x10].toString() +
                    "0123456789abcdef"[i and 0x0F]
        }
    }

// Printable ASCII bytes as characters, everything else as '.'
@Throws(IOException::class)
fun ByteArray.bin2HexRaw(): String =
    joinToString("") { byte ->
        byte.toInt().let { i ->
            ((i and 0xFF).toChar()).takeIf { it in '!'..'~' } ?: '.'
        }.toString()
    }

// XORs each byte with the byte of value at the same position, repeating value cyclically
fun ByteArray.combine(value: ByteArray) = ByteArray(size) { i ->
    value[i % value.size] xor this[i]
}

/**
 * The receiver is not read; the first effect whose file equals key wins, and null means no config
 * or no match.
 */
fun Int.configFileSize(key: String) =
    ConfigAPI.config?.effects?.firstOrNull { it.file == key }?.size

fun Int.configBGType(key: String) =
    ConfigAPI.config?.effects?.firstOrNull { it.file == key }?.bg

private const val NETWORK_CONNECT_DELAY_MIN_MS = 100L
private const val NETWORK_CONNECT_DELAY_MAX_MS = 1000L
private const val NETWORK_CONNECT_SUCCESS_CHANCE = 0.4
private const val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MIN_MS = 10L
private const val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MAX_MS = 100L
private const val NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE = 0.99
private const val EMULATE_NETWORK_DELAY = false
private const val NETWORK_FILE_BUFFER_SIZE = 100_000
private const val ORDER_DIR = "orders"
