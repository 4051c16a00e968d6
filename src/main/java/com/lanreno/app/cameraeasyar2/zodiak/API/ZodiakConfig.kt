/*
 * Lists the icon, name and date-interval resources of the twelve zodiac signs, from Capricorn
 * through Sagittarius.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API

import com.lanreno.app.R

/**
 * Only its companion holds the shared table, so nothing here is created per instance.
 */
class ZodiakConfig {
  companion object {
    /**
     * Position in this array is the sign index. ZodiakAPI passes the same index both here and to
     * the response's by-index text lookups, so reordering entries pairs an icon and title with
     * another sign's text. ZodiakAPI gives crop the last valid index, element.size - 1, as its
     * upper bound.
     */
    val element:Array<ZodiakElementData> = arrayOf(
      ZodiakElementData(
        icon = R.drawable.zodiak_kozerog,
        title = R.string.zodiak_capricorn,
        interval = R.string.zodiak_capricorn_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_vodoley,
        title = R.string.zodiak_aquarius,
        interval = R.string.zodiak_aquarius_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_ribi,
        title = R.string.zodiak_pisces,
        interval = R.string.zodiak_pisces_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_oven,
        title = R.string.zodiak_aries,
        interval = R.string.zodiak_aries_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_telets,
        title = R.string.zodiak_taurus,
        interval = R.string.zodiak_taurus_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_bliznetsi,
        title = R.string.zodiak_gemini,
        interval = R.string.zodiak_gemini_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_rak,
        title = R.string.zodiak_cancer,
        interval = R.string.zodiak_cancer_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_lev,
        title = R.string.zodiak_leo,
        interval = R.string.zodiak_leo_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_deva,
        title = R.string.zodiak_virgo,
        interval = R.string.zodiak_virgo_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_vesi,
        title = R.string.zodiak_libra,
        interval = R.string.zodiak_libra_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_scorpion,
        title = R.string.zodiak_scorpio,
        interval = R.string.zodiak_scorpio_interval,
      ),
      ZodiakElementData(
        icon = R.drawable.zodiak_strelets,
        title = R.string.zodiak_sagittarius,
        interval = R.string.zodiak_sagittarius_interval,
      ),
    )
  }
}
