package com.lanreno.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lanreno.app.api.ButtonModelBase
import com.lanreno.app.signal.LiveSignal
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

/**
 * The receiver is the key. commit() writes synchronously. Returns false only when no context is
 * available.
 */
fun String.saveStringVar(value: String): Boolean {
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return false
    with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
        putString(this@saveStringVar, value)
        commit()
        return true
    }
}

/**
 * The receiver is the value and name is the key. Does nothing when no context is available.
 */
fun Int.saveVar(name: String) {
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return
    with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
        putInt(name, this@saveVar)
        commit()
    }
}

/**
 * The receiver is ignored; the size comes from the system display metrics.
 */
fun Int.screenHeight(): Int {
    return Resources.getSystem().displayMetrics.heightPixels
}

fun Int.screenWidth(): Int {
    return Resources.getSystem().displayMetrics.widthPixels
}

/**
 * Rebuilds the parent with this view at index 0, so it is drawn first and sits behind its
 * siblings. The other children keep their relative order and layout params. Nothing happens when
 * the parent is not a ViewGroup.
 */
fun View.sendToBack() {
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
    LiveSignal.get(this).setValue(value, atleastState)
}

fun Activity.setWindowFlag(bits: Int, on: Boolean) {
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
    val sharingIntent = Intent()
    sharingIntent.action = Intent.ACTION_SEND
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    sharingIntent.putExtra(Intent.EXTRA_TEXT, this)
    sharingIntent.type = "text/plain"
    activity.startActivity(Intent.createChooser(sharingIntent, title))
}

/**
 * The authority must match a provider declared as package name plus ".provider". Without a context
 * nothing is shared. Any failure, such as a file outside the provider's paths, is only logged. The
 * file is always returned for chaining.
 */
fun File.shareForResult(title: String, mime: String = "application/octet-stream", context: Activity? = null, requestCode: Int = 0, packageName: String? = null): File {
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
        shareIntent.addFlags(
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
                // For Android KitKat and above.
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else {
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            })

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
    WindowCompat.setDecorFitsSystemWindows(window, true)
    var insetsController = WindowInsetsControllerCompat(window, window.decorView)
    insetsController.show(WindowInsetsCompat.Type.systemBars())
}


/**
 * A 0×0 size is reported as null.
 */
fun File.sizeOfImage() : Point? {
    val sz = imageSize()
    return if (sz.x==0&&sz.y==0) null else sz
}

fun String.socialLinkToFileName(ext: String = ".png") : String {
    return "${this.linkToHost().md5Short(6)}${ext}"
}

/**
 * Returns the receiver unchanged when it is too short, e.g. "abc".started(3) gives "abc", not "".
 * A negative index throws.
 */
fun String.started(index: Int) : String {
    return if (this.length>index) this.substring(index)
        else this
}

/**
 * Returns null if opening or decoding throws; decodeStream itself may also yield null.
 */
fun File.toBitmap(options: BitmapFactory.Options?) : Bitmap? {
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
    return this.md5Short(6)
}

/**
 * The extension is the text after the last dot, and the hash covers the whole string including it.
 * A name with no dot gets no extension.
 */
fun String.toHashedFileName() : String {
    val hashed = this.toHashed()
    val ext = this.split(".").last()
    if (ext==this) return hashed;
    return hashed + "." + ext;
}



/**
 * Bytes are collected first and decoded as UTF-8 only once at the end, so a multi-byte character
 * split across two 1024-byte reads stays intact. The stream is read to the end but not closed
 * here.
 */
fun InputStream.toText() : String {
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

fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toastLong(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

/**
 * Starts a thread that never ends: it logs the ancestor chain every second for the life of the
 * process. The random suffix tells apart several traces started with the same id.
 */
fun View.traceHierarchy(id: Int) {
    val nthr = "thread[${id}]_${kotlin.random.Random.nextInt(100,999)}"

    fun getStrHierarchy(view: View) : String {
        /* print structure */
        var obj: View = view;
        var area = ""
        var pos = 1
        try {

            // Walks upward until the parent is not a View, which is the window root, or until 99
            // levels have been visited.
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
    LiveSignal.get(this).weakObserve(livecycle, observer)
}

fun File.writeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) : File {
    FileOutputStream(this).use { out ->
        bitmap.compress(format, quality, out)
        out.flush()
    }
    return this
}

/**
 * Passes when size or image is unset. A configured file size, when present, takes precedence over
 * size.
 */
fun ButtonModelBase.checkSize(value: Int) : Boolean {
    val s = this.size ?: return true
    val name = this.image ?: return true
    val c = value.configFileSize(name) ?: return value==s
    return value==c
}

/**
 * Clamps into [a, b], e.g. 5f.crop(0f, 3f) is 3f. When a > b the result is a.
 */
fun Float.crop(a: Float, b: Float) : Float = max(a, min(this, b))

fun String.reportEvent(params: Map<String, Any?>) {
    SIGNAL_ON_REPORT_EVENT.postValue(mapOf(
            KEY_NAME to this,
            KEY_PARAMS to params
    ))
}


/**
 * Returns 0 when the platform has no such dimen.
 */
fun Activity.getNavigationBarHeight(): Int {
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

fun Activity.getStatusBarHeight(): Int {
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}
