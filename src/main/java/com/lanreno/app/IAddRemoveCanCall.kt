/*
 * Contract for registering and unregistering ICall callbacks on an implementer.
 */
package com.lanreno.app

interface IAddRemoveCanCall {
    fun removeICall(value: ICall)
    fun addICall(value: ICall)
}
