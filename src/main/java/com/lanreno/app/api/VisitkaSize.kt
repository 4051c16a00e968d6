/*
 * Size strings joined with SEPARATOR: RUSSIAN gives 90x50, EUROPEAN 85x55.
 */
package com.lanreno.app.api

class VisitkaSize {
    companion object {
        val SEPARATOR = "x"
        val RUSSIAN = "90${SEPARATOR}50"
        val EUROPEAN = "85${SEPARATOR}55"
    }
}
