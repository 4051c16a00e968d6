/*
 * Maps one weather reply from JSON: Gson reads each key named in @SerializedName, and
 * @Serializable lets kotlinx.serialization use the matching property names.
 */
package com.lanreno.app.cameraeasyar2.weather.api

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class WeatherResponseData(
    @SerializedName("cod")
    var cod: Int?
) {
    @SerializedName("weather")
    var weather: List<WeatherItem>? = null

    @SerializedName("base")
    var base: String? = null

    @SerializedName("main")
    var main: WeatherMain? = null

    @SerializedName("visibility")
    var visibility: Int? = null

    @SerializedName("wind")
    var wind: WeatherWind? = null

    @SerializedName("clouds")
    var clouds: WeatherClouds? = null

    @SerializedName("dt")
    var dt: Int? = null

    @SerializedName("sys")
    var sys: WeatherSys? = null

    @SerializedName("timezone")
    var timezone: Int? = null

    @SerializedName("id")
    var id: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("message")
    var message: String? = null

    /**
     * Each entry reuses this same type, so nested items share its keys.
     */
    @SerializedName("list")
    var list: List<WeatherResponseData>? = null

    @SerializedName("coord")
    var coord: WeatherCoord? = null
}
