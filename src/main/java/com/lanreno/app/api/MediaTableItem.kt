/*
 * Serializable record for one media entry, holding its relative path, numeric type code, size,
 * modification date and optional buttons and effect.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
class MediaTableItem(
    var relativePath: String,
    var type: Int,
    var size: Int,
    var modified_date: String,
    var buttons: Array<ButtonModelBase>? = null,
    var effect: EffectConfid? = null,
) {
    var name: String? = ""
    var absolutePath: String = ""
}
