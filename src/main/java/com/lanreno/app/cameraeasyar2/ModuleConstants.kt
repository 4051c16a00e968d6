/*
 * Holds one process-wide mutable flag, false until some code sets it.
 */
package com.lanreno.app.cameraeasyar2

var GARRETIX2_INITIALIZED = false
