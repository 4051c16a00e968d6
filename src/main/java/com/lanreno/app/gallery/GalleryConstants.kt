package com.lanreno.app.gallery

/**
 * Posted by a row's share button with a map: "data" (the row's IndexModel), "index" (its
 * position), "itemView" and "view" (the tapped button).
 */
val SIGNAL_GALLERY_ITEM_SHARE_TAP: String = "GALLERY_ITEM_SHARE_TAP"

object GalleryConstants {
    /**
     * The order's name as the row's first title: one line, runs of spaces and line breaks made one
     * space.
     */
    fun filterTitle1(title: String): String = title.trim().replace(Regex("\\s+"), " ")
}
