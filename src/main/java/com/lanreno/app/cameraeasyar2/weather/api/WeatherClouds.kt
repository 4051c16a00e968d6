/*
 * Serializable data class holding one mutable integer, all, which is also its serialized key.
 */
package com.lanreno.app.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

@Serializable
data class WeatherClouds(
    var all: Int
)
