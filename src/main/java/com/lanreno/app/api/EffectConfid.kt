package com.lanreno.app.api

import kotlinx.serialization.Serializable

/**
 * Конфигурация эффектов
 */
@Serializable
data class EffectConfid(
    var size: String = "",
    var height: String = "",
    var sound: Boolean = true,
    var crop: Boolean = true,
    var rotate: String = "",
    var loop: Boolean = true,
    var square: Boolean = false,
    var bg: String = ""
)
