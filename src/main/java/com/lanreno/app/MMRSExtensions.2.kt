package com.lanreno.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.view.View
import com.lanreno.app.api.locale.LocaleAPI
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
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

/** Konfiguruje ikonę katalogu na podstawie zapisanych flag stron katalogu i kamery. */
fun Activity.configureCatalogIcon() {
    val filterPageVisible = KEY_PAGE_CATALOG.loadBoolVar(false)
    val cameraPageVisible = KEY_PAGE_CAMERA.loadBoolVar(false)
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
    layout(0, 0, measuredWidth, measuredHeight)
    val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.TRANSPARENT)
    this.draw(Canvas(bitmap))
    return bitmap
}

fun String.convertToEmailLink() = if (isBlank()) this else {
    if (!startsWith("mailto:", false)) "mailto:" + this else this
}

fun String.convertToHtmlLink() = if (isBlank()) this else {
    if (!startsWith("http://", false)
        && !startsWith("https://", false)
    ) "http://" + this else this
}

fun String.convertToPhoneLink() = if (isBlank()) this else {
    "tel:" + this.filter { "+0123456789".indexOf(it) != -1 }
}

/** Zlicza nienakładające się wystąpienia [pattern] w stringu. */
fun String.countMatches(pattern: String): Int {
    var count = 0
    var from = 0
    while (true) {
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
    cipher.init(Cipher.DECRYPT_MODE, skey, iv)
    return String(cipher.doFinal(encryptedData))
}

/** Usuwa katalog o wskazanym id razem z jego plikami.
 *  Zwraca wynik usuwania; przy wyjątku false.
 *  Gdy [silent] jest ustawione, nie pokazuje komunikatu o błędzie. */
fun Context.deleteID(id: Int, silent: Boolean = false): Boolean {
    val directory = this.getIDDirectoryURL(id)
    return try {
        File(directory).deleteRecursively()
    } catch (e: Exception) {
        if (!silent) {
            val controller = AlertController(this)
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
    val ctx = context ?: MyApp.currentActivity?.get() ?: return null
    return File(ctx.filesDir, this)
}

fun String.ffullpath(context: Context? = null) =
    ffile(context)?.canonicalPath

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

fun String.fexist(context: Context? = null) = ffile(context)?.exists()
    ?: false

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
    text: String,
    charset: Charset = Charsets.UTF_8,
    context: Context? = null
) {
    ffile(context)?.also {
        it.parentFile?.mkdirs()
        it.appendText(text, charset)
    }
}

/** Zwraca listę wszystkich plików pod wskazaną ścieżką w pamięci wewnętrznej. */
fun String.flist(context: Context? = null): List<File> {
    val ctx = context ?: MyApp.currentActivity?.get() ?: return emptyList()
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
    val hash = this.md5()
    return arrayListOf(
        (hash.md5() + hash.md5().md5()).hex2Bin(),
        (this + this).md5().hex2Bin()
    )
}

/** Zwraca plik activations.json leżący obok katalogu o id 0. */
fun Context.getActivationsFile(): File {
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
    return if (dx / dy > this.width().toFloat() / this.height().toFloat()) {
        val w = (this.width().toFloat() / dx) * dy
        Rect(
            left,
            ((this.height() - w) * alignY + top).roundToInt(),
            right,
            ((this.height() - w) * alignY + top + w).roundToInt()
        )
    } else {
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
