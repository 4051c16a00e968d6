package com.lanreno.app

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat
import com.lanreno.app.api.ARMapItemModel
import com.lanreno.app.api.MediaTableItem
import com.google.android.gms.instantapps.InstantApps
import java.net.URL
import java.util.Locale
import java.util.regex.Pattern

/// ****************************************************************************
///          UI
/// ****************************************************************************

inline fun Activity.initUIFooter(unnecessaryMenuItems: Array<Menu>)
{
    // Items listed here get no tap listener, and their page key is saved as true; unlisted items
    // get a listener and the key is saved as false.
    if (unnecessaryMenuItems.contains(Menu.GALLERY))
    {
        KEY_PAGE_GALLERY.saveBoolVar(true)
        this.findViewById<View>(R.id.footerPlashka)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white_100)) // на полную
    }
    else
    {
        KEY_PAGE_GALLERY.saveBoolVar(false)
        this.findViewById<View>(R.id.gallery_bt)?.setOnClickListener { STAT_GALLERY_TAP.reportEvent(); SIGNAL_ON_GALLERY_TAP.postValue() }
        // The gallery icon takes the deselected tint only when neither gallery nor camera is
        // listed.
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
        this.configureCatalogIcon()
        this.findViewById<View>(R.id.footerPlashka)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white_70))
    }
    else
    {
        KEY_PAGE_CATALOG.saveBoolVar(false)
        this.findViewById<View>(R.id.contacts_bt)?.setOnClickListener { STAT_CATALOG_TAP.reportEvent(mapOf("badge" to false)); SIGNAL_ON_CATALOG_TAP.postValue() }
        this.configureCatalogIcon()
    }

    val isInstantApp = this.isInstantApp

    val lockGallery = this.findViewById<ImageView>(R.id.menuGalleryLock)
    val lockCamera = this.findViewById<ImageView>(R.id.menuCameraLock)
    val lockCatalog = this.findViewById<ImageView>(R.id.menuKatalogLock)

    lockGallery?.visibility = if (isInstantApp) View.VISIBLE else View.GONE
    // The camera lock stays hidden in an instant app when USE_ROCORDING_IN_INSTANTAPP is set;
    // gallery and catalog locks follow isInstantApp alone.
    lockCamera?.visibility = if (isInstantApp && !USE_ROCORDING_IN_INSTANTAPP) View.VISIBLE else View.GONE
    lockCatalog?.visibility = if (isInstantApp) View.VISIBLE else View.GONE
}

/// ****************************************************************************
///          Context
/// ****************************************************************************

inline fun Context.isAppInstalled(app : ShareSheet) : Boolean
{
    return try
    {
        // Any failure, including an unknown package name, yields false.
        packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
        true
    }
    catch (e: Exception) { false }
}

inline fun Context.isConnectedToNetwork() : Boolean
{
    val cm : ConnectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork : NetworkInfo? = cm.activeNetworkInfo
    // With no active network, activeNetworkInfo is null and this returns false.
    return activeNetwork != null && activeNetwork.isConnected
}

inline val Context.isInstantApp get() : Boolean
{
    // Any EMULATE_INSTANT_APP value above 1 forces instant-app mode before any platform check.
    if (com.lanreno.app.EMULATE_INSTANT_APP > 0b1) return true
    // From API 19 through 22 this reads bit 23 of applicationInfo.flags and treats a clear bit as
    // instant; other API levels ask the Instant Apps library.
    return when
    {
        (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) && (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) -> ((this.applicationInfo.flags shr 23) and 1) == 0
        else ->
        {
            // If the library call throws, the app is treated as not instant.
            try { InstantApps.getPackageManagerCompat(this).isInstantApp }
            catch (e : Exception) { Log.e("CameraAR", "InstantApps.getPackageManagerCompat(this).isInstantApp fail."); e.printStackTrace(); false }
        }
    }
}

inline val Context.isNewInstant get() : Boolean = (this.isInstantApp && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O))

inline val Context.isOldInstant get() : Boolean = (this.isInstantApp && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O))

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

inline val String.isEmail get() : Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(this.trim()).matches()

inline val String.isHttpOrHttps get() : Boolean = (this.startsWith("http://", true) || this.startsWith("https://", true))

inline fun String.isMailLink() : Boolean = this.isUrl() && this.startsWith("mailto:")

inline fun String.isFaxLink() : Boolean = this.isUrl() && this.startsWith("fax:")

inline fun String.isPhoneLink() : Boolean = this.isUrl() && this.startsWith("tel:")

inline fun String.isPhone() : Boolean
{
    // Matches 7 to 50 characters of digits, spaces, parentheses, dots or dashes, with an optional
    // leading plus, after trimming.
    if (!Pattern.compile("[\\+]?[() 0-9.-]{7,50}").matcher(this.trim()).matches()) return false
    var digitCount = 0
    this.forEach { if (it.isDigit()) ++digitCount }
    // At least 10 digits are required: "+1 (555) 123-4567" has 11 and passes, while "555-1234"
    // matches the pattern but has only 7.
    return digitCount > 9
}

inline val String.isPhoneStrict : Boolean get() = android.util.Patterns.PHONE.matcher(this.trim()).matches()

/**
 * With no delimiter present, the whole string is returned; "a.b.c" gives "c".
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
 * This and isMain ignore the receiver and test the calling thread.
 */
inline val Thread.isNotMain get() : Boolean = !isMain

/// ****************************************************************************
///          Prefs
/// ****************************************************************************

inline fun String.loadBoolVar(defaultValue : Boolean = false) : Boolean
{
    // Prefers the current activity, then the application context; with neither, the default is
    // returned without reading preferences.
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
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return defaultValue
    return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(this@loadStringSetVar, defaultValue) ?: defaultValue
}

inline fun String.loadStringVar(defaultValue : String = "") : String
{
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return defaultValue
    return PreferenceManager.getDefaultSharedPreferences(context).getString(this@loadStringVar, defaultValue) ?: defaultValue
}

/**
 * The receiver is the default, returned when no context exists or the key is absent.
 */
inline fun Int.loadVar(name : String) : Int
{
    val context  = (MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext) ?: return this
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(name, this)
}

inline fun ARMapItemModel.markerMediaItem(mediaTable : Array<MediaTableItem>) : MediaTableItem?
{
    val index = this.marker_i
    // Negative or out-of-range marker indices yield null instead of throwing.
    if (index < 0) return null
    if (index >= mediaTable.size) return null
    return mediaTable[index]
}
