/*
 * Two layout choices, each paired with the lowercase string held in value.
 */
package com.lanreno.app.api

enum class VisitkaLayout(val value: String) {
    HORIZONTAL("horizontal"),
    VERTICAL("vertical")
}
