package com.lanreno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Observer
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.Model
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.signal.LiveSignal
import java.io.File
import kotlin.math.max
import kotlin.math.min

fun String.predict_vk(): Boolean {
    return httpsFix().checkSocial("vk") || checkSocialDeep("vk")
}
fun String.predict_wh(): Boolean {
    return httpsFix().checkSocial("wa", "me") || httpsFix().checkSocial("whatsapp") || checkSocialDeep("whatsapp")
}
fun String.predict_yo(): Boolean {
    return httpsFix().checkSocial("youtube") || checkSocialDeep("youtube")
}

/**
 * читает с диска все листы со всеми моделями  parce них и возвращает массив моделей их
 * */
fun Context.readAllModelsOnDisc(): ArrayList<IndexModel> {
    // Keeps only subdirectories whose name has a non-negative QR int part. A missing orders
    // directory gives an empty list.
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
        // A missing or unreadable qr.txt gives cloud 0.
        val cloud = if(qr.isEmpty()) 0 else qr.getCloudPartOfQR()
        var mob: IndexModel? = null
        // A missing or unparsable index.json leaves null, and that order is dropped by
        // filterNotNull.
        try {
            mob = Model.parseFile(fullFilePath)
            mob.meta.cloud = cloud
        } catch (e: Exception) {
        }
        mob
    }
    modelsList = modelsList.filterNotNull()
    return ArrayList(modelsList)
}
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
    val qrParts = getUsefullPartOfQR().split("/")
    // Expects exactly three slash-separated parts. Any other shape, or a non-numeric first part,
    // yields -1.
    if (qrParts.size != 3) return -1
    return try {
        Integer.parseInt(qrParts[0])
    } catch (e: NumberFormatException) {
        -1
    }
}
fun Context.readDataFromIDDirectory(id: Int): IndexModel? {
    val directoryURLId = getIDDirectoryURL(id)
    val fullFilePath = File(directoryURLId, "index.json").canonicalPath
    return try {
        Model.parseFile(fullFilePath)
    } catch (e: Exception) {
        var alertVC = AlertController(this)
        var json_parce_error: String? = LocaleAPI.value("json_parce_error")
        // A value from LocaleAPI takes priority, and the bundled string resource is the fallback.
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
        val list = "".getVideoFilesTmpDir()?.allSubFiles()
        val length = list?.size ?: 0
        // Each deletion has its own try, so one failing file does not stop the rest.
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
fun String.removeAllVideoRecords() {
    "".getVideoFilesTmpDir()?.allSubFiles()?.forEach {
        val fileName = it.name
        // Only files whose name starts with the receiver are deleted.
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
    LiveSignal[this].removeObserver(observer)
}
fun String.reportEvent() {
    SIGNAL_ON_REPORT_EVENT.postValue(mapOf(Pair(KEY_NAME, this), Pair(KEY_PARAMS, null)))
}

fun IndexModel.restoreLink(domen: String): String {
    var res = domen
    val append = restorePartLink()
    // Result has the form domen?cloud=C&qr=companyId/dir/id_sign.
    res += "?" + append
    return res
}
fun IndexModel.restorePartLink(): String {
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
    // The output is a centered square. For example, 300x200 gives side 200, left 50 and top 0;
    // shifting the canvas by -left,-top puts that square at the output origin.
    val left = (width - side) / 2f
    val top = (height - side) / 2f
    pathCanvas.translate(-left, -top)
    val rt = RectF( left, top, left + side, top + side )
    pathCanvas.drawRoundRect( rt, cornersRadiusPixels, cornersRadiusPixels, paint )

    // Recycled by default, so callers must not touch the receiver afterwards unless they pass
    // false.
    if(recycleInputBmp) {
        recycle()
    }
    return output
}

fun Bitmap.roundedPercent(cornerRadiusPercent01: Float, recycleInputBmp: Boolean = true): Bitmap {
    val min = min(width, height)
    // The radius is clamped to 0..0.5 of the shorter side, so 0.5 gives a circle. For example, a
    // 200 px side at 0.1 gives a 20 px radius.
    return rounded(min * max(0f, min(0.5f, cornerRadiusPercent01)), recycleInputBmp = recycleInputBmp)
}

fun Int.runOnMainThread(callback: ()->Unit) {
    Handler(Looper.getMainLooper()).post(callback)
}
/**
 * Runs the callback on the main thread and waits for it to finish by polling every 10 ms. On the
 * main thread it runs inline, because posting there and then waiting would block the very looper
 * that has to run it.
 */
fun Int.runOnMainThreadBlocking(callback: ()->Unit) {
    if(Looper.myLooper() != Looper.getMainLooper()){
        val handler = Handler(Looper.getMainLooper())
        var isWorks = true
        handler.post {
            try {
                callback()
            } finally {
                // Cleared in finally so the waiting thread is released even if the callback
                // throws.
                isWorks = false
            }
        }
        // Ждем
        while (isWorks) {
            Thread.sleep(10)
        }
    } else {
        callback()
    }
}

fun String.safe(): String {
    // Only http or https strings are converted; anything else is returned unchanged.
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
    val dir = directory ?: "".getVideoFilesDirectory()
    try {
        File(dir, fileName).writeBitmap(this, format, quality)
    } catch (e: Exception) {
        Log.w(logTag, "Bitmap.saveAsFile fail with error ${e.localizedMessage}")
    }
}

fun String.saveBoolVar(value: Boolean) : Boolean {
    // Uses the current activity, else the application context, and returns false when neither
    // exists. commit writes synchronously before returning.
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
    // Unlike the other setters, this one needs a current activity and returns false without one.
    val c = MyApp.currentActivity?.get() ?: return false
    val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(c).edit()
    editor.putStringSet(this, value).commit()
    return true
}
