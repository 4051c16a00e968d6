/*
 * Serializable data class of a numeric id plus main, description and icon strings, keyed by
 * property name.
 */
package com.lanreno.app.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

@Serializable
data class WeatherItem(
    var id: Int,
    var main: String,
    var description: String,
    var icon: String
)
