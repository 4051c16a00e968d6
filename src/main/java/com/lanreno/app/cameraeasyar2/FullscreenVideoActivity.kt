/*
 * Plays the video named by the intent's path extra in a fullscreen window, sizes the VideoView to
 * the video's aspect ratio inside its FrameLayout container, and overlays a controller with a play
 * toggle, seek bar and time labels. Once the VideoView is prepared, the prepared listener seeks to
 * the start position and calls configureMediaPLayer, which wires the player to the controls and
 * starts timerPulse. timerPulse re-posts itself on every Choreographer frame to refresh the labels
 * and seek bar, keep the toggle in sync and drive liveTimePulse, which fades the controller out
 * 3000 ms after the last touch, seek or toggle. onPause stops that loop and stores the position
 * and playing state, and onResume restarts it and reloads the video so the prepared listener can
 * seek back.
 */
package com.lanreno.app.cameraeasyar2

import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.lanreno.app.KEY_PATH
import com.lanreno.app.KEY_POSITION
import com.lanreno.app.KEY_SIZE
import com.lanreno.app.msToText

class FullscreenVideoActivity : AppCompatActivity() {

    companion object{
        val TAG : String =  "CameraAR-fva"
    }

    private var mPlayButton : ToggleButton? = null
    /**
     * Set just before timerPulse changes the toggle in code, so the checked-change listener
     * swallows that one call instead of starting or pausing the player.
     */
    private var skipListenerBehaviourPlayIsChecked = false

    /**
     * Filled in by the prepared listener and 0 until then; onConfigurationChanged treats a value
     * of 0 or less as unknown.
     */
    var videoWidth = 0
    var videoHeight = 0
    /**
     * Width-to-height pair taken from KEY_SIZE, used only to derive a missing video dimension.
     */
    var mSize = floatArrayOf(1.0f, 1.0f)

    /**
     * Fades alpha to 0 over 300 ms and only then makes the view INVISIBLE; it does nothing if the
     * controller is already not visible, unless allowWhenHidden is true. A null cv means the view
     * is looked up by id, and the method returns if it is not found.
     */
    private fun hideVideoController(cv : ViewGroup?, allowWhenHidden : Boolean = false){
        val videoPlayerController = cv ?: findViewById<ViewGroup>(R.id.videoPlayerController) ?: return
        if(videoPlayerController.visibility != View.VISIBLE && allowWhenHidden == false){
            return
        }
        videoPlayerController.clearAnimation()
        videoPlayerController.animate().apply {
            duration = 300
            alpha(0.0f)
        }.withEndAction {
            videoPlayerController.visibility = View.INVISIBLE
        }
    }

    /**
     * Skips the call only when the controller is both VISIBLE and fully opaque, so a controller
     * caught mid-fade is still brought back.
     */
    private fun showVideoController(cv : ViewGroup?, allowWhenShown : Boolean = false){
        val videoPlayerController = cv ?: findViewById<ViewGroup>(R.id.videoPlayerController) ?: return
        if(videoPlayerController.visibility == View.VISIBLE && videoPlayerController.alpha == 1.0f && allowWhenShown == false){
            return
        }
        // Restarts the 3000 ms countdown that liveTimePulse measures from.
        invalidatedTime = System.currentTimeMillis()
        videoPlayerController.clearAnimation()
        // Cancelling the running fade-out keeps its end action from running, so a hide still in
        // progress cannot set the view INVISIBLE after it has been shown.
        videoPlayerController.animate().cancel()
        videoPlayerController.visibility = View.VISIBLE
        videoPlayerController.animate().apply {
            duration = 300
            alpha(1.0f)
        }
    }

    /**
     * Null until configureMediaPLayer runs and again after release; timerPulse stops its loop
     * while this is null.
     */
    var mediaPLayer : MediaPlayer? = null

    fun configureMediaPLayer(mp : MediaPlayer){
        // If any control view is missing, the method returns before storing the player or starting
        // timerPulse.
        val vpTextDuration = findViewById<TextView>(R.id.vpTextDuration) ?: return
        val vpTextTime = findViewById<TextView>(R.id.vpTextTime) ?: return
        val vpSeekBar = findViewById<SeekBar>(R.id.vpSeekBar) ?: return
        val playButton = findViewById<ToggleButton>(R.id.vpPlayButton) ?: return

        mPlayButton = playButton
        mediaPLayer = mp
        playButton.isChecked = mp.isPlaying
        // On completion the toggle is unchecked, which fires its listener; the player is no longer
        // playing, so that listener does not pause it, and the seek rewinds to the start.
        mp.setOnCompletionListener { mediaPlayer ->
            playButton.isChecked = false
            mediaPlayer.seekTo(0)
        }
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        mp.setOnErrorListener { mediaPlayer, what, extra ->
            playButton.isChecked = false
            return@setOnErrorListener true
        }
        // Each user toggle starts or pauses the player and resets the hide countdown.
        playButton.setOnCheckedChangeListener { buttonView, isChecked ->
            if(skipListenerBehaviourPlayIsChecked){
                skipListenerBehaviourPlayIsChecked = false
                return@setOnCheckedChangeListener
            }
            try{
                if (isChecked) {
                    mp.start()
                } else {
                    if(mp.isPlaying){
                        mp.pause()
                    }
                }
            }catch (e : Exception){
                Log.w(TAG, "playButton.setOnCheckedChangeListener error: "+e)
            }
            invalidateLiveTime()
        }
        vpSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // timerPulse calls setProgress on every frame, which also fires this callback;
                // this guard makes only a drag in progress seek the player.
                if(!startDragSeekBar)
                    return
                val duration = try{mp.duration}catch (e : Exception){
                    Log.w(TAG, "seekBar.onProgressChanged error: "+e)
                    return
                }
                // Progress is a percentage, so progress 25 of a 200000 ms duration seeks to 50000
                // ms.
                val targetTime = ((progress.toDouble() / 100.0) * duration.toDouble())
                try{
                    // From API 26, SEEK_CLOSEST seeks to the exact frame; older versions take an
                    // Int millisecond position.
                    if(Build.VERSION.SDK_INT >= 26){
                        mp.seekTo(targetTime.toLong(), MediaPlayer.SEEK_CLOSEST)
                    }else{
                        mp.seekTo(targetTime.toInt())
                    }
                    invalidateLiveTime()
                }catch (e : Exception){
                    Log.w(TAG, "seekBar.onProgressChanged error: "+e)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                startDragSeekBar = true
                invalidateLiveTime()
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                startDragSeekBar = false
                invalidateLiveTime()
            }
        })

        timerPulse(vpTextTime, vpTextDuration, vpSeekBar)
    }

    /**
     * needInvalidate is set by controls and touches, and the next liveTimePulse call consumes it.
     */
    var needInvalidate : Boolean = false
    var invalidatedTime : Long = System.currentTimeMillis()
    val maxLiveTime : Long = 3000
    /**
     * Starts at maxLiveTime, so the first pulse cannot count as crossing the limit and hide the
     * controller.
     */
    var liveTime : Long = maxLiveTime

    fun invalidateLiveTime(){
        needInvalidate = true
    }

    /**
     * Runs once per frame from timerPulse. The controller is hidden only on the pulse where
     * liveTime crosses the limit, for example from 2990 to 3006 ms, so the fade starts once rather
     * than on every frame. liveTime is 0 only on the pulse that consumed needInvalidate, and that
     * pulse shows the controller.
     */
    fun liveTimePulse() {
        val prevLiveTime = liveTime
        val ct = System.currentTimeMillis()

        if (needInvalidate) {
            needInvalidate = false
            invalidatedTime = ct
        }
        val l = ct - invalidatedTime
        liveTime = l
        if (prevLiveTime < maxLiveTime && liveTime >= maxLiveTime) {
            hideVideoController(null)
        } else if(liveTime == 0L){
            showVideoController(null)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        var curDataHeight = this.videoHeight.toFloat()
        var curDataWidth = this.videoWidth.toFloat()
        // The container size may still reflect the old orientation here, so width and height are
        // swapped when they disagree with newConfig.orientation.
        var currentWidth = findViewById<FrameLayout>(R.id.ggg).width.toFloat()
        var currentHeight = findViewById<FrameLayout>(R.id.ggg).height.toFloat()
        if((currentHeight > currentWidth && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            || (
                    currentHeight < currentWidth && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                    )
            ){
            val t = currentWidth
            currentWidth = currentHeight
            currentHeight = t
        }
        // A missing video dimension is derived from the mSize ratio. If both are missing, the
        // longer side becomes 1024; with mSize 16 by 9 that gives 1024 by 576.
        if(curDataWidth <= 0.0f && curDataHeight > 0.0f){
            curDataWidth = curDataHeight * (mSize[0] / mSize[1])
        }else if(curDataWidth > 0.0f && curDataHeight <= 0.0f){
            curDataHeight = curDataWidth / (mSize[0] / mSize[1])
        }else if(curDataWidth <= 0.0f && curDataHeight <= 0.0f){
            if(mSize[0] > mSize[1]){
                curDataWidth = 1024.0f
                curDataHeight = curDataWidth / (mSize[0] / mSize[1])
            }else{
                curDataHeight = 1024.0f
                curDataWidth = curDataHeight * (mSize[0] / mSize[1])
            }
        }
        val algDataAspect = curDataWidth / curDataHeight
        val curAspect = currentWidth / currentHeight
        //get video scale with VideoView object
        if(algDataAspect > curAspect) {
            //need scale by Y
            findViewById<VideoView>(R.id.videoView).scaleY = 1.0f
            findViewById<VideoView>(R.id.videoView).scaleX = 1.0f
            val coeficient = currentHeight * curAspect / algDataAspect
            val rez = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                coeficient.toInt(),
                Gravity.CENTER
            )
            findViewById<VideoView>(R.id.videoView).layoutParams = rez
        }else{
            //need scale by X
            findViewById<VideoView>(R.id.videoView).scaleX = 1.0f
            findViewById<VideoView>(R.id.videoView).scaleY = 1.0f
            // The video keeps the full height, and its width is currentWidth * algDataAspect /
            // curAspect. For a 1920x1080 container and a 720x1280 video, that is 1080 * 0.5625,
            // about 607 px.
            val coeficient = currentWidth * algDataAspect / curAspect
            val rez = FrameLayout.LayoutParams(
                coeficient.toInt(),
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            findViewById<VideoView>(R.id.videoView).layoutParams = rez
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature and fullscreen flags are applied before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
            , WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_video_fullscreen)
        // Without a path extra the layout is shown but no video is loaded, so the controls are
        // never wired.
        val path = this.getIntent().getStringExtra(KEY_PATH) ?: return
        val position = this.getIntent().getIntExtra(KEY_POSITION, 0)
        val size = this.getIntent().getFloatArrayExtra(KEY_SIZE) ?: floatArrayOf(1.0f, 1.0f)
        mSize = size
        findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(path))
        findViewById<VideoView>(R.id.videoView).requestFocus(0)
        // Repeats the sizing from onConfigurationChanged, using the intent's size array and the
        // current container size without the orientation swap.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener{mp ->
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            videoWidth = mp.videoWidth
            videoHeight = mp.videoHeight
            var curDataHeight = mp.videoHeight.toFloat()
            var curDataWidth = mp.videoWidth.toFloat()
            val curWidth = findViewById<FrameLayout>(R.id.ggg).width.toFloat()
            val curHeight = findViewById<FrameLayout>(R.id.ggg).height.toFloat()
            val curAspect = curWidth / curHeight
            if(curDataWidth <= 0.0f && curDataHeight > 0.0f){
                curDataWidth = curDataHeight * (size[0] / size[1])
            }else if(curDataWidth > 0.0f && curDataHeight <= 0.0f){
                curDataHeight = curDataWidth / (size[0] / size[1])
            }else if(curDataWidth <= 0.0f && curDataHeight <= 0.0f){
                if(size[0] > size[1]){
                    curDataWidth = 1024.0f
                    curDataHeight = curDataWidth / (size[0] / size[1])
                }else{
                    curDataHeight = 1024.0f
                    curDataWidth = curDataHeight * (size[0] / size[1])
                }
            }
            val algDataAspect = curDataWidth / curDataHeight

            //get video scale with VideoView object
            if(algDataAspect > curAspect) {
                //need scale by Y
                findViewById<VideoView>(R.id.videoView).scaleY = 1.0f
                findViewById<VideoView>(R.id.videoView).scaleX = 1.0f
                val coeficient = (curHeight * curAspect) / algDataAspect
                val rez = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    coeficient.toInt(),
                    Gravity.CENTER
                )
                findViewById<VideoView>(R.id.videoView).layoutParams = rez
            }else{
                //need scale by X
                findViewById<VideoView>(R.id.videoView).scaleX = 1.0f
                findViewById<VideoView>(R.id.videoView).scaleY = 1.0f
                val coeficient = (curWidth * algDataAspect) / curAspect
                val rez = FrameLayout.LayoutParams(
                    coeficient.toInt(),
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
                findViewById<VideoView>(R.id.videoView).layoutParams = rez
            }

            // resumePosition stays -1 until onPause stores a position, so the first prepare starts
            // at the intent's position and later prepares start at the stored one.
            val startPosition = if(resumePosition >= 0) resumePosition else position
            if(Build.VERSION.SDK_INT >= 26){
                mp.seekTo(startPosition.toLong(), MediaPlayer.SEEK_CLOSEST)
            }else{
                mp.seekTo(startPosition)
            }
            configureMediaPLayer(mp)
        }
        // Returning true consumes the touch; every touch resets the hide countdown, and the next
        // pulse shows the controller.
        findViewById<VideoView>(R.id.videoView).setOnTouchListener{view, motionEvent ->
            invalidateLiveTime()
            true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    /**
     * Checked at the start of each timerPulse call, so setting it ends the frame loop on its next
     * run.
     */
    var stopPulse = false
    private var resumePosition = -1
    private var resumePlaying = true

    /**
     * The position and playing state are stored only once a player has been configured.
     */
    override fun onPause() {
        super.onPause()
        stopPulse = true
        if(mediaPLayer != null){
            resumePosition = findViewById<VideoView>(R.id.videoView).currentPosition
            resumePlaying = findViewById<VideoView>(R.id.videoView).isPlaying
        }
    }

    override fun onResume() {
        super.onResume()
        // The pulse is restarted only after onPause stopped it; on the first resume,
        // configureMediaPLayer starts it instead.
        if(stopPulse) {
            stopPulse = false
            val vpTextTime = findViewById<TextView>(R.id.vpTextTime) ?: return
            val vpSeekBar = findViewById<SeekBar>(R.id.vpSeekBar) ?: return
            val vpTextDuration = findViewById<TextView>(R.id.vpTextDuration) ?: return
            timerPulse(vpTextTime, vpTextDuration, vpSeekBar)
        }

        val path = this.getIntent().getStringExtra(KEY_PATH) ?: return
        // Setting the URI again makes the VideoView prepare anew, which runs the prepared
        // listener, seeks to resumePosition and reconfigures the controls.
        findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(path))
        if(resumePlaying){
            findViewById<VideoView>(R.id.videoView).start()
        }
    }

    /**
     * Reads position and duration and stops the loop on any exception. It syncs the toggle through
     * the skip flag, updates the seek bar unless a drag is in progress, and rewrites the labels
     * only when their text changes. It then re-posts itself for the next frame.
     */
    fun timerPulse(timeText : TextView, durationText : TextView, seekBar : SeekBar){
        //It is works but do not look like clever solution =(
        if(stopPulse) {
            return
        }
        val mp = mediaPLayer ?: return
        var position = 0
        var duration = 0
        try {
            position = mp.getCurrentPosition()
            duration = mp.getDuration()
        } catch (e: Exception) {
            Log.w(TAG, "timerPulse () "+e.localizedMessage)
            return
        }
        // keep the play button in sync with the player without triggering its listener
        if (!mp.isPlaying && mPlayButton?.isChecked == true) {
            skipListenerBehaviourPlayIsChecked = true
            mPlayButton?.setChecked(false)
        } else if (mp.isPlaying  == true) {
            if(mPlayButton?.isChecked == false){
                skipListenerBehaviourPlayIsChecked = true
                mPlayButton?.setChecked(true)
            }
        }
        if (startDragSeekBar == false) {
            // Position 30000 of duration 120000 gives progress 25; a zero duration with position 0
            // yields NaN, which toInt turns into 0.
            seekBar.setProgress((position * 100.0f / duration).toInt())
        }
        val t1 = timeText.text
        val t2 = msToText(position.toInt())
        if(t1.equals(t2) == false){
            timeText.text = t2
        }
        val d1 = durationText.text
        val d2 = msToText(duration.toInt())
        if(d1.equals(d2) == false){
            durationText.text = d2
        }
        liveTimePulse()
        Choreographer.getInstance().postFrameCallback{
            timerPulse(timeText, durationText, seekBar)
        }
    }

    /**
     * Also stops the pulse and clears the drag flag, so a frame callback already posted ends
     * without touching the released player.
     */
    fun release(){
        mediaPLayer?.release()
        mediaPLayer = null
        stopPulse = true
        startDragSeekBar = false
    }

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; it enables seeking in
     * onProgressChanged and keeps timerPulse from overwriting the thumb.
     */
    var startDragSeekBar = false
}
