/*
 * Serializable holder for one card's contact details, avatar, social links, buttons and display
 * options; every field is mutable and nullable.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
class VisitkaModel {
    var name: String? = ""
    var email: String? = ""
    var phone: String? = ""
    var site: String? = ""
    var avatar: String? = ""
    var avatarSize: Int? = 0
    var post: String? = ""
    var address: String? = ""
    /**
     * Both the array and each entry may be null, so readers must check both.
     */
    var social: Array<String?>? = null
    var buttons: Array<FlaerButtonModel?>? = null
    var layout: String? = null
    var videoLocation: String? = null
    var size:String? = null
    var display_mode: Int? = 0
}
