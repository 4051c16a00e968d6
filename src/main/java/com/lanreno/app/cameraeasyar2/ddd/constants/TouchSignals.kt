/*
 * Touch action signals, each paired with its fixed ACTION_ string value.
 */
package com.lanreno.app.cameraeasyar2.ddd.constants

enum class TouchSignals(val value: String) {
    ALL("ACTION_ALL"),
    DOWN("ACTION_DOWN"),
    MOVE("ACTION_MOVE"),
    UP("ACTION_UP")
}
