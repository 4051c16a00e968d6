/*
 * Pairs an optional error text with an optional result value for LiveData observers.
 */
package com.lanreno.app.cameraeasyar2.demoperiod.api

class EmailAPIResponseWrapper(
    var error: String?,
    var value: String?
)
