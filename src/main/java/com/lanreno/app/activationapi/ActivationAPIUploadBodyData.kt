/*
 * Serializable upload body of meta ids plus a device id, with equals and hashCode overridden so
 * content, not array identity, decides equality.
 */
package com.lanreno.app.activationapi

import kotlinx.serialization.Serializable

@Serializable
data class ActivationAPIUploadBodyData(
        var metaIds: IntArray,
        val deviceId: String
) {
        // Arrays are compared by content, not by reference
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Rejects null and any other class.
                if (javaClass != other?.javaClass) return false

                other as ActivationAPIUploadBodyData

                if (!metaIds.contentEquals(other.metaIds)) return false
                if (deviceId != other.deviceId) return false

                return true
        }

        override fun hashCode(): Int {
                // contentHashCode keeps equal-content bodies hashing alike, matching equals.
                var result = metaIds.contentHashCode()
                result = 31 * result + deviceId.hashCode()
                return result
        }
}
