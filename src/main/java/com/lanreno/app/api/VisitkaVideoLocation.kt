/*
 * Three video positions, each carrying its lowercase string as value.
 */
package com.lanreno.app.api

enum class VisitkaVideoLocation(val value:String) {
    BEFORE("before"),
    ON("on"),
    AFTER("after"),
}
