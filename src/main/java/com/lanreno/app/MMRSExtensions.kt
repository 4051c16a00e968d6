/*
 * Shared top-level helpers for files and preferences, synchronous HTTP, QR text parsing, bitmap
 * and rectangle geometry, window and system-bar control, GL/EGL error text, and LiveSignal
 * forwarding. Most helpers that need a Context take the current activity held by MyApp and fall
 * back to MyApp.self's application context. When neither exists they return a default value or do
 * nothing. Stored orders live in filesDir/orders/idNNNNNNNNNN folders. readAllModelsOnDisc and
 * readDataFromIDDirectory parse them into IndexModel, whose meta fields feed the company-id,
 * statistics and link-restore helpers. The GET and POST helpers share one retry scheme: on
 * SocketTimeoutException they multiply the connect timeout by five and retry, and they rethrow
 * once the timeout has reached 130 s; the @JvmName functions at the end forward plain-argument
 * calls to the extension forms.
 */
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
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.lanreno.app.api.locale.LocaleAPI
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.microedition.khronos.egl.EGL10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import android.app.ActivityManager
import android.content.res.Resources
import android.net.UrlQuerySanitizer
import android.opengl.GLES20
import android.opengl.GLES30
import android.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import java.io.BufferedInputStream
import java.io.FileOutputStream
import kotlin.random.Random
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.IBinder
import android.view.inputmethod.InputMethodManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lanreno.app.api.IndexModel
import java.nio.ByteBuffer
import java.text.StringCharacterIterator
import java.util.Locale
import kotlin.math.abs
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat
import com.lanreno.app.api.ARMapItemModel
import com.google.android.gms.instantapps.InstantApps
import android.graphics.BitmapShader
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import androidx.lifecycle.Observer
import com.lanreno.app.getDeviceId as deviceIdOf
import com.lanreno.app.api.Model
import com.lanreno.app.signal.LiveSignal
import android.content.Intent
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lanreno.app.api.ButtonModelBase
import java.io.ByteArrayOutputStream
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import java.io.BufferedReader
import java.math.BigInteger
import java.security.MessageDigest
import javax.microedition.khronos.egl.EGL11
import android.content.ActivityNotFoundException
import android.net.Uri
import java.io.OutputStreamWriter
import java.net.URLConnection
import kotlin.io.readText

/**
 * Passing a null name with POP_BACK_STACK_INCLUSIVE pops every entry on the support fragment back
 * stack. popBackStack is asynchronous, so the popped fragments are still attached until the
 * manager runs its pending transactions.
 */
fun FragmentActivity.FRAGMENT_CLEAR_BACK_STACK() {
    supportFragmentManager.popBackStack(
        null,
        FragmentManager.POP_BACK_STACK_INCLUSIVE
    )
}

/**
 * getDeclaredField sees only fields declared on the receiver's runtime class, not inherited ones,
 * and throws NoSuchFieldException for any other name. Access checks are lifted before the read,
 * and primitive values come back boxed.
 */
fun <T : Any> T.accessField(fieldName: String): Any? {
    val field = javaClass.getDeclaredField(fieldName)
    field.setAccessible(true)
    return field[this]
}

/**
 * Registers a file that already exists with MediaStore by writing its absolute path into the DATA
 * column; no bytes are copied. DATE_TAKEN is set only on API 29 and later, and the Uri returned by
 * insert is not checked, so a failed insert goes unnoticed.
 */
fun File.addImageToGallery(mime: String, context: Context) {
    val values = ContentValues()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
    }
    values.put(MediaStore.Images.Media.MIME_TYPE, mime)
    values.put(MediaStore.Images.Media.DATA, absolutePath)
    context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
}

/**
 * Takes two paths by API level. From API 29 a new row under DCIM is created and the file's bytes
 * are copied into it through the content resolver. Below 29 the row only points at the file where
 * it already lives. In both branches the stored MIME type is video/mp4, and the mime argument
 * appears in the log text.
 */
fun File.addVideoToGallery(mime: String, context: Context) {
    val values = ContentValues()
    values.put(MediaStore.Video.Media.MIME_TYPE, mime)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        // Returns without inserting anything when no resolver is available.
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
        // A null Uri means the insert failed; nothing is copied, and only the log line above
        // records it.
        if (res != null) {
            var outputStream: OutputStream? = null
            var inputStream: InputStream? = null
            try {
                // When openOutputStream returns null, the copy is skipped and the inserted row is
                // left as it is.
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
                // On any copy failure the row is deleted again, so the gallery does not keep an
                // entry that points at partly written data.
                cr.delete(res, null, null)
            } finally {
                // Each stream is closed in its own try, so a failing close on the output stream
                // does not stop the input stream from being closed.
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
        // Pre-29 path: DATA holds the file's own absolute path, so the file must stay in place for
        // the gallery entry to work.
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

/**
 * Runs onComplete once SoDownloader reports the native libraries as present. If they are already
 * present, metrics are initialised at most once and onComplete runs synchronously on the caller's
 * thread. Otherwise the download screen is shown, the download runs on the IO dispatcher, and
 * onComplete runs on the main thread after the download. The metrics init happens only in the
 * already-downloaded branch.
 */
fun Activity.afterSoDownload(onComplete: () -> Unit) {
    if (SoDownloader.isSoFilesDownloaded() == true) {
        if (!MyApp.metricaInited) MyApp.self?.initMetrica()
        onComplete()
    } else {
        val soDownloadScreen = findViewById<View>(
            R.id.soDownloadScreen
        )
        // The screen view may be missing from the current layout; then both visibility changes are
        // skipped, but the download and onComplete still run.
        soDownloadScreen?.visibility = View.VISIBLE
        Log.w(
            SoDownloader.TAG,
            "GlobalScope.launch(Dispatchers.IO) started... this: $this" +
                    "\nsoDownloadScreen?.visibility: ${soDownloadScreen?.visibility}"
        )
        // GlobalScope is not tied to the activity's lifecycle, so the coroutine keeps running
        // after the activity is destroyed and still calls onComplete on the main thread.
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
 * walk() visits the receiver and everything beneath it, top-down, and the filter drops
 * directories. A receiver that is a plain file yields a list with just that file. A path that does
 * not exist yields an empty list.
 */
fun File.allSubFiles(): List<File> = walk().filter {
    it.isFile
}.toList()

/**
 * Returning true from action stops the read early, so the rest of the file is never loaded. use
 * closes the reader on every path, including when action throws. readLine strips line terminators
 * before a line is passed on.
 */
@Throws(IOException::class)
fun File.bufferedForEachLine(charset: Charset, action: (line: String) -> Boolean) {
    inputStream()
        .reader(charset)
        .buffered().use { reader ->
    // Reads lines until the end of the file or until action returns true
    do {
        // readLine returns null at end of file. The loop condition checks for null before calling
        // action, so action never receives null.
        val line = reader.readLine()
    } while (line != null && !action(line))
    }
}

/**
 * value is compared with the size from the first config effect whose file equals relativePath.
 * When no config, entry or size exists, the item's own size is used instead. Example: config lists
 * relativePath with size 500 and the item says 700; only 500 returns true.
 */
@Suppress("EXPERIMENTAL_API_USAGE_FUTURE_ERROR", "EXPERIMENTAL_API_USAGE_ERROR")
fun MediaTableItem.checkSize(value: Int) =
    (value.configFileSize(relativePath) ?: size).run { value == this }

@Suppress("EXPERIMENTAL_API_USAGE_FUTURE_ERROR", "EXPERIMENTAL_API_USAGE_ERROR")
fun String.checkSocial(patternCore: String, suffix: String? = null): Boolean =
    "((https|http):\\/\\/).*$patternCore\\.${suffix ?: "[^.]{2,3}"}\\??\\/?.*"
        .run { Pattern.compile(this) }.matcher(trim()).matches()

/**
 * Matches when the trimmed string begins with patternCore followed by ://, which is the form of an
 * app-scheme link. Because patternCore sits inside a group as regex text, a value such as a|b
 * accepts either scheme.
 */
@Suppress("EXPERIMENTAL_API_USAGE_FUTURE_ERROR", "EXPERIMENTAL_API_USAGE_ERROR")
fun String.checkSocialDeep(patternCore: String): Boolean =
    "(($patternCore):\\/\\/).*"
        .run { Pattern.compile(this) }.matcher(trim()).matches()

/**
 * On Lollipop and later, translucent navigation is switched on for a non-zero navColor and cleared
 * for zero. On KitKat, status and navigation are both made translucent, and content is laid out
 * under them with stable insets. The colour values themselves are not written to the window here.
 */
fun Activity.coloredStatusAndNavigation(statusColor: Int = 0, navColor: Int = 0)
{
    window?.apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

/**
 * Each byte becomes two lowercase hex digits. toInt() sign-extends negative bytes, but masking
 * with 0xF0 and 0x0F keeps only the low byte's two nibbles, so -1 gives ff and 26 gives 1a. An
 * empty array gives an empty string.
 */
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
 * Finds the first effect in ConfigAPI.config whose file equals key and returns its size. The
 * result is null when the config, its effects list or a matching entry is absent. Only key selects
 * the entry, and the first match wins when several entries share a file name.
 */
fun Int.configFileSize(key: String) =
    ConfigAPI.config?.effects?.firstOrNull { it.file == key }?.size

/**
 * Same lookup as configFileSize, but returns the matched entry's bg field.
 */
fun Int.configBGType(key: String) =
    ConfigAPI.config?.effects?.firstOrNull { it.file == key }?.bg

/**
 * Constants for the simulated network in getRequestExpectedFile. They take effect only while
 * EMULATE_NETWORK_DELAY is true, and the delays are drawn from [min, max) in milliseconds.
 */
private const val NETWORK_CONNECT_DELAY_MIN_MS = 100L
private const val NETWORK_CONNECT_DELAY_MAX_MS = 1000L
/**
 * A uniform draw in [0, 1) at or below 0.4 counts as a successful connect, so about six emulated
 * connects in ten throw.
 */
private const val NETWORK_CONNECT_SUCCESS_CHANCE = 0.4
private const val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MIN_MS = 10L
private const val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MAX_MS = 100L
/**
 * Chance per chunk during emulation. At 0.99, a download of 100 chunks fails somewhere with
 * probability 1 − 0.99^100, about 63%.
 */
private const val NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE = 0.99
/**
 * With false, both emulation branches are skipped and the copy buffer is 65535 bytes.
 */
private const val EMULATE_NETWORK_DELAY = false
/**
 * Buffer size for the read loop, used only while emulation is on.
 */
private const val NETWORK_FILE_BUFFER_SIZE = 100_000
/**
 * Folder under filesDir that holds one subfolder per order id; see getIDDirectoryURL and
 * readAllModelsOnDisc.
 */
const val ORDER_DIR = "orders"

/** Konfiguruje ikonę katalogu na podstawie zapisanych flag stron katalogu i kamery. */
fun Activity.configureCatalogIcon() {
    val filterPageVisible = KEY_PAGE_CATALOG.loadBoolVar(false)
    val cameraPageVisible = KEY_PAGE_CAMERA.loadBoolVar(false)
    // With the camera page flag stored as true, the icon is drawn white and in its
    // dark-mode-ignoring form. This overload never shows the badge.
    configureCatalogIcon(
        badged = false,
        selected = filterPageVisible,
        whited = cameraPageVisible,
        ignoreDrakMode = cameraPageVisible
    )
}

/** Renderuje View do przezroczystej bitmapy ARGB_8888 w rozmiarze zmierzonym bez ograniczeń (UNSPECIFIED). */
fun View.convertToBitmap(): Bitmap {
    val measureSpec = View.MeasureSpec.makeMeasureSpec(
        View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
    )
    measure(measureSpec, measureSpec)
    // layout gives the view bounds equal to its measured size, at 0,0, before drawing. Without it,
    // a view that was never laid out would draw with empty bounds.
    layout(0, 0, measuredWidth, measuredHeight)
    // createBitmap throws IllegalArgumentException when the measured width or height is zero, for
    // example for a view with no content.
    val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.TRANSPARENT)
    this.draw(Canvas(bitmap))
    return bitmap
}

/**
 * Blank strings come back unchanged. Anything else gets a mailto: prefix unless it already starts
 * with one; the check is case-sensitive, so a value starting with MAILTO: in capitals is prefixed
 * again.
 */
fun String.convertToEmailLink() = if (isBlank()) this else {
    if (!startsWith("mailto:", false)) "mailto:" + this else this
}

fun String.convertToHtmlLink() = if (isBlank()) this else {
    if (!startsWith("http://", false)
        && !startsWith("https://", false)
    ) "http://" + this else this
}

/**
 * Keeps only + and digits after the tel: prefix. Example: +1 (555) 010-0199 becomes
 * tel:+15550100199. A non-blank string with no digits gives just tel:.
 */
fun String.convertToPhoneLink() = if (isBlank()) this else {
    "tel:" + this.filter { "+0123456789".indexOf(it) != -1 }
}

/** Zlicza nienakładające się wystąpienia [pattern] w stringu. */
fun String.countMatches(pattern: String): Int {
    var count = 0
    var from = 0
    while (true) {
        // The search resumes after the end of each hit, so overlapping hits are not counted.
        // Example: counting aa in aaaa gives 2, and in aaa gives 1.
        val index = indexOf(pattern, from)
        if (index == -1) return count
        count++
        from = index + pattern.length
    }
}

/** Ogranicza wartość górą i dołem w przedziale [a; b]. Gdy a >= b zwraca a. */
fun Int.crop(a: Int, b: Int): Int = if (a >= b) a else max(a, min(this, b))

/** Dekoduje wiadomość zakodowaną metodą AES256-CBC-PKCS7. */
@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
/**
 * Expects two parts separated by a space. The first part goes to generateRandomKeyIV256, which
 * turns it into the key and IV. The second part is hex ciphertext read by hex2Bin. A string
 * without a space makes key256[1] throw IndexOutOfBoundsException, which is not among the declared
 * exceptions.
 */
fun String.decryptAES256(): String {
    if (toString().isEmpty()) {
        return "" // stringy puste bronimy przed crashem.
    }
    val key256 = this.split(" ")
    val aeskeyIVList = key256[0].generateRandomKeyIV256()
    val aesKey = aeskeyIVList[0]
    val aesIV = aeskeyIVList[1]
    val encryptedData = key256[1].hex2Bin()
    val skey = SecretKeySpec(aesKey, "AES")
    val iv = IvParameterSpec(aesIV)

    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    // doFinal throws BadPaddingException when the key, IV and data do not belong together, for
    // example when the first token does not match the one used to encrypt.
    cipher.init(Cipher.DECRYPT_MODE, skey, iv)
    // String(bytes) decodes with the platform default charset, which is UTF-8 on Android.
    return String(cipher.doFinal(encryptedData))
}

/** Usuwa katalog o wskazanym id razem z jego plikami.
 *  Zwraca wynik usuwania; przy wyjątku false.
 *  Gdy [silent] jest ustawione, nie pokazuje komunikatu o błędzie. */
fun Context.deleteID(id: Int, silent: Boolean = false): Boolean {
    val directory = this.getIDDirectoryURL(id)
    return try {
        // deleteRecursively returns false when some entry cannot be removed, and true for a folder
        // that does not exist. Only a thrown exception, such as a SecurityException, reaches the
        // alert below.
        File(directory).deleteRecursively()
    } catch (e: Exception) {
        if (!silent) {
            val controller = AlertController(this)
            // Localized text from LocaleAPI is preferred; the bundled string resource is the
            // fallback.
            val message = LocaleAPI.value("delete_directory_error")
                ?: controller.context.getString(R.string.delete_directory_error)
            controller.displayAlert(
                R.string.delete_directory_error,
                message,
                e.localizedMessage,
                true,
                null,
                10.0
            )
        }
        false
    }
}

/** Zwraca nazwę pliku w którym jest zapisany efekt. */
fun String.effectRelativePath() = toHashedFileName()

/** Odczytuje błędy poleceniem eglGetError i wypisuje je w Logcat z tagiem [this].
 *  Zwraca ostatni odczytany błąd lub [EGL10.EGL_SUCCESS], gdy nie było błędu.
 *  UWAGA: czyści poprzednie błędy. */
fun String.eglPrintError(egl: EGL10, prefix: String = ""): Int {
    var what = egl.eglGetError()
    var lastWhat: Int = what
    val space = if (prefix.isEmpty()) "" else " "
    // Each eglGetError call returns the current error and resets it, so the loop ends at the first
    // EGL_SUCCESS. lastWhat then holds the last non-success code, or EGL_SUCCESS when the first
    // read was clean.
    while (what != EGL10.EGL_SUCCESS) {
        Log.w(
            this,
            "$prefix$space" + "EGL_ERROR: " + what.eglErrorLabel()
        )
        lastWhat = what
        what = egl.eglGetError()
    }
    return lastWhat
}

//// ***** BASIC FILE OPERATIONS *****

/**
 * Poniższe funkcje opakowują operacje na plikach w pamięci wewnętrznej aplikacji (filesDir).
 * Gdy nie podano kontekstu, używana jest bieżąca aktywność.
 */

fun String.ffile(context: Context? = null): File? {
    // The context argument wins, then the current activity; null when neither exists. The name is
    // always joined under filesDir, and java.io.File keeps even a name starting with / inside that
    // folder.
    val ctx = context ?: MyApp.currentActivity?.get() ?: return null
    return File(ctx.filesDir, this)
}

/**
 * canonicalPath resolves .. segments and symbolic links, and can throw IOException.
 */
fun String.ffullpath(context: Context? = null) =
    ffile(context)?.canonicalPath

/**
 * Unlike the other f* helpers, a name starting with / is taken as an absolute path and is not
 * joined to filesDir. Returns false for a missing target, a missing context or any exception.
 * Otherwise it returns the deleteRecursively result, which is false when some entry remained.
 */
fun String.fdel(context: Context? = null): Boolean {
    val ctx = context ?: MyApp.currentActivity?.get() ?: return false
    val file = if (startsWith("/")) {
        File(this)
    } else {
        File(ctx.filesDir, this)
    }
    return try {
        if (!file.exists()) false else file.deleteRecursively()
    } catch (e: Exception) {
        Log.e("fdel", "\"$this\".fdel() error details: $e")
        false
    }
}

/**
 * False when no context is available, as well as when the file is absent.
 */
fun String.fexist(context: Context? = null) = ffile(context)?.exists()
    ?: false

/**
 * Creates missing parent folders, then replaces the whole file. Without a context nothing is
 * written and nothing is reported. writeText can throw IOException to the caller.
 */
@Throws(IOException::class)
fun String.fwrite(
    text: String,
    charset: Charset = Charsets.UTF_8,
    context: Context? = null
) {
    ffile(context)?.also {
        it.parentFile?.mkdirs()
        it.writeText(text, charset)
    }
}

fun String.fappend(
    content: String,
    charset: Charset = Charsets.UTF_8,
    context: Context? = null
) {
    ffile(context)?.also {
        it.parentFile?.mkdirs()
        it.appendText(content, charset)
    }
}

/** Zwraca listę wszystkich plików pod wskazaną ścieżką w pamięci wewnętrznej. */
fun String.flist(context: Context? = null): List<File> {
    val ctx = context ?: MyApp.currentActivity?.get() ?: return emptyList()
    // Files inside nested folders are included; the folders themselves are not listed.
    return File(ctx.filesDir, this).allSubFiles()
}

/**
 * Czyta plik z pamięci wewnętrznej. Jeżeli parametr [throwEx] jest:
 * <br>- ustawiony to powoduje błąd, gdy operacja zakończy się niepowodzeniem.
 * <br>- nieustawiony to zwraca [defaultValue].
 * @param defaultValue domyślna wartość zwracana, gdy operacja zakończy się niepowodzeniem.
 * Zawsze zwraca [defaultValue], gdy nie istnieje obiekt Context.
 */
fun String.fread(
    defaultValue: String? = null,
    charset: Charset = Charsets.UTF_8,
    throwEx: Boolean = false,
    context: Context? = null
): String? {
    val ctx = context ?: MyApp.currentActivity?.get() ?: return defaultValue
    val file = File(ctx.filesDir, this)
    // With throwEx set, FileNotFoundException and read errors reach the caller. Without it, any
    // exception yields defaultValue.
    return if (throwEx) {
        file.readText(charset)
    } else {
        try {
            file.readText(charset)
        } catch (e: Exception) {
            defaultValue
        }
    }
}

/** Wyprowadza z ciągu klucz AES-256 i wektor IV. */
fun String.generateRandomKeyIV256(): ArrayList<ByteArray> {
    // The result is fixed by the input; nothing is random. The key is 32 bytes taken from two hex
    // MD5 digests joined together: the MD5 of the hash, then the MD5 of that. The IV is the 16
    // bytes of the MD5 of the string written twice. Equal inputs always give the same pair.
    val hash = this.md5()
    return arrayListOf(
        (hash.md5() + hash.md5().md5()).hex2Bin(),
        (this + this).md5().hex2Bin()
    )
}

/** Zwraca plik activations.json leżący obok katalogu o id 0. */
fun Context.getActivationsFile(): File {
    // getIDDirectoryURL(0) gives the canonical path of filesDir/orders/id0000000000, so the result
    // is activations.json in the orders folder beside it.
    val file = File(getIDDirectoryURL(0))
    val parent = file.parent ?: return file
    return File(parent, "activations.json")
}

/**
 * Przycina prostokąt do wskazanej proporcji szerokości do wysokości ([width] do [height]).
 * Powstały prostokąt pozostaje wewnątrz prostokąta bazowego aplikując przesunięcie proporcjonalne do [alignX] w osi X i [alignY] w osi Y.
 */
fun Rect.fit(width: Int, height: Int, alignX: Float = 0.5f, alignY: Float = 0.5f): Rect {
    val dx = width.toFloat()
    val dy = height.toFloat()
    // A target wider than the rect keeps the full width and shrinks the height; otherwise the full
    // height is kept and the width shrinks. In this branch w is the new height. Example:
    // 0,0,100,100 fitted to 16:9 with alignY 0.5 gives w = 56.25, top = round(21.875) = 22, bottom
    // = round(78.125) = 78.
    return if (dx / dy > this.width().toFloat() / this.height().toFloat()) {
        val w = (this.width().toFloat() / dx) * dy
        Rect(
            left,
            ((this.height() - w) * alignY + top).roundToInt(),
            right,
            ((this.height() - w) * alignY + top + w).roundToInt()
        )
    } else {
        // Here w is the new width. Example: 0,0,160,90 fitted to 1:1 with alignX 0.5 gives w = 90,
        // left = round(35) = 35, right = round(125) = 125.
        val w = (this.height().toFloat() / dy) * dx
        Rect(
            ((this.width() - w) * alignX + left).roundToInt(),
            top,
            ((this.width() - w) * alignX + left + w).roundToInt(),
            bottom
        )
    }
}

/** Identyczna do [fit], ale zmienia prostokąt na miejscu wywołania. Nie zwraca wyniku. */
fun Rect.fitInPlace(width: Int, height: Int, alignX: Float = 0.5f, alignY: Float = 0.5f) {
    val dx = width.toFloat()
    val dy = height.toFloat()
    if (dx / dy > this.width().toFloat() / this.height().toFloat()) {
        val w = (this.width().toFloat() / dx) * dy
        // Both new edges are computed before either is assigned, because width() and height() read
        // the edges that are about to change.
        val newTop = ((this.height() - w) * alignY + top).roundToInt()
        val newBottom = ((this.height() - w) * alignY + top + w).roundToInt()
        top = newTop
        bottom = newBottom
    } else {
        val w = (this.height().toFloat() / dy) * dx
        val newLeft = ((this.width() - w) * alignX + left).roundToInt()
        val newRight = ((this.width() - w) * alignX + left + w).roundToInt()
        left = newLeft
        right = newRight
    }
}

fun Activity.getAllCompanyIds(): List<String> {
	// One entry per model parsed from disk, in folder listing order, with duplicates kept;
	// companyId is converted to text with toString.
	return this.readAllModelsOnDisc().map { model -> model.meta.companyId.toString() }
}

fun Context.getAllFiles(): List<File> {
	// Every regular file under filesDir, at any depth.
	return File(this.getRootDir()).allSubFiles()
}
/**
 * Returns the cloud query parameter as an Int, or 0 when it is missing or empty. A non-numeric
 * value makes toInt throw NumberFormatException, which readAllModelsOnDisc catches. Example:
 * cloud=3&qr=x gives 3.
 */
fun String.getCloudPartOfQR(): Int {
	// A bare query string is turned into a parseable URL first
	val url = this.let {
		if (it.contains("://")) {
			it
		} else {
			"https://dummy.com/?$it"
		}
	}
	val sanitized = UrlQuerySanitizer()
	// UrlQuerySanitizer ignores parameters that have no registered sanitizer unless this is set.
	// Without it, cloud would always read as empty.
	sanitized.allowUnregisteredParamaters = true
	sanitized.parseUrl(url)
	val value = sanitized.getValue("cloud").orEmpty()
	return if (value.isEmpty()) 0 else value.toInt()
}

fun Activity.getCompanyID(): String {
	val uniqueIds: MutableList<String> = this.getAllCompanyIds().distinct().toMutableList()
	// distinct keeps first occurrences in listing order, so the result is the id whose first
	// appearance comes latest. An empty string means no model was found on disk.
	return if (uniqueIds.size > 0) uniqueIds[uniqueIds.size - 1] else ""
}


/**
 * Built once and then kept in default preferences under deviceId. The format is the manufacturer
 * and model in braces, then the version and build from getVersionAndBuildNumber, then the time of
 * first creation in brackets. A missing value or the stored text 0 triggers generation, and commit
 * writes it to disk before the method returns.
 */
fun Context.getDeviceId():String{
	val deviceId = PreferenceManager.getDefaultSharedPreferences(this).let {
			val deviceIdValue = "deviceId"
			val storedId = it.getString(deviceIdValue, "0") ?: "0"
			if (storedId == "0") {
				val lastRun = Date().getFormattedForDeviceId()

				val deviceIdStr =
					"{${Build.MANUFACTURER}${Build.MODEL}}_[${this@getDeviceId.getVersionAndBuildNumber()}]_[$lastRun]"

				it
					.edit()
					.putString(deviceIdValue, deviceIdStr)
					.commit()
				deviceIdStr
			} else {
				storedId
			}
		}
	return deviceId
}


fun Int.getDp(): Int {
	// Pixels to dp using the system display density, with the fraction truncated. Example: 300 px
	// at density 2.75 gives 109.
	return (this / Resources.getSystem().displayMetrics.density).toInt()
}



fun Date.getFormattedForDeviceId():String{
	// SimpleDateFormat uses the default locale and time zone, so both follow the device settings
	// at the time of the call.
	val formatter = SimpleDateFormat("yyyy.MM.dd-HH:mm:ss")
	return formatter.format(this)
}
fun Context.getIDDirectoryURL(idInt: Int):String{
	// Zero-pads the id to ten digits: 42 gives the canonical path of filesDir/orders/id0000000042.
	// A negative id keeps its sign inside the width, so -5 gives id-000000005.
	return File(filesDir, "${ORDER_DIR}/id${String.format("%010d", idInt)}").canonicalPath
}
fun String.getIdFromQR()
		: String {
	// Removes every id substring, keeps the text after the last slash, then keeps the text before
	// the first underscore. Example: 12/ab/id0042_f3e gives 0042. The result stays text, so
	// leading zeros survive.
	var idPartOfQR = this
	if (idPartOfQR.contains("id")) {
		idPartOfQR = idPartOfQR.replace("id", "")
	}
	if (idPartOfQR.contains("/")) {
		val scanList = idPartOfQR.split("/")
		idPartOfQR = scanList.last()
	}
	if (idPartOfQR.contains("_")) {
		val scanList = idPartOfQR.split("_")
		idPartOfQR = scanList.first()
	}
	return idPartOfQR
}
fun String.getIntPartOfQR(): Int {
	// Same three steps as getIdFromQR, then an Int parse that returns -1 when the remainder is not
	// a number. A folder name like id0000000042 gives 42, which is how readAllModelsOnDisc accepts
	// order folders.
	var idPartOfQR = this
	if (idPartOfQR.contains("id")) {
		idPartOfQR = idPartOfQR.replace("id", "")
	}
	if (idPartOfQR.contains("/")) {
		val scanList = idPartOfQR.split("/")
		idPartOfQR = scanList.last()
	}
	if (idPartOfQR.contains("_")) {
		val scanList = idPartOfQR.split("_")
		idPartOfQR = scanList.first()
	}
	return try {
		idPartOfQR.toInt()
	} catch (ex: Exception) {
		-1
	}
}
fun getMemoryInfo():String {
	// Heap figures come from the Java runtime, native figures from ActivityManager, all in MiB,
	// and both percentages are truncated. Example: 64 MiB allocated of a 256 MiB maximum reports
	// 25 %. Without an activity manager, MemoryInfo stays zero; the native ratio is then 0/0, and
	// NaN.toInt() gives 0.
	val runtime = Runtime.getRuntime()
	val allocatedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
	val maxMemory = runtime.maxMemory() / (1024 * 1024)
	val heapMemory = ((allocatedMemory.toDouble() * 100.0) / maxMemory.toDouble()).toInt()
	val activityManager = MyApp.self?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
	val memoryInfo = ActivityManager.MemoryInfo()

	activityManager?.getMemoryInfo(memoryInfo)
	val totalMemory = memoryInfo.totalMem / (1024 * 1024)
	val usedMemory =  totalMemory - (memoryInfo.availMem / (1024 * 1024))

	val nativeMemory = (usedMemory.toDouble() / totalMemory.toDouble() * 100.0).toInt()
	return "Memory(heap): $heapMemory % (" +
			"$allocatedMemory / $maxMemory Mb), " +
			"Memory(native): $nativeMemory % ($usedMemory / $totalMemory Mb)"
}
fun Long.getNanoTimeToReadableSec(): String{
	// Splits nanoseconds into whole seconds and zero-padded milliseconds, dropping finer digits.
	// Example: 1234567890 gives 1.234 sec.
	return "${this / (1000 * 1000 * 1000)}.${((this / (1000 * 1000)) % 1000).toString().padStart(3, '0')} sec"
}

fun Context.getNavigationBarHeight(): Int {
	val resources: Resources = this.resources
	// Reads the framework dimen by name and returns 0 when it does not exist. The value is the
	// configured bar size, whether or not a bar is visible.
	val resourceId =
		resources.getIdentifier("navigation_bar_height", "dimen", "android")
	return if (resourceId > 0) {
		resources.getDimensionPixelSize(resourceId)
	} else 0
}

fun Activity.getNewCompanyIds(oldIds: List<String>): Set<String> {
	// Ids on disk that are not in oldIds, as a set, so repeated ids count once.
	return this.getAllCompanyIds().subtract(oldIds)
}

fun String.getNewVideoFile(sufix: String = "_",
						   dateTimePattern: String? = "yyyyMMddHHmmss",
						   extension: String = ".mp4"): File {
	// The file name is the receiver, then sufix, then the current time in dateTimePattern (nothing
	// when the pattern is null), then extension. It is placed in the folder from
	// getVideoFilesDirectory, and the file itself is not created. If that folder comes back as an
	// empty string, java.io.File resolves the name against the root folder.
	return File("".getVideoFilesDirectory(),
		"${this@getNewVideoFile}$sufix${
			if (dateTimePattern == null) "" else SimpleDateFormat(dateTimePattern).format(
				Date()
			)
		}$extension")
}
fun String.getNewVideoFileStr(sufix: String = "_", dateTimePattern: String? = "yyyyMMddHHmmss", extension: String = ".mp4"): String {
	// Same name as getNewVideoFile, returned as a canonical path.
	return this@getNewVideoFileStr.getNewVideoFile(sufix, dateTimePattern, extension).canonicalPath
}

fun Int.getPx(): Int {
	// dp to pixels using the system density, truncated. Example: 10 dp at density 2.75 gives 27.
	return (this * Resources.getSystem().displayMetrics.density).toInt()
}

fun Int.getReadableFrameBufferStatus()
		: String {
	// Turns a glCheckFramebufferStatus result into log text. 36059 and 36060 are matched as
	// literal values with the labels shown.
	when (this) {
		GLES30.GL_FRAMEBUFFER_UNDEFINED -> return "--FrameBufferStatus[$this]-- ERROR (UNDEFINED)"
		GLES20.GL_FRAMEBUFFER_COMPLETE -> return "--FrameBufferStatus[$this]-- OK (COMPLETE)"
		GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> return "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_ATTACHMENT)"
		GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> return "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_MISSING_ATTACHMENT)"
		GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS -> return "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_DIMENSIONS)"
		36059 -> return "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_DRAW_BUFFER)"
		36060 -> return "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_READ_BUFFER)"
		GLES20.GL_FRAMEBUFFER_UNSUPPORTED -> return "--FrameBufferStatus[$this]-- ERROR (UNSUPPORTED)"
		GLES30.GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE -> return "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_MULTISAMPLE)"
		else -> return "--FrameBufferStatus[$this]-- UNKNOWN"
	}
}


// Retries on connect timeout, raising the timeout fivefold each time until it passes 130 s
@Throws(
	IOException::class,
	InvalidAlgorithmParameterException::class,
	InvalidKeyException::class,
	NoSuchAlgorithmException::class,
	BadPaddingException::class,
	IllegalBlockSizeException::class,
	NoSuchPaddingException::class
)
/**
 * The response body goes through decryptAES256 before JSON decoding, so the server must send the
 * two-part encrypted form. Only SocketTimeoutException retries; other IO, HTTP and decryption
 * errors propagate at once. The attempts use 1, 5, 25, 125 and 625 s connect timeouts, and a
 * timeout at 625 s is rethrown. Only connectTimeout is raised between attempts.
 */
fun <T> String.getRequestExpectedEncryptedObject(
	type: DeserializationStrategy<T>,
	headers: MutableList<Pair<String,String>>? = null
): T {
	Log.w("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $this")
	var timeOut = 1000
	var running = true
	var result: T? = null

	while (running) {
		try {
			val connection = (URL(this).openConnection() as HttpURLConnection).apply {
				headers?.forEach {
					this.addRequestProperty(it.first, it.second)
				}
				this.useCaches = false
				this.connectTimeout = timeOut
			}
			// For HTTP error statuses, reading inputStream throws IOException, so such responses
			// never reach the log or decoding below.
			val readText = connection.inputStream.bufferedReader().readText().decryptAES256()

			Log.w("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $this STATUS: ${connection.responseCode},\n" +
					"HEADERS: ${connection.headerFields}\n" +
					"DATA: $readText")
			connection.disconnect()
			// ignoreUnknownKeys lets the server send fields the target type does not declare.
			result = Json { ignoreUnknownKeys = true }.decodeFromString(type, readText)
			running = false
		} catch (ex: SocketTimeoutException) {
			if (timeOut < 130 * 1000 ) {
				val previousTimeOut = timeOut
				timeOut *= 5
				Log.e("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $this " +
						"SocketTimeoutException($previousTimeOut) " +
						"trying more timeout ($timeOut ms)")
			} else {
				throw ex
			}

		}
	}

	// result is assigned on the only path that leaves the loop without throwing, so the cast sees
	// the decoded value.
	@Suppress("UNCHECKED_CAST")
	return result as T
}

/**
 * Streams a GET response into savedTo and reports the status and headers, cumulative progress and
 * the final byte count. With onError set, any failure is passed to it as text and the method
 * returns without calling onSuccess. Without onError the exception propagates. savedTo is created
 * or truncated before reading, so bytes written before a failure stay in it.
 */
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

        // When enabled, sleeps 100 to 999 ms and throws with probability 0.6 before the status is
        // read.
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
        // Reading responseCode performs the request. Error statuses are not rejected here, but
        // reading inputStream later throws for them and ends in the catch.
        onResponse?.invoke(urlConnection.responseCode, urlConnection.headerFields)
        // The total passed to onProgress is at least 1. An unknown length (-1) becomes 1, so read
        // can exceed size in progress reports.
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
                // Wraps the stream only when it is not already buffered, using the same size as
                // the copy buffer.
                if (it is BufferedInputStream) it else BufferedInputStream(it, fileReadBufferSize)
            }
            input.use {
                while (true) {
                    val count = it.read(data)
                    // read returns -1 only at end of stream; any other count is written and added
                    // to the running total.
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
        // Without an error handler the original exception is rethrown, and the finally block still
        // disconnects.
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
    // Plain JSON GET with the same timeout scheme as the encrypted variant: 1, 5, 25, 125 and 625
    // s, after which a timeout is rethrown. Being inline and reified, the body is copied into
    // every call site.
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
            // The body is read as UTF-8. HTTP error statuses throw IOException from inputStream
            // and are not retried.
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

    // response is non-null here, because the loop ends without throwing only after a read has
    // succeeded.
    return Json {
        ignoreUnknownKeys = true
    }.decodeFromString(type, response!!)
}

@Throws(Exception::class)
fun String.getRequestExpectedText(connectTimeout: Int = 1000): String {
    // Unlike the other GET helpers, status codes are checked before the body is read. 5xx and 4xx
    // throw an Exception whose message holds the code, the reason and the error body; 3xx is only
    // logged. connectTimeout is the first timeout and grows fivefold per timeout. Example:
    // starting at 30000 ms, the second attempt uses 150000 ms, and a timeout then is rethrown.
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
            // Reading responseCode performs the request, so a connect timeout surfaces here and is
            // caught below.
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
            // The 5xx check runs first, so this branch sees only codes 400 to 499.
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
            // HttpURLConnection follows same-protocol redirects by default, so a 3xx seen here is
            // one it did not follow.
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
    // Returns the empty string when no context is available; otherwise the same canonical filesDir
    // path as getRootDir.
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
    // canonicalPath can throw IOException.
    return filesDir.canonicalPath
}

fun String.getSign() : String
{
    // Builds id followed by the receiver with every id removed, then picks three hex characters
    // from its MD5. The start index is the string's byte sum mod 32, and the next two indices wrap
    // at 32. Example: for 42 the string is id42, with byte sum 105+100+52+50 = 307; 307 mod 32 =
    // 19, so characters 19, 20 and 21 of its MD5 are used.
    val dataString = "id".plus(this.replace("id", ""))
    var ascii = 0
    dataString.toByteArray().forEach { b ->
        ascii += b.toInt()
    }
    return "${dataString.md5()[(ascii.rem(32) + 0).rem(32)]}${dataString.md5()[(ascii.rem(32) + 1).rem(32)]}${dataString.md5()[(ascii.rem(32) + 2).rem(32)]}"
}

fun IndexModel.getStatParamsMarker(arMapIndex:Int) : MutableMap<String, Any> {
  // Analytics parameters for one marker. id and cloud are parsed again from meta. mediaType comes
  // from the table entry named by the marker's first mediaContent value, and markerNumber is
  // 1-based. arMap must be non-null and contain arMapIndex, or the !! and the indexing throw.
  // totalSize is 0 in this map.
  val idPart = meta.id.getIntPartOfQR()
  // Writing meta.cloud as cloud=… lets getCloudPartOfQR reuse its query parsing; a non-numeric
  // cloud throws NumberFormatException here.
  val urlPart = "cloud=${meta.cloud}".getCloudPartOfQR()
  val mediaItem = mediaTable?.get(arMap!![arMapIndex].mediaContent[0].toInt())
  return mutableMapOf(
    "cloud" to urlPart,
    "id" to idPart,
    "companyId" to (meta.companyId),
    "category" to (meta.category),
    "hash" to (this.hash),
    "totalMarkers" to (arMap?.size ?: 0),
    "totalSize" to 0,
    "mediaType" to (mediaItem?.type ?: 0),
    "markerNumber" to arMapIndex + 1,
    "device" to Build.MODEL
  )
}

fun IndexModel.getStatParamsQR(text:String? = null, session: QRActivatorSession? = null) : Map<String, Any> {
  // Summary for a whole model: totalSize is the sum of all media sizes, and mediaTypes is the
  // sorted list of distinct types. When text is given, its cloud parameter replaces meta.cloud.
  // Example: sizes 10, 20 and 5 with types 2, 1 and 2 give totalSize 35 and mediaTypes [1, 2].
  val idPart = meta.id.getIntPartOfQR()
  val urlPart = (text ?: "cloud=${meta.cloud}").getCloudPartOfQR()
  val isDemo = session?.isDemo ?: false
  val mediaTypes = mutableListOf<Int>()
  // The fold collects the distinct types while it sums, so the table is walked once; with no
  // table, totalSize is 0 and mediaTypes stays empty.
  val totalSize = mediaTable?.fold(0) { sum, item ->
    if (!mediaTypes.contains(item.type)) {
      mediaTypes.add(item.type)
    }
    sum + item.size
  } ?: 0
  mediaTypes.sort()

  return mapOf(
    "cloud" to urlPart,
    "id" to idPart,
    "companyId" to (meta.companyId),
    "category" to (meta.category),
    "hash" to (hash),
    "totalMarkers" to (arMap?.size ?: 0),
    "totalSize" to totalSize,
    "mediaTypes" to mediaTypes,
    "device" to Build.MODEL,
    "isDemo" to isDemo
  )
}

fun Context.getStatusBarHeight(): Int {
  // Same framework dimen lookup as getNavigationBarHeight; 0 when the resource does not exist.
  val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
  return if (resourceId > 0) {
    this.resources.getDimensionPixelSize(resourceId)
  } else {
    0
  }
}

/**
 * A copy of the table as a List, or an empty list when there is no table.
 */
fun IndexModel.getTable() = mediaTable?.toList() ?: emptyList()

fun String.getUsefullPartOfQR() : String {
  // Keeps the text after the last =, splits it on / and drops empty segments, then joins with /.
  // Example: cloud=1&qr=12/ab/id0042_f3e gives 12/ab/id0042_f3e. Leading, trailing and doubled
  // slashes disappear.
  val preHost = if (contains("=")) split("=").last() else this
  val parts = preHost.split("/")
  val uqrParts = parts.filter { it != "" }
  parts.dropLast(3)
  return uqrParts.joinToString("/")
}

fun Context.getVersionAndBuildNumber(): String {
  try {
    // Formats as v followed by versionName, then b followed by versionCode, for example v1.2b34.
    // Returns an empty string when the package info cannot be found.
    with(packageManager.getPackageInfo(packageName, 0)) {
      return "v$versionName" + "b${versionCode}"
    }
  } catch (e: PackageManager.NameNotFoundException) {}

  return ""
}

fun String.getVideoFilesDirectory(): String {
  // When a context exists, filesDir/video is always created, but it is returned only on API 29 and
  // later. Below 29 an instant app gets filesDir, and any other app gets the public DCIM folder.
  // Returns an empty string without a context.
  val videoFilesDir = "".getVideoFilesTmpDir() ?: return ""
  videoFilesDir.mkdirs()
  return if (Build.VERSION.SDK_INT >= 29) {
    videoFilesDir.toString()
  } else {
    val ctx = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return ""
    if (ctx.isInstantApp()) {
      ctx.filesDir.toString()
    } else {
      val docsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
      docsDir.toString()
    }
  }
}

fun String.getVideoFilesTmpDir(): File? {
  // Returns filesDir/video, or null without a context; the folder is not created here.
  val ctx = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return null
  return File(ctx.filesDir, "video")
}

/**
 * Log all gl errors up the stack.
 */
fun String.glPrintError(TAG: String, prefix: String = ""): Int {
  // Each glGetError call returns one pending error flag and 0 once none remain, so the loop drains
  // every flag of the current thread's GL context. The receiver text is written first in each log
  // line, then prefix. The return value is the last flag read, or 0 when there were none.
  var error = 0
  var lastError = 0
  while ({ error = GLES20.glGetError(); error }() != 0) {
    Log.w(TAG, "$this$prefix${if (prefix.isEmpty()) "" else " "}GL_ERROR: ${error.glErrorLabel()}")
    lastError = error
  }
  return lastError
}

fun String.hex2Bin(): ByteArray {
  // Takes two characters per byte and ignores an odd trailing character; a pair that is not hex
  // throws NumberFormatException. Values above 7f wrap to negative bytes, for example ff gives -1.
  val len = length / 2
  val bts = ByteArray(len) { "${this[it * 2]}${this[it * 2 + 1]}".toInt(16).toByte() }
  return bts
}

@ExperimentalUnsignedTypes
fun ByteBuffer.hexDump(offset: Int = 0, length: Int = 16, wordLength: Int = 4, rowLength: Int = 16): String {
  if (position() >= limit() ) return "position ${position()} >= ${limit()}"
  return (0 until min(length, limit())).map { i ->
    try {
      // Example with the defaults: 20 bytes print 16 on the first line in four groups of 4, and
      // the last 4 on a second line.
      val separator = if (i % rowLength == 0 && i != 0) "\n" else if (i % wordLength == 0 && i != 0) " " else ""
      val num = get(i + offset).toUByte().toString(16).uppercase().padStart(2, '0')
      "${separator}${num}"
    } catch (e: Exception) {
      return e.message.toString()
    }
  }.joinToString(separator = "")
}

/**
 * Does nothing when no view has focus. Otherwise it clears focus and asks the input method to hide
 * the keyboard for the window that view belongs to.
 */
fun Activity.hideKeyboard() {
  val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
  val inputMethodManager = imm as? InputMethodManager
  val currentlyFocusedView = currentFocus
  if (currentlyFocusedView != null) {
    val token: IBinder? = currentlyFocusedView.windowToken
    currentlyFocusedView.clearFocus()
    inputMethodManager?.hideSoftInputFromWindow(token, 0)
  }
}

/**
 * Lays the window out without limits, edge to edge, and hides the status and navigation bars. A
 * swipe shows the bars for a short time, then they hide again. showSystemUI reverses these steps.
 */
fun Activity.hideSystemUI() {
  with(window) {
    addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    decorView.requestLayout()
    WindowCompat.setDecorFitsSystemWindows(this, false)
    WindowInsetsControllerCompat(this, decorView).let { controller ->
      controller.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      controller.hide(WindowInsetsCompat.Type.systemBars())
    }
  }
}

fun String.httpFix() = if (isEmpty() || isUrl()) this else "http://$this"

fun String.httpsFix() = if (isEmpty() || isUrl()) this else "https://$this"

fun Long.humanReadableByteCount(): String {
  // SI units in steps of 1000, with one decimal. The loop divides until the value is below 999950,
  // so rounding moves to the next unit instead of printing 1000.0 kB. Example: 1500000 passes
  // once, giving 1500 and M, printed as 1.5 MB. String.format uses the default locale, so the
  // decimal mark follows the device.
  if (this < 1000 && this > -1000) return "$this B"
  val sChars = "kMGTPE"
  var b = this
  val ci = StringCharacterIterator(sChars)
  while (b <= -999950 || b >= 999950) {
    b /= 1000
    ci.next()
  }
  return String.format("%.1f %cB", b / 1000.0, ci.current())
}

fun Long.humanReadableByteCountBin(): String {
  // Binary units in steps of 1024. Long.MIN_VALUE is mapped to Long.MAX_VALUE because abs would
  // overflow, and the sign is put back before formatting. Each loop pass shifts by 10 bits and
  // moves to the next unit letter, for at most five passes. The final division by 1024.0 supplies
  // the decimal.
  val absB = if (this == Long.MIN_VALUE) Long.MAX_VALUE else abs(this)
  if (absB < 1024) {
    return "$this B"
  }
  var value = absB
  val ci = StringCharacterIterator("KMGTPE")
  var i = 40
  while (i >= 0 && absB > 0xfffccccccccccccL shr i) {
    value = value shr 10
    ci.next()
    i -= 10
  }
  value *= java.lang.Long.signum(this).toLong()
  return String.format("%.1f %ciB", value / 1024.0, ci.current())
}

/**
 * MD5 of the lowercased string plus ext, so names that differ only in letter case share one file.
 * Lowercasing uses the default locale.
 */
fun String.imageFileName(ext: String = ".jpg") = "${this.lowercase(Locale.getDefault()).md5()}$ext"

fun File.imageSize() : Point {
  // Only the image header is decoded (inJustDecodeBounds), so no pixel memory is allocated. A
  // failed decode leaves the dimensions at -1; they are clamped to 0, and when both are 0 the
  // failure is logged. sizeOfImage turns that case into null.
  val options = BitmapFactory.Options()
  options.inJustDecodeBounds = true
  BitmapFactory.decodeFile(absolutePath, options)
  val s = Point(max(0, options.outWidth), max(0, options.outHeight))
  if (s.x == 0 && s.y == 0) Log.e("CameraAR-is", "fail to get imageSize of \"$absolutePath\", fileSize: ${length()}")
  return s
}

/// ****************************************************************************
///          UI
/// ****************************************************************************

inline fun Activity.initUIFooter(unnecessaryMenuItems: Array<Menu>)
{
    // Each page listed in unnecessaryMenuItems gets its KEY_PAGE_* flag set to true and no click
    // listener. Each page not listed gets the flag set to false and a listener that reports a
    // statistic and posts its tap signal.
    if (unnecessaryMenuItems.contains(Menu.GALLERY))
    {
        KEY_PAGE_GALLERY.saveBoolVar(true)
        this.findViewById<View>(R.id.footerPlashka)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white_100)) // на полную
    }
    else
    {
        KEY_PAGE_GALLERY.saveBoolVar(false)
        this.findViewById<View>(R.id.gallery_bt)?.setOnClickListener { STAT_GALLERY_TAP.reportEvent(); SIGNAL_ON_GALLERY_TAP.postValue() }
        // The gallery icon is tinted as deselected only when the camera page is also absent from
        // the list.
        if (!unnecessaryMenuItems.contains(Menu.CAMERA)) this.findViewById<ImageView>(R.id.galleryMenuIcon)?.setColorFilter(ContextCompat.getColor(this, R.color.menu_deselected_tint_color))
    }

    //  * рендер иконки Gallery в футере
    if (unnecessaryMenuItems.contains(Menu.GALLERY))    this.findViewById<ImageView>(R.id.galleryMenuIcon)?.setColorFilter(ContextCompat.getColor(this, R.color.menu_selected_tint_color))

    //  * рендер кнопки CAMERA в футере
    if (unnecessaryMenuItems.contains(Menu.CAMERA))
    {
        KEY_PAGE_CAMERA.saveBoolVar(true)
    }
    else
    {
        KEY_PAGE_CAMERA.saveBoolVar(false)
        this.findViewById<View>(R.id.snapshot_bt)?.setOnClickListener { STAT_CAMERA_TAP.reportEvent(); SIGNAL_ON_CAMERA_TAP.postValue() }
    }
    //  * рендер кнопки Каталоги в футере
    if (unnecessaryMenuItems.contains(Menu.CONTACTS))
    {
        KEY_PAGE_CATALOG.saveBoolVar(true)
        // configureCatalogIcon reads the saved KEY_PAGE_CATALOG and KEY_PAGE_CAMERA flags, so it
        // is called in both branches only after those flags are saved.
        this.configureCatalogIcon()
        this.findViewById<View>(R.id.footerPlashka)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white_70))
    }
    else
    {
        KEY_PAGE_CATALOG.saveBoolVar(false)
        this.findViewById<View>(R.id.contacts_bt)?.setOnClickListener { STAT_CATALOG_TAP.reportEvent(mapOf("badge" to false)); SIGNAL_ON_CATALOG_TAP.postValue() }
        this.configureCatalogIcon()
    }

    // In an instant app, lock icons show on all three buttons, except on camera while
    // USE_ROCORDING_IN_INSTANTAPP is true. Outside instant apps all three are hidden.
    val isInstantApp = this.isInstantApp

    val lockGallery = this.findViewById<ImageView>(R.id.menuGalleryLock)
    val lockCamera = this.findViewById<ImageView>(R.id.menuCameraLock)
    val lockCatalog = this.findViewById<ImageView>(R.id.menuKatalogLock)

    lockGallery?.visibility = if (isInstantApp) View.VISIBLE else View.GONE
    lockCamera?.visibility = if (isInstantApp && !USE_ROCORDING_IN_INSTANTAPP) View.VISIBLE else View.GONE
    lockCatalog?.visibility = if (isInstantApp) View.VISIBLE else View.GONE
}

/// ****************************************************************************
///          Context
/// ****************************************************************************

inline fun Context.isAppInstalled(app : ShareSheet) : Boolean
{
    // getPackageInfo throws NameNotFoundException for a package that is absent, which becomes
    // false. From API 30, package visibility rules can also hide apps that are installed.
    return try
    {
        packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
        true
    }
    catch (e: Exception) { false }
}

inline fun Context.isConnectedToNetwork() : Boolean
{
    // Uses the deprecated activeNetworkInfo. True only when an active network reports connected,
    // which does not prove that the internet can be reached.
    val cm : ConnectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork : NetworkInfo? = cm.activeNetworkInfo
    return activeNetwork != null && activeNetwork.isConnected
}

inline val Context.isInstantApp get() : Boolean
{
    // EMULATE_INSTANT_APP above 1 forces true. On API 19 to 22 the result is true when bit 23 of
    // applicationInfo.flags is clear. On other versions the InstantApps compat package manager
    // decides; a failure there is logged and treated as not instant.
    if (com.lanreno.app.EMULATE_INSTANT_APP > 0b1) return true
    return when
    {
        (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) && (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) -> ((this.applicationInfo.flags shr 23) and 1) == 0
        else ->
        {
            try { InstantApps.getPackageManagerCompat(this).isInstantApp }
            catch (e : Exception) { Log.e("CameraAR", "InstantApps.getPackageManagerCompat(this).isInstantApp fail."); e.printStackTrace(); false }
        }
    }
}

/**
 * True for an instant app on API 26 or later.
 */
inline val Context.isNewInstant get() : Boolean = (this.isInstantApp && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O))

/**
 * True for an instant app below API 26.
 */
inline val Context.isOldInstant get() : Boolean = (this.isInstantApp && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O))

/**
 * Follows the default locale's direction, not the layout direction of a view or activity.
 */
inline val Context.isRtl : Boolean get() = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL

/// ****************************************************************************
///          String
/// ****************************************************************************

inline fun String.isUrl() : Boolean
{
    val colonIndex : Int = this.indexOf(":")
    val dotIndex : Int = this.indexOf(".")
    val add = (this.contains("://") || (colonIndex > 0 && dotIndex > 0 && colonIndex < dotIndex) || (colonIndex > 0 && dotIndex < 0))
    return add
}

/**
 * The text is trimmed first, so surrounding spaces are accepted.
 */
inline val String.isEmail get() : Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(this.trim()).matches()

/**
 * Case-insensitive, unlike the prefix checks in the convertTo*Link helpers.
 */
inline val String.isHttpOrHttps get() : Boolean = (this.startsWith("http://", true) || this.startsWith("https://", true))

/**
 * Case-sensitive prefix on top of isUrl, which already accepts any scheme whose colon comes before
 * a dot.
 */
inline fun String.isMailLink() : Boolean = this.isUrl() && this.startsWith("mailto:")

inline fun String.isFaxLink() : Boolean = this.isUrl() && this.startsWith("fax:")

inline fun String.isPhoneLink() : Boolean = this.isUrl() && this.startsWith("tel:")

inline fun String.isPhone() : Boolean
{
    // Two checks must both hold. The trimmed text must be 7 to 50 characters of digits, spaces,
    // dots, dashes and parentheses, with an optional leading +. The whole text must also contain
    // at least 10 digits. Example: +1 (555) 010-0199 has 11 digits and passes; 555-0199 fails the
    // digit count.
    if (!Pattern.compile("[\\+]?[() 0-9.-]{7,50}").matcher(this.trim()).matches()) return false
    var digitCount = 0
    this.forEach { if (it.isDigit()) ++digitCount }
    return digitCount > 9
}

/**
 * Uses the platform's phone pattern on the trimmed text, which is looser about layout than
 * isPhone.
 */
inline val String.isPhoneStrict : Boolean get() = android.util.Patterns.PHONE.matcher(this.trim()).matches()

/**
 * Text after the last delimiter, or the whole string when the delimiter is absent. Example:
 * a.tar.gz gives gz.
 */
inline fun String.lastComponent(delim : String = ".") = this.split(delim).last()

inline fun String.linkToHost() : String
{
    return try
    {
        val url = URL(this)
        val host = url.host
        host.removePrefix("www.")
    }
    catch (e: Exception){ ""}
}

/// ****************************************************************************
///          Threads
/// ****************************************************************************

inline val Thread.isMain get() : Boolean = Thread.currentThread() == Looper.getMainLooper().thread
/**
 * isMain compares Thread.currentThread() with the main looper's thread, so both properties test
 * the running thread, whatever Thread they are read on.
 */
inline val Thread.isNotMain get() : Boolean = !isMain

/// ****************************************************************************
///          Prefs
/// ****************************************************************************

inline fun String.loadBoolVar(defaultValue : Boolean = false) : Boolean
{
    // All load*Var helpers read default SharedPreferences through the current activity or the
    // application context, and return the default when neither exists. A value of another type
    // stored under the same key makes the getter throw ClassCastException.
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return defaultValue
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(this@loadBoolVar, defaultValue)
}

inline fun String.loadFloatVar(defaultValue : Float = 0f) : Float
{
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return defaultValue
    return PreferenceManager.getDefaultSharedPreferences(context).getFloat(this@loadFloatVar, defaultValue)
}

inline fun String.loadIntVar(defaultValue : Int = 0) : Int
{
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return defaultValue
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(this@loadIntVar, defaultValue)
}

inline fun String.loadLongVar(defaultValue : Long = 0L) : Long
{
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return defaultValue
    return PreferenceManager.getDefaultSharedPreferences(context).getLong(this@loadLongVar, defaultValue)
}

inline fun String.loadStringSetVar(defaultValue : MutableSet<String> = mutableSetOf()) : MutableSet<String>
{
    // The returned set may be the preferences' own instance, which the platform documents as not
    // to be modified.
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return defaultValue
    return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(this@loadStringSetVar, defaultValue) ?: defaultValue
}

inline fun String.loadStringVar(defaultValue : String = "") : String
{
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return defaultValue
    return PreferenceManager.getDefaultSharedPreferences(context).getString(this@loadStringVar, defaultValue) ?: defaultValue
}

inline fun Int.loadVar(name : String) : Int
{
    // The receiver is the default and name is the key: 5.loadVar("k") returns 5 until k has been
    // stored.
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return this
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(name, this)
}

inline fun ARMapItemModel.markerMediaItem(mediaTable : Array<MediaTableItem>) : MediaTableItem?
{
    // Bounds-checked lookup of marker_i in the table: null for a negative index or for one past
    // the end.
    val index = this.marker_i
    if (index < 0) return null
    if (index >= mediaTable.size) return null
    return mediaTable[index]
}


/**
 * читает с диска все листы со всеми моделями  parce них и возвращает массив моделей их
 * */
fun Context.readAllModelsOnDisc(): ArrayList<IndexModel> {
    // Only subfolders of filesDir/orders whose names pass getIntPartOfQR are read. Each needs an
    // index.json, and a qr.txt, if present, supplies the cloud number. Models that fail to parse
    // are skipped without notice, and a missing or non-numeric qr.txt gives cloud 0. File.list has
    // no defined order, so neither does the result.
    var list = File(filesDir, "orders").list(
            { dir, name ->
                File(dir, name).isDirectory && name.getIntPartOfQR() >= 0
            }
    ) ?: return ArrayList()

    var modelsList = list.map {
        val fullFilePath = File(filesDir, "orders/$it/index.json").canonicalPath
        val fullQRPath = File(filesDir, "orders/$it/qr.txt").canonicalPath
        val qr = try {
            File(fullQRPath).readText(Charsets.UTF_8)
        } catch (e: Exception) {
            System.out.print("no qr.txt file")
            ""
        }
        val cloud = if(qr.isEmpty()) 0 else try { qr.getCloudPartOfQR() } catch (e: NumberFormatException) { 0 }
        var mob: IndexModel? = null
        try {
            mob = Model.parseFile(fullFilePath)
            // The cloud value from qr.txt replaces whatever index.json holds for meta.cloud.
            mob.meta.cloud = cloud
        } catch (e: Exception) {
        }
        mob
    }
    modelsList = modelsList.filterNotNull()
    return ArrayList(modelsList)
}
/**
 * Returns the whole asset as text, or an empty string on any failure, with the error logged under
 * CameraAR-ext.
 */
fun String.readAssetFileAsText(context: Context): String = try {
    context.assets.open(this).bufferedReader().let {
        val result = it.readText()
        it.close()
        result
    }
} catch (e: Exception) {
    Log.e("CameraAR-ext", "readAssetFileAsText error\n$e")
    ""
}

/**
 * читает поле companyId из QR кода
 * */
fun String.readCompanyIdFromQR(): Int {
    // Needs exactly three parts after getUsefullPartOfQR, the first being the company number.
    // Example: cloud=1&qr=12/ab/id0042_f3e gives 12; two or four parts, or a non-numeric first
    // part, give -1.
    val qrParts = getUsefullPartOfQR().split("/")
    if (qrParts.size != 3) return -1
    return try {
        Integer.parseInt(qrParts[0])
    } catch (e: NumberFormatException) {
        -1
    }
}
fun Context.readDataFromIDDirectory(id: Int): IndexModel? {
    // Parses index.json from the padded order folder. On any failure it shows an alert containing
    // the error text and returns null.
    val directoryURLId = getIDDirectoryURL(id)
    val fullFilePath = File(directoryURLId, "index.json").canonicalPath
    return try {
        Model.parseFile(fullFilePath)
    } catch (e: Exception) {
        var alertVC = AlertController(this)
        var json_parce_error: String? = LocaleAPI.value("json_parce_error")
        if(json_parce_error == null) json_parce_error = alertVC.context.getString(R.string.json_parce_error)
        alertVC.displayAlert(R.string.json_parce_error, json_parce_error ?: "?", e.localizedMessage, true, null, 10.0)
        null
    }
}

/*
* Удаляет все файлы из tmp директории
* */
fun String.removeAllTmpVideoFiles() {
    try {
        // Files in nested folders are included, and each is deleted in its own try, so one failure
        // does not stop the rest. The folders themselves remain.
        val list = "".getVideoFilesTmpDir()?.allSubFiles()
        val length = list?.size ?: 0
        list?.forEachIndexed { index, file ->
            try {
                val size = file.length().humanReadableByteCount() ?: ""
                val parentAndFileName = file.parentAndName()
                file.delete()
                Log.w("CameraAR-ext", "${index+1}/$length. $parentAndFileName ($size) deleted OK")
            } catch (e: Exception) {
                Log.e("CameraAR-ext", "removeAllTmpVideoFiles fail $e")
            }
        }
    } catch (e: Exception) {
        Log.e("CameraAR-ext", "removeAllTmpVideoFiles fail $e")
    }
}
/**
 * Deletes only the files under filesDir/video whose names start with the receiver; an empty
 * receiver matches every file there.
 */
fun String.removeAllVideoRecords() {
    "".getVideoFilesTmpDir()?.allSubFiles()?.forEach {
        val fileName = it.name
        if(fileName.startsWith(this)) {
            try {
                Log.w("files", "${it.parentAndName()} (${it.length().humanReadableByteCount()}) will be deleted")
                it.delete()
            } catch (e: Exception) {
                Log.e("files", "cant delete file($it) $e")
            }
        }
    }
}
fun String.removeObserve(observer: Observer<Any>) {
    // The observer must be the same instance that was passed to observe, weakObserve or
    // observeForever.
    LiveSignal[this].removeObserver(observer)
}
fun String.reportEvent() {
    // Posts a map holding the event name and a null params entry to SIGNAL_ON_REPORT_EVENT; the
    // overload taking params sends them instead of null.
    SIGNAL_ON_REPORT_EVENT.postValue(mapOf(Pair(KEY_NAME, this), Pair(KEY_PARAMS, null)))
}

fun IndexModel.restoreLink(domen: String): String {
    // Example: with domen set to base, cloud 1, company 12, dir ab and id 42, the result is
    // base?cloud=1&qr=12/ab/42_ followed by the three characters from getSign of 42.
    var res = domen
    val append = restorePartLink()
    res += "?" + append
    return res
}
fun IndexModel.restorePartLink(): String {
    // The qr value has the company/dir/id_sign layout that getUsefullPartOfQR, readCompanyIdFromQR
    // and getIntPartOfQR read back.
    var res = ""
    res += "cloud="+ meta.cloud + "&qr="
    res += "${meta.companyId}/${meta.dir}/${meta.id}_${meta.id.getSign()}"
    return res
}

// Обрезает до квадрата по центру и скругляет углы
fun Bitmap.rounded(cornersRadiusPixels: Float, recycleInputBmp: Boolean = true): Bitmap {
    val paint = Paint()
    paint.isAntiAlias = true
    paint.shader = BitmapShader(
                    this,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
    )
    val side = min(width, height)
    val output = Bitmap.createBitmap(
            side,
            side,
            Bitmap.Config.ARGB_8888
    )
    val pathCanvas = Canvas(output)
    // The canvas is moved back by the crop offset, so the shader's bitmap, which stays at its own
    // origin, lines up with the centred square. Example: a 200x100 bitmap gives side 100 and left
    // 50, so source x 50 to 150 fills the output.
    val left = (width - side) / 2f
    val top = (height - side) / 2f
    pathCanvas.translate(-left, -top)
    val rt = RectF( left, top, left + side, top + side )
    pathCanvas.drawRoundRect( rt, cornersRadiusPixels, cornersRadiusPixels, paint )

    // By default the input is recycled, so callers must not draw or read the original bitmap
    // afterwards.
    if(recycleInputBmp) {
        recycle()
    }
    return output
}

fun Bitmap.roundedPercent(cornerRadiusPercent01: Float, recycleInputBmp: Boolean = true): Bitmap {
    // The radius is a fraction of the shorter side, clamped to 0 to 0.5. Example: 0.5 on a 100 px
    // side gives a 50 px radius, which makes a circle.
    val min = min(width, height)
    return rounded(min * max(0f, min(0.5f, cornerRadiusPercent01)), recycleInputBmp = recycleInputBmp)
}

fun Int.runOnMainThread(callback: ()->Unit) {
    // Posts callback to the main looper and returns at once; the callback runs later, even when
    // this is called on the main thread.
    Handler(Looper.getMainLooper()).post(callback)
}
fun Int.runOnMainThreadBlocking(callback: ()->Unit) {
    // Off the main thread, it posts the callback and polls every 10 ms until it has finished, so
    // the caller waits for it. An exception from callback is thrown on the main thread, not to the
    // caller. On the main thread it calls callback directly, because waiting there would block the
    // thread that has to run the post.
    if(Looper.myLooper() != Looper.getMainLooper()){
        val handler = Handler(Looper.getMainLooper())
        val isWorks = java.util.concurrent.atomic.AtomicBoolean(true)
        handler.post {
            try {
                callback()
            } finally {
                // Cleared in finally, so a callback that throws still releases the waiting thread.
                isWorks.set(false)
            }
        }
        // Ждем
        while (isWorks.get()) {
            Thread.sleep(10)
        }
    } else {
        callback()
    }
}

fun String.safe(): String {
    // An http or https link becomes a short hashed name that keeps the text after the last dot as
    // its extension; see toHashedFileName. Other text is returned unchanged.
    return if(isHttpOrHttps()) {
        effectRelativePath()
    } else {
        this
    }
}

fun Bitmap.saveAsFile(
        fileName: String = "example.png",
        logTag: String = "bmp",
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        quality: Int = 100,
        directory: String? = null
) {
    // Writes into directory, or into the video folder when directory is null; any failure is only
    // logged.
    val dir = directory ?: "".getVideoFilesDirectory()
    try {
        File(dir, fileName).writeBitmap(this, format, quality)
    } catch (e: Exception) {
        Log.w(logTag, "Bitmap.saveAsFile fail with error ${e.localizedMessage}")
    }
}

fun String.saveBoolVar(value: Boolean) : Boolean {
    // commit writes to disk synchronously. The returned true means a context was found, not that
    // the commit succeeded; the same holds for the other save*Var helpers.
    val context = (MyApp.currentActivity?.get() as? Context) ?: (MyApp.self?.applicationContext) ?: return false
    val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putBoolean(this, value).commit()
    return true
}
fun String.saveFloatVar(value: Float) : Boolean {
    val context = (MyApp.currentActivity?.get() as? Context) ?: (MyApp.self?.applicationContext) ?: return false
    val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putFloat(this, value).commit()
    return true
}
fun String.saveIntVar(value: Int) : Boolean {
    val context = (MyApp.currentActivity?.get() as? Context) ?: (MyApp.self?.applicationContext) ?: return false
    val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putInt(this, value).commit()
    return true
}
fun String.saveLongVar(value: Long) : Boolean {
    val context = (MyApp.currentActivity?.get() as? Context) ?: (MyApp.self?.applicationContext) ?: return false
    val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putLong(this, value).commit()
    return true
}
fun String.saveStringSetVar(value: Set<String>) : Boolean {
    // Unlike the other savers, only the current activity is used, so this returns false when no
    // activity is available.
    val c = MyApp.currentActivity?.get() ?: return false
    val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(c).edit()
    editor.putStringSet(this, value).commit()
    return true
}

fun String.saveStringVar(value: String): Boolean {
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return false
    with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
        putString(this@saveStringVar, value)
        commit()
        return true
    }
}

fun Int.saveVar(name: String) {
    // Counterpart of loadVar: the receiver is the value and name is the key.
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return
    with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
        putInt(name, this@saveVar)
        commit()
    }
}

fun Int.screenHeight(): Int {
    // Pixels from the system display metrics, not from any particular window.
    return Resources.getSystem().displayMetrics.heightPixels
}

fun Int.screenWidth(): Int {
    return Resources.getSystem().displayMetrics.widthPixels
}

fun View.sendToBack() {
    // Removes every child and adds the receiver back first, then the others in their former order,
    // so it draws beneath its siblings. Every child is briefly detached and attached again during
    // this. A view with no ViewGroup parent is left alone.
    if (parent is ViewGroup)
    {
        val viewGroup = parent as ViewGroup
        val childCount = viewGroup.childCount
        val viewList = ArrayList<View>()
        for (i in 0 until childCount) {
            viewList.add(viewGroup.getChildAt(i))
        }
        viewList.remove(this)
        viewGroup.removeAllViews()
        viewGroup.addView(this)
        for (a in viewList)
            viewGroup.addView(a)
        viewGroup.invalidate()
    }
}

fun String.setValue(value: Any? = null, atleastState: Lifecycle.State = Lifecycle.State.STARTED) {
    // Passes value and atleastState to the LiveSignal that the receiver names.
    LiveSignal.get(this).setValue(value, atleastState)
}

fun Activity.setWindowFlag(bits: Int, on: Boolean) {
    // Sets or clears bits in the window's layout flags. Assigning attributes back is what makes
    // the window apply the change. A missing window or missing attributes are ignored.
    val win = window ?: return
    val winParams = win.attributes ?: return
    if (on) {
        winParams.flags = winParams.flags or bits
    } else {
        winParams.flags = winParams.flags and bits.inv()
    }
    win.attributes = winParams
}

fun String.share(title: String, subject: String, activity: Activity) {
    // Sends the receiver as plain text, with subject, through a chooser titled title.
    val sharingIntent = Intent()
    sharingIntent.action = Intent.ACTION_SEND
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    sharingIntent.putExtra(Intent.EXTRA_TEXT, this)
    sharingIntent.type = "text/plain"
    activity.startActivity(Intent.createChooser(sharingIntent, title))
}

fun File.shareForResult(title: String, mime: String = "application/octet-stream", context: Activity? = null, requestCode: Int = 0, packageName: String? = null): File {
    // Shares the file through a content URI from the FileProvider whose authority is the package
    // name plus .provider. That provider must be declared and must cover the file's folder, or
    // getUriForFile throws and only a log line results. Without an activity nothing happens. The
    // file is returned for chaining.
    try {
        val path = this.getPath()
        val ctx = context ?: return this
        val photoURI =
            FileProvider.getUriForFile(
                ctx,
                ctx.getPackageName() + ".provider",
                File(path)
            )

        FileProvider()
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
        // From API 19, persistable permission is granted together with read permission; older
        // versions grant read only.
        shareIntent.addFlags(
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
                // For Android KitKat and above.
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else {
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            })

        // An empty mime leaves the intent type unset.
        if (mime.isNotEmpty())
            shareIntent.type = mime
        if (packageName != null)
            shareIntent.setPackage(packageName)
        ctx.startActivityForResult(Intent.createChooser(shareIntent, title), requestCode)
    } catch (e: Exception) {
        Log.w("share", "File.share fail with error " + e.localizedMessage)
    }

    return this
}

fun Activity.showSystemUI() {
    // Drops the no-limits layout flag and shows the system bars again.
    window.clearFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    )
    window.decorView.requestLayout()
    // Restoring decor fitting lays content out inside the system bars again, reversing
    // hideSystemUI.
    WindowCompat.setDecorFitsSystemWindows(window, true)
    var insetsController = WindowInsetsControllerCompat(window, window.decorView)
    insetsController.show(WindowInsetsCompat.Type.systemBars())
}


fun File.sizeOfImage() : Point? {
    // null when neither dimension could be read from the file.
    val sz = imageSize()
    return if (sz.x==0&&sz.y==0) null else sz
}

fun String.socialLinkToFileName(ext: String = ".png") : String {
    // Only the host is hashed, so links to different pages of one site share a name: the last six
    // hex characters of the host's MD5, then ext. Text URL cannot parse hashes an empty host.
    return "${this.linkToHost().md5Short(6)}${ext}"
}

fun String.started(index: Int) : String {
    // Text from index onward, or the whole string when it is no longer than index. A negative
    // index throws from substring.
    return if (this.length>index) this.substring(index)
        else this
}

fun File.toBitmap(options: BitmapFactory.Options?) : Bitmap? {
    // Returns null when the file cannot be opened or decoding throws; BitmapFactory also returns
    // null on its own for data it cannot decode. The stream is closed in finally, and a failing
    // close is only logged.
    var conn1: InputStream? = null
    var metadata = Rect(0,0,0,0)
    var img: Bitmap? = null
    val s = this.absolutePath
    try {
        conn1 = FileInputStream(File(s))
        img = BitmapFactory.decodeStream(conn1, metadata, options)
    } catch (ex: Exception) {
        return null
    } finally {
        if (conn1 != null) {
            try {
                conn1.close()
            } catch (ee: Exception) {
                Log.e("InputStream", "close fail ${ee}")
            }
        }
    }
    return img
}

fun String.toHashed() : String {
    // The last six hex characters of the string's MD5.
    return this.md5Short(6)
}

fun String.toHashedFileName() : String {
    // Keeps the text after the last dot as the extension, and a string with no dot gets none.
    // Example: a link ending in /img.png gives six hex characters plus .png.
    val hashed = this.toHashed()
    val ext = this.split(".").last()
    if (ext==this) return hashed;
    return hashed + "." + ext;
}



fun InputStream.toText() : String {
    // Reads to the end in 1 KiB chunks and decodes the bytes as UTF-8. The stream is left open for
    // the caller.
    val result = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    var length = 0
    while (length != -1) {
        length = this.read(buffer)
        if (length != -1)
            result.write(buffer, 0, length)
    }

    return result.toString("UTF-8")
}

/**
 * Toast needs a thread with a Looper, normally the main thread.
 */
fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toastLong(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

fun View.traceHierarchy(id: Int) {
    // Starts a thread that, once a second until the process ends, logs the chain from this view up
    // through its View parents. Each group's children are listed by hash code, and id plus a
    // random number tags each log block.
    val nthr = "thread[${id}]_${kotlin.random.Random.nextInt(100,999)}"

    fun getStrHierarchy(view: View) : String {
        /* print structure */
        var obj: View = view;
        var area = ""
        var pos = 1
        try {

            // pos stops the walk after 99 levels. The walk also stops at the first parent that is
            // not a View, so the topmost view itself is not printed.
            while ((obj.parent != null && obj.parent is View) && pos<100) {
                if (obj is ViewGroup) {
                    val viewg = obj as ViewGroup
                    area += "childCount = ${(obj as ViewGroup).childCount} ${obj} ["
                    for (q in 0 until viewg.childCount) {

                        val gt = viewg.getChildAt(q)
                        area += if (q == 0) {
                            if (gt == null)
                                "(null)"
                            else
                                "(" + gt.hashCode().toString(16) + ")"
                        } else {
                            if (gt == null) ",(null)" else ", (" + gt.hashCode().toString(16) + ")"
                        }
                    }
                    area += "]\n"
                } else
                    area += "childCount = 0 ${obj}\n"
                pos++

                obj = obj.parent as View
            }
        } catch (ee: Exception) {
            // Any exception replaces the whole trace with its message.
            return ee.localizedMessage
        }
        return area
    }

    Thread(Runnable {
        while (true) {
            Thread.sleep(1000);
            val area = getStrHierarchy(this)
            Log.w("trace-hierarchy", "------${nthr}----------\n${area}-----------------------");
        }
    }).start()
}

fun String.weakObserve(livecycle : LifecycleOwner, observer: Observer<Any>) {
    // Passes the lifecycle owner and observer to LiveSignal.weakObserve for the signal the
    // receiver names.
    LiveSignal.get(this).weakObserve(livecycle, observer)
}

fun File.writeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) : File {
    // Overwrites the file with the compressed bitmap, flushes and closes the stream through use,
    // and returns the receiver so Bitmap.share can chain on it.
    FileOutputStream(this).use { out ->
        bitmap.compress(format, quality, out)
        out.flush()
    }
    return this
}

fun ButtonModelBase.checkSize(value: Int) : Boolean {
    // Returns true when the button has no size or no image. Otherwise the config size for its
    // image wins when present, and the button's own size is used when it is not. Example: button
    // size 100 with config size 120 passes only for 120.
    val s = this.size ?: return true
    val name = this.image ?: return true
    val c = value.configFileSize(name) ?: return value==s
    return value==c
}

/**
 * Has no a >= b guard; when a > b, max still returns a, the same as the Int version.
 */
fun Float.crop(a: Float, b: Float) : Float = max(a, min(this, b))

fun String.reportEvent(params: Map<String, Any?>) {
    // Posts the name together with the given params to SIGNAL_ON_REPORT_EVENT.
    SIGNAL_ON_REPORT_EVENT.postValue(mapOf(
            KEY_NAME to this,
            KEY_PARAMS to params
    ))
}


fun Activity.getNavigationBarHeight(): Int {
    // Kotlin picks these Activity overloads over the Context ones for Activity receivers, because
    // their receiver type is more specific. The lookup is the same.
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

fun Activity.getStatusBarHeight(): Int {
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

fun Activity.configureCatalogIcon(badged: Boolean) {
    val page = KEY_PAGE_CATALOG.loadBoolVar(false)
    // The camera flag defaults to true here but to false in the no-argument overload, so with
    // nothing stored the two overloads draw different icons.
    val photo = KEY_PAGE_CAMERA.loadBoolVar(true)
    configureCatalogIcon(badged, page, photo, photo)
}

fun Activity.configureCatalogIcon(
    badged: Boolean,
    selected: Boolean,
    whited: Boolean,
    ignoreDrakMode: Boolean
) {
    // Picks one drawable from the badge, selection, white and dark-mode flags. In the badged
    // cases, a non-instant app also gets the r drawables. The unbadged cases ignore the instant
    // state. The icon is applied only when contactsMenuIcon exists in the layout.
    var icon = R.drawable.icon_catalog1ww
    if (badged && selected) {
        icon =
            if (ignoreDrakMode) if (!isInstantApp()) R.drawable.icon_catalog1bbr else R.drawable.icon_catalog1bb
            else if (!isInstantApp()) R.drawable.icon_catalog1br
            else R.drawable.icon_catalog1b
    } else if (badged && !selected && whited) {
        icon =
            if (ignoreDrakMode) if (!isInstantApp()) R.drawable.icon_catalog1wwr else R.drawable.icon_catalog1ww
            else if (!isInstantApp()) R.drawable.icon_catalog1wr
            else R.drawable.icon_catalog1w
    } else if (badged && !selected && !whited) {
        icon =
            if (!isInstantApp()) R.drawable.icon_catalog1r
            else R.drawable.icon_catalog1
    } else if (!badged && selected) {
        icon =
            if (ignoreDrakMode) R.drawable.icon_catalog1bb
            else R.drawable.icon_catalog1b
    } else if (!badged && !selected && whited) {
        icon =
            if (ignoreDrakMode) R.drawable.icon_catalog1ww
            else R.drawable.icon_catalog1w
    } else {
        icon = R.drawable.icon_catalog1
    }
    // The deprecated getDrawable(Int) resolves the drawable without a theme.
    val kek = resources.getDrawable(icon)
    val isc = findViewById<ImageView?>(R.id.contactsMenuIcon) ?: return
    isc.setImageDrawable(kek)
}

fun Bitmap.share(context: Activity?, title: String, mime: String = "image/png", file: String = "$title.png", format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, quality: Int = 100) {
    // Writes the bitmap into filesDir under file (title plus .png by default), then shares it
    // through File.share. Any failure, including a provider that does not cover filesDir, is only
    // logged.
    if (context == null) return
    try {
        File(context.getRootDir(), file).writeBitmap(this, format, quality).share(title, mime, context)
    } catch (e: Exception) {
        android.util.Log.w("share", "Bitmap.share fail with error " + e.localizedMessage)
    }
}

fun String.md5(): String {
    // Hashes the UTF-8 bytes and prints 32 lowercase hex characters. padStart restores leading
    // zeros that BigInteger drops; a digest starting with byte 0a would otherwise print 31
    // characters.
    val md = MessageDigest.getInstance("MD5")
    val bigInt = BigInteger(1, md.digest(toByteArray(Charsets.UTF_8)))
    return bigInt.toString(16).padStart(32, '0')
}

fun File.share(
    title: String,
    mime: String,
    context: Activity?,
    packageName: String? = null
): File {
    // Uses startActivity with no result, unlike shareForResult, and grants read permission only. A
    // packageName limits the shared intent to that app.
    try {
        val file = this.path
        if (context == null) return this
        val shareIntent = Intent().apply {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", File(file))
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            packageName?.let { setPackage(it) }
            if (mime.isNotEmpty()) type = mime
        }
        context.startActivity(Intent.createChooser(shareIntent, title))
    } catch (e: Exception) {
        android.util.Log.w("share", "File.share fail with error " + e.localizedMessage)
    }
    return this
}

fun RectF.fitInPlace(width: Float, height: Float, alignX: Float, alignY: Float) {
    // Float counterpart of Rect.fitInPlace, without rounding. The old top or left is saved before
    // its field changes. Example: 0,0,100,100 fitted to 2:1 with alignY 0.5 gives top 25 and
    // bottom 75.
    val targetAspect = width / height
    val imageAspect = this.width() / this.height()
    if (targetAspect > imageAspect) {
        val newHeight = this.width() / width * height
        val offset = (this.height() - newHeight) * alignY
        val oldTop = top
        top = oldTop + offset
        bottom = oldTop + offset + newHeight
    } else {
        val newWidth = this.height() / height * width
        val offset = (this.width() - newWidth) * alignX
        val oldLeft = left
        left = oldLeft + offset
        right = oldLeft + offset + newWidth
    }
}

fun RectF.fit(width: Float, height: Float, alignX: Float, alignY: Float): RectF {
    // Returns a new rect. In the first branch cropWidth holds the leftover height that alignY
    // splits; in the second, cropHeight holds the leftover width that alignX splits.
    val targetRatio = width / height
    val srcRatio = this.width() / this.height()
    return if (targetRatio > srcRatio) { //crop
        val cropHeight = this.width() / width * height
        val cropWidth = this.height() - cropHeight
        RectF(
            this.left,
            this.top + cropWidth * alignY,
            this.right,
            this.top + cropWidth * alignY + cropHeight)
    } else {
        val cropWidth = this.height() / height * width
        val cropHeight = this.width() - cropWidth
        RectF(
            this.left + cropHeight * alignX,
            this.top,
            this.left + cropHeight * alignX + cropWidth,
            this.bottom)
    }
}

@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
@Throws(IOException::class)
fun <T> String.postRequestExpectedObject(
    responceLike: DeserializationStrategy<T>,
    requestBody: String?,
    headers: List<Pair<String, String>>?,
    logoutput: Boolean = false
): T {
    // Adds the headers, sends requestBody when it is non-empty, and decodes the JSON answer.
    // Timeouts retry with 1, 5, 25, 125 and 625 s, as in the GET helpers. A null or empty body
    // sends a POST with no output.
    android.util.Log.w("CameraAR-gret", "POST (Thread: " + Thread.currentThread().name + ") " + this)
    var timeout = 1000
    var request = true
    var responce: T? = null
    // Retries on connect timeout, raising the timeout fivefold each time
    while(request) {
        try {
            val url = URL(this)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.connectTimeout = timeout
            headers?.forEach { (key, value) -> connection.addRequestProperty(key, value) }
            // doOutput is set only when there is a body; writing and flushing the writer sends it,
            // and the writer is not closed here.
            if (requestBody.isNullOrEmpty()) Unit
            else {
                connection.doOutput = true
                val outputStreamWriter = java.io.OutputStreamWriter(connection.outputStream)
                outputStreamWriter.write(requestBody)
                outputStreamWriter.flush()
                android.util.Log.w("CameraAR-gret", "POST (Thread: " + Thread.currentThread().name + ") " + this + " BODY_UPLOADED: \"$requestBody" + "\"")
            }
            // For error statuses inputStream throws IOException, and that is not retried.
            val input = BufferedReader(connection.inputStream.reader()).readText()
            android.util.Log.w("CameraAR-gret", "POST (Thread: " + Thread.currentThread().name + ") " + this + " STATUS: " + connection.responseCode + ",\nHEADERS: " + connection.headerFields + "\nDATA: " + input)
            connection.disconnect()
            // The connection's toString includes its URL in this extra log under QRActivator.TAG.
            if (logoutput) Log.w(QRActivator.TAG, connection.toString() + " output\n" + input)
            responce = Json { ignoreUnknownKeys = true }.decodeFromString(responceLike, input)
            request = false
        } catch (e: java.net.SocketTimeoutException) {
            request = timeout < 130000
            if (!request) throw e
            android.util.Log.e("CameraAR-gret", "POST (Thread: " + Thread.currentThread().name + ", priority: " + Thread.currentThread().priority + "/10) " + this + " SocketTimeoutException(" + timeout + ") trying more timeout (" + timeout*5 + " ms)")
            timeout *= 5
        }
    }
    return responce as T
}

/**
 * Description text for SplitInstallErrorCode values; NO_ERROR and unknown codes give an empty
 * string.
 */
fun Int.convertToSplitInstallErrorCodeDescription(): String {
    return when (this) {
        SplitInstallErrorCode.INTERNAL_ERROR -> { "Unknown error processing split install" }
        SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED -> { "Too many sessions are running for current app, existing sessions must be resolved first." }
        SplitInstallErrorCode.MODULE_UNAVAILABLE -> { "A requested module is not available (to this user/device, for the installed apk)" }
        SplitInstallErrorCode.INVALID_REQUEST -> { "Request is otherwise invalid." }
        SplitInstallErrorCode.SESSION_NOT_FOUND -> { "Requested session is not found." }
        SplitInstallErrorCode.API_NOT_AVAILABLE -> { "Split Install API is not available." }
        SplitInstallErrorCode.ACCESS_DENIED -> { "Download not permitted under current device circumstances (e.g. in background)" }
        SplitInstallErrorCode.NETWORK_ERROR -> { "Network error: unable to obtain split details." }
        SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION -> { "Requested session contains modules from an existing active session and also new modules." }
        SplitInstallErrorCode.SERVICE_DIED -> { "Service handling split install has died.\n" +
                "This error code will be sent with session id = -1 and failed session status when the service\n" +
                "handling split install has died. Upon receiving this error code the app should retry the\n" +
                "request." }
        SplitInstallErrorCode.INSUFFICIENT_STORAGE -> { "Install failed due to insufficient storage" }
        SplitInstallErrorCode.SPLITCOMPAT_VERIFICATION_ERROR -> { "Signature verification error when invoking SplitCompat." }
        SplitInstallErrorCode.SPLITCOMPAT_EMULATION_ERROR -> { "Error in SplitCompat emulation." }
        SplitInstallErrorCode.SPLITCOMPAT_COPY_ERROR -> { "Error in copying files for SplitCompat." }
        SplitInstallErrorCode.PLAY_STORE_NOT_FOUND -> { "The Play Store app is either not installed or not the official version." }
        SplitInstallErrorCode.APP_NOT_OWNED -> { "The app is not owned by any user on this device. An app is \"owned\" if it has been acquired from Play." }
        else -> { "" }
    }
}

/**
 * Constant name for each known error code, UNDEFINED_ERROR for anything else.
 */
fun Int.convertToSplitInstallErrorCodeName(): String {
    return when (this) {
        SplitInstallErrorCode.NO_ERROR -> { "NO_ERROR" }
        SplitInstallErrorCode.INTERNAL_ERROR -> { "INTERNAL_ERROR" }
        SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED -> { "ACTIVE_SESSIONS_LIMIT_EXCEEDED" }
        SplitInstallErrorCode.MODULE_UNAVAILABLE -> { "MODULE_UNAVAILABLE" }
        SplitInstallErrorCode.INVALID_REQUEST -> { "INVALID_REQUEST" }
        SplitInstallErrorCode.SESSION_NOT_FOUND -> { "SESSION_NOT_FOUND" }
        SplitInstallErrorCode.API_NOT_AVAILABLE -> { "API_NOT_AVAILABLE" }
        SplitInstallErrorCode.ACCESS_DENIED -> { "ACCESS_DENIED" }
        SplitInstallErrorCode.NETWORK_ERROR -> { "NETWORK_ERROR" }
        SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION -> { "INCOMPATIBLE_WITH_EXISTING_SESSION" }
        SplitInstallErrorCode.SERVICE_DIED -> { "SERVICE_DIED" }
        SplitInstallErrorCode.INSUFFICIENT_STORAGE -> { "INSUFFICIENT_STORAGE" }
        SplitInstallErrorCode.SPLITCOMPAT_VERIFICATION_ERROR -> { "SPLITCOMPAT_VERIFICATION_ERROR" }
        SplitInstallErrorCode.SPLITCOMPAT_EMULATION_ERROR -> { "SPLITCOMPAT_EMULATION_ERROR" }
        SplitInstallErrorCode.SPLITCOMPAT_COPY_ERROR -> { "SPLITCOMPAT_COPY_ERROR" }
        SplitInstallErrorCode.PLAY_STORE_NOT_FOUND -> { "PLAY_STORE_NOT_FOUND" }
        SplitInstallErrorCode.APP_NOT_OWNED -> { "APP_NOT_OWNED" }
        else -> { "UNDEFINED_ERROR" }
    }
}

/**
 * Constant name for each session status, UNKNOWN for anything else.
 */
fun Int.convertToSplitInstallStatusName(): String {
    return when (this) {
        SplitInstallSessionStatus.PENDING -> "PENDING"
        SplitInstallSessionStatus.DOWNLOADING -> "DOWNLOADING"
        SplitInstallSessionStatus.DOWNLOADED -> "DOWNLOADED"
        SplitInstallSessionStatus.INSTALLING -> "INSTALLING"
        SplitInstallSessionStatus.INSTALLED -> "INSTALLED"
        SplitInstallSessionStatus.FAILED -> "FAILED"
        SplitInstallSessionStatus.CANCELED -> "CANCELED"
        SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> "REQUIRES_USER_CONFIRMATION"
        SplitInstallSessionStatus.CANCELING -> "CANCELING"
        else -> "UNKNOWN"
    }
}

/**
 * Labels used by eglPrintError; EGL_CONTEXT_LOST comes from EGL11, and the rest from EGL10.
 */
fun Int.eglErrorLabel(): String {
  return when (this) {
    EGL10.EGL_SUCCESS -> { "EGL_SUCCESS" }
    EGL10.EGL_NOT_INITIALIZED -> { "EGL_NOT_INITIALIZED" }
    EGL10.EGL_BAD_ACCESS -> { "EGL_BAD_ACCESS" }
    EGL10.EGL_BAD_ALLOC -> { "EGL_BAD_ALLOC" }
    EGL10.EGL_BAD_ATTRIBUTE -> { "EGL_BAD_ATTRIBUTE" }
    EGL10.EGL_BAD_CONFIG -> { "EGL_BAD_CONFIG" }
    EGL10.EGL_BAD_CONTEXT -> { "EGL_BAD_CONTEXT" }
    EGL10.EGL_BAD_CURRENT_SURFACE -> { "EGL_BAD_CURRENT_SURFACE" }
    EGL10.EGL_BAD_DISPLAY -> { "EGL_BAD_DISPLAY" }
    EGL10.EGL_BAD_MATCH -> { "EGL_BAD_MATCH" }
    EGL10.EGL_BAD_NATIVE_PIXMAP -> { "EGL_BAD_NATIVE_PIXMAP" }
    EGL10.EGL_BAD_NATIVE_WINDOW -> { "EGL_BAD_NATIVE_WINDOW" }
    EGL10.EGL_BAD_PARAMETER -> { "EGL_BAD_PARAMETER" }
    EGL10.EGL_BAD_SURFACE -> { "EGL_BAD_SURFACE" }
    EGL11.EGL_CONTEXT_LOST -> { "EGL_CONTEXT_LOST" }
    else -> { "UNKNOWN" }
  }
}

// 0x0503, 0x0504 and 0x0507 are the GL stack overflow/underflow and context lost codes,
// 0x8031 is the table-too-large code
fun Int.glErrorDescr(): String {
    // Long text for logs. Codes that GLES20 and GLES30 do not define are matched as literal
    // values, and glErrorLabel gives the short form.
    return when (this) {
        GLES20.GL_INVALID_ENUM -> { "GL_INVALID_ENUM 0x0500 Given when an enumeration parameter is not a legal enumeration for that function. This is given only for local problems; if the spec allows the enumeration in certain circumstances, where other parameters or state dictate those circumstances, then GL_INVALID_OPERATION is the result instead." }
        GLES20.GL_INVALID_VALUE -> { "GL_INVALID_VALUE 0x0501 Given when a value parameter is not a legal value for that function. This is only given for local problems; if the spec allows the value in certain circumstances, where other parameters or state dictate those circumstances, then GL_INVALID_OPERATION is the result instead." }
        GLES20.GL_INVALID_OPERATION -> { "GL_INVALID_OPERATION 0x0502 Given when the set of state for a command is not legal for the parameters given to that command. It is also given for commands where combinations of parameters define what the legal parameters are." }
        0x0503 -> { "GL_STACK_OVERFLOW 0x0503 Given when a stack pushing operation cannot be done because it would overflow the limit of that stack's size." }
        0x0504 -> { "GL_STACK_UNDERFLOW 0x0504 Given when a stack popping operation cannot be done because the stack is already at its lowest point." }
        GLES20.GL_OUT_OF_MEMORY -> { "GL_OUT_OF_MEMORY 0x0505 Given when performing an operation that can allocate memory, and the memory cannot be allocated. The results of OpenGL functions that return this error are undefined; it is allowable for partial execution of an operation to happen in this circumstance." }
        GLES30.GL_INVALID_FRAMEBUFFER_OPERATION -> { "GL_INVALID_FRAMEBUFFER_OPERATION 0x0506 Given when doing anything that would attempt to read from or write/render to a framebuffer that is not complete." }
        0x0507 -> { "GL_CONTEXT_LOST 0x0507 (with OpenGL 4.5 or ARB_KHR_robustness) Given if the OpenGL context has been lost, due to a graphics card reset." }
        0x8031 -> { "GL_TABLE_TOO_LARGE1" }
        else -> { "GL_UNKNOWN" }
    }
}

/**
 * Short labels used by glPrintError; unknown codes give GL_UNKNOWN.
 */
fun Int.glErrorLabel(): String {
    return when (this) {
        GLES20.GL_INVALID_ENUM -> { "GL_INVALID_ENUM" }
        GLES20.GL_INVALID_VALUE -> { "GL_INVALID_VALUE" }
        GLES20.GL_INVALID_OPERATION -> { "GL_INVALID_OPERATION" }
        0x0503 -> { "GL_STACK_OVERFLOW" }
        0x0504 -> { "GL_STACK_UNDERFLOW" }
        GLES20.GL_OUT_OF_MEMORY -> { "GL_OUT_OF_MEMORY" }
        0x8031 -> { "GL_TABLE_TOO_LARGE1" }
        0x0507 -> { "GL_CONTEXT_LOST" }
        GLES30.GL_INVALID_FRAMEBUFFER_OPERATION -> { "GL_INVALID_FRAMEBUFFER_OPERATION" }
        else -> { "GL_UNKNOWN" }
    }
}

// Smallest power of two greater than this value (1 for values below 1)
fun Int.nextPowerOf2(): Int {
    var result = 1
    // Doubling continues while result is at most the value. Example: 8 gives 16, 5 gives 8, and 0
    // or any negative value gives 1.
    while (result <= this) result = result shl 1
    return result
}


/**
 * Returns the raw 16-byte digest, not hex; pass it to bin2Hex for text. Unless throwException is
 * set, read errors are only logged, and the digest of whatever was read before the error, possibly
 * nothing, is returned.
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

/**
 * Positive v takes the last v hex characters, 0 gives an empty string, and a magnitude above 32
 * gives the whole digest. Negative v takes the first |v| − 1 characters. Example: 6 gives
 * characters 26 to 31, and −6 gives the first 5.
 */
fun String.md5Short(v: Int): String {
    if (v == 0) return ""
    if (v > 32 || v < -32) return md5()

    if (v < 0) return md5().substring(0, abs(v) - 1)

    return md5().substring(32 - v)
}

// @returns null if fail or array item for received mediaIndex
fun ARMapItemModel.mediaItemAt(i: Int, mediaTable: Array<MediaTableItem>): MediaTableItem? {
    // Both the position in mediaContent and the table index stored there are range-checked, so any
    // out-of-range step gives null.
    if (i >= mediaContent.count()) return null
    if (i < 0) return null

    val item = mediaContent[i]
    if (item < 0) return null
    if (item >= mediaTable.count()) return null

    return mediaTable[item]
}

fun Int.msToSec(): Int {
    // Seconds within the minute: float division, truncation, then modulo. Example: 125000 ms gives
    // 5.
    return ((this / 1000f).toInt() % 60)
}
fun Int.msToMin(): Int {
    // Minutes within the hour. Example: 3725000 ms gives 62, and 62 mod 60 = 2.
    return ((this / 60000f).toInt() % 60)
}
fun Int.msToHours(): Int {
    // Hours within the day. Example: 90000000 ms gives 25, and 25 mod 24 = 1.
    return ((this / 3600000f).toInt() % 24)
}

fun Int.msToText(): String {
    val sec = this.msToSec()
    val min = this.msToMin()
    val h = this.msToHours()

    // Hours appear only from one hour up. Example: 125000 gives 02:05 and 3725000 gives 01:02:05.
    // Whole days are dropped by the hour modulo.
    return when (h >= 1) {
        true -> "${h.toString().padStart(2, '0')}:${min.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
        else -> "${min.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
    }
}

fun String.observe(livecycle: LifecycleOwner, observer: Observer<Any>) {
    // The observer is removed when the owner's lifecycle is destroyed, through LiveSignal.observe.
    LiveSignal.get(this).observe(livecycle, observer)
}

fun String.observeForever(observer: Observer<Any>) {
    // No lifecycle ends this observation, so a matching removeObserve is needed.
    LiveSignal.get(this).observeForever(observer)
}

fun String.openLink(context: Context) {
    // Parses the receiver into a VIEW intent. When no app can open it, a localized long toast
    // appears. Empty strings are only logged.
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
    // Example: /a/video/x.mp4 gives video/x.mp4; a file with no parent gives /x.mp4.
    return "${this.parentFile?.name ?: ""}/${this.name}"
}

fun <TResponse : Any> String.postRequestExpectedObject(
    responceLike: DeserializationStrategy<TResponse>,
    requestBody: String?,
    logoutput: Boolean = false
): TResponse? {
    // This overload has no headers parameter and a nullable result. The decoded value comes back
    // from the with block, and the writer is closed after the body is sent. The timeout scheme is
    // again 1, 5, 25, 125 and 625 s.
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

                // requestProperties is read before the connection opens; reading it after
                // connecting throws IllegalStateException.
                Log.w("CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}, " +
                        "priority: ${Thread.currentThread().priority}/10) " +
                        "${this@postRequestExpectedObject} REQUEST_HEADERS: $requestProperties")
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

                val output = inputStream.bufferedReader().readText();
                Log.w(
                    "CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}, " +
                            "priority: ${Thread.currentThread().priority}/10) " +
                            "${this@postRequestExpectedObject} STATUS: ${responseCode}," +
                            "\nHEADERS: $headerFields\nDATA: $output"
                )

                disconnect()

                if (logoutput) Log.w(QRActivator.TAG, "$this output\n$output")

                return@with Json {
                    ignoreUnknownKeys = true
                }.decodeFromString(responceLike, output)
            }
            // Reached only after decoding has succeeded, and the break ends the loop at once.
            result = urlConnection
            retry = false
            break;

        } catch (e: java.net.SocketTimeoutException) {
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
    // Like postRequestExpectedObject, but the response text goes through decryptAES256 before
    // decoding, and success returns from inside the loop. A timeout at 625 s is rethrown.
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

                    // The server must reply in the two-part encrypted form that decryptAES256
                    // expects, or decryption throws before decoding.
                    result = json.decodeFromString(responceLike, output.decryptAES256())

                    retry = false
                    return result
                }

        } catch (e: java.net.SocketTimeoutException) {
            retry = timeout < 130_000
            if (!retry) throw e;

            Log.e("CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) ${this@postRequestExpectedEncryptedObject} SocketTimeoutException(${timeout}) trying more timeout (${timeout * 5} ms)")

            timeout *= 5
        }
    }
    return result
}

/**
 * Passes value and atleastState to LiveSignal.postValue for the signal the receiver names.
 */
fun String.postValue(value: Any? = null, atleastState: Lifecycle.State = Lifecycle.State.STARTED) { LiveSignal.get(this).postValue(value, atleastState) }

fun ByteArray.prValues(): String {
    // Prints the bytes as Kotlin source in signed decimal. Example: bytes 1 and -1 give
    // byteArrayOf(1, -1).
    var callScript = "byteArrayOf("
    val size = size

    for (i in 0 until size) {
        val item = this[i].toString()
        callScript += if (i != 0) ", $item" else item
    }

    callScript += ")"

    return callScript
}

fun String.predictNoname() : Boolean {
    // Returns false as soon as any named pattern matches; only text that matches none of them
    // reaches predict_noname. Every earlier branch gives the same false, so their order changes
    // only how much work is done.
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
    // The second test uses the short domain form, with patternCore t and suffix co.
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
    // checkSocial allows any text before patternCore, so ok also matches inside a longer name
    // ending in ok; the second test excludes that name.
    return httpsFix().checkSocial("ok") && !httpsFix().checkSocial("tiktok")
}

fun String.predict_li() : Boolean {
    return httpsFix().checkSocial("linkedin");
}

fun String.predict_noname() : Boolean {
    // True for empty input, which httpsFix leaves empty, or when one of the listed patterns
    // matches. The checkSocialDeep tests here run on the httpsFix result, so they match only when
    // the text already had that scheme; otherwise https has been added.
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

// The helpers above in the forms their callers use: the receiver as the first argument, or a
// property called as a function. Each forwards to its helper.
@JvmName("postValueOf") fun postValue(name: String, value: Any? = null, atleastState: Lifecycle.State = Lifecycle.State.STARTED) = name.postValue(value, atleastState)
@JvmName("setValueOf") fun setValue(name: String, value: Any? = null, atleastState: Lifecycle.State = Lifecycle.State.STARTED) = name.setValue(value, atleastState)
@JvmName("observeOf") fun observe(name: String, livecycle: LifecycleOwner, observer: Observer<Any>) = name.observe(livecycle, observer)
@JvmName("observeForeverOf") fun observeForever(name: String, observer: Observer<Any>) = name.observeForever(observer)
@JvmName("weakObserveOf") fun weakObserve(name: String, livecycle: LifecycleOwner, observer: Observer<Any>) = name.weakObserve(livecycle, observer)
@JvmName("removeObserveOf") fun removeObserve(name: String, observer: Observer<Any>) = name.removeObserve(observer)
@JvmName("reportEventOf") fun reportEvent(name: String, params: Map<String, Any?>) = name.reportEvent(params)
fun runOnMainThread(callback: () -> Unit) = 0.runOnMainThread(callback)
@JvmName("runOnMainThreadOf") fun runOnMainThread(delay: Int, callback: () -> Unit) = delay.runOnMainThread(callback)
@JvmName("runOnMainThreadBlockingOf") fun runOnMainThreadBlocking(delay: Int, callback: () -> Unit) = delay.runOnMainThreadBlocking(callback)
@JvmName("afterSoDownloadOf") fun afterSoDownload(activity: Activity, onComplete: () -> Unit) = activity.afterSoDownload(onComplete)
@JvmName("isInstantAppOf") fun isInstantApp(context: Context) = context.isInstantApp
/**
 * Function form of the isInstantApp property, used by configureCatalogIcon.
 */
@JvmName("isInstantAppFn") fun Context.isInstantApp() = isInstantApp
@JvmName("isOldInstantOf") fun isOldInstant(context: Context) = context.isOldInstant
@JvmName("isNewInstantOf") fun isNewInstant(context: Context) = context.isNewInstant
@JvmName("isNotMainFn") fun Thread.isNotMain() = isNotMain
/**
 * Function form of the property, used by safe as isHttpOrHttps().
 */
@JvmName("isHttpOrHttpsFn") fun String.isHttpOrHttps() = isHttpOrHttps
@JvmName("readCompanyIdFromQROf") fun readCompanyIdFromQR(qr: String) = qr.readCompanyIdFromQR()
@JvmName("getCloudPartOfQROf") fun getCloudPartOfQR(qr: String) = qr.getCloudPartOfQR()
@JvmName("getIntPartOfQROf") fun getIntPartOfQR(qr: String) = qr.getIntPartOfQR()
@JvmName("getUsefullPartOfQROf") fun getUsefullPartOfQR(qr: String) = qr.getUsefullPartOfQR()
@JvmName("getIDDirectoryURLOf") fun getIDDirectoryURL(context: Context, idInt: Int) = context.getIDDirectoryURL(idInt)
@JvmName("getAllCompanyIdsOf") fun getAllCompanyIds(activity: Activity) = activity.getAllCompanyIds()
@JvmName("getNewCompanyIdsOf") fun getNewCompanyIds(activity: Activity, oldIds: List<String>) = activity.getNewCompanyIds(oldIds)
@JvmName("configureCatalogIconOf") fun configureCatalogIcon(activity: Activity) = activity.configureCatalogIcon()
@JvmName("getAllFilesOf") fun getAllFiles(context: Context) = context.getAllFiles()
@JvmName("getDeviceIdOf") fun getDeviceId(context: Context) = context.deviceIdOf() // Context.getDeviceId() of API 34 would shadow it
@JvmName("getActivationsFileOf") fun getActivationsFile(context: Context) = context.getActivationsFile()
@JvmName("loadIntVarOf") fun loadIntVar(name: String, defaultValue: Int = 0) = name.loadIntVar(defaultValue)
@JvmName("saveIntVarOf") fun saveIntVar(name: String, value: Int) = name.saveIntVar(value)
@JvmName("saveBoolVarOf") fun saveBoolVar(name: String, value: Boolean) = name.saveBoolVar(value)
@JvmName("saveStringVarOf") fun saveStringVar(name: String, value: String) = name.saveStringVar(value)
@JvmName("parentAndNameOf") fun parentAndName(file: File) = file.parentAndName()
@JvmName("humanReadableByteCountOf") fun humanReadableByteCount(bytes: Long) = bytes.humanReadableByteCount()
@JvmName("getStatParamsQROf") fun getStatParamsQR(model: IndexModel, text: String? = null, session: QRActivatorSession? = null) = model.getStatParamsQR(text, session)
@JvmName("checkSizeOf") fun checkSize(item: MediaTableItem, value: Int) = item.checkSize(value)
@JvmName("configFileSizeOf") fun configFileSize(index: Int, key: String) = index.configFileSize(key)
@JvmName("safeOf") fun safe(text: String) = text.safe()
@JvmName("predictNonameOf") fun predictNoname(link: String) = link.predictNoname()
@JvmName("httpFixOf") fun httpFix(link: String) = link.httpFix()
@JvmName("linkToHostOf") fun linkToHost(link: String) = link.linkToHost()
@JvmName("socialLinkToFileNameOf") fun socialLinkToFileName(link: String, ext: String = ".png") = link.socialLinkToFileName(ext)
@JvmName("effectRelativePathOf") fun effectRelativePath(path: String) = path.effectRelativePath()
/**
 * Unlike getPx, this returns a Float; the value is truncated before conversion, so it is always
 * whole.
 */
@JvmName("getPxOf") fun getPx(dp: Int) = dp.getPx().toFloat()
@JvmName("getRootDirectoryOf") fun getRootDirectory(path: String, internal: Boolean = false) = path.getRootDirectory(internal)
@JvmName("getRequestExpectedTextOf") fun getRequestExpectedText(url: String, connectTimeout: Int = 1000) = url.getRequestExpectedText(connectTimeout)
@JvmName("getRequestExpectedFileOf") fun getRequestExpectedFile(url: String, savedTo: File, onSuccess: ((Long) -> Unit)? = null, onProgress: ((Long, Long) -> Unit)? = null, onResponse: ((Int, Map<String, List<String>>) -> Unit)? = null, onError: ((String) -> Unit)? = null) = url.getRequestExpectedFile(savedTo, onSuccess, onProgress, onResponse, onError)
@JvmName("shareOf") fun share(file: File, title: String, mime: String, context: Activity?, packageName: String? = null) = file.share(title, mime, context, packageName)
@JvmName("fitInPlaceOf") fun fitInPlace(rect: Rect, width: Int, height: Int, alignX: Float = 0.5f, alignY: Float = 0.5f) = rect.fitInPlace(width, height, alignX, alignY)
@JvmName("accessFieldOf") fun <T : Any> accessField(owner: T, fieldName: String) = owner.accessField(fieldName)
@JvmName("isOldInstantFn") fun Context.isOldInstant() = isOldInstant
@JvmName("isMainOf") fun isMain(thread: Thread) = thread.isMain
@JvmName("isNotMainOf") fun isNotMain(thread: Thread) = thread.isNotMain
@JvmName("isRtlOf") fun isRtl(context: Context) = context.isRtl
@JvmName("isEmailOf") fun isEmail(text: String) = text.isEmail
@JvmName("isUrlOf") fun isUrl(text: String) = text.isUrl()
@JvmName("isAppInstalledOf") fun isAppInstalled(context: Context, app: ShareSheet) = context.isAppInstalled(app)
/**
 * The default tag CameraAR-gl applies only through this form.
 */
@JvmName("glPrintErrorOf") fun glPrintError(message: String, TAG: String = "CameraAR-gl", prefix: String = "") = message.glPrintError(TAG, prefix)
@JvmName("eglPrintErrorOf") fun eglPrintError(message: String, egl: EGL10, prefix: String = "") = message.eglPrintError(egl, prefix)
@JvmName("getReadableFrameBufferStatusOf") fun getReadableFrameBufferStatus(status: Int) = status.getReadableFrameBufferStatus()
@JvmName("getStatParamsMarkerOf") fun getStatParamsMarker(model: IndexModel, arMapIndex: Int) = model.getStatParamsMarker(arMapIndex)
@JvmName("openLinkOf") fun openLink(link: String, context: Context) = link.openLink(context)
@JvmName("toastOf") fun toast(context: Context, message: CharSequence) = context.toast(message)
@JvmName("loadBoolVarOf") fun loadBoolVar(name: String, defaultValue: Boolean = false) = name.loadBoolVar(defaultValue)
@JvmName("loadStringVarOf") fun loadStringVar(name: String, defaultValue: String = "") = name.loadStringVar(defaultValue)
@JvmName("loadVarOf") fun loadVar(value: Int, name: String) = value.loadVar(name)
@JvmName("saveVarOf") fun saveVar(value: Int, name: String) = value.saveVar(name)
@JvmName("msToTextOf") fun msToText(ms: Int) = ms.msToText()
@JvmName("nextPowerOf2Of") fun nextPowerOf2(value: Int) = value.nextPowerOf2()
@JvmName("configBGTypeOf") fun configBGType(index: Int, key: String) = index.configBGType(key)
@JvmName("fdelOf") fun fdel(path: String, context: Context? = null) = path.fdel(context)
@JvmName("allSubFilesOf") fun allSubFiles(dir: File) = dir.allSubFiles()
@JvmName("imageSizeOf") fun imageSize(file: File) = file.imageSize()
@JvmName("sizeOfImageOf") fun sizeOfImage(file: File) = file.sizeOfImage()
@JvmName("addVideoToGalleryOf") fun addVideoToGallery(file: File, mime: String, context: Context) = file.addVideoToGallery(mime, context)
@JvmName("shareForResultOf") fun shareForResult(file: File, title: String, mime: String = "application/octet-stream", context: Activity? = null, requestCode: Int = 0, packageName: String? = null) = file.shareForResult(title, mime, context, requestCode, packageName)
@JvmName("sendToBackOf") fun sendToBack(view: View) = view.sendToBack()
@JvmName("readDataFromIDDirectoryOf") fun readDataFromIDDirectory(context: Context, id: Int) = context.readDataFromIDDirectory(id)
@JvmName("md5Of") fun md5(text: String) = text.md5()
/**
 * Shares the name reportEventOf with the two-argument alias; the parameter lists differ, so both
 * JVM overloads exist side by side.
 */
@JvmName("reportEventOf") fun reportEvent(name: String) = name.reportEvent()
