/*
 * Adds URL-keyed video control to TextureView. Each function lowercases the URL and md5-hashes it
 * into a key for VP.i, so "Intro.MP4" and "intro.mp4" share one entry. open, play, pause, pauseAt
 * and playAt create an entry bound to this view and open it when none exists. close, align and the
 * two listener functions return null in that case instead, and currentTime returns 0.
 */
package com.lanreno.app.onboarding.videoplayer

import android.util.Log
import android.view.TextureView
import com.lanreno.app.md5

fun TextureView.open(url:String):VP  {
    Log.w("timer", "TextureView.pause()")
    val id = url.lowercase().md5()
    val vp = VP.i[id]
            ?: VP().setId(id).setUrl(url).setView(this).open()
    // open runs on the entry even when the chain above has just created and opened it.
    vp.open()
    return vp;
}

fun TextureView.close(url:String):VP? {
    Log.w("timer", "TextureView.play()")
    val id = url.lowercase().md5()
    val vp = VP.i[id] ?: return null
    vp.close()
    return vp;
}

fun TextureView.play(url:String):VP  {
    Log.w("timer", "TextureView.play()")
    val id = url.lowercase().md5()
    val vp = VP.i[id]
        ?: VP().setId(id).setUrl(url).setView(this).open()
    // With no player the comparison gives null, which is neither false nor true, so play here and
    // pause below are skipped.
    if( vp.mediaPLayer?.isPlaying == false )
        vp.play()
    return vp;
}

fun TextureView.pause(url:String):VP  {
    Log.w("timer", "TextureView.pause()")
    val id = url.lowercase().md5()
    val vp = VP.i[id]
        ?: VP().setId(id).setUrl(url).setView(this).open()
    if( vp.mediaPLayer?.isPlaying == true )
        vp.pause()
    return vp;
}

fun TextureView.align(url:String, alignX:Float, alignY:Float):VP? {
    val id = url.lowercase().md5()
    val vp = VP.i[id]
        ?: return null
    return vp.setAlign(alignX,alignY)
}

fun TextureView.pauseAt(url:String, time:Double):VP  {
    Log.w("timer", "TextureView.pauseAt(${1000.0 * time})")
    val id = url.lowercase().md5()
    val vp = VP.i[id]
        ?: VP().setId(id).setUrl(url).setView(this).open()
    // The seek-complete listener removes itself before pausing, so later seeks do not pause again.
    vp.seek(time).mediaPLayer?.setOnSeekCompleteListener { mc ->
        mc.setOnSeekCompleteListener(null)
        vp.pause()
    }
    return vp;
}

fun TextureView.playAt(url:String, time:Double):VP  {
    Log.w("timer", "TextureView.playAt(${1000.0 * time})")
    val id = url.lowercase().md5()
    val vp = VP.i[id]
        ?: VP().setId(id).setUrl(url).setView(this).open()
    vp.seek(time).mediaPLayer?.setOnSeekCompleteListener { mc ->
        mc.setOnSeekCompleteListener(null)
        // Same one-shot pattern, resuming playback once the seek completes.
        vp.play()
    }
    return vp;
}

fun TextureView.addTimeListener(url:String, callback:(nowTime:Int)->Unit):VP?  {
    val id = url.lowercase().md5()
    return VP.i[id]?.apply {
                // An existing listener is reused with only its plain callback replaced, so
                // specific times set earlier survive.
                var listener = this.listener
                if (listener == null)
                    listener = VideoTimeListener(callback, null, null)
                listener.callback = callback
                this.setListener(listener)
            }
}
fun TextureView.addTimeSpecificListener(url:String, specificTimes:List<Int>, callback:(nowTime:Int, streamId:Int)->Unit):VP?   {
    val id = url.lowercase().md5()
    return VP.i[id]?.apply {
                    // On reuse, the plain callback is kept while the times list and the specific
                    // callback are overwritten.
                    var listener = this.listener
                    if (listener == null)
                        listener = VideoTimeListener(null, specificTimes, callback)
                    listener.callbackSpecific = callback
                    listener.specificTimes = specificTimes
                    this.setListener(listener)
            }
}
fun TextureView.currentTime(url:String):Int {
    val id = url.lowercase().md5()
    // Yields 0 when there is no entry or no player.
    return VP.i[id]?.mediaPLayer?.currentPosition ?: 0
}
