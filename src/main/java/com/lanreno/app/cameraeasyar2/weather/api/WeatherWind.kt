package com.lanreno.app.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

/**
 * The speed may be fractional; the direction is whole degrees.
 */
@Serializable
data class WeatherWind(
    var speed: Double,
    var deg: Int /* wind direction degrees*/
)
