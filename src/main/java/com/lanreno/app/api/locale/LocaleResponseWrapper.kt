/*
 * Holds an optional Exception beside optional LocaleResponse data; the constructor accepts any
 * combination, including both being null.
 */
package com.lanreno.app.api.locale

class LocaleResponseWrapper(
    val error: Exception?,
    val data: LocaleResponse?
)
