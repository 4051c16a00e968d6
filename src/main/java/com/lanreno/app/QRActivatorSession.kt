/*
 * Plain mutable holder for the state of one QR activation: the QR text and related strings, flags
 * for downloading, unzipping and the QR's origin, and ids. toString dumps every field, one per
 * line.
 */
package com.lanreno.app

class QRActivatorSession {
    var qr: String = ""
    var isDownloading: Boolean = false
    var isUnziping: Boolean = false
    /**
     * idInt and companyId start at -1 and the strings start empty.
     */
    var idInt: Int = -1
    var usefullPartOfQR: String = ""
    var localHash: String = ""
    var cloudIndex: Int = 0
    var companyId: Int = -1
    var isNeedCompleteNotification: Boolean = false
    var forceOfflineActivation: Boolean = false
    var appLink: String = ""
    var isOffline: Boolean = false
    var isRealtimeQR: Boolean = false
    var isIntentQR: Boolean = false
    var isAppClip: Boolean = false
    var isDemo: Boolean = false
    var idDirectory: String = ""

    /**
     * trimMargin leaves these unmargined lines as written and drops the blank last line. qr,
     * usefullPartOfQR, localHash and idDirectory are quoted so an empty value shows as "", but
     * appLink is not.
     */
    override fun toString(): String {
        return """QRActivatorSession
qr: "$qr",
idInt: $idInt,
usefullPartOfQR: "$usefullPartOfQR",
isDownloading: $isDownloading,
isUnziping: $isUnziping,
localHash: "$localHash",
cloudIndex: $cloudIndex,
companyId: $companyId,
isNeedCompleteNotification: $isNeedCompleteNotification,
forceOfflineActivation: $forceOfflineActivation,
appLink: $appLink,
isOffline: $isOffline,
isRealtimeQR: $isRealtimeQR,
isIntentQR: $isIntentQR,
isAppClip: $isAppClip,
isDemo: $isDemo,
idDirectory: "$idDirectory"
""".trimMargin()
    }
}
