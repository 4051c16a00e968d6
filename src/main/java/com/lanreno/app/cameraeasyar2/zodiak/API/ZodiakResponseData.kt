/*
 * Holds the icon id and resolved strings shown for one sign.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API

import com.lanreno.app.R

class ZodiakResponseData (
  var icon: Int = R.drawable.zodiak_kozerog,
  var title: String = "",
  var interval: String = "",
  var text: String = ""
  )
