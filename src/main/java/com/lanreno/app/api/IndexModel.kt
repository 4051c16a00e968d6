/*
 * Serializable index record that needs meta at construction; the other sections are optional.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
data class IndexModel(
    var meta: MetaModel,
) {
    /**
     * These are body properties, so data-class equals, hashCode and copy ignore them and use only
     * meta.
     */
    var hash: String = ""
    var company: CompanyModel? = null
    var arMap: Array<ARMapItemModel>? = null
    var mediaTable: Array<MediaTableItem>? = null
}
