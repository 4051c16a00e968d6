/*
 * Status values that ZodiakViewModel publishes, starting at UNDEFINED.
 */
package com.lanreno.app.cameraeasyar2.zodiak

enum class ZodiakState {
    UNDEFINED,
    READY,
    LOADING,
    ERROR
}
