/*
 * Bundles a ResponseStatus with an optional ResponseDeepLink, exception and message, each
 * defaulting to null.
 */
package com.lanreno.app.gallery.api

class ResponseWrapper(
    val status: ResponseStatus = ResponseStatus.UNQNOWN,
    val response: ResponseDeepLink? = null,
    val error: Exception? = null,
    val message:String? = null
)
