/*
 * Copies floats between Kotlin FloatArrays, native JNA Pointer memory and the Matrix44F, Vec4F and
 * Vec2F types, and formats float ranges as Android warning-level log text. Pointer offsets count
 * floats and are multiplied by 4 to give JNA byte offsets, while array offsets are plain indices.
 * No copy helper checks bounds, so the caller must make sure every offset plus length fits both
 * sides; a length of zero copies nothing.
 */
package com.lanreno.app.cameraeasyar2.ddd

import android.util.Log

import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.Vec4F

import com.sun.jna.Memory
import com.sun.jna.Pointer

/**
 * Copies all 16 matrix elements in order, so the receiver needs at least 16 slots; any slots
 * beyond those stay unchanged.
 */
fun FloatArray.updateByMatrix44F(m: Matrix44F) {
    for (i in 0 until 16) {
        this[i] = m.data[i]
    }
}
fun FloatArray.updateByVec4F(m: Vec4F) {
    for (i in 0 until 4) {
        this[i] = m.data[i]
    }
}
fun FloatArray.updateByVec2F(m: Vec2F) {
    for (i in 0 until 2) {
        this[i] = m.data[i]
    }
}

fun FloatArray.updateByFloatArray(m: FloatArray) {
    for (i in m.indices) {
        this[i] = m[i]
    }
}
/**
 * Allocates a new native block of 4 bytes per float, so a 3-element array gives a 12-byte block,
 * and writes each element at byte offset 4*i; later changes to the array do not reach the block.
 */
fun FloatArray.pointer(): Pointer {
    val pointer = Memory((4 * this.size).toLong())
    for (i in this.indices) {
        pointer.setFloat((4*i).toLong(), this[i])
    }
    return pointer
}

/**
 * po_offset counts floats, not bytes: with po_offset 2 and length 3, bytes 8, 12 and 16 are read
 * into the receiver starting at ar_offset.
 */
fun FloatArray.updateByPointer(
    p: Pointer, ar_offset: Int, po_offset: Long, length: Int
) {
    for (i in
     0 until length) {
           this[ar_offset + i] = p.getFloat(4 * (i + po_offset))
       }
    return
}

/**
 * Builds a new array of length elements copied from offset onward, so writes to the result never
 * reach the receiver.
 */
fun FloatArray.share(offset: Int, length: Int): FloatArray = FloatArray(length) { i -> this[offset + i] }

fun Pointer.updateByFloatArray(m: FloatArray) {
    for (i in m.indices) {
        this.setFloat((4 * i).toLong(),(m[i]))
    }
}

/**
 * ar_offset indexes m and po_offset counts floats, so element m[ar_offset+i] lands at byte
 * 4*(i+po_offset).
 */
fun Pointer.updateByFloatArray(
    m: FloatArray, ar_offset: Int, po_offset: Long, length: Int
) {
    for (i in
            0 until length) {
        this.setFloat(4 * (i + po_offset) , m[i + ar_offset])
    }
}
/* 4x4 */
fun Matrix44F.printFloats(
    prefix: String,
    ar_offset: Int,
    length: Int,
    format: String = "%5.2f",
    nexLineEvery: Int = 4
) {
    Log.w(
        "matrix44F", prefix + " [" +
                (0 until length).fold("", { str, i ->
                    str +
                            (if (i % nexLineEvery == 0) "\n" else "") +
                            String.format(format + if (i != length - 1) ", " else "",
                                this.data[i + ar_offset])
                }) +
                "\n]"
    )
}

fun FloatArray.printFloats(
    prefix: String,
    ar_offset: Int,
    length: Int,
    format: String = "%5.2f",
    nexLineEvery: Int = 4
) {
    Log.w(
        "floatarray", prFloats(prefix, ar_offset, length, format, nexLineEvery)
    )
}

/**
 * Returns the text without logging it. Each value is followed by ", " except the last. A newline
 * comes before every nexLineEvery-th value. At each multiple of extraSpaceEvery other than the
 * final index, a further newline comes first, followed by the matching label if one exists. With
 * length 32 and labels A and B, the text opens with a newline, then A, then a newline, and B
 * appears before value 16.
 */
fun FloatArray.prFloats(
    prefix: String,
    ar_offset: Int,
    length: Int,
    format: String = "%5.2f",
    nexLineEvery: Int = 4,
    extraSpaceEvery: Int = 16,
    extraSpaceLabels: List<String>? = null
): String {
    return prefix + " [" +
            (0 until length).fold("", { str, i ->
                str +
                        (if (i % extraSpaceEvery == 0 && i != length - 1)
                            (if (extraSpaceLabels != null && extraSpaceLabels!!.size > i / extraSpaceEvery) "\n" + extraSpaceLabels!!.get(i / extraSpaceEvery) else "\n")
                        else
                            "") +
                        (if (i % nexLineEvery == 0) "\n" else "") +
                        String.format(format + if (i != length - 1) ", " else "",
                            this[i + ar_offset])
            }) +
            "\n]"
}

fun Pointer.printFloats(
    prefix: String,
    po_offset: Long,
    length: Int,
    format: String = "%5.2f",
    nexLineEvery: Int = 4
)    {
    Log.w("pointer", prefix + " [" +
            (0 until length).fold("", { str, i ->
                str +
                        (if (i % nexLineEvery == 0) "\n" else "") +
                        // JNA offsets are in bytes, 4 per float
                        String.format(format + if (i != length - 1) ", " else "", this.getFloat(4 * (i + po_offset)))
            }) +
            "\n]")

}


/**
 * right_offset is narrowed to Int, and then m[right_offset+i] goes to this[left_offset+i].
 */
fun FloatArray.updateByFloatArray(
    m: FloatArray, left_offset: Int, right_offset: Long, length: Int
) {
    for (i in 0 until length) {
        this[i + left_offset] = m[i + right_offset.toInt()]
    }
}

fun Pointer.updateByMatrix44F(m: Matrix44F) {
    for (i in 0 until 16) {
        this.setFloat((4 * i).toLong(), m.data[i])
    }
}
fun Pointer.updateByVec4F(m: Vec4F) {
    for (i in 0 until 4) {
        this.setFloat((4 * i).toLong(), m.data[i])
    }
}
fun Pointer.updateByVec2F(m: Vec2F) {
    for (i in 0 until 2) {
        this.setFloat((4 * i).toLong(), m.data[i])
    }
}

fun Matrix44F.updateByFloatArray(p: FloatArray) {
    for (i in 0 until 16) {
        this.data[i] = p[i]
    }
}

/**
 * Reads the first 16 floats of the native memory, at byte offsets 0 through 60.
 */
fun Matrix44F.updateByPointer(p: Pointer) {
    for (i in 0 until 16) {
        this.data[i] = p.getFloat((4 * i).toLong())
    }
}

/**
 * Returns the strings as a list, which matches the extraSpaceLabels argument of prFloats.
 */
fun glos(vararg values:String):List<String>{
    return values.asList()
}

// The helpers above in the form their callers use: the receiver as the first argument.
@JvmName("updateByMatrix44FOf") fun updateByMatrix44F(a: FloatArray, m: Matrix44F) = a.updateByMatrix44F(m)
@JvmName("updateByVec2FOf") fun updateByVec2F(a: FloatArray, m: Vec2F) = a.updateByVec2F(m)
@JvmName("updateByFloatArrayOf") fun updateByFloatArray(a: FloatArray, m: FloatArray) = a.updateByFloatArray(m)
@JvmName("updateByFloatArrayOf") fun updateByFloatArray(a: FloatArray, m: FloatArray, left_offset: Int, right_offset: Long, length: Int) = a.updateByFloatArray(m, left_offset, right_offset, length)
@JvmName("updateByFloatArrayOf") fun updateByFloatArray(a: Pointer, m: FloatArray) = a.updateByFloatArray(m)
@JvmName("updateByFloatArrayOf") fun updateByFloatArray(a: Pointer, m: FloatArray, ar_offset: Int, po_offset: Long, length: Int) = a.updateByFloatArray(m, ar_offset, po_offset, length)
@JvmName("updateByFloatArrayOf") fun updateByFloatArray(a: Matrix44F, p: FloatArray) = a.updateByFloatArray(p)
@JvmName("shareOf") fun share(a: FloatArray, offset: Int, length: Int) = a.share(offset, length)
@JvmName("printFloatsOf") fun printFloats(a: FloatArray, prefix: String, ar_offset: Int, length: Int, format: String = "%5.2f", nexLineEvery: Int = 4) = a.printFloats(prefix, ar_offset, length, format, nexLineEvery)
