/*
 * Serializable company record whose id and name come from the constructor, with the other details
 * set afterward.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyModel(
    var id:Int = -1,
    var userFrendlyName:String = "",
){
    /**
     * Body properties are left out of the data class's generated equals, hashCode, toString and
     * copy.
     */
    var legalEntity:String = ""
    var site:String = ""
    var phone:String = ""
    var email:String = ""
    var adres:String= ""
    var logo:Int = -1
}
