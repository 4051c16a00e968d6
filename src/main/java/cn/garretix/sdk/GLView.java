/*
 * Renders through an IGarreTixController inside a GLSurfaceView and ties the controller to the
 * view's lifecycle. Attaching to a window initializes and starts the controller, and detaching
 * stops and disposes it. The GL thread's surface callbacks forward to initGL and resizeGL, and
 * each frame calls render. Every controller call locks on the controller object, so lifecycle
 * calls from the UI thread and rendering on the GL thread cannot overlap. Touch events are
 * republished as signals. The nested chooser and factory pick an EGL config and create a version 2
 * context, and a few helpers pace and measure frame rate.
 */
package cn.garretix.sdk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;

import com.lanreno.app.MMRSExtensionsKt;
import com.lanreno.app.cameraeasyar2.ddd.constants.TouchSignals;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends GLSurfaceView {
    public static String TAG = "CameraAR-view";
    public IGarreTixController garreTixController;
    /**
     * waitVsync polls this flag and clears it after each wait it ends.
     */
    public static boolean isVsync;
    private boolean choerographerStarted = false;

    /**
     * Static, so they are shared by all instances and hold the size from the last
     * onSurfaceChanged.
     */
    public static int Width;
    public static int Height;

    public GLView(Context context, IGarreTixController controller) {
        super(context);
        Log.w(TAG, "GLView {" + this.getId() +  "} onCreate start" );
        // GLSurfaceView requires the EGL factory and chooser to be set before setRenderer, which
        // also starts the GL thread. The controller must be assigned before setupRenderer, because
        // the renderer callbacks lock on it and would fail on null.
        setupContextFactory();
        setupConfigShooser();
        setupWindowSurfaceFactory();

        this.garreTixController = controller;
        setupRenderer();
        setupZOrder();

        Log.w(TAG, "GLView {" + this.getId() +  "} onCreate end" );
    }

    /**
     * Called from onDrawFrame on the GL thread, and once from a Choreographer callback when
     * startChoerographer is used. The lock keeps render from overlapping initialize, start, stop
     * or dispose.
     */
    public void doGLFrame(){
        synchronized (garreTixController) {
            onPreRender();
            garreTixController.render();
            onPostRender();
        }
    }

    /**
     * Used only for logging. Unmatched codes fall through, so 99 becomes "ACTION_UNDEFINED(99)".
     */
    public String int2MotionAction(int actionCode){
        switch (actionCode){
            case MotionEvent.ACTION_POINTER_DOWN: return "ACTION_POINTER_DOWN";
            case MotionEvent.ACTION_POINTER_UP: return "ACTION_POINTER_UP";
            case MotionEvent.ACTION_DOWN: return "ACTION_DOWN";
            case MotionEvent.ACTION_UP: return "ACTION_UP";
            case MotionEvent.ACTION_MOVE: return "ACTION_MOVE";
            case MotionEvent.ACTION_CANCEL: return "ACTION_CANCEL";
            case MotionEvent.ACTION_OUTSIDE: return "ACTION_OUTSIDE";
            case MotionEvent.ACTION_SCROLL: return "ACTION_SCROLL or ACTION_POINTER_INDEX_SHIFT or BUTTON_BACK";
            case MotionEvent.ACTION_HOVER_ENTER: return "ACTION_HOVER_ENTER";
            case MotionEvent.ACTION_HOVER_EXIT: return "ACTION_HOVER_EXIT";
            case MotionEvent.ACTION_BUTTON_PRESS: return "ACTION_BUTTON_PRESS";
            case MotionEvent.ACTION_BUTTON_RELEASE: return "ACTION_BUTTON_RELEASE";
            case MotionEvent.ACTION_HOVER_MOVE: return "ACTION_HOVER_MOVE";
        }
        return "ACTION_UNDEFINED(" + actionCode + ")";
    }

    @Override
    public void onAttachedToWindow() {
        Log.w(TAG, "GLView {" + this.getId() +  "} onAttachedToWindow start" );
        super.onAttachedToWindow();
        synchronized (garreTixController) {
            // start runs only if initialize returns true; otherwise the controller is left
            // unstarted.
            if (garreTixController.initialize()) {
                garreTixController.start();
            }
        }
        Log.w(TAG, "GLView {" + this.getId() +  "} onAttachedToWindow end" );
    }

    @Override
    public void onDetachedFromWindow() {
        Log.w(TAG, "GLView {" + this.getId() +  "} onDetachedFromWindow start garreTixController: " + garreTixController);
        synchronized (garreTixController) {
            Log.w(TAG, "GLView {" + this.getId() +  "} onDetachedFromWindow synchronized (garreTixController) {garreTixController.stop()} start" );
            // Stopping and disposing happen under the lock and before super.onDetachedFromWindow
            // shuts down the GL thread. This makes dispose wait for any frame still rendering.
            garreTixController.stop();
            Log.w(TAG, "GLView {" + this.getId() +  "} onDetachedFromWindow synchronized (garreTixController) {garreTixController.stop()} end" );
            Log.w(TAG, "GLView {" + this.getId() +  "} onDetachedFromWindow synchronized (garreTixController) {garreTixController.dispose()} start" );
            garreTixController.dispose();
            Log.w(TAG, "GLView {" + this.getId() +  "} onDetachedFromWindow synchronized (garreTixController) {garreTixController.dispose()} end" );
        }
        Log.w(TAG, "GLView {" + this.getId() +  "} onDetachedFromWindow super.onDetachedFromWindow(); start" );
        super.onDetachedFromWindow();
        Log.w(TAG, "GLView {" + this.getId() +  "} onDetachedFromWindow super.onDetachedFromWindow(); end" );
        Log.w(TAG, "GLView {" + this.getId() +  "} onDetachedFromWindow end" );
    }

    @Override
    public void onPause() {
        Log.w(TAG, "GLView {" + this.getId() +  "} onPause start" );
        // The engine is paused before the GL thread pauses, and resumed after it resumes, so the
        // two orders mirror each other.
        EasyARX.Companion.engineOnPause();
        super.onPause();
        Log.w(TAG, "GLView {" + this.getId() +  "} onPause end" );
    }

    @Override
    public void onResume() {
        Log.w(TAG, "GLView {" + this.getId() +  "} onResume start" );
        super.onResume();
        EasyARX.Companion.engineOnResume();
        Log.w(TAG, "GLView {" + this.getId() +  "} onResume end" );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        MMRSExtensionsKt.setValue(TouchSignals.ALL.getValue(), event, Lifecycle.State.STARTED);

        int action = event.getActionMasked();

        Log.w(TAG, "ALL MotionEvent " + int2MotionAction(action) + " touchesCount: " + event.getPointerCount());
        // ACTION_POINTER_DOWN also counts as DOWN, but ACTION_POINTER_UP does not count as UP.
        // Only the last finger lifting or a cancel posts UP, and any other action reaches only the
        // ALL signal.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                MMRSExtensionsKt.setValue(TouchSignals.DOWN.getValue(), event, Lifecycle.State.STARTED);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MMRSExtensionsKt.setValue(TouchSignals.UP.getValue(), event, Lifecycle.State.STARTED);
                break;
            case MotionEvent.ACTION_MOVE:
                MMRSExtensionsKt.setValue(TouchSignals.MOVE.getValue(), event, Lifecycle.State.STARTED);
                break;
        }

        // Returning true consumes every event, so Android keeps sending this view the rest of each
        // gesture.
        return true;
    }

    /**
     * Empty hooks for subclasses; doGLFrame calls them while holding the controller lock.
     */
    public void onPreRender() {

    }

    public void onPostRender() {

    }

    /**
     * Subclass hook run after initGL inside the lock; the capital O keeps it apart from
     * Renderer.onSurfaceCreated.
     */
    public void OnSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    public void OnSurfaceChanged(GL10 gl, int width, int height) {

    }

    public void setupRenderer() {
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                synchronized (garreTixController) {
                    garreTixController.initGL();
                    OnSurfaceCreated(gl, config);
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                synchronized (garreTixController) {
                    GLView.Width = width;
                    GLView.Height = height;

                    garreTixController.resizeGL(width, height);

                    OnSurfaceChanged(gl, width, height);
                }
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                doGLFrame();
            }
        });
    }

    public void setupContextFactory() {
        setEGLContextFactory(new ContextFactory());
    }

    public void setupConfigShooser() {
        setEGLConfigChooser(new ConfigChooser());
    }

    /**
     * Left empty, so GLSurfaceView's default window surface factory is used.
     */
    public void setupWindowSurfaceFactory() {
    }

    public void setupZOrder() {
        // Places this surface above another SurfaceView in the same window but still below the
        // window itself.
        setZOrderMediaOverlay(true);
    }

    public void startChoerographer() {
        choerographerStarted = true;
        // postFrameCallback fires once and the callback does not repost, so this renders a single
        // frame. Choreographer.getInstance needs a thread with a Looper.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                doGLFrame();
            }
        });
    }

    public long waitVsync () {
        long tm = 0;
        // Sleeps 1 ms per poll until isVsync turns true. An interrupt is only logged and the loop
        // keeps waiting; the returned tm is always 0.
        while (!isVsync) {
            try {
                Thread.sleep(1);
            }
            catch (Exception ex) {
                Log.w("FPS", "Thread.sleep(1)");
            }
        }
        isVsync = false;
        return tm;
    }

    public void waitToTargetFPS (long startTime, long targetGLFPS) {
        // Frame budget in microseconds minus elapsed microseconds, converted to milliseconds. At
        // 60 fps the budget is 1000000/60 = 16666 µs; after 10 ms elapsed, t = (16666-10000)/1000
        // = 6, so it sleeps 6 ms. At or over budget, t is 0 or less and it does not sleep.
        // targetGLFPS must be above 0, or the long division throws.
        int t = (int) ((1000000 / targetGLFPS - (System.nanoTime() - startTime) / 1000) / 1000);
        if (t > 0) {
            try {
                Thread.sleep(t);
            }
            catch (Exception e) { }
        }
    }

    /**
     * Set at construction, so the first sample includes the time since the view was created.
     */
    public long mStartTime = System.nanoTime();
    public ArrayList<Long> frames = new ArrayList<>(60);
    /**
     * Each call stores the microseconds since the previous call and re-adds the whole list. Once
     * the total passes one second it logs the sample count as fps and clears the list. For
     * example, 60 calls about 16700 µs apart sum to 1002000, so it logs 60.
     */
    public void processsFPS() {
        long currentTime = System.nanoTime();
        long diffTime = (currentTime - mStartTime) / 1000;
        mStartTime = currentTime;

        frames.add(diffTime);

        // every 1000ms
        long sum = 0;
        for (int i = 0; i < frames.size(); i++) {
            sum += frames.get(i);
        }

        if (sum > 1000000) {
            Log.w("FPS", "GL thread fps: " + frames.size() + ", " + frames);
            frames.clear();
        }
    }

    public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        private ConfigChooser() {
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] configAttribs = getAttributes();
            int[] configCounts = new int[1];

            // The first pass passes a null array only to learn how many configs match; the second
            // pass fills an array of that size.
            egl.eglChooseConfig(display, configAttribs, null, 0, configCounts);

            int numberOfConfigs = configCounts[0];
            if (numberOfConfigs <= 0) {
                throw new IllegalArgumentException("fail to choose EGL configs");
            }

            EGLConfig[] configs = new EGLConfig[numberOfConfigs];

            egl.eglChooseConfig(display, configAttribs, configs, numberOfConfigs, configCounts);

            // Returns the first config with depth of at least 16 and exactly 8/8/8 colour bits and
            // no alpha. An attribute that cannot be read stays 0, so a config with an unreadable
            // depth is skipped.
            for (int i = 0; i < numberOfConfigs; i++) {
                EGLConfig config = configs[i];

                int depth = 0;
                int red = 0;
                int green = 0;
                int blue = 0;
                int alpha = 0;

                int[] value = new int[1];
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value)) {
                    depth = value[0];
                }

                if (depth < 16) {
                    continue;
                }

                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value)) {
                    red = value[0];
                }
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value)) {
                    green = value[0];
                }
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value)) {
                    blue = value[0];
                }
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value)) {
                    alpha = value[0];
                }
                if (red == 8 && green == 8 && blue == 8 && alpha == 0) {
                    return config;
                }
            }
            // If no config matches, it falls back to the first match, whatever its depth or
            // channel sizes.
            return configs[0];
        }

        public int[] getAttributes() {
            // These are minimums that eglChooseConfig filters on; chooseConfig then narrows its
            // results to the preferred layout.
            return new int[]{
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    // EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT
                    0x3040, 4,
                    EGL10.EGL_NONE};
        }
    }

    public static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        private ContextFactory() {
        }

        @Override
        public javax.microedition.khronos.egl.EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // Requests client version 2 under the EGL_CONTEXT_CLIENT_VERSION key.
            int[] attr = {
                    EGL_CONTEXT_CLIENT_VERSION,
                    2,
                    EGL10.EGL_NONE
            };
            // EGL_NO_CONTEXT as the share argument means the new context shares no objects with
            // another context.
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attr);
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }
}
