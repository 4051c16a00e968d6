/*
 * Names the three modes the QR scanning screen switches between.
 */
package com.lanreno.app.cameraeasyar2.qrmaterial

enum class QRState {
    DEFAULT,
    SEND_MATERIAL,
    TRACK_MATERIAL
}
