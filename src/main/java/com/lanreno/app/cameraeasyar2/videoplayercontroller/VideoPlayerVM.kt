/*
 * Mutable playback state for one video: weak IARVideo reference, path, and paused and dragging
 * flags.
 */
package com.lanreno.app.cameraeasyar2.videoplayercontroller

import cn.garretix.sdk.IARVideo

import java.lang.ref.WeakReference

class VideoPlayerVM {
    var video: WeakReference<IARVideo>? = null
    var path: String? = null
    var isPaused: Boolean = false
    var isDragging: Boolean = false
}
