/*
 * Changing the index sets the state to LOADING, and each real state change is posted under the key
 * tag_state.
 */
package com.lanreno.app.cameraeasyar2.zodiak

import com.lanreno.app.postValue

class ZodiakViewModel(val tag: String) {

    var state = ZodiakState.UNDEFINED
        set (value) {
            // Assigning the current value again posts nothing.
            if (value != field) {
                field = value
                postValue("${tag}_state", state)
            }
        }

    var currentElemntIndex : Int = -1
        set (value) {
            if (value != field) {
                field = value
                receiveDataForIndex(value)
            }
        }

    fun receiveDataForIndex(index: Int) {
        state = ZodiakState.LOADING
    }


}
