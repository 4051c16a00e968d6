/*
 * String keys for the video recorder's started, error, tick and finished events; each value equals
 * its constant's name.
 */
@file:JvmName("VideoRecorderConstantsKt")

package com.lanreno.app.cameraeasyar2.mediarecorder

val VIDEO_RECORDER_STARTED = "VIDEO_RECORDER_STARTED"
val VIDEO_RECORDER_ERROR = "VIDEO_RECORDER_ERROR"
val VIDEO_RECORDER_TICK = "VIDEO_RECORDER_TICK"
val VIDEO_RECORDER_FINISHED = "VIDEO_RECORDER_FINISHED"
