package com.lanreno.app

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.net.UrlQuerySanitizer
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

fun Activity.getAllCompanyIds(): List<String> {
	return this.readAllModelsOnDisc().map { model -> model.meta.companyId.toString() }
}

fun Context.getAllFiles(): List<File> {
	return File(this.getRootDir()).allSubFiles()
}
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
	sanitized.allowUnregisteredParamaters = true
	sanitized.parseUrl(url)
	val value = sanitized.getValue("cloud").orEmpty()
	return if (value.isEmpty()) 0 else value.toInt()
}

fun Activity.getCompanyID(): String {
	val uniqueIds: MutableList<String> = this.getAllCompanyIds().distinct().toMutableList()
	// Returns the last distinct id in disk order, or "" when no models are on disk.
	return if (uniqueIds.size > 0) uniqueIds[uniqueIds.size - 1] else ""
}


fun Context.getDeviceId():String{
	val deviceId = PreferenceManager.getDefaultSharedPreferences(this).let {
			val deviceIdValue = "deviceId"
			val storedId = it.getString(deviceIdValue, "0") ?: "0"
			// "0" marks that no id is stored yet. commit() writes synchronously, so later calls
			// return this same string.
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
	// Pixels to dp, truncated. At density 2.0, 100 px gives 50.
	return (this / Resources.getSystem().displayMetrics.density).toInt()
}



fun Date.getFormattedForDeviceId():String{
	val formatter = SimpleDateFormat("yyyy.MM.dd-HH:mm:ss")
	return formatter.format(this)
}
fun Context.getIDDirectoryURL(idInt: Int):String{
	// The id is zero-padded to ten digits, so 42 maps to "orders/id0000000042".
	return File(filesDir, "${ORDER_DIR}/id${String.format("%010d", idInt)}").canonicalPath
}
fun String.getIdFromQR()
		: String {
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
	// Same extraction as getIdFromQR. "0000000042" gives 42, and anything non-numeric gives -1.
	return try {
		idPartOfQR.toInt()
	} catch (ex: Exception) {
		-1
	}
}
fun getMemoryInfo():String {
	val runtime = Runtime.getRuntime()
	val allocatedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
	val maxMemory = runtime.maxMemory() / (1024 * 1024)
	val heapMemory = ((allocatedMemory.toDouble() * 100.0) / maxMemory.toDouble()).toInt()
	val activityManager = MyApp.self?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
	val memoryInfo = ActivityManager.MemoryInfo()

	// Without an ActivityManager the fields stay 0, so 0/0 gives NaN and the native percentage
	// becomes 0.
	activityManager?.getMemoryInfo(memoryInfo)
	val totalMemory = memoryInfo.totalMem / (1024 * 1024)
	val usedMemory =  totalMemory - (memoryInfo.availMem / (1024 * 1024))

	val nativeMemory = (usedMemory.toDouble() / totalMemory.toDouble() * 100.0).toInt()
	return "Memory(heap): $heapMemory % (" +
			"$allocatedMemory / $maxMemory Mb), " +
			"Memory(native): $nativeMemory % ($usedMemory / $totalMemory Mb)"
}
fun Long.getNanoTimeToReadableSec(): String{
	// Example: 2_500_000_000 ns gives "2.500 sec".
	return "${this / (1000 * 1000 * 1000)}.${(this / (1000 * 1000)) % 1000} sec"
}

fun Context.getNavigationBarHeight(): Int {
	val resources: Resources = this.resources
	val resourceId =
		resources.getIdentifier("navigation_bar_height", "dimen", "android")
	// Returns 0 when the system defines no such dimension.
	return if (resourceId > 0) {
		resources.getDimensionPixelSize(resourceId)
	} else 0
}

fun Activity.getNewCompanyIds(oldIds: List<String>): Set<String> {
	// Ids on disk but not in oldIds, with duplicates collapsed by the set.
	return this.getAllCompanyIds().subtract(oldIds)
}

fun String.getNewVideoFile(sufix: String = "_",
						   dateTimePattern: String? = "yyyyMMddHHmmss",
						   extension: String = ".mp4"): File {
	// A null pattern drops the timestamp. The timestamp has second resolution, so repeated calls
	// in the same second return the same file.
	return File("".getVideoFilesDirectory(),
		"${this@getNewVideoFile}$sufix${
			if (dateTimePattern == null) "" else SimpleDateFormat(dateTimePattern).format(
				Date()
			)
		}$extension")
}
fun String.getNewVideoFileStr(sufix: String = "_", dateTimePattern: String? = "yyyyMMddHHmmss", extension: String = ".mp4"): String {
	return this@getNewVideoFileStr.getNewVideoFile(sufix, dateTimePattern, extension).canonicalPath
}

fun Int.getPx(): Int {
	// Dp to pixels, truncated. At density 2.0, 50 gives 100.
	return (this * Resources.getSystem().displayMetrics.density).toInt()
}

fun Int.getReadableFrameBufferStatus()
		: String {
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

val ORDER_DIR = "orders"

val EMULATE_NETWORK_DELAY = false

val NETWORK_CONNECT_SUCCESS_CHANCE = 30.0
val NETWORK_CONNECT_DELAY_MIN_MS = 100L
/**
 * 500 ms.
 */
val NETWORK_CONNECT_DELAY_MAX_MS = 5 * NETWORK_CONNECT_DELAY_MIN_MS

val NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE = 10.0
val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MIN_MS = 10L
/**
 * 100 ms.
 */
val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MAX_MS = 10 * NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MIN_MS

val NETWORK_FILE_BUFFER_SIZE = 4096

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
 * Only SocketTimeoutException is retried, and only connect timeout is set. Attempts run at 1 s, 5
 * s, 25 s, 125 s and 625 s: 125 s is still under 130 s, so it grows once more, and a timeout at
 * 625 s is rethrown. Any other failure ends the call at once.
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
			val readText = connection.inputStream.bufferedReader().readText().decryptAES256()

			Log.w("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $this STATUS: ${connection.responseCode},\n" +
					"HEADERS: ${connection.headerFields}\n" +
					"DATA: $readText")
			connection.disconnect()
			// Unknown keys are ignored so extra fields in the response do not fail decoding.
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

	@Suppress("UNCHECKED_CAST")
	return result as T
}
