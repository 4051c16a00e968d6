package com.lanreno.app

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Point
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lanreno.app.api.IndexModel
import java.io.File
import java.nio.ByteBuffer
import java.text.StringCharacterIterator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

fun IndexModel.getStatParamsMarker(arMapIndex:Int) : MutableMap<String, Any> {
  val idPart = meta.id.getIntPartOfQR()
  val urlPart = "cloud=${meta.cloud}".getCloudPartOfQR()
  // The marker's first media entry is the mediaTable index. A missing table entry reports
  // mediaType 0.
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
  val idPart = meta.id.getIntPartOfQR()
  val urlPart = (text ?: "cloud=${meta.cloud}").getCloudPartOfQR()
  val isDemo = session?.isDemo ?: false
  val mediaTypes = mutableListOf<Int>()
  // Each type is recorded once and then sorted, so the list does not depend on table order.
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
  val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
  return if (resourceId > 0) {
    this.resources.getDimensionPixelSize(resourceId)
  } else {
    0
  }
}

fun IndexModel.getTable() = mediaTable?.toList() ?: emptyList()

fun String.getUsefullPartOfQR() : String {
  // Keeps the text after the last "=" and drops empty path segments: "cloud=host//x/" gives
  // "host/x".
  val preHost = if (contains("=")) split("=").last() else this
  val parts = preHost.split("/")
  val uqrParts = parts.filter { it != "" }
  parts.dropLast(3)
  return uqrParts.joinToString("/")
}

fun Context.getVersionAndBuildNumber(): String {
  try {
    with(packageManager.getPackageInfo(packageName, 0)) {
      return "v$versionName" + "b${versionCode}"
    }
  } catch (e: PackageManager.NameNotFoundException) {}

  return ""
}

fun String.getVideoFilesDirectory(): String {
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
  val ctx = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return null
  return File(ctx.filesDir, "video")
}

/**
 * Log all gl errors up the stack.
 */
fun String.glPrintError(TAG: String, prefix: String = ""): Int {
  var error = 0
  var lastError = 0
  // GL can hold several error flags, so this reads until glGetError returns 0 and returns the last
  // one, or 0 if there was none.
  while ({ error = GLES20.glGetError(); error }() != 0) {
    Log.w(TAG, "$this$prefix${if (prefix.isEmpty()) "" else " "}GL_ERROR: ${error.glErrorLabel()}")
    lastError = error
  }
  return lastError
}

fun String.hex2Bin(): ByteArray {
  val len = length / 2
  // Each pair of characters is one byte, and a trailing odd character is dropped: "0aff" gives
  // 0x0A, 0xFF. A non-hex pair throws NumberFormatException.
  val bts = ByteArray(len) { "${this[it * 2]}${this[it * 2 + 1]}".toInt(16).toByte() }
  return bts
}

@ExperimentalUnsignedTypes
fun ByteBuffer.hexDump(offset: Int = 0, length: Int = 16, wordLength: Int = 4, rowLength: Int = 16): String {
  if (position() >= limit() ) return "position ${position()} >= ${limit()}"
  // Absolute get leaves position unchanged. An out-of-range read returns that exception's message
  // in place of the whole dump.
  return (0 until min(length, limit())).map { i ->
    try {
      val separator = if (i % rowLength == 0 && i != 0) "\n" else if (i % wordLength == 0 && i != 0) " " else ""
      val num = get(i + offset).toUByte().toString(16).uppercase().padStart(2, '0')
      "${separator}${num}"
    } catch (e: Exception) {
      return e.message.toString()
    }
  }.joinToString(separator = "")
}

fun Activity.hideKeyboard() {
  val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
  val inputMethodManager = imm as? InputMethodManager
  val currentlyFocusedView = currentFocus
  if (currentlyFocusedView != null) {
    // The token is read before clearFocus so the keyboard can still be closed for that window.
    val token: IBinder? = currentlyFocusedView.windowToken
    currentlyFocusedView.clearFocus()
    inputMethodManager?.hideSoftInputFromWindow(token, 0)
  }
}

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
  if (this < 1000 && this > -1000) return "$this B"
  val sChars = "kMGTPE"
  var b = this
  val ci = StringCharacterIterator(sChars)
  // 999950 moves values that would round to "1000.0" up one unit: 999949 gives "999.9 kB", 999950
  // gives "1.0 MB".
  while (b <= -999950 || b >= 999950) {
    b /= 1000
    ci.next()
  }
  return String.format("%.1f %cB", b / 1000.0, ci.current())
}

fun Long.humanReadableByteCountBin(): String {
  // abs(Long.MIN_VALUE) overflows, so the largest positive value stands in for it.
  val absB = if (this == Long.MIN_VALUE) Long.MAX_VALUE else abs(this)
  if (absB < 1024) {
    return "$this B"
  }
  var value = absB
  val ci = StringCharacterIterator("KMGTPE")
  var i = 40
  // Each pass divides by 1024 and moves to the next unit while the value would still show as
  // 1024.0 or more; 1048576 gives "1.0 MiB".
  while (i >= 0 && absB > 0xfffccccccccccccL shr i) {
    value = value shr 10
    ci.next()
    i -= 10
  }
  // The sign is put back only after the shifts, which work on the magnitude.
  value *= java.lang.Long.signum(this).toLong()
  return String.format("%.1f %ciB", value / 1024.0, ci.current())
}

/**
 * Lowercasing first makes names that differ only in case map to the same file.
 */
fun String.imageFileName(ext: String = ".jpg") = "${this.lowercase(Locale.getDefault()).md5()}$ext"

fun File.imageSize() : Point {
  val options = BitmapFactory.Options()
  options.inJustDecodeBounds = true
  BitmapFactory.decodeFile(absolutePath, options)
  // With inJustDecodeBounds only the header is read. A failed decode leaves negative sizes, which
  // become 0.
  val s = Point(max(0, options.outWidth), max(0, options.outHeight))
  if (s.x == 0 && s.y == 0) Log.e("CameraAR-is", "fail to get imageSize of \"$absolutePath\", fileSize: ${length()}")
  return s
}
