@file:JvmName("GLHKt")

package com.lanreno.app.cameraeasyar2.gl

import android.opengl.GLES20
import android.util.Log
import javax.microedition.khronos.egl.EGL10

/**
 * OpenGL Helpers:
 *  - Extension functions for error checks of OpenGl and EGL
 */

/**
 * Drains and logs every pending OpenGl error under [GLH.TAG].
 * @receiver String - Text placed at the start of every logged message.
 * @param prefix String - A userMessage to be added during the checks messages, Ex.: Where the error happen.
 */
fun String.glPrintError(prefix: String = "") = this.glPrintError(GLH.TAG, "$this $prefix")

/**
 * Drains and logs every pending OpenGl error.
 * @param tag String - The tag under which the errors will be posted.
 * @param prefix String - A userMessage to be added during the checks messages, Ex.: Where the error happen.
 */
fun String.glPrintError(tag: String, prefix: String = ""): Int {
    // Only add a space after a non-empty prefix, so messages never start with a stray space.
    val lineSep = if (prefix.isEmpty()) "" else " "
    var lastError = 0
    // glGetError returns one recorded flag per call; loop until GL_NO_ERROR so every pending flag
    // is logged and cleared.
    var err = GLES20.glGetError()
    while (err != GLES20.GL_NO_ERROR) {
        lastError = err
        Log.e(tag, "$prefix${lineSep}GL_ERROR: ${err.glErrorLabel()}")
        err = GLES20.glGetError()
    }
    // Returns the last error read, or 0 (GL_NO_ERROR) if none was pending.
    return lastError
}

/**
 * Maps a GL error code to its name for logs; codes without a GLES20 constant are matched by raw
 * value. Unlisted codes give "GL_UNKNOWN".
 */
fun Int.glErrorLabel(): String {
    return when (this) {
        0x8031 -> "GL_TABLE_TOO_LARGE1" // GL_TABLE_TOO_LARGE
        GLES20.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
        GLES20.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
        GLES20.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
        0x0503 -> "GL_STACK_OVERFLOW"
        0x0504 -> "GL_STACK_UNDERFLOW"
        GLES20.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
        GLES20.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
        0x0507 -> "GL_CONTEXT_LOST"
        else -> "GL_UNKNOWN"
    }
}

/**
 * Same codes as glErrorLabel, but with the code and a longer explanation for each.
 */
fun Int.glErrorDescr(): String {
    return when (this) {
        0x8031 -> "GL_TABLE_TOO_LARGE1" // GL_TABLE_TOO_LARGE
        GLES20.GL_INVALID_ENUM -> "GL_INVALID_ENUM 0x0500 Given when an enumeration parameter is not a legal enumeration for that function. This is given only for local problems; if the spec allows the enumeration in certain circumstances, where other parameters or state dictate those circumstances, then GL_INVALID_OPERATION is the result instead."
        GLES20.GL_INVALID_VALUE -> "GL_INVALID_VALUE 0x0501 Given when a value parameter is not a legal value for that function. This is only given for local problems; if the spec allows the value in certain circumstances, where other parameters or state dictate those circumstances, then GL_INVALID_OPERATION is the result instead."
        GLES20.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION 0x0502 Given when the set of state for a command is not legal for the parameters given to that command. It is also given for commands where combinations of parameters define what the legal parameters are."
        0x0503 -> "GL_STACK_OVERFLOW 0x0503 Given when a stack pushing operation cannot be done because it would overflow the limit of that stack's size."
        0x0504 -> "GL_STACK_UNDERFLOW 0x0504 Given when a stack popping operation cannot be done because the stack is already at its lowest point."
        GLES20.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY 0x0505 Given when performing an operation that can allocate memory, and the memory cannot be allocated. The results of OpenGL functions that return this error are undefined; it is allowable for partial execution of an operation to happen in this circumstance."
        GLES20.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION 0x0506 Given when doing anything that would attempt to read from or write/render to a framebuffer that is not complete."
        0x0507 -> "GL_CONTEXT_LOST 0x0507 (with OpenGL 4.5 or ARB_KHR_robustness) Given if the OpenGL context has been lost, due to a graphics card reset."
        else -> "GL_UNKNOWN"
    }
}

/**
 * Drains and logs every pending EGL error.
 * @receiver String - The tag in which messages the errors will be posted.
 * @param egl EGL10 - used to evoke the egl get error.
 * @param prefix String - A userMessage to be added during the checks messages, Ex.: Where the error happen.
 */
fun String.eglPrintError(egl: EGL10, prefix: String = ""): Int {
    // Only add a space after a non-empty prefix.
    val lineSep = if (prefix.isEmpty()) "" else " "
    var err = egl.eglGetError()
    // Starts as the first result, so if nothing is pending this returns EGL_SUCCESS rather than 0.
    var lastError = err
    // Keep reading until EGL_SUCCESS; each pending error is logged at warning level.
    while (err != EGL10.EGL_SUCCESS) {
        lastError = err
        Log.w(this, "$prefix${lineSep}EGL_ERROR: ${err.eglErrorLabel()}")
        err = egl.eglGetError()
    }
    return lastError
}

/**
 * Unlike the GL version, this includes the success code, so a returned EGL_SUCCESS prints by name.
 * Unlisted codes give "UNKNOWN".
 */
fun Int.eglErrorLabel(): String {
    return when (this) {
        EGL10.EGL_SUCCESS -> "EGL_SUCCESS"
        EGL10.EGL_NOT_INITIALIZED -> "EGL_NOT_INITIALIZED"
        EGL10.EGL_BAD_ACCESS -> "EGL_BAD_ACCESS"
        EGL10.EGL_BAD_ALLOC -> "EGL_BAD_ALLOC"
        EGL10.EGL_BAD_ATTRIBUTE -> "EGL_BAD_ATTRIBUTE"
        EGL10.EGL_BAD_CONTEXT -> "EGL_BAD_CONTEXT"
        EGL10.EGL_BAD_CONFIG -> "EGL_BAD_CONFIG"
        EGL10.EGL_BAD_CURRENT_SURFACE -> "EGL_BAD_CURRENT_SURFACE"
        EGL10.EGL_BAD_DISPLAY -> "EGL_BAD_DISPLAY"
        EGL10.EGL_BAD_SURFACE -> "EGL_BAD_SURFACE"
        EGL10.EGL_BAD_MATCH -> "EGL_BAD_MATCH"
        EGL10.EGL_BAD_PARAMETER -> "EGL_BAD_PARAMETER"
        EGL10.EGL_BAD_NATIVE_PIXMAP -> "EGL_BAD_NATIVE_PIXMAP"
        EGL10.EGL_BAD_NATIVE_WINDOW -> "EGL_BAD_NATIVE_WINDOW"
        0x300E -> "EGL_CONTEXT_LOST"
        else -> "UNKNOWN"
    }
}

/**
 * Formats a nanoseconds timestamp as readable seconds.
 * @receiver Long - nano seconds timestamps
 * */
val Long.nanoTimeToReadableSec: String
    get() {
        // Whole milliseconds within the current second, e.g. 1_234_567_890 ns gives sec 1 and ms
        // 234, shown as "1.234 sec".
        val ms: Long = (this / 1000000) % 1000
        val sec: Long = (this / 1000000000)
        // Pad to three digits so 5_000_000 ns shows "0.005 sec", not "0.5 sec".
        return "${sec}.${ms.toString().padStart(3, '0')} sec"
    }

/**
 * Labels a framebuffer status and always includes the raw value; codes without a GLES20 constant
 * are matched by raw value.
 */
fun Int.getReadableFrameBufferStatus(): String {
    return when(this) {
        0x8219 -> "--FrameBufferStatus[$this]-- ERROR (UNDEFINED)"
        GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_ATTACHMENT)"
        GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_MISSING_ATTACHMENT)"
        GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_DIMENSIONS)"
        0x8CDB -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_DRAW_BUFFER)"
        0x8CDC -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_READ_BUFFER)"
        GLES20.GL_FRAMEBUFFER_UNSUPPORTED -> "--FrameBufferStatus[$this]-- ERROR (UNSUPPORTED)"
        0x8D56 -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_MULTISAMPLE)"
        GLES20.GL_FRAMEBUFFER_COMPLETE -> "--FrameBufferStatus[$this]-- OK (COMPLETE)"
        else -> "--FrameBufferStatus[$this]-- UNKNOWN"
    }
}

// The helpers above in the forms their callers use: the receiver as the first argument.
@JvmName("glPrintErrorOf") fun glPrintError(message: String, prefix: String = "") = message.glPrintError(prefix)
@JvmName("getReadableFrameBufferStatusOf") fun getReadableFrameBufferStatus(status: Int) = status.getReadableFrameBufferStatus()
