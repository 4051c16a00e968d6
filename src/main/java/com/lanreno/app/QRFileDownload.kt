/*
 * Holds one download's source, target file, expected sizes and error flag.
 */
package com.lanreno.app

import java.io.File

data class QRFileDownload(val from: String, val to: File, val bytesExpectedDownload: Long, val bytesExpectedExtracted: Long, val ignoreError: Boolean)
