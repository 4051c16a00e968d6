/*
 * Names the integer media type codes, and fromInt turns a raw code back into its constant.
 */
package com.lanreno.app.api

enum class MediaType(val value: Int){
    UNQNOWN (0),
    MARKER (1),
    VIDEO_AR (2),
    MASK_AR (3),
    EFFECT_H (4),
    EFFECT_V (5),
    LOGO(6),
    LAYOUT(7),
    IMAGE_AR(8),
    AR_BACK_VIDEO(9),
    AR_ALPHA_VIDEO(10),
    AR_ALPHA_V_VIDEO(11),
    AUDIO(12),
    CONTENT_3D(13);
    companion object {
        /**
         * Scans the constants in order, so fromInt(8) gives IMAGE_AR, while fromInt(99) matches
         * nothing and gives null.
         */
        fun fromInt(value: Int) = MediaType.values().firstOrNull { it.value == value }
    }
}
