/*
 * Declares, with no state or behaviour of its own, the operations on a marker video: opening a
 * file or stream, playback control, video and marker size, frame readiness, found and lost
 * tracking events, disposal and signal posting.
 */
package cn.garretix.sdk;

import cn.garretix.Vec2F;
import cn.garretix.Vec2I;
import cn.garretix.VideoPlayer;
import com.lanreno.app.api.IndexModel;

/**
 * A video played on a marker: what the renderers and the player controller call on it, whatever
 * player plays it (ARVideo on the engine's player, ARVideo2 on the app's).
 */
public abstract class IARVideo {
    /**
     * Takes the order's model and its arMap index but keeps neither, so whatever an implementation
     * needs of them it must store itself.
     */
    public IARVideo(IndexModel data, int arMapIndex) {
    }

    public abstract int currentPosition();
    public abstract void dispose();
    public abstract int duration();
    public abstract boolean firstFrameReady();
    public abstract Vec2F getMarkerSize();
    public abstract VideoPlayer getPlayer();
    public abstract Vec2I getSize();
    public abstract boolean isDisposed();
    public abstract boolean isRenderTextureAvailable();
    public abstract void onFound();
    public abstract void onLost();
    public abstract void openStreamingVideo(String path, int storageType);
    public abstract void openVideoFile(String path, int storageType);
    public abstract void pause();
    public abstract void play();
    public abstract void seekTo(int pos);
    /**
     * Each signal method is handed the video to report on as an argument; the open, play-start and
     * resume signals also take the path of the media played.
     */
    public abstract void sendVideoOpenSignalIfNeed(IARVideo player, String path);
    public abstract void sendVideoPauseSignalIfNeed(IARVideo player);
    public abstract void sendVideoPlayEndSignalIfNeed(IARVideo player);
    public abstract void sendVideoPlayLoopSignalIfNeed(IARVideo player);
    public abstract void sendVideoPlayStartSignalIfNeed(IARVideo player, String path);
    public abstract void sendVideoResumeSignalIfNeed(IARVideo player, String path);
    public abstract void setDisposed(boolean disposed);
    public abstract void setLoop(boolean loop);
    public abstract void setMarkerSize(Vec2F value);
    public abstract void setMute(boolean mute);
    public abstract void setPlayer(VideoPlayer value);
    public abstract boolean secondFrameReady();
    public abstract void setVideoStatus(int i);
    public abstract void update();
}
