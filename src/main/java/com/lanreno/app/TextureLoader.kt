/*
 * Decodes image files into bitmaps whose larger side is shrunk by a power-of-two factor to fit a
 * given texture size. readSize and load both read only the bounds first and take the factor from
 * upToPowerOf2; readSize returns the expected size, and load decodes the pixels. loadAsync runs
 * load on a new thread and passes postValue an action that calls the callback. incompleteJobs is
 * shared between threads and holds the paths being loaded, so a repeat request for a path that is
 * still loading starts no second thread.
 */
package com.lanreno.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.Collections
import kotlin.math.ceil

class TextureLoader {
    companion object {
        var TAG = "CameraAR-tlld"
        // Paths currently being loaded asynchronously
        var incompleteJobs: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
        /**
         * Decodes no pixels and computes the size load would produce for the same arguments.
         */
        fun readSize(path: String, maxTextureSize: Int): Point {
            val bmpOptions = BitmapFactory.Options()
            bmpOptions.inScaled = false
            bmpOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, bmpOptions)
            var width = bmpOptions.outWidth
            var height = bmpOptions.outHeight
            val maxDim = maxOf(width, height)
            // Example: a 5000x3000 image with a maximum of 2048 gives 2.44, ceil 3, up to 4, so
            // the result is 1250x750.
            val scaleFactor = if (maxDim > maxTextureSize)
                upToPowerOf2( ceil( ( maxDim  / maxTextureSize.toFloat() ).toDouble() ).toInt() )
            else 1

            width = width  / scaleFactor
            height = height  / scaleFactor

            return Point(width,height)
        }

        fun load(path: String, maxTextureSize: Int, toPointOf2: Boolean = false): Bitmap? {
            var result: Bitmap?  = null
            var inputStream: FileInputStream? = null
            try {
                val bmpOptions = BitmapFactory.Options()
                bmpOptions.inScaled = false
                bmpOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, bmpOptions)
                val maxDim = maxOf(bmpOptions.outWidth, bmpOptions.outHeight)
                val options = BitmapFactory.Options()
                options.inScaled = false
                // Images already within the limit keep the default sample size and are decoded at
                // full size.
                if (maxDim > maxTextureSize) {
                    // Downsample by a power of 2 so the texture fits within maxTextureSize
                    options.inSampleSize = upToPowerOf2(
                        ceil(
                            (maxDim / maxTextureSize.toFloat()).toDouble()
                        ).toInt()
                    )
                }
                inputStream = FileInputStream(File(path))
                result = BitmapFactory.decodeStream(inputStream, Rect(0,0,0,0), options)
                // A null or zero-byte bitmap is thrown as an exception so the catch below logs it
                // and returns null.
                if (
                    result == null
                    || result.byteCount== 0
                )
                    throw Exception(
                        "Texture bitmap input stream " + (
                            if( result == null ) "is null"
                            else "is empty"
                        )
                            + " ($path)"
                    )
                Log.w(TAG, "TextureLoader.load(${File(path).name}) success [${options.outWidth}, ${options.outHeight}]")
            } catch (exception: Exception) {
                Log.w(TAG, "TextureLoader.load() fail $exception")
                incompleteJobs.remove(path)
                result = null
            } finally {
                try { inputStream?.close() } catch (e: Exception) {}
            }
            return result
        }

        fun loadAsync(path: String, maxTextureSize: Int, callback:((bitmap: Bitmap?) -> Any?)?) {
            Log.w(TAG, "TextureLoader.loadAsync() START path \"$path\"")
            // The check and the add happen under one lock, so two callers with the same path
            // cannot both start a thread.
            synchronized(incompleteJobs) {
                if( incompleteJobs.contains(path) ) return
                else incompleteJobs.add(path)
            }
            Thread {
                Log.w( TAG, "TextureLoader.loadAsync() Thread START path \"$path\"" )
                val result = load(path,maxTextureSize)
                // The callback is not invoked on this thread; it is wrapped as the KEY_ACTION
                // entry handed to postValue.
                postValue(
                SIGNAL_ON_TEXTURE_LOADER_COMPLETE,
                mapOf(
                        KEY_ACTION to {
                            callback?.invoke(result)
                        }
                    )
                )
                // The path is removed only after posting, so a request made while posting is still
                // skipped.
                incompleteJobs.remove(path)
                Log.w( TAG, "TextureLoader.loadAsync() Thread END path \"$path\"" )
            }.start()
            Log.w( TAG, "TextureLoader.loadAsync() END path \"$path\"" )
        }

        /**
         * Returns the smallest power of two not below value, e.g. 3 gives 4 and 4 gives 4; zero or
         * negative gives 1.
         */
        fun upToPowerOf2(value: Int): Int {
            var result = 1
            while (result < value) result *= 2
            return result
        }
    }
}
