/*
 * Declares WeatherVM as an empty class with no constructor parameters, fields or methods.
 */
package com.lanreno.app.cameraeasyar2.weather

class WeatherVM
