package com.lanreno.app.activationapi

import com.lanreno.app.SERVER_URL
import com.lanreno.app.postRequestExpectedEncryptedObject
import kotlinx.serialization.json.Json
import java.io.File

object ActivationAPI {
    /**
     * Sends the ids with the device id and returns the server's answer, one item per id. The answer
     * comes encrypted; a network or decoding failure throws.
     */
    fun requestObject(ids: IntArray, deviceId: String, debug: Boolean): ActivationAPIResult? =
        "${SERVER_URL}activation.php${if (debug) "?debug=1" else ""}".postRequestExpectedEncryptedObject(
            ActivationAPIResult.serializer(),
            Json.encodeToString(ActivationAPIUploadBodyData.serializer(), ActivationAPIUploadBodyData(ids, deviceId))
        )

    /**
     * Keeps the activation answers in the app's files. Nothing is written for null.
     */
    fun saveLocalActivations(file: File, data: ActivationAPIResultData?) {
        data ?: return
        file.parentFile?.mkdirs()
        file.writeText(Json.encodeToString(ActivationAPIResultData.serializer(), data))
    }
}
