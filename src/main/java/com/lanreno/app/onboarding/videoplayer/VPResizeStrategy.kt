/*
 * Picks VP's transform: ASPECT keeps the video ratio, NONE applies the identity scale.
 */
package com.lanreno.app.onboarding.videoplayer

enum class VPResizeStrategy {
    NONE,
    ASPECT
}
