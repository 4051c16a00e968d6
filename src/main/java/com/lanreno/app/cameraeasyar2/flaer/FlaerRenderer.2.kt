package com.lanreno.app.cameraeasyar2.flaer

import com.lanreno.app.api.FlaerButtonModel

/**
 * Joins fields with "/", nulls empty and size "0": name "a", rest null gives "a///0".
 */
fun FlaerButtonModel.getTag(): String {
    return StringBuilder().apply {
        append(name ?: "")
        append("/")
        append(link ?: "")
        append("/")
        append(image ?: "")
        append("/")
        append(size ?: "0")
    }.toString()
}
