/*
 * Pairs an item's image and video paths with its model and mute flag.
 */
package com.lanreno.app.gallery

import com.lanreno.app.api.IndexModel

data class ImageVideoData(
    val imagePath: String,
    val videoPath: String,
    val id: Int,
    var isMuted: Boolean,
    val fullModel: IndexModel,
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var viewsReference: GalleryRowPagerItemReferences? = null
}
