/*
 * Holds the drawable and string resource ids for one zodiac sign.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API

class ZodiakElementData(
  val icon: Int,
  val title: Int,
  val interval: Int
)
