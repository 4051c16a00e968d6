/*
 * Enumerates 3D parsing signals, each carrying a fixed string value such as "3DPARSING_STARTED".
 */
package com.lanreno.app.cameraeasyar2.ddd.constants

enum class ParsingSignals(val value: String) {
    STARTED("3DPARSING_STARTED"),
    CONTINUE("3DPARSING_CONTINUE"),
    END("3DPARSING_END"),
    LOST("3DPARSING_LOST"),
    FOUND("3DPARSING_FOUND"),
    ERROR("3DPARSING_ERROR"),

}
