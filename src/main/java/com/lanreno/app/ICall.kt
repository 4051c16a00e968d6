/*
 * Single-method callback; as a fun interface it accepts a Kotlin lambda.
 */
package com.lanreno.app

fun interface ICall {
    fun call()
}
