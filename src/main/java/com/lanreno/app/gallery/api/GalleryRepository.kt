/*
 * Declares an empty repository class whose companion object has no members.
 */
package com.lanreno.app.gallery.api

class GalleryRepository {

    companion object {
    }
}
