/*
 * Serializable mutable longitude and latitude pair; as a plain class, it compares by identity, not
 * by value.
 */
package com.lanreno.app.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

@Serializable
class WeatherCoord(
    var lon: Double,
    var lat: Double
)
