/*
 * Runs a camera-based AR session with a frame streamer, one image tracker and a QR scanner.
 * initialize opens and configures the camera, attaches the streamer to it, and attaches the
 * tracker and scanner to the streamer; start, stop, pauseTracking and resumeTracking switch those
 * parts on and off. initGL creates the background renderer and an empty VideoRenderer list, and
 * render, called once per GL frame, draws the camera image, matches each tracked target by name to
 * those renderers and draws them with the target's pose. Between frames it keeps the marker names
 * seen in the previous frame and compares them with the current frame to find lost markers and to
 * post fade signals for the scanning panel and the dot view. After each frame it runs queued
 * one-shot and repeating ICall jobs, and dispose releases trackers, renderers, background renderer
 * and streamer under a lock on this instance.
 */
package cn.garretix.sdk23;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import cn.garretix.CameraCalibration;
import cn.garretix.CameraDevice;
import cn.garretix.CameraFrameStreamer;
import cn.garretix.Frame;
import cn.garretix.FunctorOfVoidFromPointerOfTargetAndBool;
import cn.garretix.ImageTarget;
import cn.garretix.ImageTracker;
import cn.garretix.Matrix44F;
import cn.garretix.QRCodeScanner;
import cn.garretix.Renderer;
import cn.garretix.Target;
import cn.garretix.TargetInstance;
import cn.garretix.Vec2F;
import cn.garretix.Vec2I;
import cn.garretix.Vec4I;
import cn.garretix.sdk.ARVideo;
import cn.garretix.sdk.GarreTixControllerListener;
import cn.garretix.sdk.IGarreTixController;
import cn.garretix.sdk.VideoRenderer;

import com.lanreno.app.AppConstantsKt;
import com.lanreno.app.CameraGarreTix2.R;
import com.lanreno.app.ICall;
import com.lanreno.app.IQRListener;
import com.lanreno.app.MMRSExtensionsKt;
import com.lanreno.app.QRActivator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The constructor registers each new controller as the shared instance, so static helpers such as
 * prRenderers read from whichever controller registered last and has not been finalized.
 */
public class GarreTixController extends IGarreTixController {

    /**
     * Repeating jobs, run in insertion order after every rendered frame while render holds this
     * list's lock. The list stays null until addICall or a remove method creates it, and render
     * skips the step while it is null.
     */
    public ArrayList<ICall> onRenderJobs;
    /**
     * One-shot jobs. render calls each one and then removes it from the head, so a job that throws
     * stays queued. The loop re-reads the size on each pass, so a job added during the drain also
     * runs in the same pass.
     */
    public ArrayList<ICall> onRenderOnceJobs;

    public QRCodeScanner qrScanner;

    /**
     * Names that were in the previous frame's marker list but are missing from this frame's. The
     * list is cleared at the start of each render and refilled after the target loop.
     */
    public ArrayList<String> currentFrameLostMarkers = new ArrayList<String>();
    /**
     * Marker names tracked in the previous rendered frame. At the end of render this field takes
     * the current list object and currentFrameMarkers gets a new list, so after the swap the two
     * fields never share an object.
     */
    private ArrayList<String> previewFrameMarkers = new ArrayList<String>();
    /**
     * Names collected during the current frame. Each name is added at most once, because a second
     * instance with the same name is skipped.
     */
    private ArrayList<String> currentFrameMarkers = new ArrayList<String>();

    /**
     * Renderers bound to the target instance being processed. The list is cleared for every
     * instance, so after the loop it holds only the last tracked target's renderers, and those are
     * the ones pauseTracking sends lostBehaviour to.
     */
    private ArrayList<VideoRenderer> markerRenderers = new ArrayList<VideoRenderer>(); //for current frame
    /**
     * Union of all renderers matched during this frame, with no duplicates. render reads it to
     * compute stillRaycasted and then clears it.
     */
    private ArrayList<VideoRenderer> currentFrameRenderers = new ArrayList<VideoRenderer>();//for current frame
    /**
     * When true, render records labelled System.nanoTime ticks at each step and logTimes prints
     * the per-step breakdown.
     */
    public static boolean CALC_TIMES = false;

    private CameraDevice camera;
    private CameraFrameStreamer streamer;
    private Renderer videobg_renderer;
    private ArrayList<VideoRenderer> videoRenderers;

    /**
     * Set by resizeGL or when the calibration rotation changes. updateViewport clears it only
     * after it has computed the viewport with the camera open.
     */
    private boolean viewport_changed = false;
    /**
     * Surface size in pixels from resizeGL. It stays 0x0 until the first resize.
     */
    private Vec2I view_size = new Vec2I(0, 0);
    /**
     * Rotation last read from the camera calibration. A change forces the viewport to be
     * recomputed.
     */
    private int rotation = 0;

    /**
     * Index of the last frame whose QR text was examined. It starts at -1, so the first frame with
     * any other index is checked.
     */
    private int previewQrIndex = -1;
    /**
     * Last QR text passed to the listener. A code is reported only when it differs from this
     * value, so the same code kept in view is reported once.
     */
    public String previewQrText = "";

    /**
     * Looked up in initGL. The first render after initialization clears its animation and hides
     * it.
     */
    private View dotView;
    /**
     * Last stillRaycasted value for which a dot fade signal was posted. It lets render post only
     * on changes.
     */
    public boolean raycastState = false;

    public Context ct;
    public GarreTixControllerListener delegate;
    private IQRListener qrdelegate;

    /**
     * Answers the render-frame-number signal by writing the current frameCount into the posted map
     * under the frame-number key, so the sender reads the value back from its own map. A null
     * message is ignored, and any non-Map message fails the cast.
     */
    public Observer<Object> obs = new Observer<Object>() {
        @Override
        public void onChanged(Object message) {
            Map messageConverted = (Map) message;
            if(messageConverted == null) return;

            messageConverted.put(AppConstantsKt.getKEY_FRAME_NUMBER(), frameCount);
        }
    };

    /**
     * ct is cast to LifecycleOwner here and to Activity in render and initGL, so it must be both.
     * The instance becomes shared before any other field is set.
     */
    public GarreTixController(Context ct) {
        super(ct);

        Log.w("GarreTixController", "malloc");

        IGarreTixController.setSharedInstance(this);

        trackers = new ArrayList<ImageTracker>();
        this.ct = ct;
        qrdelegate = null;
        delegate = null;

        Log.w("GarreTixController", "malloc ok");

        // weakObserve ties obs to ct's lifecycle; if ct is not a LifecycleOwner, construction
        // throws here.
        MMRSExtensionsKt.weakObserve(AppConstantsKt.getSIGNAL_GET_RENDER_FRAME_NUMBER(), (LifecycleOwner) ct, obs); //update handler list
    }

    /**
     * Creates every image target described by the JSON at path and loads each one into tracker.
     * The load callback only logs, and anything thrown while formatting that log line is
     * swallowed.
     */
    private void loadAllFromJsonFile(ImageTracker tracker, String path) {
        for (ImageTarget target : ImageTarget.setupAll(path, 1)) {
            tracker.loadTarget(target, new FunctorOfVoidFromPointerOfTargetAndBool() {
                @Override
                public void invoke(Target target, boolean status) {
                    try {
                        Log.i("marker", String.format(" onLoad target (%b): %s (%d)", status, target.name(), target.runtimeID()));
                    } catch (Throwable ex) {
                    }
                }
            });
        }
    }

    /**
     * Created empty in the constructor. Each successful camera setup in initialize appends one
     * tracker, and pause, resume, dispose and the unload helpers iterate over every tracker in the
     * list.
     */
    public ArrayList<ImageTracker> trackers;

    @Override
    public String getPreviewQrText() {
        return previewQrText;
    }

    @Override
    public void setPreviewQrText(String previewQrText) {
        this.previewQrText = previewQrText;
    }

    @Override
    public boolean getScanAnimationStarted(){
        return scanAnimationStarted;
    }

    @Override
    public void setScanAnimationStarted(boolean b){
        scanAnimationStarted = b;
    }

    /**
     * Starts true so that the first resumeTracking (called from start) really starts the trackers.
     * pauseTracking returns at once while this flag is true.
     */
    public boolean isPaused = true;

    /**
     * Incremented once per render call, including frames that end early on an error message or a
     * missing streamer. It is used in logs, by obs and as the frame argument to renderer.render.
     */
    private int frameCount = 0;
    /**
     * Set on the first render that has a context. dispose resets it, so the dot view is hidden
     * again after the next initialization.
     */
    public boolean scanAnimationStarted = false;

    @Override
    public void render() {

        // Clears the tick lists each frame, so logTimes only measures ticks from this frame.
        if (CALC_TIMES) resetNanoTimes();
        if (CALC_TIMES) tickTime("render-begin");

        // Counted before the early returns, so skipped frames still advance the frame number.
        frameCount += 1;

        // Runs once after each initialization. View changes must happen on the UI thread, so the
        // animation clear is posted through runOnUiThread. It relies on initGL having set dotView.
        if (!scanAnimationStarted && ct != null) {
            this.scanAnimationStarted = true;
            Log.w(TAG_3, "EaseARController start animation");
            Activity act = (Activity) ct;
            act.runOnUiThread((new Runnable() {
                @Override
                public void run() {
                    dotView.clearAnimation();
                    dotView.setAlpha(0f);
                }
            }));
            Log.w(TAG_3, "EaseARController start animation ok");
        }


        // Clears to opaque black so nothing from the previous frame remains when the steps below
        // return early.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The error message is drawn across the whole surface. If the renderer reports that it
        // drew one, the frame ends before any camera frame is taken.
        if (videobg_renderer != null) {
            Vec4I viewport = new Vec4I(0, 0, view_size.data[0], view_size.data[1]);
            GLES20.glViewport(viewport.data[0], viewport.data[1], viewport.data[2], viewport.data[3]);

            if (videobg_renderer.renderErrorMessage(viewport)) {
                return;
            }
        }

        // With no streamer, before initialize or after dispose, only the cleared surface is shown.
        if (streamer == null) {
            return;
        }

        if (CALC_TIMES) tickTime("glclear, glViewport");

        // Takes the streamer's latest frame. The finally block below disposes it once the try body
        // finishes or throws.
        Frame frame = streamer.peek();
        if (CALC_TIMES) tickTime("pick");

        // Reset before the try, so a frame that throws still leaves the frame's lists and counters
        // empty rather than stale.
        currentFrameRenderers.clear();

        currentFrameLostMarkers.clear();
        _currentFrameTargetsTotal = 0;

        try {

            if (CALC_TIMES) tickTime("try-start");

            // Recomputes _viewport when the surface size or rotation changed. The camera image and
            // all markers are drawn in that fill-scaled viewport instead of the full surface.
            updateViewport();

            if (CALC_TIMES) tickTime("updateViewport");

            GLES20.glViewport(_viewport.data[0], _viewport.data[1], _viewport.data[2], _viewport.data[3]);

            if (CALC_TIMES) tickTime("glViewport");

            if (videobg_renderer != null) {
                videobg_renderer.render(frame, _viewport);
            }

            // Every target instance the tracker reported for this frame. Only instances whose
            // status equals 3 are handled below.
            ArrayList<TargetInstance> targetInstances = frame.targetInstances();

            if (CALC_TIMES) tickTime("videobg_renderer.render");

            for (int i = 0; i < targetInstances.size(); i++) {
                TargetInstance targetInstance = targetInstances.get(i);
                // Cleared per instance, so each target draws only its own renderers.
                markerRenderers.clear(); //for current frame

                Target target = targetInstance.target();
                int status = targetInstance.status();

                if (status == 3 /*Tracked*/) {

                    // Counted before the name check, so two instances with the same name in one
                    // frame count twice here but are drawn once.
                    _currentFrameTargetsTotal += 1;

                    if (CALC_TIMES) tickTime("TargetStatus.Tracked");

                    String targetId = target.name();
                    target.runtimeID();

                    // A second instance with a name already handled in this frame is skipped
                    // entirely, including its drawing.
                    if (!currentFrameMarkers.contains(targetId)) { // unique in frame

                        currentFrameMarkers.add(targetId);

                        // The name was absent from the previous frame, so this is its first
                        // appearance: each matching renderer gets foundBehaviour once. On later
                        // frames the else branch only collects the renderers.
                        if (!previewFrameMarkers.contains(targetId)) { // target FOUND


                            Log.w(TAG_3, "MARKER FOUND  [frame: " + frameCount + "] " + target.name());
                            // Renderers are matched by exact marker name. A renderer with a null
                            // name never matches any target.
                            for (int j = 0; j < videoRenderers.size(); j++) {
                                VideoRenderer renderer = videoRenderers.get(j);
                                if (renderer.getMarkerName() != null && renderer.getMarkerName().equals(targetId)) {
                                    markerRenderers.add(renderer); //for current frame
                                    if (!currentFrameRenderers.contains(renderer)) { //unique
                                        currentFrameRenderers.add(renderer);
                                    }
                                    renderer.foundBehaviour();
                                }
                            }
                        } else { // target allready found

                            for (int j = 0; j < videoRenderers.size(); j++) {
                                VideoRenderer renderer = videoRenderers.get(j);
                                if (renderer.getMarkerName() != null && renderer.getMarkerName().equals(targetId)) {

                                    markerRenderers.add(renderer); //for current frame
                                    if (!currentFrameRenderers.contains(renderer)) { //unique
                                        currentFrameRenderers.add(renderer);
                                    }

                                }
                            }
                        }

                        // READY for render markerRenderers !
                        ImageTarget imagetarget = target instanceof ImageTarget ? (ImageTarget) target : null;

                        if (CALC_TIMES) tickTime("TargetStatus.Tracked found-not-fount");

                        // Drawing needs an ImageTarget, for its size, and at least one bound
                        // renderer. The projection uses near 0.2 and far 500 and is recomputed for
                        // each target.
                        if (imagetarget != null && markerRenderers.size() > 0) {

                            Matrix44F projectionMatrix = camera.projectionGL(0.2f, 500.f);
                            Matrix44F cameraview = targetInstance.poseGL();
                            Vec2F size = imagetarget.size();

                            for(int j = 0 ; j < markerRenderers.size(); j++) {
                                VideoRenderer renderer;
                                try {
                                    renderer = markerRenderers.get(j); //for current frame
                                    if(renderer == null) continue;
                                }  catch (Exception e) {
                                    Log.e(TAG_3, "markerRenderers.get(" + j + ") error " + e.getLocalizedMessage() );
                                    continue;
                                }
                                if (CALC_TIMES) tickTime("marker[" + j + "].get");
                                // The layout is refreshed from the target size before raycast,
                                // because raycast reads renderer.layoutM44f.
                                renderer.updateLayout(size);
                                if (CALC_TIMES) tickTime("marker[" + j + "].updateLayout");
                                // raycast updates raycastResult. Comparing it with
                                // previewRaycastResult fires events only on edges: false then true
                                // calls inBehaviour once, true then false calls outBehaviour once,
                                // and an unchanged result calls neither.
                                renderer.raycast(projectionMatrix , cameraview, size, renderer.layoutM44f);
                                if (CALC_TIMES) tickTime("marker[" + j + "].raycast");

                                if (!renderer.previewRaycastResult && renderer.raycastResult) {
                                    renderer.inBehaviour();
                                } else if (renderer.previewRaycastResult && !renderer.raycastResult) {
                                    renderer.outBehaviour();
                                }

                                if (CALC_TIMES) tickTime("marker[" + j + "].InOutBehaviour");

                                // DEFAULT and EFFECT renderers draw while hit by the ray or while
                                // fade is still above zero, and only once the video's render
                                // texture exists. BUTTONS and LAYOUT draw on every tracked frame,
                                // DDD only while isIn holds, and any other tag draws nothing.
                                if ((renderer.tag == VideoRenderer.TAG.DEFAULT || renderer.tag == VideoRenderer.TAG.EFFECT) && (renderer.raycastResult || renderer.fade > 0)) { // RAYCASTED or FADED out
                                    ARVideo video = renderer.video; // setup Render or wait if need
                                    if (video != null) {
                                        // The video is updated every frame before the texture
                                        // check, so a video still preparing can become drawable on
                                        // a later frame.
                                        video.update();
                                        if (video.isRenderTextureAvailable()) { // RENDERTEXTURE OK
                                            // updateFade runs before render so the draw uses this
                                            // frame's fade value.
                                            updateFade(renderer);
                                            renderer.render(projectionMatrix, cameraview, size, frameCount);
                                        } else {
                                            Log.w(TAG_3, "MARKER  " + renderer.mediaTableItem.getRelativePath() + "/" + renderer.data.getMeta().getId() + " RENDER_TEXTURE NOT AVAILABLE (isPrepared: " + (renderer.video.prepared ? "Yes" : "No") + ")"); // TODO NEED READY == YES
                                        }
                                    }
                                    if (CALC_TIMES) tickTime("marker[" + j + "].VIDEO RENDER");
                                } else if (renderer.tag == VideoRenderer.TAG.BUTTONS) {
                                    updateFade(renderer);
                                    renderer.render(projectionMatrix, cameraview, size, frameCount);
                                    if (CALC_TIMES) tickTime("marker[" + j + "].BUTTONS RENDER");
                                } else if (renderer.tag == VideoRenderer.TAG.DDD && (renderer.isIn)) {
                                    updateFade(renderer);
                                    renderer.render(projectionMatrix, cameraview, size, frameCount);
                                    if (CALC_TIMES) tickTime("marker[" + j + "].3D RENDER");
                                } else if (renderer.tag == VideoRenderer.TAG.LAYOUT) {
                                    updateFade(renderer);
                                    renderer.render(projectionMatrix, cameraview, size, frameCount);
                                    if (CALC_TIMES) tickTime("marker[" + j + "].LAYOUT RENDER");
                                }
                            }
                        }
                    }
                }
            }

            if(CALC_TIMES) tickTime("for complete");

            // =====================================
            for (int i = 0; i < previewFrameMarkers.size(); i++) {

                // Example: previous frame [A, B], current frame [B]; then A is added here as lost
                // and B is not.
                String id = previewFrameMarkers.get(i);
                if (!currentFrameMarkers.contains(id)) {
                    currentFrameLostMarkers.add(id); // LOST ! (предыдущие маркера не вошедшие в текущий фрейм)
                }
            }

            if (CALC_TIMES) tickTime("foraccumlosted");
            // =====================================

            for (int i = 0; i < videoRenderers.size(); i++) {
                VideoRenderer renderer = videoRenderers.get(i);
                // Each renderer bound to a lost name gets lostBehaviour. All four branches end in
                // that call; they differ only in the log line written for renderers whose video is
                // not prepared.
                if (currentFrameLostMarkers.contains(renderer.getMarkerName())) {

                    Log.w(TAG_3, "MARKER LOST [frame: " + frameCount + "] TAG: " + renderer.tag.toString() + " " + renderer.getMarkerName());

                    if (renderer.video != null && renderer.video.prepared) {
                        renderer.lostBehaviour();
                    } else if (renderer.tag == VideoRenderer.TAG.DDD) {
                        renderer.lostBehaviour();
                    } else if (renderer.tag == VideoRenderer.TAG.LAYOUT) {
                        renderer.lostBehaviour();
                    } else {

                        String markerName = renderer.getMarkerName();
                        Log.w(TAG_3, " [frame: " + frameCount + "] <><><><><><><><><><> not prepared Yet. Wait for preparing. " + markerName); // TODO SETUP LOST (4)
                        renderer.lostBehaviour();
                    }
                }
            }

            if (CALC_TIMES) tickTime("forlosted");
            // =====================================

            boolean unwrappedQRProcessing = ((QRActivator) qrdelegate).getUnwrappedQRProcessing();
            // The value read just above comes from casting qrdelegate to QRActivator, so render
            // needs a QRActivator set through setQrdelegate. qrChanged is true on the first frame
            // after QR processing switches on or off.
            boolean qrChanged = (qrProcessing != unwrappedQRProcessing);
            boolean someMarkers = currentFrameMarkers.size() > 0;

            // Transition flags: lostAllMarkers means some markers in the previous frame and none
            // now; foundSomeMarkers means none before and some now.
            boolean lostAllMarkers = (previewFrameMarkers.size() > 0 && currentFrameMarkers.size() == 0);
            boolean foundSomeMarkers = (previewFrameMarkers.size() == 0 && someMarkers);

            // Posted only on the frame where the last marker disappears, not on every empty frame.
            if (lostAllMarkers) {
                MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_ALL_MARKERS_LOST(), null, Lifecycle.State.STARTED);
            }

            // The panel fade is posted only on a transition. The branches are checked in order:
            // markers all lost with no QR processing gives 1; markers just found or QR processing
            // gives 0; otherwise no markers gives 1 and some markers gives 0. For example, when QR
            // processing switches off with markers in view, the last branch posts 0.
            if (lostAllMarkers || foundSomeMarkers || qrChanged) { //FIXME QR
                Log.w(TAG_3, " onScanningAnim" +
                        "  lostAllMarkers: " + (lostAllMarkers ? "Yes" : "No") +
                        ", foundSomeMarkers: " + (foundSomeMarkers ? "Yes" : "No") +
                        ", qrChangeState: " + (qrChanged ? "Yes" : "No") +
                        ", someMarkers: " + (someMarkers ? "Yes" : "No") +
                        ", currentQRProcessing: " + (unwrappedQRProcessing ? "Yes" : "No") +
                        "");
                if (lostAllMarkers && !unwrappedQRProcessing) {
                    MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE(), 1f, Lifecycle.State.STARTED);
                    Log.w(TAG_3, "GarreTixController render() lostAllMarkers: " + lostAllMarkers +
                            ", foundSomeMarkers: " + foundSomeMarkers + ", currentQRProcessing: " +
                            unwrappedQRProcessing + ", qrChangeState: " + qrChanged + "");
                } else if (foundSomeMarkers || unwrappedQRProcessing) {
                    MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE(), 0f, Lifecycle.State.STARTED);
                    Log.w(TAG_3, "GarreTixController render() lostAllMarkers: " + lostAllMarkers +
                            ", foundSomeMarkers: " + foundSomeMarkers + ", currentQRProcessing: " +
                            unwrappedQRProcessing + ", qrChangeState: " + qrChanged + "");
                } else if (!someMarkers && !unwrappedQRProcessing) {
                    MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE(), 1f, Lifecycle.State.STARTED);
                    Log.w(TAG_3, "GarreTixController render() lostAllMarkers: " + lostAllMarkers + ", foundSomeMarkers: " + foundSomeMarkers + ", currentQRProcessing: " + unwrappedQRProcessing + ", qrChangeState: " + qrChanged + "");
                } else if (someMarkers && !unwrappedQRProcessing) {
                    MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE(), 0f, Lifecycle.State.STARTED);
                    Log.w(TAG_3, "GarreTixController render() lostAllMarkers: " + lostAllMarkers + ", foundSomeMarkers: " + foundSomeMarkers + ", currentQRProcessing: " + unwrappedQRProcessing + ", qrChangeState: " + qrChanged + "");
                }
            }

            if (CALC_TIMES) tickTime("ScanningAnim stuf");

            // Stored so that the next frame can detect a change in QR processing.
            qrProcessing = unwrappedQRProcessing;
            // =====================================

            previewFrameMarkers = currentFrameMarkers;
            currentFrameMarkers = new ArrayList<String>();

            boolean stillRaycasted = false;
            // True when at least one renderer matched this frame has a raycast hit and markers are
            // present; with no markers it stays false.
            for (int i = 0; i < (int) currentFrameRenderers.size(); i++) {
                VideoRenderer renderer = currentFrameRenderers.get(i);
                stillRaycasted |= renderer.raycastResult && someMarkers;
            }

            if (CALC_TIMES) tickTime("for stillRayCasted");

            currentFrameRenderers.clear();
            // =====================================

            if (stillRaycasted != raycastState || lostAllMarkers || foundSomeMarkers) {

                // alpha is 1 only when markers are visible and none of their renderers is hit.
                // With no markers it is 0, and with markers and a hit it is also 0.
                float alpha = 1f;

                alpha *= someMarkers ? 1f : 0f; // fade out
                alpha *= stillRaycasted ? 0f : 1f; //fade in

                // Posted when the hit state changes or when markers are all lost or first found,
                // so steady frames post nothing.
                MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_NEED_DOT_FADE_CHANGE(), alpha, Lifecycle.State.STARTED);

                raycastState = stillRaycasted;
            }

            if (CALC_TIMES) tickTime("needChangeDotAlphaState");

            // =====================================
            // QR tracking

            if (frame.index() != previewQrIndex) { //qr state changed
                // The QR text is examined once per distinct frame index. It is reported only when
                // tracking activation is complete, the text is non-empty and it differs from the
                // last reported text.
                previewQrIndex = frame.index();
                if (isQRTrackingStarted() && !frame.text().equals("") && !previewQrText.equals(frame.text())) { //qr found
                    previewQrText = frame.text();

                    Log.i(TAG_3, "QR код обнаружен " + frame.text());
                    // Copied to a local so that the null check and the call use the same listener.
                    IQRListener delegate = qrdelegate;
                    if (delegate != null) {
                        delegate.onQRDetected(frame.text());
                    }
                }
            }

            if (CALC_TIMES) tickTime("QR tracking");
        } finally {
            frame.dispose();
        }

        // Timing is logged after the frame is disposed, so the disposal cost is not in the
        // breakdown.
        if (CALC_TIMES) logTimes();

        // One-shot jobs run before repeating jobs, after all frame drawing and signals.
        if (onRenderOnceJobs != null)
            synchronized (onRenderOnceJobs) {
                while (onRenderOnceJobs.size() > 0) {
                    ICall foo = onRenderOnceJobs.get(0);
                    foo.call();
                    onRenderOnceJobs.remove(0);
                }
            }

        if (onRenderJobs != null)
            synchronized (onRenderJobs) {
                for (int i = 0; i < onRenderJobs.size(); i++) {
                    ICall foo = onRenderJobs.get(i);
                    foo.call();
                }
            }
    }

    /**
     * QR processing flag from the previous frame, compared with the current value to compute
     * qrChanged.
     */
    public boolean qrProcessing = false;

    /**
     * The timing lists are static and shared by all instances. tickTime appends to all three
     * together, so one index refers to the same tick in each list.
     */
    private static ArrayList<Long> nanotimes = new ArrayList<Long>(60);
    private static ArrayList<String> nanotimeNames = new ArrayList<String>(60);
    private static ArrayList<Long> nanotimesPercent = new ArrayList<Long>(60);
    /**
     * Log tag used by most messages in this class and by the timing and FPS logs.
     */
    public static String TAG_3 = "CameraAR-ear";

    /**
     * Builds a per-step report from consecutive tick differences and skips the log when the frame
     * total is under MIN_FRAME_TIME_TO_LOG. Example: ticks at 0, 2 ms and 10 ms give steps of 2 ms
     * and 8 ms, a total of 10 ms, shares of 20% and 80%, and the 8 ms step marked as max.
     */
    private void logTimes() {

        String msg = "FRAME: " + frameCount;
        long sum = 0l;

        long max = 0l;
        int index_max = 0;

        // Starts at index 1 because each step needs the tick before it. The percent slot at index
        // 0 stays 0.
        for (int i = 1; i < nanotimes.size(); i++) {
            long dt = nanotimes.get(i) - nanotimes.get(i - 1);

            if (max < dt) {
                index_max = i;
                max = dt;
            }
            sum += dt;
            nanotimesPercent.set(i, dt);
        }

        // sum is in nanoseconds, so the threshold is compared in nanoseconds.
        if (sum < GarreTix23.Companion.getMIN_FRAME_TIME_TO_LOG()) {
            return;
        }
        msg += " totalTime: " + (sum / (1000 * 1000l)) + " ms";

        for (int i = 0; i < nanotimesPercent.size(); i++) {
            // Integer percentage of the frame total; truncation means the shares can add up to
            // less than 100.
            nanotimesPercent.set(i, new Long(nanotimesPercent.get(i) * 100 / sum));
        }

        for (int i = 1; i < nanotimes.size(); i++) {
            long dt = nanotimes.get(i) - nanotimes.get(i - 1);
            dt /= 1000; // in microseconds
            // A step shows whole milliseconds in brackets only from 2 ms up, because dt/1000 must
            // exceed 1. For example, 1500 µs gives dt/1000 = 1 and is shown as 1500 mks.
            String item = "\n" + i + ". " + nanotimeNames.get(i) + ": " + ((dt / 1000) > 1 ? "[" + (dt / 1000) + "] ms" : (dt + " mks")) + " " + nanotimesPercent.get(i) + "%" + (i == index_max ? " <--- max" : "");

            msg += item;
        }
        Log.w(TAG_3, msg);
    }

    /**
     * Set at the end of initialize once the camera steps succeed. dispose checks it to run once
     * per initialization.
     */
    private boolean isInitialized;

    @Override
    public boolean start() {
        Log.w(TAG_3, "camera.start() status: true, start camera: " + camera + " this: " + this);

        boolean status = true;
        try {
            // A null camera makes status false without calling start.
            status &= camera != null && camera.start();
        } catch (RuntimeException ex) {
            Log.e(TAG_3, "camera.start() error: " + ex + ", status: " + status + ", start camera: " + camera + " this: " + this);
        }
        try {
            Log.w(TAG_3, "camera.start() status: " + status + ", end camera: " + camera + " this: " + this);

            Log.w(TAG_3, "streamer.start() status: " + status + ", start streamer: " + streamer + " this: " + this);

            boolean streamerStatus = streamer != null && streamer.start();
            status &= streamerStatus;

            Log.w(TAG_3, "streamer.start() status: " + status + ", end streamer: " + streamer + " this: " + this);

            Log.w(TAG_3, "camera.setFocusMode(Continousauto)  start" + camera + " this: " + this);
            camera.setFocusMode(2 /*Continousauto*/);
            Log.w(TAG_3, "camera.setFocusMode(Continousauto)  end " + camera + " this: " + this);
            // Runs last so the trackers and scanner start on a streamer that is already running.
            status &= resumeTracking();
        } catch (Exception ex) {
            Log.e(TAG_3, "streamer.start() or camera.setFocusMode error: " + ex + ", status: " + status + ", start camera: " + camera + " this: " + this);
        }
        return status;
    }


    @Override
    public boolean pauseTracking() {
        if (isPaused) return true;

        boolean status = true;

        Log.w(TAG_3, "GarreTixController pauseTracking() ... " + this);

        for (ImageTracker tracker : trackers) {
            Log.w(TAG_3, "tracker.stop() status: " + status + ", start tracker: " + tracker + " this: " + this);

            status &= tracker.stop();

            Log.w(TAG_3, "tracker.stop() status: " + status + ", end tracker: " + tracker + " this: " + this);
        }

        Log.w(TAG_3, "qrScanner.stop() status: " + status + ", start qrScanner: " + qrScanner + " this: " + this);

        boolean qrScannerStatus = qrScanner != null && qrScanner.stop();

        status &= qrScannerStatus;

        Log.w(TAG_3, "qrScanner.stop() status: " + status + ", end qrScanner: " + qrScanner + " this: " + this);

        synchronized (markerRenderers) {
            for (int i = 0; i < markerRenderers.size(); i++) {
                markerRenderers.get(i).lostBehaviour();
            }
        }
        {
            // The all-lost signal is sent only when markers were visible, so pausing with nothing
            // in view posts nothing.
            synchronized (previewFrameMarkers) {
                if (previewFrameMarkers.size() > 0) {
                    MMRSExtensionsKt.postValue(AppConstantsKt.getSIGNAL_ON_ALL_MARKERS_LOST(), null, Lifecycle.State.STARTED);
                }
            }

        }

        isPaused = true;

        Log.w(TAG_3, "GarreTixController pauseTracking() OK " + this);
        return status;
    }

    public boolean getIsPaused() {
        return isPaused;
    }

    @Override
    public boolean resumeTracking() {
        if (!isPaused) return true;

        boolean status = true;
        for (ImageTracker tracker : trackers) {
            Log.w(TAG_3, "tracker.start() status: " + status + ", start tracker: " + tracker + " this: " + this);

            status &= tracker.start();

            Log.w(TAG_3, "tracker.start() status: " + status + ", end tracker: " + tracker + " this: " + this);
        }
        QRCodeScanner qrScanner = this.qrScanner;

        Log.w(TAG_3, "qrScanner.start() status: " + status + ", start qrScanner: " + qrScanner + " this: " + this);

        if (qrScanner != null) {
            status &= qrScanner.start();
        }

        Log.w(TAG_3, "qrScanner.start() status: " + status + ", end qrScanner: " + qrScanner + " this: " + this);

        this.isPaused = false;
        return status;
    }

    @Override
    public boolean stop() {
        boolean status = true;
        String ex = "";
        try {
            status &= pauseTracking();

            Log.w(TAG_3, "streamer.stop() status: " + status + ", start streamer: " + streamer + " this: " + this);

            status &= streamer != null && streamer.stop();

            Log.w(TAG_3, "streamer.stop() status: " + status + ", end streamer: " + streamer + " this: " + this);
            Log.w(TAG_3, "camera.stop() status: " + status + ", start camera: " + camera + " this: " + this);

            status &= camera != null && camera.stop();

            Log.w(TAG_3, "camera.stop() status: " + status + ", end camera: " + camera + " this: " + this);
        } catch (Exception e) {
            ex = "" + e;
            Log.w(TAG_3, "camera.stop() status: " + status + ", this: " + this + ", ex: " + ex);
        }

        return status;
    }

    @Override
    public void dispose() {
        // isInitialized belongs to this controller instance, so a second dispose of it,
        // including one from finalize, is skipped.
        if (!isInitialized) {
            Log.w(TAG_3, "EaseARController want to be disposed but it disposed allready. skip ");
            return;
        }

        // Release order is trackers, renderers and their videos, background renderer, then
        // streamer. The camera field is kept, not nulled, so a later initialize reuses the same
        // CameraDevice.
        synchronized (this)  {
            Log.w(TAG_3, "EaseARController will become disposed");

            // Clearing the marker history means the next session does not treat old markers as
            // lost or already found.
            if (previewFrameMarkers != null) previewFrameMarkers.clear();
            if (currentFrameMarkers != null) currentFrameMarkers.clear();

            //dispose trackers
            {
                Log.w(TAG_3, "1. trackers will become disposed");
                if (trackers != null) {

                    for (ImageTracker tracker : trackers) {
                        // Every target is unloaded, with no callback, before its tracker is
                        // disposed. The tracker list is then emptied, so initialize can append a
                        // fresh tracker.
                        for (Target target : tracker.targets()) {
                            tracker.unloadTarget(target, null);
                        }
                        tracker.dispose();
                    }
                    trackers.clear();
                }
                Log.w(TAG_3, "1. trackers did disposed");
            }

            //dispose video_renderers
            {

                Log.w(TAG_3, "2. video_renderers will become disposed");
                if (videoRenderers != null && videoRenderers.size() > 0) {
                    for (int i = 0; i < videoRenderers.size(); i++) {

                        final VideoRenderer renderer = videoRenderers.get(i);
                        // The video is disposed and detached before its renderer, so
                        // renderer.dispose does not see a released video.
                        if (renderer.video != null) {
                            renderer.video.dispose();
                            renderer.video = null;
                        }

                        renderer.dispose();
                    }
                    videoRenderers.clear();
                }
                Log.w(TAG_3, "2. video_renderers did disposed");
            }

            //dispose videobg_renderer
            {
                Log.w(TAG_3, "3. videobg_renderer will become disposed");
                if (videobg_renderer != null) {
                    videobg_renderer.dispose();
                    videobg_renderer = null;
                }
                Log.w(TAG_3, "3. videobg_renderer did disposed");
            }

            //dispose streamer
            {
                Log.w(TAG_3, "4. streamer will become disposed");
                if (streamer != null) {
                    streamer.dispose();
                    streamer = null;
                }
                Log.w(TAG_3, "4. streamer did disposed");
            }
            //dispose camera
            {
                if (camera != null) {
                    Log.w(TAG_3, "5. camera will become disposed");
                    try {
                        camera.isOpened();
                    } catch (Exception ex) {
                        Log.w(TAG_3, "camera.dispose() " + ex.toString());
                    }
                    Log.w(TAG_3, "5. camera did disposed");
                }
            }

            // After this, a second dispose returns early, and the next render after
            // reinitialization hides the dot view again.
            isInitialized = false;
            scanAnimationStarted = false;

            Log.w(TAG_3, "EaseARController did become disposed");
        }
    }

    @Override
    public void initGL() {
        {
            previewFrameMarkers.clear();
            currentFrameMarkers.clear();
        }

        if (videobg_renderer != null) {
            videobg_renderer.dispose();
        }
        videobg_renderer = new Renderer();
        videoRenderers = new ArrayList<VideoRenderer>(); // new

        dotView = ((Activity) ct).findViewById(R.id.dot);

        if (delegate != null) {
            delegate.OnInitGL();
        }
    }

    @Override
    public boolean initialize() {

        Log.w(TAG_3, "EaseARController will become initialize");

        if (camera == null) {
            Log.w(TAG_3, "EaseARController camera malloc");
            camera = new CameraDevice();
            Log.w(TAG_3, "EaseARController camera malloc ok");
        }

        Log.w(TAG_3, "EaseARController CameraFrameStreamer malloc");
        streamer = new CameraFrameStreamer();
        Log.w(TAG_3, "EaseARController CameraFrameStreamer malloc ok");


        Log.w(TAG_3, "EaseARController streamer.attachCamera(camera)");

        streamer.attachCamera(camera);

        Log.w(TAG_3, "EaseARController streamer.attachCamera(camera) ok");

        Log.w(TAG_3, "EaseARController camera configure (isOpen: " + (camera.isOpened() ? "Yes -> skip" : "No") + ")");

        boolean status = true;
        {
            // An already opened camera keeps its size and frame rate. Settings are applied only on
            // the call that opens it.
            if (!camera.isOpened()) {
                Log.w(TAG_3, "EaseARController camera.open");
                status &= camera.open(0);

                Log.w(TAG_3, "EaseARController camera.open " + (status ? "ok" : "fail"));

                // Requested capture size from saved settings, 1280x720 by default.
                int loadIntVarX = MMRSExtensionsKt.loadIntVar("settingsCamSizeX", 1280);
                int loadIntVarY = MMRSExtensionsKt.loadIntVar("settingsCamSizeY", 720);

                Vec2I size = new Vec2I(loadIntVarX, loadIntVarY);

                ArrayList<String> values = new ArrayList<>();
                int count = camera.supportedSizeCount();
                // Seeded with an area larger than any real size so that the loop finds the
                // smallest-area supported size. The products use long because 50000 * 500000 =
                // 2.5e10 is beyond the int range.
                Vec2I lowestSize = new Vec2I(50 * 1000, 500 * 1000);
                for (int i = 0; i < count; i++) {

                    Vec2I current = camera.supportedSize(i);
                    values.add("(" + current.data[0] + ", " + current.data[1] + ")");
                    if ((long) lowestSize.data[0] * lowestSize.data[1] > (long) current.data[0] * current.data[1]) {
                        lowestSize = current;
                    }
                }
                // The requested size is replaced only when even the smallest supported size is at
                // least as large. Example: requested 1280x720 (921600) with smallest 640x480
                // (307200) keeps 1280x720; requested 320x240 (76800) switches to 640x480.
                if (lowestSize.data[0] * lowestSize.data[1] >= size.data[0] * size.data[1]) {
                    size = lowestSize; // устанавливаем размер мельче
                }

                status &= camera.setSize(size);
                Log.w(TAG_3, "EaseARController camera.setSize(" + size.data[0] + "," + size.data[1] + ") " + (status ? "ok" : "fail") + " supportedCameraSizes: " + values);

                //lets set fps
                count = camera.supportedFrameRateCount();
                values.clear();
                int maxFPS = 0;
                // Picks the highest supported rate, truncated to int. If the camera reports no
                // rates, maxFPS stays 0.
                for (int i = 0; i < count; i++) {
                    int fps = (int) camera.supportedFrameRate(i);
                    if (maxFPS < fps) {
                        maxFPS = fps;
                    }
                    values.add(String.valueOf(fps));
                }

                status &= camera.setFrameRate(maxFPS);

                Log.w(TAG_3, "EaseARController camera.setFrameRate(" + maxFPS + ") " + (status ? "ok" : "fail"));

                Log.w(TAG_3, "EaseARController " + values.toString() + " currentFrameRate: " + camera.frameRate());
            }
        }
        if (!status) {
            Log.w(TAG_3, "EaseARController initialize FAIL skip next steps");
            return status;
        }

        Log.w(TAG_3, "EaseARController ImageTracker initialize");

        ImageTracker tracker = null;
        {
            // Tracking mode and simultaneous-target count come from saved settings, defaulting to
            // 0 and 5.
            int md = MMRSExtensionsKt.loadIntVar("settingsTrackingMode", 0);

            tracker = ImageTracker.createWithMode(md);

            int simul = MMRSExtensionsKt.loadIntVar("simulTracking", 5);
            status &= tracker.setSimultaneousNum(simul);
            status &= tracker.attachStreamer(streamer);

            Log.w(TAG_3, "EaseARController ImageTracker initialize " + (status ? "ok" : "fail") + ", mode: " + md + ", simul: " + simul);
        }


        Log.w(TAG_3, "EaseARController QRCodeScanner initialize");

        // The scanner shares the tracker's streamer, so both read the same camera frames.
        qrScanner = new QRCodeScanner();
        status &= qrScanner.attachStreamer(streamer);

        // The tracker is appended even if one of its setup calls returned false. The returned
        // status reports that failure.
        trackers.add(tracker);

        // Set once the camera steps succeed, so dispose will run even when the tracker or scanner
        // setup failed.
        isInitialized = true;
        if (delegate != null) {
            delegate.OnInitialize();
        }

        Log.w(TAG_3, "EaseARController QRCodeScanner initialize " + (status ? "ok" : "fail"));

        Log.w(TAG_3, "EaseARController did initialized " + (status ? "ok" : "fail"));

        return status;
    }

    /**
     * Logs the runtime ID and name of every target in every tracker.
     */
    public void listLoadedMarkers() {
        for (ImageTracker tracker : trackers) {
            for (Target target : tracker.targets()) {
                Log.w(TAG_3, "list marker " + target.runtimeID() + " name:  " + target.name() );
            }
        }
    }

    @Override
    public int unloadMarker(String name) {
        int result = 0;

        String valid = name.replace(".", "");
        for (ImageTracker tracker : trackers) {
            for (Target target : tracker.targets()) {
                if (target.name().equals(valid)) {
                    result += 1;

                    tracker.unloadTarget(target, new FunctorOfVoidFromPointerOfTargetAndBool() {
                        @Override
                        public void invoke(Target target, boolean status) {
                            try {
                                Log.w("marker", String.format(" onUnload target (%b): %s (%d)", status, target.name(), target.runtimeID()));
                            } catch (Throwable ex) {
                            }
                        }
                    });
                }
            }
        }

        return result;
    }

    /**
     * Uses substring matching, so the id "12" unloads "a12b" and "120" as well as "12". The return
     * value is the number of matching targets.
     */
    public int unloadMarkersForID(String id) {
        int result = 0;
        for (ImageTracker tracker : trackers) {
            for (Target target : tracker.targets()) {
                if (target.name().contains(id)) {
                    result += 1;

                    tracker.unloadTarget(target, new FunctorOfVoidFromPointerOfTargetAndBool() {
                        @Override
                        public void invoke(Target target, boolean status) {
                            try {
                                Log.w("marker", String.format(" onUnload target (%b): %s (%d)", status, target.name(), target.runtimeID()));
                            } catch (Throwable ex) {
                            }
                        }
                    });
                }
            }
        }

        return result;
    }

    /**
     * Unloads every target from every tracker but keeps the trackers themselves.
     */
    public void unloadAllMarkers() {
        for (ImageTracker tracker : trackers) {
            for (Target target : tracker.targets()) {
                tracker.unloadTarget(target, new FunctorOfVoidFromPointerOfTargetAndBool() {
                    @Override
                    public void invoke(Target target, boolean status) {
                        try {
                            Log.i("marker", String.format("onUnload target (%b): %s (%d)", status, target.name(), target.runtimeID()));
                        } catch (Throwable ex) {
                        }
                    }
                });
            }
        }
    }

    @Override
    public void resizeGL(int width, int height) {
        view_size = new Vec2I(width, height);
        viewport_changed = true;
    }

    @Override
    public void loadFromImage(ImageTracker tracker, String imagename) {
        ImageTarget target = new ImageTarget();

        String json = "{\n"
                + "  \"images\" :\n"
                + "  [\n"
                + "    {\n"
                + "      \"image\" : \"" + imagename + "\",\n"
                + "      \"name\" : \"" + imagename.replace(".", "") + "\"\n"
                + "    }\n"
                + "  ]\n"
                + "}";

        target.setup(json, 257, "");

        tracker.loadTarget(target, new FunctorOfVoidFromPointerOfTargetAndBool() {
            @Override
            public void invoke(Target target, boolean status) {
                Log.i("marker", String.format(" onLoad target (%b): %s (%d)", status, target.name(), target.runtimeID()));
            }
        });

    }

    /**
     * fade ramps linearly over 20 render calls. Five calls after entering gives 5/20 = 0.25, and
     * five calls after leaving gives 1 - 0.25 = 0.75. From 20 calls on it holds at 1 or 0, and the
     * final clamp keeps it within 0 to 1.
     */
    public void updateFade(VideoRenderer renderer) {
        if(renderer == null) return;
        if (renderer.getFadeFlag()) {
            renderer.fade = Math.min(renderer.renderCallsAfterIn / 20f, 1f);
        } else {
            renderer.fade = Math.min(renderer.renderCallsAfterOut / 20f, 1f);
            renderer.fade = 1f - renderer.fade;
        }
        renderer.fade = Math.max(Math.min(renderer.fade, 1f), 0f);
    }

    /**
     * Appends a tick to all three lists so that their indices stay aligned. Being static, it can
     * be called from outside render, adding steps to the current frame's report.
     */
    public static void tickTime(String label) {
        nanotimes.add(System.nanoTime());
        nanotimeNames.add(label);
        nanotimesPercent.add(0l);
    }

    private void resetNanoTimes() {
        nanotimes.clear();
        nanotimeNames.clear();
        nanotimesPercent.clear();
    }

    /**
     * Fits the camera image to the surface by aspect fill. Example: a 1080x2340 surface with a
     * 1280x720 camera at rotation 90 becomes 720x1280, scale max(1.5, 1.828) = 1.828, viewport
     * 1316x2340 at x = -118. The negative offset crops the sides.
     */
    private void updateViewport() {
        CameraCalibration calib = camera != null ? camera.cameraCalibration() : null;
        int rotation = calib != null ? calib.rotation() : 0;
        if (rotation != this.rotation) {
            this.rotation = rotation;
            this.viewport_changed = true;
        }
        if (this.viewport_changed) {
            // A 1x1 placeholder when the camera is closed. The flag stays set below, so the real
            // size is used once the camera opens.
            Vec2I size = new Vec2I(1, 1);
            if (camera != null && camera.isOpened()) {
                size = camera.size();
            }
            // At 90 or 270 degrees the camera width and height are swapped to match the surface
            // orientation.
            if (rotation == 90 || rotation == 270) {
                size = new Vec2I(size.data[1], size.data[0]);
            }
            float scaleRatio = Math.max((float) (view_size.data[0]) / (float) (size.data[0]),
                    (float) (view_size.data[1]) / (float) (size.data[1]));
            Vec2I viewport_size = new Vec2I(Math.round(size.data[0] * scaleRatio), Math.round(size.data[1] * scaleRatio));
            setViewport(new Vec4I(
                    (view_size.data[0] - viewport_size.data[0]) / 2,
                    (view_size.data[1] - viewport_size.data[1]) / 2,
                    viewport_size.data[0],
                    viewport_size.data[1]));

            if (camera != null && camera.isOpened()) {
                viewport_changed = false;
            }
        }
    }


    /**
     * Builds a debug listing of the shared controller's renderers, one line per index, showing
     * each entry's id and relative path or "null" for whatever part is missing. An absent
     * controller or list gives a count of 0.
     */
    public static String prRenderers() {
        ArrayList<VideoRenderer> arr = new ArrayList<VideoRenderer>();
        if (IGarreTixController.getSharedInstance() != null) {
            arr = IGarreTixController.getSharedInstance().getVideoRenderers();
        }
        if(arr == null) arr = new ArrayList<VideoRenderer>();

        String result = "video_renderers: [" + arr.size() + "]";
        for (int i = 0; i < arr.size(); i++) {
            VideoRenderer item = arr.get(i);
            if (item == null) {
                result += "\n" + ("[" + i + "] null");
            } else if (item.data == null) {
                result += "\n" + ("[" + i + "] " + item + " \"null\"");
            } else if (item.mediaTableItem == null) {
                result += "\n" + ("[" + i + "] " + item + " \"" + item.data.getMeta().getId() + "/null");
            } else {
                result += "\n" + ("[" + i + "] " + item + " \"" + item.data.getMeta().getId() + "/" + item.mediaTableItem.getRelativePath() + "\"");
            }
        }
        return result;
    }

    @Override
    public int getFrameTargetsTotal() {
        return _currentFrameTargetsTotal;
    }

    @Override
    public void setFrameTargetsTotal(int frameTargetsTotal) {
        this._currentFrameTargetsTotal = frameTargetsTotal;
    }

    @Override
    public void addICall(ICall call) {
        if (onRenderJobs == null) onRenderJobs = new ArrayList<>();
        synchronized (onRenderJobs) {
            Log.w(TAG_3, "GarreTixController addICall(" + call + ") onRenderJobs.size: " + onRenderJobs.size() + "+1, onRenderJobs: " + onRenderJobs);

            if (!onRenderJobs.contains(call)) {
                onRenderJobs.add(call);
            }
        }
    }

    /**
     * Same removal as removeICall, without the logging.
     */
    public void removeOnRenderHandler(ICall call) {
        if (onRenderJobs == null) onRenderJobs = new ArrayList<>();
        synchronized (onRenderJobs) {
            if (onRenderJobs.contains(call)) {
                onRenderJobs.remove(call);
            }
        }
    }

    @Override
    public  void removeICall(ICall call) {
        if (onRenderJobs == null) onRenderJobs = new ArrayList<>();
        synchronized (onRenderJobs) {
            Log.w(TAG_3, "GarreTixController removeICall(" + call + ") onRenderJobs.size: " + onRenderJobs.size() + ", onRenderJobs: " + onRenderJobs);

            if (onRenderJobs.contains(call)) {
                onRenderJobs.remove(call);
                Log.w(TAG_3, "GarreTixController removeICall(" + call + ") success " + onRenderJobs.size() );
            }
        }
    }

    @Override
    public void addOnceICall(ICall call) {
        if (onRenderOnceJobs == null) onRenderOnceJobs = new ArrayList<>();
        synchronized (onRenderOnceJobs) {
            if (!onRenderOnceJobs.contains(call)) {
                onRenderOnceJobs.add(call);
            }
        }
    }

    @Override
    public void removeOnceICall(ICall call) {
        if (onRenderOnceJobs == null) onRenderOnceJobs = new ArrayList<>();
        synchronized (onRenderOnceJobs) {
            if (onRenderOnceJobs.contains(call)) {
                onRenderOnceJobs.remove(call);
            }
        }
    }

    @Override
    public void finalize() {
        Log.w("GarreTixController", " onFinalize start");
        if (IGarreTixController.getSharedInstance() == this) {
            IGarreTixController.setSharedInstance(null);
        }
        this.dispose();

        Log.w("GarreTixController", " onFinalize end");
    }

    /**
     * Written by render for each handled instance and reset at the start of each frame.
     */
    private int _currentFrameTargetsTotal = 0;
    private int frameTargetsTotal = 0;

    @Override
    public ArrayList<VideoRenderer> getVideoRenderers() {
        return videoRenderers;
    }

    @Override
    public void setVideoRenderers(ArrayList<VideoRenderer> videoRenderers) {
        this.videoRenderers = videoRenderers;
    }

    @Override
    public Vec4I getViewport() {
        return _viewport;
    }

    @Override
    public void setViewport(Vec4I viewport) {
        this._viewport = viewport;
    }

    /**
     * Used until the first updateViewport replaces it.
     */
    private Vec4I _viewport = new Vec4I(0, 0, 1280, 720);

    @Override
    public Context getCt() {
        return ct;
    }

    @Override
    public void setCt(Context context) {
        this.ct = context;
    }

    @Override
    public ArrayList<ImageTracker> getTrackers() {
        return trackers;
    }

    @Override
    public void setTrackers(ArrayList<ImageTracker> trackers) {
        this.trackers = trackers;
    }

    @Override
    public IQRListener getQrdelegate() {
        return qrdelegate;
    }

    @Override
    public void setQrdelegate(IQRListener qrdelegate) {
        this.qrdelegate = qrdelegate;
    }

    @Override
    public boolean isQRTrackingStarted() {
        if (ct == null) return false;

        QRActivator.IGetQRActivator ctQR;
        try {
            ctQR = (QRActivator.IGetQRActivator) ct;
        } catch (Exception e) {
            return false;
        }
        return ctQR.isCompleteActivation();
    }

    /**
     * Per-frame FPS samples since the last report; they are cleared after each report.
     */
    public ArrayList fpss = new ArrayList();
    public long previewTick = System.nanoTime();
    public String fpsLog = "";

    /**
     * Computes FPS from the milliseconds between calls. On every 60th frame it sorts the samples
     * and logs the mean without the 7 lowest and 7 highest, plus the best and worst. With 60
     * samples, the middle 46 are averaged.
     */
    public void logFPS(int frameCtr) {
        long now = System.nanoTime();
        long dt = now - previewTick;

        // Integer division truncates to whole milliseconds. A 16.9 ms gap becomes 16 ms, which is
        // 62.5 FPS and is stored as 62.
        dt /= 1000 // nanotime -> micro
                /1000; // micro -> mili

        double fps = 1000D / (double) dt;

        fpss.add((long) fps);

        previewTick = now;

        if (frameCtr % 60 == 0 && frameCtr > 0) {
            Collections.sort(fpss);
            long sum = 0;
            for (int i = 7; i < fpss.size() - 7; i++) {
                sum += (Long) fpss.get(i);
            }

            // Divides by the number of samples summed, which is the sample count minus the 14
            // dropped.
            sum /= fpss.size() - 14;

            Log.w(TAG_3 + "-fps", "FPS[" + (frameCtr / 60) + " sec]: " + sum + ", best: " + fpss.get(fpss.size() - 1) + ", worst: " + fpss.get(0));
            fpss.clear();
        }
    }
}
