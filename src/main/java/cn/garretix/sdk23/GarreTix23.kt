package cn.garretix.sdk23

class GarreTix23 {
    companion object {
        /** Frames that took less than this (in ns) are not logged by the frame timing log. */
        val MIN_FRAME_TIME_TO_LOG = 20L * 1000 * 1000
    }
}
