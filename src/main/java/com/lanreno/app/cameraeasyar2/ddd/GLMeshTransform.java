/*
 * Turns touch gestures into a per-mesh transform of scale, position and an axis-angle rotation,
 * which updateM44 combines into the 4x4 matrix m44. The constructor registers a MotionEvent
 * observer on the main looper, and finalize posts its removal. That observer sends one-finger
 * moves to rotation, two-finger moves to pinch scaling and a three-finger press to a toggle event.
 * One-finger rotation picks its axis from how many quick taps came just before it, and leaves a
 * signed inertia that each updateM44 call decays and, while no finger is pressed, adds to the
 * angle. The touch handlers and updateM44 share these arrays with no locking.
 */
package com.lanreno.app.cameraeasyar2.ddd;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import cn.garretix.sdk.GLView;

import com.lanreno.app.AppConstantsKt;
import com.lanreno.app.MMRSExtensionsKt;
import com.lanreno.app.cameraeasyar2.ddd.constants.TouchSignals;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GLMeshTransform {

    public static String TAG = "CameraAR-gmt";

    /**
     * Combined transform, rebuilt in place by updateM44 from scale, rotation and position; it
     * starts as the array returned by m44_identity.
     */
    public float[] m44;
    public float[] scale;
    public float[] position;
    /**
     * Axis-angle rotation: indices 0-2 are the axis, which processOneTouche resets to unit X, Y or
     * Z, and index 3 is the accumulated angle that updateM44 passes to m44_rotate.
     */
    public float[] rotation;
    public float[] bounds;
    public boolean touchesEnabled;
    /**
     * pressDetected is true from a one-finger down until the next up or cancel; updateM44 lets
     * inertia turn the mesh only while it is false.
     */
    public boolean needUpdateM44, pressDetected;
    public int pressDetectedFrame;
    /**
     * Signed angle step from the latest one-finger move; tickInertia shrinks it by 15% per call,
     * and any two-finger down or up sets it to 0.
     */
    public float touchInertia;
    /**
     * Down times of one-finger presses. pushTap appends to it, and only getTapCount empties it,
     * when it finds a gap over 300.
     */
    private ArrayList<Long> tapCountTimes;
    /**
     * Only the last point is read; the list grows with each move until a down or up clears it.
     */
    public ArrayList<PointF> historycalPointer1;
    public ArrayList<Pair<PointF, PointF>> historycalPointer12;

    public Observer scrollObserver;

    /**
     * Starts with unit scale, no offset, a zero-angle turn about Z and touches off;
     * initScrollEvent runs last, after every field the observer reads exists.
     */
    public GLMeshTransform() {
        m44 = ABC_3D.Companion.getI().m44_identity(null);
        scale = new float[]{1, 1, 1};
        position = new float[]{0, 0, 0};
        rotation = new float[]{0, 0, 1, 0};
        bounds = new float[]{0, 0, 0, 0, 0, 0};

        touchesEnabled = false;
        needUpdateM44 = true;
        pressDetected = false;
        pressDetectedFrame = 0;
        touchInertia = 0;
        tapCountTimes = new ArrayList<>();
        historycalPointer1 = new ArrayList<>();
        historycalPointer12 = new ArrayList<>();

        Log.w(TAG, "GLMeshTransform constructor " + this);

        initScrollEvent();
    }

    /**
     * The observer is copied to a local because the field is nulled at once, before the posted
     * removal runs.
     */
    public void deinitScrollEvents() {
        Observer obs = this.scrollObserver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MMRSExtensionsKt.removeObserve(TouchSignals.ALL.getValue(), obs);
            }
        });
        this.scrollObserver = null;
    }

    /**
     * Since the registered observer holds only a weak reference, the transform can be collected
     * while still registered, and this removes the observer.
     */
    @Override
    public void finalize() throws Throwable {
        Log.w(TAG, "GLMeshRenderer finalize" + this);
        this.deinitScrollEvents();
        super.finalize();
    }

    /**
     * Treats all recorded taps as one run if every gap between consecutive down times is at most
     * 300 ms; the first larger gap empties the list and yields 0. Example: 1000, 1200, 1450 gives
     * 3; 1000, 1400 gives 0, so the next tap starts a new run of 1.
     */
    public int getTapCount() {
        int result = 0;
        int count = tapCountTimes.size();

        for (int i = 1; i < count; i++) {
            long t1 = tapCountTimes.get(i - 1);
            long t2 = tapCountTimes.get(i);

            if (t2 - t1 > 300) {
                tapCountTimes.clear();
                return 0;
            }
        }
        result = count;
        return result;
    }

    /**
     * The observer is kept in scrollObserver so deinitScrollEvents removes the same instance.
     * Registration is posted, so it runs after this call returns.
     */
    public void initScrollEvent() {
        // Ignored until touchesEnabled is set; four or more pointers are ignored too. The observer
        // holds the transform weakly, so a dropped transform is finalized and removes it.
        WeakReference<GLMeshTransform> weakThis = new WeakReference<>(this);
        Observer obs = (Observer<MotionEvent>) event -> {
            GLMeshTransform t = weakThis.get();
            if (t == null || !t.touchesEnabled) return;
            if (event.getPointerCount() == 1) {
                t.processOneTouche(event);
            } else if (event.getPointerCount() == 2) {
                t.processTwoTouches(event);
            } else if (event.getPointerCount() == 3) {
                t.processThreeTouches(event);
            }
        };

        this.scrollObserver = obs;
        new Handler(Looper.getMainLooper()).post(() -> {
            MMRSExtensionsKt.observeForever(TouchSignals.ALL.getValue(), obs);
        });
    }

    /**
     * A down clears both histories, records the point, marks the press and logs its down time as a
     * tap; up, cancel and pointer-up end the press. Each move turns rotation[3] by the angle the
     * finger sweeps around the view center.
     */
    public void processOneTouche(MotionEvent event) {
        if (event.getPointerCount() != 1) return;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                historycalPointer12.clear();
                historycalPointer1.clear();

                historycalPointer1.add(new PointF(event.getX(), event.getY()));
                pressDetected = true;
                pushTap(event.getDownTime());
                break;

            case MotionEvent.ACTION_POINTER_1_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pressDetected = false;
                historycalPointer1.clear();
                historycalPointer12.clear();
                break;
        }

        // Counts events handled while a press is held, and drops back to 0 on release.
        pressDetectedFrame = (pressDetected) ? pressDetectedFrame + 1 : 0;

        // ROTATION.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            PointF position;
            int count = historycalPointer1.size();
            // The first move after a history reset only records its point, so no jump is applied.
            if (count <= 0) {
                historycalPointer1.add(new PointF(event.getX(), event.getY()));
            } else {
                PointF preview = new PointF(historycalPointer1.get(historycalPointer1.size() - 1).x, historycalPointer1.get(historycalPointer1.size() - 1).y);
                PointF cur = new PointF(event.getX(), event.getY());
                PointF center = new PointF(GLView.Width / 2.0f, GLView.Height / 2.0f);
                PointF delta = new PointF(cur.x - preview.x, cur.y - preview.y);

                PointF curToCenter = new PointF(center.x - preview.x, center.y - preview.y);

                // This is the previous radius vector turned 90 degrees, the tangent direction
                // there. effLen is 0 when the previous point is the center, but the check below
                // returns before v is used.
                PointF R90_curToCenter = new PointF(center.y - preview.y, preview.x - center.x);
                float effLen = (float) Math.sqrt(R90_curToCenter.x * R90_curToCenter.x + R90_curToCenter.y * R90_curToCenter.y);

                PointF eR90_curToCenter = new PointF(R90_curToCenter.x / effLen, R90_curToCenter.y / effLen);

                float R = (float) Math.sqrt(curToCenter.x * curToCenter.x + curToCenter.y * curToCenter.y);

                // Projects the finger movement onto that tangent; only the sign of v is used, to
                // set the turn direction.
                float v = delta.x * eR90_curToCenter.x + delta.y * eR90_curToCenter.y;

                PointF pc = new PointF(preview.x - center.x, preview.y - center.y);
                PointF cp = new PointF(cur.x - center.x, cur.y - center.y);

                float pc_cp_preview = (float) Math.sqrt(pc.x * pc.x + pc.y * pc.y);
                float pc_cp_cur = (float) Math.sqrt(cp.x * cp.x + cp.y * cp.y);

                // A point exactly at the center has no direction, so the point is recorded and the
                // step is skipped, which also avoids division by zero below.
                if (pc_cp_preview == 0 || pc_cp_cur == 0) {
                    historycalPointer1.add(new PointF(event.getX(), event.getY()));
                    return;
                }

                // Stretches the current radius vector to the previous length, so a is the chord
                // between two points on one circle and a / R approximates the swept angle while
                // ignoring radial motion. Example: R = 100, previous (100,0) and current (0,200)
                // relative to the center give cp = (0,100), a ≈ 141.4 and angle ≈ 1.41 against the
                // true 1.57.
                cp.x *= pc_cp_preview / pc_cp_cur;
                cp.y *= pc_cp_preview / pc_cp_cur;

                float a = (float) Math.sqrt((pc.x - cp.x) * (pc.x - cp.x) + (pc.y - cp.y) * (pc.y - cp.y));
                float angle = a / R;
                float angle_s = angle;

                position = historycalPointer1.get(historycalPointer1.size() - 1);
                Log.w(TAG, "3D touch dx: " + (cur.x - position.x) + ", dy: " + (cur.y - position.y) + " time: " + event.getEventTime() + ", ui position: (" + cur.x + ", " + cur.y + "), preview: (" + position.x + ", " + position.y + ") history.size: " + count + ", R: " + R + ", dotV: " + v + ", angle: " + Math.floor(angle_s));
                historycalPointer1.add(new PointF(event.getX(), event.getY()));

                // Two quick taps turn about X, three about Y and any other count about Z. Only the
                // axis is replaced; the angle already in rotation[3] carries over to the new axis.
                int touchCount = this.getTapCount();

                switch (touchCount) {
                    case 2:

                        rotation[0] = 1f;
                        rotation[1] = 0f;
                        rotation[2] = 0f;
                        break;
                    case 3:

                        rotation[0] = 0f;
                        rotation[1] = 1f;
                        rotation[2] = 0f;
                        break;
                    default:
                        rotation[0] = 0f;
                        rotation[1] = 0f;
                        rotation[2] = 1f;
                        break;
                }

                // A v of exactly 0 counts as negative.
                float dir = (v > 0) ? 1 : -1;
                rotation[3] += dir * angle_s;

                // Kept as the per-event step, so tickInertia can continue the spin after release.
                touchInertia = ((v > 0) ? 1 : -1) * angle_s;
            }
        }
    }

    /**
     * The dispatcher passes only three-pointer events, so this posts the toggle when the third
     * finger lands.
     */
    public void processThreeTouches(MotionEvent event) {
        if (event.getPointerCount() != 3) return;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN ||
                event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            Log.w(TAG, "GLMeshTransform processThreeTouches() EVENT_TOGGLE_GLARROWS");
            MMRSExtensionsKt.postValue(AppConstantsKt.getEVENT_TOGGLE_GLARROWS(), null, Lifecycle.State.STARTED);
        }
    }


    /**
     * Pinch zoom: all three scale components are multiplied by the current finger distance over
     * the previous one. Example: 200 px then 220 px gives 1.1, turning scale 1 into 1.1; going
     * back to 200 gives about 0.909 and restores 1.
     */
    public void processTwoTouches(MotionEvent event) {
        if (event.getPointerCount() != 2) return;

        boolean needStopInteria = false;

        // Any change in finger count stops inertia and clears both histories, so the next move
        // measures from fresh points instead of ones from an earlier gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                needStopInteria = true;
                break;
        }

        if (needStopInteria) {
            touchInertia = 0;
            historycalPointer12.clear();
            historycalPointer1.clear();
        }

        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return;

        // ZOOM
        // Используем отрезок ограниченный лучами с центром в касаниях.
        int count = historycalPointer12.size();

        // The first move only stores the pair, as there is no earlier distance to compare with.
        if (count <= 0) {
            historycalPointer12.add(new Pair<PointF, PointF>(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1))));
            return;
        }

        PointF p1 = historycalPointer12.get(historycalPointer12.size() - 1).first;
        PointF p2 = historycalPointer12.get(historycalPointer12.size() - 1).second;

        PointF cur1 = new PointF(event.getX(0), event.getY(0));
        PointF cur2 = new PointF(event.getX(1), event.getY(1));

        historycalPointer12.add(new Pair<PointF, PointF>(cur1, cur2));

        float a = (float) Math.sqrt((cur1.x - cur2.x) * (cur1.x - cur2.x) + (cur1.y - cur2.y) * (cur1.y - cur2.y));
        float b = (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));

        float resScale = a / b;

        scale[0] *= resScale;
        scale[1] *= resScale;
        scale[2] *= resScale;
    }


    public void pushTap(long time) {
        tapCountTimes.add(time);
    }

    /**
     * Decays inertia by 15% on every call whatever dt is, and only when dt is true adds the
     * decayed value divided by π to the angle. Magnitudes at or below 1e-6 are left unchanged.
     * Example: 0.2 becomes 0.17 and adds about 0.054, then 0.1445 adds about 0.046.
     */
    public void tickInertia(Boolean dt) {
        if (Math.abs(touchInertia) > 0.000001f) {
            touchInertia = (float) (0.85 * touchInertia);
            if (dt) rotation[3] += touchInertia / Math.PI;
        }
    }

    /**
     * Rebuilds m44 each call from identity, a fixed 90-degree turn about X, the touch rotation,
     * the translation and the scale, then transposes it; only m44_scale's return code is checked.
     * It also advances inertia, so the spin goes on only as often as this is called.
     */
    public void updateM44() {
        this.needUpdateM44 = false;

        ABC_3D.Companion.getI().m44_identity(this.m44);
        ABC_3D.Companion.getI().m44_rotate(this.m44, 1.0f, 0.f, 0.f, (float) (90.0 / 180 * Math.PI));
        ABC_3D.Companion.getI().m44_rotate(this.m44, this.rotation[0], this.rotation[1], this.rotation[2], this.rotation[3]);
        ABC_3D.Companion.getI().m44_translate(this.m44, this.position[0], this.position[1], this.position[2]);
        int error = ABC_3D.Companion.getI().m44_scale(this.m44, this.scale[0], this.scale[1], this.scale[2]);
        ABC_3D.Companion.getI().m44_transpose(this.m44);

        if (error != 0) {
            Log.e(TAG, "--GLMeshTransform-- updateM44 fail m44 is nil error: " + error);
        }

        tickInertia(!this.pressDetected);
        return;
    }


}
