/*
 * Maps integer category codes to named categories and back through a lookup table.
 */
package com.lanreno.app.api

enum class CategoryType(val value: Int) {
    NONE(0),
    PHOTO_ALBUM(1),
    PHOTO_BOOK(2),
    PHOTO(3),
    MAGIC_PHOTO(4),
    FLAER(5),
    CARD(6),
    CALENDAR_A3(7),
    CALENDAR_DESKTOP(8),
    CALENDAR_CIRCLE(9),
    _3D(10);
    companion object {
        private val map = CategoryType.values().associateBy(CategoryType::value)
        /**
         * Returns null for a code with no matching entry, e.g. fromInt(11) or fromInt(-1).
         */
        fun fromInt(type: Int) = map[type]
    }
 }
