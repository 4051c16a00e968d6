package com.lanreno.app.cameraeasyar2.mediarecorder

/**
 * Holds the last muxer track index and the paused / stopped flags of a recording.
 */
class MediaMuxerTrackIndexObserver {
    /**
     * -1 means no index has been stored yet; muxer track indices start at 0.
     */
    var lastTrackIndex: Int = -1
    var isStopped = false
    var isPaused = false
}
