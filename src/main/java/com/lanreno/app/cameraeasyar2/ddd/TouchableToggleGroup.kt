/*
 * Holds the members of a toggle group, so selecting one quad deselects the others.
 */
package com.lanreno.app.cameraeasyar2.ddd

class TouchableToggleGroup {
    var other: ArrayList<GLARTouchable> = ArrayList()
}
