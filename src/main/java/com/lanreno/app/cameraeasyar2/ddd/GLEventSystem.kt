/*
 * Declares an internal class that has no members, state or behaviour.
 */
package com.lanreno.app.cameraeasyar2.ddd

internal class GLEventSystem
