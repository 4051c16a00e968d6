/*
 * Drives one video shown on a tracked AR marker through a VideoPlayer. The open methods only
 * record the path and video type and set isOpening; the player later reports its status through
 * setVideoStatus (0 ready, 1 completed), and onFound/onLost report whether the marker is visible.
 * Playback starts only once both prepared and found are true: whichever of setVideoStatus(0) or
 * onFound arrives second calls play. Once isDisposed is set, the lifecycle methods that check it
 * do nothing, while the direct play/pause/seekTo passthroughs still reach the player. Signals are
 * posted as maps keyed by player and path, gated by shouldSendVideoPlayerSignals.
 */
package cn.garretix.sdk;

import android.util.Log;

import androidx.lifecycle.Lifecycle;

import cn.garretix.Vec2F;
import cn.garretix.Vec2I;
import cn.garretix.VideoPlayer;

import com.lanreno.app.AppConstantsKt;
import com.lanreno.app.MMRSExtensionsKt;
import com.lanreno.app.api.IndexModel;

import java.util.HashMap;

public class ARVideo extends IARVideo {
    public String path;
    public boolean prepared;
    public VideoPlayer player;
    /**
     * Stays null until setMarkerSize is called, so getMarkerSize returns null before then.
     */
    private Vec2F _markerSize = null;
    public boolean found;
    public boolean isOpening;
    private boolean isDisposed;
    public IndexModel data;
    public int arMapIndex;
    /**
     * When false, every send*SignalIfNeed method returns before posting, but the reportEvent calls
     * and the completed signal in setVideoStatus are posted regardless.
     */
    public boolean shouldSendVideoPlayerSignals = true;

    public static String TAG = "CameraAR-arvi";

    public ARVideo(IndexModel data,int arMapIndex) {
        super(data, arMapIndex);
        player = new VideoPlayer();
        prepared = false;
        found = false;
        isDisposed = false;
        isOpening = false;

        this.arMapIndex = arMapIndex;
        this.data = data;
    }

    @Override
    public int currentPosition() {
        return player.currentPosition();
    }

    @Override
    public void dispose() {
        // The guard means only the first dispose call closes the player and posts the play-end
        // signal. Close and dispose are caught separately so a failing close still lets dispose
        // run and the signal go out.
        if(!isDisposed) {
            isDisposed = true;
            try {
                player.close();
            }catch (Exception e){
                Log.w(TAG, "video close() fail " + e.getLocalizedMessage());
            }
            try {
                player.dispose();
            }catch (Exception e){
                Log.w(TAG, "video dispose() fail " + e.getLocalizedMessage());
            }
            sendVideoPlayEndSignalIfNeed(this);
        }
    }

    @Override
    public int duration() {
        return player.duration();
    }

    @Override
    public boolean firstFrameReady() {
        // Returns true without asking the player; secondFrameReady does the same.
        return true;
    }

    public boolean getIsDisposed() {
        return isDisposed;
    }

    @Override
    public Vec2F getMarkerSize() {
        return _markerSize;
    }

    @Override
    public VideoPlayer getPlayer() {
        return player;
    }

    @Override
    public Vec2I getSize() {
        return player.size();
    }

    @Override
    public boolean isDisposed() {
        return isDisposed;
    }

    @Override
    public boolean isRenderTextureAvailable() {
        return player.isRenderTextureAvailable();
    }

    @Override
    public void onFound() {
        if(!isDisposed) {
            // found is recorded even when the video is not yet prepared, so a later
            // setVideoStatus(0) sees it and starts playback then.
            found = true;
            if (prepared) {
                try {
                    player.play();
                }catch (Exception e){
                    // Clearing found on failure stops a later ready status from retrying play, and
                    // the early return skips the resume signal.
                    found = false;
                    Log.w(TAG, "video play() fail " + e.getLocalizedMessage());
                    return;
                }
                sendVideoResumeSignalIfNeed(this, path);
            }
        }
    }

    @Override
    public void onLost() {
        if(!isDisposed) {
            // Cleared even before the video is prepared, so a ready status arriving while the
            // marker is lost does not start playback.
            found = false;
            if (prepared) {
                try {
                    player.pause();
                }catch (Exception e){
                    Log.w(TAG, "video pause() fail " + e.getLocalizedMessage());
                    // On failure found stays false and no pause signal is posted.
                    return;
                }
                sendVideoPauseSignalIfNeed(this);
            }
        }
    }

    @Override
    public void openStreamingVideo(String path, int storageType) {
        if(!isDisposed) {
            // Nothing is opened here: the path and video type are only recorded, and isOpening
            // stays true until setVideoStatus clears it. Unlike openVideoFile, no open signal is
            // posted, and storageType is not read.
            this.path = path;
            player.setVideoType(0);
            isOpening = true;
        }
    }

    // Open transparent video file
    public void openTransparentVideoFile(String path, int storageType){
        if(!isDisposed) {
            this.path = path;
            // Type 1 is used here, against type 0 in the other two open methods.
            player.setVideoType(1);
            isOpening = true;
        }
    }

    @Override
    public void openVideoFile(String path, int storageType) {
        if(!isDisposed) {
            this.path = path;
            player.setVideoType(0);
            isOpening = true;
            sendVideoOpenSignalIfNeed(this, path);
        }
    }

    @Override
    public void pause() {
        // These passthroughs skip the isDisposed check and post no signals, unlike onFound and
        // onLost.
        player.pause();
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void seekTo(int pos) {
        player.seek(pos);
    }

    @Override
    public void sendVideoOpenSignalIfNeed(IARVideo player, String path) {
        if(!shouldSendVideoPlayerSignals){
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstantsKt.getKEY_PLAYER(), player);
        data.put(AppConstantsKt.getKEY_PATH(), path);
        MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_VIDEO_OPEN(), data, Lifecycle.State.STARTED);
    }

    @Override
    public void sendVideoPauseSignalIfNeed(IARVideo player) {
        if(!shouldSendVideoPlayerSignals){
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstantsKt.getKEY_PLAYER(), player);
        MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_VIDEO_PAUSE(), data, Lifecycle.State.STARTED);
    }

    @Override
    public void sendVideoPlayEndSignalIfNeed(IARVideo player) {
        if(!shouldSendVideoPlayerSignals){
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstantsKt.getKEY_PLAYER(), player);
        MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_VIDEO_PLAY_END(), data, Lifecycle.State.STARTED);
    }

    @Override
    public void sendVideoPlayLoopSignalIfNeed(IARVideo player) {
        if(!shouldSendVideoPlayerSignals){
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstantsKt.getKEY_PLAYER(), player);
        MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_VIDEO_PLAY_LOOP(), data, Lifecycle.State.STARTED);
    }

    @Override
    public void sendVideoPlayStartSignalIfNeed(IARVideo player, String path) {
        if(!shouldSendVideoPlayerSignals){
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstantsKt.getKEY_PLAYER(), player);
        data.put(AppConstantsKt.getKEY_PATH(), path);
        MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_VIDEO_PLAY_START(), data, Lifecycle.State.STARTED);
    }

    @Override
    public void sendVideoResumeSignalIfNeed(IARVideo player, String path) {
        if(!shouldSendVideoPlayerSignals){
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put(AppConstantsKt.getKEY_PLAYER(), player);
        data.put(AppConstantsKt.getKEY_PATH(), path);
        MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_VIDEO_RESUME(), data, Lifecycle.State.STARTED);
    }

    @Override
    public void setDisposed(boolean disposed) {
        isDisposed = disposed;
    }

    @Override
    public void setLoop(boolean loop) {
    }

    @Override
    public void setMarkerSize(Vec2F value) {
        _markerSize = value;
    }

    @Override
    public void setMute(boolean mute) {
        // Muting sets volume 0 and unmuting sets 1.
        player.setVolume(mute ? 0 : 1);
    }

    @Override
    public void setPlayer(VideoPlayer value) {
        // Every later call in this class, including dispose, goes to the new player.
        player = value;
    }

    @Override
    public boolean secondFrameReady() {
        return true;
    }

    @Override
    public void setVideoStatus(int i) {
        if(!isDisposed) {
            // isOpening is cleared for any status; values other than 0 and 1 are only logged.
            isOpening = false;
            Log.i(TAG, "video: " + path + " (" + Integer.toString(i) + ")");
            // 0: ready, 1: completed
            if (i == 0) {
                prepared = true;
                // For example, if onFound ran first, found is already true, so play starts here
                // and the play-start signal and VIDEO_VIEW event follow. If play throws, the early
                // return skips both.
                if (found) {
                    try {
                        player.play();
                    }catch (Exception e){
                        Log.w(TAG, "video play() fail " + e.getLocalizedMessage());
                        return;
                    }
                    sendVideoPlayStartSignalIfNeed(this, path);
                    MMRSExtensionsKt.reportEvent("VIDEO_VIEW", MMRSExtensionsKt.getStatParamsMarker(data, arMapIndex));
                }
            } else if (i == 1) {
                // On completion the video is started again only while the marker is found. This
                // posts the loop signal, reports VIDEO_VIEWED and posts the completed signal
                // carrying just the path. prepared stays true, so a later onFound can call play
                // directly.
                if (found) {
                    try {
                        player.play();
                    }catch (Exception e){
                        Log.w(TAG, "video play() fail " + e.getLocalizedMessage());
                        return;
                    }
                    sendVideoPlayLoopSignalIfNeed(this);
                    MMRSExtensionsKt.reportEvent("VIDEO_VIEWED", MMRSExtensionsKt.getStatParamsMarker(data, arMapIndex));
                    MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_VIDEO_COMPLETED(), path, Lifecycle.State.STARTED);
                }
            }
        }
    }

    @Override
    public void update() {
        if(!isDisposed) {
            try {
                // Exceptions are logged and not rethrown, so a failing frame update does not stop
                // the caller's loop.
                player.updateFrame();
            }catch (Exception e){
                Log.w(TAG, "video updateFrame() fail " + e.getLocalizedMessage());
            }
        }
    }
}
