/*
 * Pairs a sign's shown data with its loading, ready or error state.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API

import com.lanreno.app.cameraeasyar2.zodiak.ZodiakState

class ZodiakResponseDataWrapper(
  val state: ZodiakState = ZodiakState.UNDEFINED,
  val data: ZodiakResponseData? = null
  )
