package com.lanreno.app.gallery.api

import kotlinx.serialization.Serializable

/**
 * Missing links decode as empty strings, while a missing error or warning stays null.
 */
@Serializable
class ResponseDeepLink {
    /* API로 전달 받은 딥링크를 통해 생성된 최종 URL */
    var shortLink   : String? = ""
    /* API로 전달 받은 딥링크를 통해 생성된 최종 URL의 Preview URL */
    var previewLink: String? = ""
    /* API 호출 작업에 대한 정보를 함유 하고 있는 에러 */
    var error: ResponseDeepLinkError? = null
    /* API 호출 작업에 대한 정보를 함유 하고 있는 경고 목록 */
    var warning: Array<ResponseDeepLinkWarning>? = null
}
