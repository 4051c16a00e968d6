// Stand-in for the native AR engine's VideoPlayer (only the members the app calls).
package cn.garretix;

/**
 * Holds a player's state and plays nothing: no video is ever open, so there is no render
 * texture, the size is 0 x 0 and the duration is 0.
 */
public class VideoPlayer {
    private int videoType;
    private float volume = 1f;
    private boolean playing;
    private int position;
    private boolean disposed;

    public VideoPlayer() {
    }

    public synchronized void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    public synchronized void play() {
        playing = true;
    }

    public synchronized void pause() {
        playing = false;
    }

    public synchronized void seek(int position) {
        this.position = position;
    }

    public synchronized int currentPosition() {
        return position;
    }

    public int duration() {
        return 0;
    }

    public Vec2I size() {
        return new Vec2I(0, 0);
    }

    public boolean isRenderTextureAvailable() {
        return false;
    }

    public void updateFrame() {
    }

    public synchronized void close() {
        playing = false;
        position = 0;
    }

    public synchronized void dispose() {
        close();
        disposed = true;
    }
}
