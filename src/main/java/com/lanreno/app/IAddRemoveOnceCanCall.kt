/*
 * Extends IAddRemoveCanCall with a second pair, addOnceICall and removeOnceICall.
 */
package com.lanreno.app

interface IAddRemoveOnceCanCall : IAddRemoveCanCall {
    fun addOnceICall(value: ICall)
    fun removeOnceICall(value: ICall)
}
