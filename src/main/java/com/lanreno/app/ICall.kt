package com.lanreno.app

/**
 * Single no-argument callback used by the registration interfaces.
 */
interface ICall {
    fun call()
}
