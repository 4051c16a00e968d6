/*
 * Single-method listener that receives QR text through onQRDetected.
 */
package com.lanreno.app

interface IQRListener {
    fun onQRDetected(qr: String)
}
