/*
 * Holds everything needed to upload one texture: source file, bitmap, size, pixel format and type,
 * wrap and filter modes, and a GL texture id. The secondary constructors fill in defaults: index 0
 * and length 1, GL_RGBA with GL_UNSIGNED_BYTE in the shortest form, GL_REPEAT on both axes, and
 * GL_LINEAR_MIPMAP_LINEAR minification with GL_LINEAR magnification.
 */
package com.lanreno.app.cameraeasyar2.ddd

import android.graphics.Bitmap
import android.opengl.GLES30
import java.io.File

class GLObjTextureReady(
    var url: File?,
    var name: String,
    var index: Int,
    var length: Int,
    var size: IntArray,
    var format: Int,
    var type: Int,
    var data: Bitmap?,
    var wrapType: IntArray,
    var filterType: IntArray
) {

    /**
     * Starts at 0 and is left out of equals and hashCode, so setting it keeps an instance equal to
     * its peers.
     */
    var textureId = 0

    constructor(
        url: File?, name: String,
        index: Int,
        length: Int,
        size: IntArray, format: Int, type: Int, data: Bitmap?
    ) : this(
        url, name,
        index,
        length,
        size, format, type, data,
        intArrayOf(GLES30.GL_REPEAT, GLES30.GL_REPEAT),
        intArrayOf(GLES30.GL_LINEAR_MIPMAP_LINEAR, GLES30.GL_LINEAR)
    )


    constructor(
        url: File?,
        name: String,
        size: IntArray, data: Bitmap?
    ) : this(
        url, name,
        0,
        1,
        size, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, data
    )

    constructor(
        url: File?,
        name: String,
        size: IntArray, format: Int, type: Int, data: Bitmap?
    ) : this(
        url, name,
        0,
        1,
        size, format, type, data
    )

    /**
     * Bitmaps match only by reference, so two records over identical but separate bitmaps differ.
     * url and textureId are ignored, and size, wrapType and filterType must each hold exactly two
     * entries to compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is GLObjTextureReady) return false
        return this.data === other.data
                && this.name == other.name
                && this.index == other.index
                && this.length == other.length
                && this.format == other.format
                && this.type == other.type
                && this.size.size == other.size.size
                && this.size.size == 2
                && this.size[0] == other.size[0]
                && this.size[1] == other.size[1]
                && this.wrapType.size == other.wrapType.size
                && this.wrapType.size == 2
                && this.wrapType[0] == other.wrapType[0]
                && this.wrapType[1] == other.wrapType[1]
                && this.filterType.size == other.filterType.size
                && this.filterType.size == 2
                && this.filterType[0] == other.filterType[0]
                && this.filterType[1] == other.filterType[1]
    }

    override fun hashCode(): Int {
        // identityHashCode mirrors the reference comparison of data in equals, so equal records
        // hash alike.
        var result = System.identityHashCode(data)
        result = 31 * result + name.hashCode()
        result = 31 * result + index
        result = 31 * result + length
        result = 31 * result + format
        result = 31 * result + type
        result = 31 * result + size.contentHashCode()
        result = 31 * result + wrapType.contentHashCode()
        result = 31 * result + filterType.contentHashCode()
        return result
    }
}
