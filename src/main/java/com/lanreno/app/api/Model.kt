package com.lanreno.app.api

import kotlinx.serialization.json.Json
import java.io.File

object Model {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Reads an order's index.json. A missing or malformed file throws.
     */
    fun parseFile(path: String): IndexModel = json.decodeFromString(IndexModel.serializer(), File(path).readText())

    fun tryParseFile(path: String): IndexModel? = try {
        parseFile(path)
    } catch (e: Exception) {
        null
    }
}
