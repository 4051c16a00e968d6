/*
 * Fetches a message for a company id from the server on a background thread and hands it back
 * through LiveData. requestWeb returns the LiveData at once, and the worker later posts one
 * EmailAPIResponseWrapper carrying either the decoded message or the exception text.
 */
package com.lanreno.app.cameraeasyar2.demoperiod.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanreno.app.SERVER_URL
import com.lanreno.app.api.ResponseMessage
import com.lanreno.app.getRequestExpectedEncryptedObject
import java.net.URLEncoder
import kotlin.concurrent.thread

class EmailAPI {

    companion object {
        fun requestWeb(companyID: String): LiveData<EmailAPIResponseWrapper> {
            val data = MutableLiveData<EmailAPIResponseWrapper>()

            thread {
                try {
                    val response =
                        "${SERVER_URL}company/select2.php?company_id=${URLEncoder.encode(companyID, "UTF-8")}&key=YOUR_API_KEY"
                            .getRequestExpectedEncryptedObject(ResponseMessage.serializer())

                    // postValue is used because this runs off the main thread; a null decoded
                    // response posts a wrapper with both fields null.
                    data.postValue(
                        EmailAPIResponseWrapper(
                            error = null,
                            value = response?.message
                        )
                    )
                } catch (e: Exception) {
                    data.postValue(
                        EmailAPIResponseWrapper(
                            error = e.toString(),
                            value = null
                        )
                    )
                }
            }

            return data
        }
    }
}
