/*
 * Request states; UNQNOWN is the default status that ResponseWrapper starts with.
 */
package com.lanreno.app.gallery.api

enum class ResponseStatus {
    UNQNOWN, IN_PROCESS, SUCCESS, ERROR
}
