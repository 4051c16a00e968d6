package com.lanreno.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.GLES30
import android.util.Log
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGL11
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

fun Activity.configureCatalogIcon(badged: Boolean) {
    val page = KEY_PAGE_CATALOG.loadBoolVar(false)
    val photo = KEY_PAGE_CAMERA.loadBoolVar(true)
    // The camera-page flag is passed as both whited and ignoreDrakMode.
    configureCatalogIcon(badged, page, photo, photo)
}

fun Activity.configureCatalogIcon(
    badged: Boolean,
    selected: Boolean,
    whited: Boolean,
    ignoreDrakMode: Boolean
) {
    var icon = R.drawable.icon_catalog1ww
    if (badged && selected) {
        // Variants ending in "r" are used only when badged and not running as an instant app.
        // Unbadged icons never depend on instant-app state.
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
        // ignoreDrakMode has no effect on a badged, unselected, non-white icon.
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
    val kek = resources.getDrawable(icon)
    // If this layout has no contactsMenuIcon view the call returns silently, after the drawable is
    // already loaded.
    val isc = findViewById<ImageView?>(R.id.contactsMenuIcon) ?: return
    isc.setImageDrawable(kek)
}

fun Bitmap.share(context: Activity?, title: String, mime: String, file: String, format: Bitmap.CompressFormat, quality: Int) {
    // A null context returns before anything is written to disk.
    if (context == null) return
    try {
        File(context.getRootDir(), file).writeBitmap(this, format, quality).share(title, mime, context)
    } catch (e: Exception) {
        android.util.Log.w("share", "Bitmap.share fail with error " + e.localizedMessage)
    }
}

fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // Signum 1 reads the 16-byte digest as unsigned, so the hex string never gets a minus sign.
    val bigInt = BigInteger(1, md.digest(toByteArray(Charsets.UTF_8)))
    // toString(16) drops leading zero nibbles, so a digest starting with 0x0a yields 31 digits.
    // Padding restores the fixed 32-character form.
    return bigInt.toString(16).padStart(32, '0')
}

fun File.share(
    title: String,
    mime: String,
    context: Activity?,
    packageName: String? = null
): File {
    try {
        val file = this.path
        if (context == null) return this
        val shareIntent = Intent().apply {
            // The authority must match a FileProvider declared as the app package plus
            // ".provider". getUriForFile throws for files outside its configured paths, and that
            // is caught below.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", File(file))
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without holding storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A non-null packageName sends the intent straight to that app instead of any matching
            // one.
            packageName?.let { setPackage(it) }
            // An empty mime leaves the intent type unset.
            if (mime.isNotEmpty()) type = mime
        }
        context.startActivity(Intent.createChooser(shareIntent, title))
    } catch (e: Exception) {
        android.util.Log.w("share", "File.share fail with error " + e.localizedMessage)
    }
    // Returns this even when sharing failed, so calls can be chained.
    return this
}

fun RectF.fitInPlace(width: Float, height: Float, alignX: Float, alignY: Float) {
    // Shrinks this rect in place to the target aspect, keeping the full width or height. Align 0
    // keeps the top or left edge, 1 the bottom or right, and 0.5 centres.
    val targetAspect = width / height
    val imageAspect = this.width() / this.height()
    if (targetAspect > imageAspect) {
        // A 100x100 rect fitted to 200x100 gets newHeight = 100 / 200 * 100 = 50. With alignY 0.5
        // it spans top+25 to top+75.
        val newHeight = this.width() / width * height
        val offset = (this.height() - newHeight) * alignY
        // top is reassigned before bottom is computed, so the original top is kept here.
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

/**
 * Same geometry as fitInPlace, but returns a new RectF and leaves the receiver unchanged.
 */
fun RectF.fit(width: Float, height: Float, alignX: Float, alignY: Float): RectF {
    val targetRatio = width / height
    val srcRatio = this.width() / this.height()
    return if (targetRatio > srcRatio) { //crop
        val cropHeight = this.width() / width * height
        // In this branch cropWidth holds the vertical slack and cropHeight in the other branch the
        // horizontal slack, despite their names.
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
    android.util.Log.w("CameraAR-gret", "POST (Thread: " + Thread.currentThread().name + ") " + this)
    var timeout = 1000
    var request = true
    var responce: T? = null
    // Retries on connect timeout, raising the timeout fivefold each time
    while(request) {
        // A new connection is opened on every attempt, so the body and headers are sent again on
        // each retry.
        try {
            val url = URL(this)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.connectTimeout = timeout
            headers?.forEach { (key, value) -> connection.addRequestProperty(key, value) }
            // With a null or empty body doOutput stays false and the POST goes out with no
            // content.
            if (requestBody.isNullOrEmpty()) Unit
            else {
                connection.doOutput = true
                val outputStreamWriter = java.io.OutputStreamWriter(connection.outputStream)
                outputStreamWriter.write(requestBody)
                outputStreamWriter.flush()
                android.util.Log.w("CameraAR-gret", "POST (Thread: " + Thread.currentThread().name + ") " + this + " BODY_UPLOADED: \"$requestBody" + "\"")
            }
            // Reading inputStream sends the request. For an error status HttpURLConnection throws
            // an IOException here, which leaves the function without a retry.
            val input = BufferedReader(connection.inputStream.reader()).readText()
            android.util.Log.w("CameraAR-gret", "POST (Thread: " + Thread.currentThread().name + ") " + this + " STATUS: " + connection.responseCode + ",\nHEADERS: " + connection.headerFields + "\nDATA: " + input)
            connection.disconnect()
            if (logoutput) Log.w(QRActivator.TAG, connection.toString() + " output\n" + input)
            // ignoreUnknownKeys lets the response carry fields that T does not declare without
            // failing decoding. Malformed JSON or missing required fields throw and are not
            // retried.
            responce = Json { ignoreUnknownKeys = true }.decodeFromString(responceLike, input)
            request = false
        } catch (e: java.net.SocketTimeoutException) {
            // Retry timeouts run 1000, 5000, 25000, 125000 and 625000 ms. The catch at 625000 ms
            // fails the limit check and rethrows, so a call can wait about 781 s across five
            // attempts.
            request = timeout < 130000
            if (!request) throw e
            android.util.Log.e("CameraAR-gret", "POST (Thread: " + Thread.currentThread().name + ", priority: " + Thread.currentThread().priority + "/10) " + this + " SocketTimeoutException(" + timeout + ") trying more timeout (" + timeout*5 + " ms)")
            timeout *= 5
        }
    }
    return responce as T
}

/**
 * NO_ERROR and any unlisted code give an empty string.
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
 * Codes not listed here give "UNDEFINED_ERROR" rather than an empty string.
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
    // EGL_CONTEXT_LOST is defined in EGL11, not EGL10.
    EGL11.EGL_CONTEXT_LOST -> { "EGL_CONTEXT_LOST" }
    else -> { "UNKNOWN" }
  }
}

// 0x0503, 0x0504 and 0x0507 are the GL stack overflow/underflow and context lost codes,
// 0x8031 is the table-too-large code
fun Int.glErrorDescr(): String {
    // GL_NO_ERROR (0) is not listed, so it maps to "GL_UNKNOWN" here and in glErrorLabel.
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
    // Values must stay below 2^30 (1073741824), the largest power of two an Int holds. For
    // example, 5 gives 8 and 8 gives 16.
    var result = 1
    while (result <= this) result = result shl 1
    return result
}

fun String.predict_noname() = true
