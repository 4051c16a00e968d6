package com.lanreno.app.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

/**
 * The "main" block of a weather answer. Nothing reads its values yet, so it names none.
 */
@Serializable
class WeatherMain
