/*
 * Draws one AR marker's video as a textured quad with GLES 2.0 and ties a video player's life to
 * the marker's found, in and lost events. init() must run on the GL thread first: it builds the
 * shader program, the vertex, texcoord and index buffers and the texture the player writes into,
 * then subscribes to the shared marker-in signal; dispose() deletes those GL objects again.
 * foundBehaviour creates the player, inBehaviour calls its onFound and posts this renderer on the
 * signal so each other subscribed renderer for a different marker steps out, and lostBehaviour
 * releases it. Each frame, raycast recomputes the PTL matrix and collider hits, then render fits
 * the video aspect into the layout, refreshes geometry and UVs, and draws with alpha scaled by
 * fade.
 */
package cn.garretix.sdk;

import android.app.Activity;
import android.opengl.GLES20;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import cn.garretix.Matrix44F;
import cn.garretix.Vec2F;

import com.lanreno.app.AppConstantsKt;
import com.lanreno.app.MMRSExtensionsKt;
import com.lanreno.app.MyApp;
import com.lanreno.app.api.IndexModel;
import com.lanreno.app.api.MediaTableItem;
import com.lanreno.app.cameraeasyar2.ddd.ABC_3D;
import com.lanreno.app.cameraeasyar2.ddd.ExtnsionKt;
import com.lanreno.app.cameraeasyar2.ddd.GLARTouchable;
import com.lanreno.app.cameraeasyar2.ddd.GLTouchableQuad;
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector;
import com.lanreno.app.cameraeasyar2.videoplayer.ARVideo2;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoRenderer {
    /**
     * Texture target used instead of GL_TEXTURE_2D when the constructor switches the fragment
     * shader to a samplerExternalOES sampler; the GLES20 class does not define this constant
     * itself.
     */
    public static final int GL_TEXTURE_EXTERNAL_OES = 36197;
    public static String TAAG = "CameraAR-vr";
    public static final boolean USE_GARRETIX_PLAYER = false;

    public enum TAG {
        DEFAULT,
        LAYOUT,
        BUTTONS,
        DDD,
        EFFECT
    }

    public enum RaycastVisibility {
        ALL,
        TOUCHES,
        RAY
    }

    public enum FitMode {
        FIT,
        FILL,
        SCALE
    }


    //region === BACKEND
    //region === MARKER properties
    private String markerName;
    /**
     * Set only by setMarkerName from the md5 string of the name, starting at index 28; null until
     * then. Used as a short marker label in logs and, in receiveSignalIn, to tell whether a
     * signalling renderer belongs to the same marker.
     */
    private String markerNameMd5;

    public IndexModel data;
    public int arMapIndex;

    public MediaTableItem mediaTableItem;

    public String extra = "";
    public String userLabel = "videoRenderer";
    public TAG tag = TAG.DEFAULT;

    public int storageType = 1;
    public ARVideo video;
    public ArrayList<GLARTouchable> touchables = new ArrayList<GLARTouchable>();
    /**
     * ORed into raycastResult after the collider test, so when true the fade flag is set on the
     * first raycast after a reset even if no collider is hit.
     */
    public boolean alwaysRaycastSuccess = false;
    public RaycastVisibility raycastVisiblity = RaycastVisibility.ALL;
    public FitMode fitMode = FitMode.FIT;

    public int connectedRendererId = 0;
    public boolean shouldSendVideoPlayerSignals = true;
    public boolean shouldUseMaskShaders = false;
    public float[] maskSize = new float[]{512, 512};
    /**
     * Overwritten from markerSizeWH at the start of every render; its width to height ratio is the
     * marker aspect used to fit the video.
     */
    public float[] markerSize = new float[]{1, 1};
    /**
     * The aspect fit in render adds to the first two values and multiplies the next two, leaving
     * the fifth alone, so the fit compounds on whatever is stored here before the video is ready.
     * All five are copied into pcl by updateLayout, and the array is handed to the collider quad
     * built in initCollidersIfNeed.
     */
    public float[] layout = new float[]{0, 0, 1, 1, 0};
    /**
     * Multiplies the quad's x and y extents in render before the small extra offset is applied; 1
     * leaves the quad unscaled.
     */
    public float superScale = 1;

    /**
     * Both counters grow by one per render call; inBehaviour zeroes the first when the renderer
     * turns in, and onAnotherIn or lostBehaviour zero the second, so each counts frames since that
     * transition.
     */
    public int renderCallsAfterIn = 0;
    public int renderCallsAfterOut = 0;
    //endregion

    //region === rendering GL properties
    public float fade = 0;
    public int program_box;
    /**
     * True between foundBehaviour and lostBehaviour.
     */
    private boolean isFounded;
    /**
     * Set by inBehaviour; cleared when another marker's renderer signals in (onAnotherIn) or when
     * the marker is lost.
     */
    public boolean isIn;
    /**
     * Kept here so a player created later by initializeVideoIfNeed gets the same loop and mute
     * settings that were set while no player existed.
     */
    private boolean _loop = true;
    private boolean _mute = false;


    /**
     * Filled by updateLayout from the layout matrix that ABC_3D computes into pcl slots 48 to 63.
     */
    public Matrix44F layoutM44f = new Matrix44F(
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1);
    /**
     * GL object names created in init and zeroed by dispose; 0 means no object exists.
     */
    public int vbo_coord_box;
    public int vbo_tex_box;
    public int vbo_faces_box;
    public int texture_id;
    /**
     * PTL is uploaded with transpose false, as GLES 2.0 requires, so the data in PTL has to be
     * column-major when render uploads it; each vertex is multiplied by it with no other
     * transform.
     */
    public String vert_code = "uniform mat4 PTL;\n" +
            "attribute vec4 coord;\n" +
            "attribute vec2 texcoord;\n" +
            "varying vec2 vtexcoord;\n" +
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "    vtexcoord = texcoord;\n" +
            "    gl_Position = PTL*coord;\n" +
            "}\n" +
            "\n";
    /**
     * Scales only alpha by fade, so colour is untouched and blending in render does the fading.
     * The constructor rewrites the sampler declaration by exact text, so "uniform sampler2D
     * texture;" has to stay as written or that replace silently does nothing.
     */
    public String frag_code = "#ifdef GL_ES\n" +
            "precision highp float;\n" +
            "#endif\n" +
            "varying vec2 vtexcoord;\n" +
            "uniform sampler2D texture;\n" +
            "uniform float fade;\n" +
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "     vec4 c = texture2D(texture, vtexcoord);\n" +
            "     c.a =  c.a * fade;\n" +
            "     gl_FragColor = c;\n" +
            "}\n" +
            "\n";
    /**
     * Used for every bind and texture parameter call on texture_id; the constructor switches it to
     * the external target when 2D textures are not used right away.
     */
    public int textureBindingType = GLES20.GL_TEXTURE_2D;
    //endregion

    //region === signal properties
    public Observer signal = new Observer() {
        @Override
        public void onChanged(Object o) {
            receiveSignalIn(o);
        }
    };
    //endregion

    //region === GL Properties
    public int frame_count = 0;
    public int controllerFrame = 0;
    /**
     * -1 before any request or when the player is not an ARVideo2, 0 when no usable UV matrix came
     * back yet, so render asks again every frame, and 1 once a non-identity matrix has been
     * stored.
     */
    public int requestedMatrixSuccess = -1;
    /**
     * Set by setupUVMatrix and cleared by uploadUVMatrix, so a new matrix is uploaded by the next
     * render only.
     */
    public Boolean needSetupVideoTextureUV = false;
    /**
     * Becomes true in updateFadeFlag when a raycast turns into a hit; cleared by resetFadeFlags
     * and onAnotherIn. It is separate from the fade value itself.
     */
    private Boolean _fadeFlag = false;
    /**
     * raycast copies the current result into previewRaycastResult before recomputing, so the pair
     * lets it react only when the hit state changes.
     */
    public Boolean raycastResult = false;
    public Boolean previewRaycastResult = false;
    //endregion
    //endregion

    //region === CONSTRUCTOR
    public VideoRenderer(IndexModel marker, int withArMapIndex, boolean utiliseTexture2DRightNow) {
        data = marker;
        arMapIndex = withArMapIndex;
        // External OES textures need both the samplerExternalOES type and the extension directive;
        // the directive is prepended so it precedes all shader code, as GLSL ES requires of
        // #extension directives.
        if (!utiliseTexture2DRightNow) {
            String ext = "#extension GL_OES_EGL_image_external : require\n";
            frag_code = frag_code.replace(
                    "uniform sampler2D texture;",
                    "uniform samplerExternalOES texture;"
            );
            frag_code = ext + frag_code;

            textureBindingType = GL_TEXTURE_EXTERNAL_OES;
        }
    }

    /**
     * pcl works as a scratch array with fixed slots: 16–31 MODEL, 32–47 view, 48–63 the viewport
     * in updatePTL and the layout matrix here, 64–68 the five layout values and 69–70 marker width
     * and height; with the first 16 that makes 16·4 + 5 + 2 = 71 floats. ABC_3D builds the layout
     * matrix from slots 64 and 69, the result is written back to slot 48 and then into layoutM44f.
     * Slot 48 is shared with updatePTL, so the two calls overwrite each other there.
     */
    public void updateLayout(Vec2F markerSizeWH) {
        ExtnsionKt.updateByFloatArray(pcl, this.layout, 64, 0L, 5);
        ExtnsionKt.updateByFloatArray(pcl, markerSizeWH.data, 69, 0L, 2);

        float[] layoutPCL = ExtnsionKt.share(pcl, 48, 16);
        ABC_3D.Companion.getI().m44_layout(ExtnsionKt.share(pcl, 64, 5), ExtnsionKt.share(pcl, 69, 2), layoutPCL);
        ExtnsionKt.updateByFloatArray(pcl, layoutPCL, 48, 0L, 16);

        ExtnsionKt.updateByFloatArray(layoutM44f.data, pcl, 0, 48L, 16);
    }

    /**
     * Resets pcl through m44_identity, packs the model, view and viewport matrices into slots 16,
     * 32 and 48, has ABC_3D combine them into pcl, transposes, and copies the result into PTL.
     * render does not call this; it draws with whatever PTL the last call, made from raycast, left
     * behind.
     */
    public void updatePTL(Matrix44F MODEL,
                          Matrix44F VIEW_MATRIX,
                          Vec2F bb, Matrix44F VIEWPORT) {
        ABC_3D.Companion.getI().m44_identity(pcl);
        ExtnsionKt.updateByFloatArray(pcl, MODEL.data, 16, 0L, 16);
        ExtnsionKt.updateByFloatArray(pcl, VIEW_MATRIX.data, 32, 0L, 16);
        ExtnsionKt.updateByFloatArray(pcl, VIEWPORT.data, 48, 0L, 16);

        ABC_3D.Companion.getI().m44_viewport(
                ExtnsionKt.share(pcl, 16, 16),
                ExtnsionKt.share(pcl, 32, 16),
                ExtnsionKt.share(pcl, 48, 16),
                pcl);
        ABC_3D.Companion.getI().m44_transpose(pcl);
        ExtnsionKt.updateByFloatArray(PTL, pcl);
    }

    /**
     * Identity until the first updatePTL call.
     */
    public Matrix44F PTL = new Matrix44F(
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    );

    /**
     * Scratch array shared by updateLayout and updatePTL; see updateLayout for its slots.
     */
    public float[] pcl = new float[71];

    /**
     * Both stay 0 until render fits the first prepared video; the zero pair is what makes render
     * run that fit, and no method of this class sets them back to zero.
     */
    public float videoWidth = 0;
    public float videoHeight = 0;

    /**
     * Expects init to have run on the same GL context. Per frame it bumps the counters, fits the
     * video aspect into layout the first time the player reports prepared, keeps asking for a UV
     * matrix while the last answer was 0, rewrites the quad's vertices from the marker size,
     * uploads a pending UV matrix, and draws with the current PTL and fade. The frame argument is
     * only stored.
     */
    public void render(Matrix44F MODEL, Matrix44F VIEW_MATRIX, Vec2F markerSizeWH, int frame) {
        frame_count += 1;
        renderCallsAfterIn += 1;
        renderCallsAfterOut += 1;
        controllerFrame = frame;

        // Logs every 60th render call.
        if (frame_count % 60 == 0) {
            Log.w(TAAG, markerNameMd5 + " render[" + frame_count + "] , video.frame: " + (video == null ? "null" : video.currentPosition()) + ", " + this);
        }
        VideoHelpTimeCollector.Companion.collectFrame();

        Vec2F bb = markerSizeWH;

        markerSize[0] = bb.data[0];
        markerSize[1] = bb.data[1];

        // fit the video aspect ratio into the marker layout once the video is ready
        if (video != null && video.prepared && videoWidth == 0 && videoHeight == 0) {
            this.video.setMarkerSize(bb);


            float marker_f = markerSize[0] / markerSize[1];
            videoWidth = video.getSize().data[0];
            videoHeight = video.getSize().data[1];

            // When the player reports only one dimension, the other follows from the marker ratio;
            // with neither, the longer marker side gets 1024. Example: a 1×2 marker gives marker_f
            // 0.5, so height 1024 and width 512.
            if (!(videoWidth > 0) && videoHeight > 0) {
                videoWidth = videoHeight * marker_f;
            } else if (videoWidth > 0 && !(videoHeight > 0)) {
                videoHeight = videoWidth / marker_f;
            } else if (!(videoWidth > 0) && !(videoHeight > 0)) {
                if (markerSize[0] > markerSize[1]) {
                    videoWidth = 1024;
                    videoHeight = videoWidth / marker_f;
                } else {
                    videoHeight = 1024;
                    videoWidth = videoHeight * marker_f;
                }
            }

            float video_f = videoWidth / videoHeight;

            // Fits the video inside layout and centres it: a video wider than the marker keeps
            // full width and shrinks height, a narrower one keeps full height and shrinks width.
            // Example: a 2×1 marker (marker_f 2) and a 1920×1080 video (video_f about 1.78) turn
            // {0,0,1,1,0} into about {0.056,0,0.889,1,0}.
            layout[0] += video_f > marker_f ? 0 : (1 - video_f / marker_f) * 0.5f;
            layout[1] += video_f > marker_f ? (1 - marker_f / video_f) * 0.5f : 0;
            layout[2] *= video_f > marker_f ? 1 : video_f / marker_f;
            layout[3] *= video_f > marker_f ? marker_f / video_f : 1;
            Log.w(TAAG, "video = " + videoWidth + "x" + videoHeight + " k = " + video_f + " marker = " + markerSize[0] + "x" + markerSize[1] + " p = " + marker_f);

            // The first request happens right after the fit; its result decides whether the retry
            // below runs on later frames.
            requestedMatrixSuccess = requestUVMatrix();
        }

        // 0 means the player gave no matrix or an identity one, so the request repeats every
        // frame; -1 (not an ARVideo2) and 1 (matrix stored) stop it.
        if (requestedMatrixSuccess == 0) {
            requestedMatrixSuccess = requestUVMatrix();
        }

        //region === update cube coords
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_coord_box);

        // Corners sit at plus and minus the full marker width and height, in the order (+x,+y),
        // (+x,−y), (−x,−y), (−x,+y) that matches init's texcoords; the buffer is rewritten every
        // frame so marker size changes take effect at once.
        float[][] cube_vertices = new float[][]{
                {bb.data[0], bb.data[1], 0},
                {bb.data[0], -bb.data[1], 0},
                {-bb.data[0], -bb.data[1], 0},
                {-bb.data[0], bb.data[1], 0}
        };
        applySuperScale(cube_vertices, new float[]{superScale, superScale});
        // With c = {0.005, 0} the factor is (1 + 0.01) × 0.5 = 0.505, so for a half-width of 1 the
        // x range becomes −0.5 to 0.51 and y becomes ±0.505: the quad is halved and nudged
        // slightly right.
        applyExtraOffset(cube_vertices, new float[]{0.005f, 0});
        FloatBuffer cc = FloatBuffer.wrap(flatten(cube_vertices));
        // 4 vertices × 3 floats × 4 bytes = 48 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cc.limit() * (Float.SIZE / 8), cc, GLES20.GL_DYNAMIC_DRAW);
        //endregion

        //region === start rendering

        GLES20.glEnable(GLES20.GL_BLEND);
        // Source-alpha blending is what lets the fade uniform make the quad see-through.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        GLES20.glUseProgram(program_box);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_coord_box);
        GLES20.glEnableVertexAttribArray(pos_coord_box);
        // Three floats per vertex here and two per vertex from the texcoord buffer below, matching
        // what init and render upload.
        GLES20.glVertexAttribPointer(pos_coord_box, 3, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_tex_box);
        GLES20.glEnableVertexAttribArray(pos_tex_box);
        GLES20.glVertexAttribPointer(pos_tex_box, 2, GLES20.GL_FLOAT, false, 0, 0);

        //region === uv coords for camera texture OES
        if (needSetupVideoTextureUV && uvMatrix != null) {
            uploadUVMatrix();
        }
        //endregion

        GLES20.glUniform1f(fade_box, fade);
        //endregion
        GLES20.glUniformMatrix4fv(ptl_box, 1, false, PTL.data, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo_faces_box);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 matches the sampler value set in init.
        GLES20.glBindTexture(textureBindingType, texture_id);

        // The four indices {3,2,1,0} drawn as a fan give triangles (3,2,1) and (3,1,0), covering
        // the whole quad.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLE_FAN,
                4,
                GLES20.GL_UNSIGNED_SHORT,
                0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * False while no player exists; otherwise the player's secondFrameReady answer.
     */
    public boolean getFrameReady() {
        return video == null ? false : video.secondFrameReady();
    }

    /**
     * Returns -1 if the player is not an ARVideo2, 0 if it has no matrix yet or the matrix passes
     * as identity, and 1 after storing a matrix for upload. The identity test only checks the x
     * and y scale (indices 0 and 5 equal 1) and translation (12 and 13 equal 0); a matrix with
     * index 5 at −1 and 13 at 1, a vertical flip, fails it and is stored.
     */
    public int requestUVMatrix() {
        if (video instanceof ARVideo2) {
            float[] uvm = ((ARVideo2) video).getUVMatrix();
            if (uvm != null) {
                if (uvm[0] == 1 && uvm[5] == 1 && uvm[12] == 0 && uvm[13] == 0) {
                    ExtnsionKt.printFloats(uvm, TAAG + " identityUVMatrix", 0, 16, "%.2f", 4);
                    return 0;
                } else {
                    setupUVMatrix(uvm);
                }
                return 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Only records the matrix; the GL upload waits for the next render, which has the context and
     * the texcoord buffer bound.
     */
    public void setupUVMatrix(float[] uvm) {
        uvMatrix = uvm;
        needSetupVideoTextureUV = true;
    }

    public float[] uvMatrix;

    /**
     * Turns the scale and translation of the 4×4 UV matrix into four texcoords in init's corner
     * order, writing into the buffer bound to GL_ARRAY_BUFFER. Example: index 0 = 1, 5 = −1, 12 =
     * 0, 13 = 1 gives width 1, height 1, left 0, top 0, so the coords are (0,0),(0,1),(1,1),(1,0),
     * the same as init's defaults.
     */
    public void uploadUVMatrix() {
        needSetupVideoTextureUV = false;
        float uvWidth = uvMatrix[0];
        float uvHeight = -uvMatrix[5];
        float uvLeft = uvMatrix[12];
        float uvTop = uvMatrix[13] - uvHeight;
        float uvRight = uvLeft + uvWidth;
        float uvBottom = uvTop + uvHeight;
        float[] texCoords = {
                uvLeft, uvTop,    // Левый верхний
                uvLeft, uvBottom,    // Левый нижний
                uvRight, uvBottom,    // Правый нижний
                uvRight, uvTop,    // Правый верхний
        };
        FloatBuffer uvBuffer = FloatBuffer.wrap(texCoords);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, uvBuffer.limit() * (Float.SIZE / 8), uvBuffer, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after render glBufferData uvBuffer", TAAG, "");

        ExtnsionKt.printFloats(uvMatrix, TAAG + " uvMatrix[4x4]", 0, 16, "%.2f", 4);
        ExtnsionKt.printFloats(texCoords, TAAG + " uv[2x4]", 0, 8, "%.2f", 2);
    }

    public int texId() {
        return texture_id;
    }

    /**
     * Stores the "id" entry of the statistics parameters as a string under the last-QR key; a map
     * without that entry throws NullPointerException.
     */
    public void saveLastQR(Map<String, Object> cp) {
        MMRSExtensionsKt.saveStringVar(AppConstantsKt.getKEY_LAST_QR(), cp.get("id").toString());
    }

    /**
     * Runs on every foundBehaviour call, so the last-QR value follows the most recently found
     * marker.
     */
    public void reportFoundEvent() {
        Map<String, Object> cp = MMRSExtensionsKt.getStatParamsMarker(data, arMapIndex);

        MMRSExtensionsKt.reportEvent("MARKER_FOUND", cp);

        saveLastQR(cp);
    }

    public void reportLostEvent() {
        Map<String, Object> cp = MMRSExtensionsKt.getStatParamsMarker(data, arMapIndex);

        MMRSExtensionsKt.reportEvent("MARKER_LOST", cp);
    }

    /**
     * Does nothing while a player exists, so repeated found events reuse it. Needs mediaTableItem
     * set and init already run, since texId() is 0 before init and the player is opened onto that
     * texture. Loop and mute are applied before opening, and fade restarts at 0 for the new
     * player.
     */
    public void initializeVideoIfNeed() {
        if (video != null) {
            return;
        }
        video = new ARVideo2(data, arMapIndex, extra);

        video.shouldSendVideoPlayerSignals = shouldSendVideoPlayerSignals;

        Log.w("CameraAR-vr", "ARVideo2.setLoop(" + getLoop() + ") ");
        video.setLoop(getLoop());
        video.setMute(getMute());

        if (storageType == 1) {
            Log.w("CameraAR-vr", "MARKER " + getMName() + "FOUND LOAD VIDEO INTERNAL");
            video.openVideoFile(mediaTableItem.getRelativePath(), texId());
        } else {
            String path = "file://" + mediaTableItem.getAbsolutePath();
            Log.w("CameraAR-vr", "MARKER " + getMName() + " openStreamingVideo, path: \"" + path + "\"");
            video.openStreamingVideo(path, texId());
        }

        fade = 0;
    }

    /**
     * Calls onLost and dispose in separate try blocks so a failing onLost still lets dispose run,
     * then drops the player so the next found event creates a new one, and clears fade state.
     */
    public void deinitializeVideoIfNeed() {
        if (video == null) {
            return;
        }


        try {
            video.onLost();
        } catch (Exception e) {
            Log.w("CameraAR-vr", "video.onLost() fail" + markerName + " " + e.getLocalizedMessage());
        }

        try {
            video.dispose();
        } catch (Exception e) {
            Log.w("CameraAR-vr", "video.dispose() fail" + e.getLocalizedMessage());
        }

        video = null;

        resetFadeFlags();
    }

    public void resetFadeFlags() {
        fade = 0;
        setFadeFlag(false);
    }
    //endregion


    public void init() {
        fade = 0;

        MMRSExtensionsKt.glPrintError("beefor initGl", TAAG, "");

        // Needs a current GL context on the calling thread. The program is built from vert_code
        // and frag_code as they stand after the constructor, so the sampler type is fixed from
        // here on.
        program_box = GLES20.glCreateProgram();
        Log.w(TAAG, GLES20.glGetProgramInfoLog(program_box));

        vertShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertShader, vert_code);
        GLES20.glCompileShader(vertShader);
        MMRSExtensionsKt.glPrintError("after initGl glCompileShader vert", TAAG, "");
        int fragment_shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        fragShader = fragment_shader;
        GLES20.glShaderSource(fragment_shader, frag_code);
        GLES20.glCompileShader(fragment_shader);
        MMRSExtensionsKt.glPrintError("after initGl glCompileShader fragment_shader_string", TAAG, "");

        GLES20.glAttachShader(program_box, vertShader);
        MMRSExtensionsKt.glPrintError("after initGl glAttachShader vert", TAAG, "");
        GLES20.glAttachShader(program_box, fragment_shader);
        MMRSExtensionsKt.glPrintError("after initGl glAttachShader fragment_shader_string", TAAG, "");
        currentFShader = "frag_code";

        GLES20.glLinkProgram(program_box);
        MMRSExtensionsKt.glPrintError("after initGl glLinkProgram program_box", TAAG, "");
        // The program has to be in use before the glUniform1i and glUniform1f calls further down,
        // which set values on the current program.
        GLES20.glUseProgram(program_box);
        Log.e(TAAG, GLES20.glGetProgramInfoLog(program_box));
        MMRSExtensionsKt.glPrintError("after initGl useProgramm", TAAG, "");

        // Looked up by the names used in vert_code and frag_code; GL returns -1 for a name it
        // can't find.
        pos_coord_box = GLES20.glGetAttribLocation(program_box, "coord");
        pos_tex_box = GLES20.glGetAttribLocation(program_box, "texcoord");
        ptl_box = GLES20.glGetUniformLocation(program_box, "PTL");
        fade_box = GLES20.glGetUniformLocation(program_box, "fade");
        MMRSExtensionsKt.glPrintError("after initGl glGetUniformLocation", TAAG, "");
        Log.e(TAAG, GLES20.glGetProgramInfoLog(program_box));

        vbo_coord_box = generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_coord_box);
        // A placeholder ±0.5 quad; render replaces it on every frame with marker-sized corners.
        float[][] cube_vertices = new float[][]
                {{0.5f, 0.5f, 0},
                        {0.5f, -0.5f, 0},
                        {-0.5f, -0.5f, 0},
                        {-0.5f, 0.5f, 0}
                };
        FloatBuffer cc = FloatBuffer.wrap(flatten(cube_vertices));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cc.limit() * (Float.SIZE / 8), cc, GLES20.GL_DYNAMIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertices", TAAG, "");

        vbo_tex_box = generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_tex_box);
        float[][] cube_vertex_colors = new float[][]
                {{0, 0},
                        {0, 1},
                        {1, 1},
                        {1, 0}
                };
        // Tex coords are uploaded as floats to match the attribute pointer in render. That makes 32
        // bytes for 4 vertices.
        FloatBuffer cc_colors = FloatBuffer.wrap(flatten(cube_vertex_colors));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cc_colors.limit() * (Float.SIZE / 8), cc_colors, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertex_colors_buffer", TAAG, "");

        vbo_faces_box = generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo_faces_box);
        // Index order {3,2,1,0} is what render draws as a fan; 4 shorts take 8 bytes.
        ShortBuffer cc_indices = ShortBuffer.wrap(new short[]{3, 2, 1, 0});
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, cc_indices.limit() * (Short.SIZE / 8), cc_indices, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_faces", TAAG, "");

        // Points the sampler at texture unit 0, which render activates before binding texture_id.
        int uniformTexture_Box = GLES20.glGetUniformLocation(program_box, "texture");
        GLES20.glUniform1i(uniformTexture_Box, 0);

        int t = generateOneTexture();
        texture_id = t;

        MMRSExtensionsKt.glPrintError("after initGl generateOneTexture() texture_id ", TAAG, "");

        // Clamp-to-edge wrapping with non-mipmapped filtering suits both external OES textures and
        // non-power-of-two 2D textures in GLES 2.0, which do not work with repeat wrapping or
        // mipmapped filtering.
        GLES20.glBindTexture(textureBindingType, texture_id);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        MMRSExtensionsKt.glPrintError("after initGl glTexParameteri texture_id ", TAAG, "");

        GLES20.glUniform1f(fade_box, fade);

        MMRSExtensionsKt.glPrintError("after initGl", TAAG, "");

        initSignals();
    }

    /**
     * Deletes each GL object only if its name is nonzero and zeroes it afterwards, so a second
     * call does nothing and init can rebuild. Needs the same GL context as init. The video player
     * is not released here; deinitializeVideoIfNeed does that.
     */
    public void dispose() {
        if (texture_id != 0) {
            int[] textures = new int[]{texture_id};
            GLES20.glDeleteTextures(1, textures, 0);
            texture_id = 0;
        }

        if (vbo_faces_box != 0) {
            int[] vbos = new int[]{vbo_faces_box};
            GLES20.glDeleteBuffers(1, vbos, 0);
            vbo_faces_box = 0;
        }

        if (vbo_tex_box != 0) {
            int[] vbos = new int[]{vbo_tex_box};
            GLES20.glDeleteBuffers(1, vbos, 0);
            vbo_tex_box = 0;
        }

        if (vbo_coord_box != 0) {
            int[] vbos = new int[]{vbo_coord_box};
            GLES20.glDeleteBuffers(1, vbos, 0);
            vbo_coord_box = 0;
        }

        if (vertShader != 0) {
            GLES20.glDeleteShader(vertShader);
            vertShader = 0;
        }

        if (fragShader != 0) {
            GLES20.glDeleteShader(fragShader);
            fragShader = 0;
        }

        if (program_box != 0) {
            GLES20.glDeleteProgram(program_box);
            program_box = 0;
        }

        deinitSignals();
    }

    /**
     * Filled by init from glGetAttribLocation and glGetUniformLocation.
     */
    public int pos_coord_box;
    public int pos_tex_box;
    public int pos_layout_box;
    public int ptl_box;
    public int fade_box;
    public int mask_texture_id;


    /**
     * The array starts at 0, so if GL writes nothing the caller gets 0, the value dispose treats
     * as no object.
     */
    public int generateOneBuffer() {
        int[] buffer = new int[]{0};
        GLES20.glGenBuffers(1, buffer, 0);
        return buffer[0];
    }

    public int generateOneTexture() {
        int[] tex = new int[]{0};
        GLES20.glGenTextures(1, tex, 0);
        return tex[0];
    }

    /**
     * Uses the same signal instance that initSignals registered.
     */
    public void deinitSignals() {
        MMRSExtensionsKt.removeObserve(AppConstantsKt.getSIGNAL_ON_MARKER_IN(), signal);
    }

    /**
     * Returns without subscribing when no current activity is known. The cast to LifecycleOwner
     * sits outside the try, so an activity that is not one throws ClassCastException to the
     * caller. Removing first keeps a repeated init from subscribing twice.
     */
    public void initSignals() {
        WeakReference<Activity> currentActivityWR = MyApp.Companion.getCurrentActivity();
        if (currentActivityWR == null) return;
        Activity activity = currentActivityWR.get();
        if (activity == null) return;

        LifecycleOwner activityForObserve = (LifecycleOwner) activity;

        MMRSExtensionsKt.removeObserve(AppConstantsKt.getSIGNAL_ON_MARKER_IN(), signal);

        try {
            MMRSExtensionsKt.observe(AppConstantsKt.getSIGNAL_ON_MARKER_IN(), activityForObserve, signal);
        } catch (Exception ex) {
            Log.e(TAAG, "VideoRenderer.initSignals() " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Reacts only to another renderer of a different marker going in. It returns early for a null
     * payload, a map without the renderer key, a null entry or this very renderer, and when both
     * renderers share a non-null markerNameMd5. A payload that is not a HashMap throws
     * ClassCastException. Example: B's inBehaviour posts B; renderer A for another marker passes
     * every check and calls onAnotherIn.
     */
    public void receiveSignalIn(Object whatObj) {
        if (whatObj == null) {
            Log.w(TAAG, "VideoRenderer[" + getMarkerNameMd5() + "] receiveSignalIn early exit(1)");
            return;
        }

        HashMap<String, Object> what = (HashMap<String, Object>) whatObj;

        if (!what.containsKey(AppConstantsKt.getKEY_RENDERER())) {
            Log.w(TAAG, "VideoRenderer[" + getMarkerNameMd5() + "] receiveSignalIn early exit(2)");
            return;
        }

        Object whatwhatObj = what.get(AppConstantsKt.getKEY_RENDERER());
        if (whatwhatObj == null || whatwhatObj == this) {
            Log.w(TAAG, "VideoRenderer[" + getMarkerNameMd5() + "] receiveSignalIn early exit(3)");
            return;
        }

        VideoRenderer whatRenderer = (VideoRenderer) whatwhatObj;


        String markerNameMd5 = getMarkerNameMd5();
        if (markerNameMd5 != null && markerNameMd5.equals(whatRenderer.getMarkerNameMd5())) {
            Log.w(TAAG, "VideoRenderer[" + getMarkerNameMd5() + "] receiveSignalIn early exit(4)");
            return;
        }

        Log.w("CameraAR-test", "MARKER: " + getMarkerNameMd5() + "(tag: " + tag + ", renderer: " + shortName(this) + ") " +
                ", because anotherMarker: IN " + whatRenderer.getMarkerNameMd5() + " (tag: " + whatRenderer.tag + ", renderer: " + shortName(whatRenderer) + ")");
        onAnotherIn();
    }

    public String shortName(Object obj) {
        if (obj == null) {
            return "null";
        } else {
            // Keeps the text after the last dot. Example: "cn.garretix.sdk.VideoRenderer@1a2b" gives
            // "VideoRenderer@1a2b". A string of only dots splits to an empty array, hence the
            // fallback.
            String[] ss = obj.toString().split("\\.");
            if (ss.length == 0)
                ss = new String[]{obj.toString()};
            return
                    ss[ss.length - 1];
        }
    }

    /**
     * Steps this renderer out without releasing the player: isIn goes false, the player gets
     * onLost, the fade flag is cleared and the out counter restarts.
     */
    public void onAnotherIn() {
        isIn = false;
        if (video != null) {
            video.onLost();
        }
        setFadeFlag(false);
        renderCallsAfterOut = 0;
    }

    /**
     * Keeps exactly one collider: with two or more it clears the list and adds a new quad over
     * layout, with none it adds one, and a single existing collider is left alone.
     */
    public void initCollidersIfNeed() {
        if (touchables.size() != 1) {
            if (touchables.size() > 1) {
                touchables.clear();
            }
            touchables.add(new GLTouchableQuad(layout));
        }
    }

    public String currentFShader;
    public int vertShader;
    public int fragShader;

    /**
     * Returns true as soon as any collider reports a hit at the point; an empty list gives false.
     */
    public boolean raycast(float x, float y) {
        boolean hit = false;
        for (int i = 0; i < touchables.size(); i++) {
            hit |= touchables.get(i).raycast(x, y);
            if (hit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also recomputes PTL, so a render after it in the same frame draws with this frame's
     * matrices. The fade flag is set only when the combined result changes and is now a hit.
     */
    public void raycast(Matrix44F MODEL, Matrix44F VIEW_MATRIX, Vec2F markerSize, Matrix44F viewport) {

        if (EasyARX.CALC_TIMES) EasyARX.tickTime("videorenderer raycast start");
        updatePTL(MODEL, VIEW_MATRIX, markerSize, viewport);
        if (EasyARX.CALC_TIMES) EasyARX.tickTime("videorenderer raycast updatePTL");

        // previewRaycastResult keeps the last result for the change test below; raycastResult has
        // to start false because raycastColliders only ORs into it.
        previewRaycastResult = raycastResult;
        raycastResult = false;

        initCollidersIfNeed();
        if (EasyARX.CALC_TIMES) EasyARX.tickTime("videorenderer raycast initCollidersIfNeed");

        raycastColliders(MODEL, VIEW_MATRIX, markerSize);
        if (EasyARX.CALC_TIMES) EasyARX.tickTime("videorenderer raycast raycastColliders");

        raycastResult = raycastResult | alwaysRaycastSuccess;

        if (previewRaycastResult != raycastResult) {
            updateFadeFlag();
        }
    }

    /**
     * Each collider is first updated with the current matrices and then tested at (0, 0); results
     * are ORed in, so any single hit makes raycastResult true.
     */
    public void raycastColliders(Matrix44F MODEL, Matrix44F VIEW_MATRIX, Vec2F markerSize) {
        for (int i = 0; i < touchables.size(); i++) {
            touchables.get(i).updateCollider(MODEL, VIEW_MATRIX, markerSize);
            raycastResult = raycastResult | touchables.get(i).raycast(0, 0);
        }
    }

    /**
     * Only ever sets the flag; clearing is left to resetFadeFlags and onAnotherIn.
     */
    public void updateFadeFlag() {
        if (raycastResult)
            setFadeFlag(true);
    }

    /**
     * Scales only x and y of each vertex and leaves z untouched; each row needs at least two
     * entries.
     */
    public void applySuperScale(float[][] vv, float[] k) {
        for (int i = 0; i < vv.length; i++) {
            vv[i][0] *= k[0];
            vv[i][1] *= k[1];
        }
    }

    /**
     * Each x and y becomes c plus the value times (1 + 2·c[0]) / 2, so c[1] only shifts y while
     * c[0] both shifts x and scales both axes.
     */
    public void applyExtraOffset(float[][] vv, float[] c) {
        float f = (1 + c[0] * 2) * 0.5f;
        for (int i = 0; i < vv.length; i++) {
            vv[i][0] = c[0] + vv[i][0] * f;
            vv[i][1] = c[1] + vv[i][1] * f;
        }
    }

    /**
     * Concatenates rows of any lengths in order: {{1,2,3},{4,5}} gives {1,2,3,4,5}, and an empty
     * outer array gives an empty result.
     */
    public float[] flatten(float[][] arr) {
        int size = 0;
        for (int i = 0; i < arr.length; i++) size += arr[i].length;
        float[] values = new float[size];
        int offset = 0;
        for (int i = 0; i < arr.length; i++) {
            System.arraycopy(arr[i], 0, values, offset, arr[i].length);
            offset += arr[i].length;
        }
        return values;
    }

    public int[] flatten(int[][] arr) {
        int size = 0;
        for (int i = 0; i < arr.length; i++) size += arr[i].length;
        int[] values = new int[size];
        int offset = 0;
        for (int i = 0; i < arr.length; i++) {
            System.arraycopy(arr[i], 0, values, offset, arr[i].length);
            offset += arr[i].length;
        }
        return values;
    }


    //region === RENDERING PARAMS GETTERS / SETTERS

    public String getMName() {
        // Caches "relativePath/meta id" once both mediaTableItem and data are set; until then it
        // returns "" without caching, so a later call can still build the name.
        if (_markerName == null) {
            if (mediaTableItem == null || data == null) {
                return "";
            }
            _markerName = mediaTableItem.getRelativePath() + "/" + data.getMeta().getId();
        }
        return _markerName;
    }

    public boolean isFounded() {
        return isFounded;
    }

    /**
     * Creates the player if none exists and reports MARKER_FOUND, which also saves the marker id
     * as the last QR.
     */
    public void foundBehaviour() {
        Log.w("CameraAR-vr", "MARKER " + getMName() + " FOUND (this renderer: " + shortName(this) + ", this video: " + shortName(video) + ") ");
        isFounded = true;
        initializeVideoIfNeed();
        reportFoundEvent();
    }

    /**
     * Zeroes the out counter only when the marker was in, clears both raycast results so the next
     * raycast compares against a miss, then releases the player and reports MARKER_LOST.
     */
    public void lostBehaviour() {
        isFounded = false;

        if (isIn) renderCallsAfterOut = 0;
        isIn = false;
        resetRaycastFlag();

        Log.w("CameraAR-vr", "MARKER " + getMName() + " LOST  (this: " + shortName(this) + ", video: " + shortName(video) + ")");
        deinitializeVideoIfNeed();

        reportLostEvent();
    }

    public boolean getIsIn() {
        return isIn;
    }

    /**
     * Calls the player's onFound every time, but zeroes the in counter only on the change from out
     * to in. Posting this renderer on the marker-in signal makes each other subscribed renderer
     * for a different marker call onAnotherIn; this renderer ignores its own post.
     */
    public void inBehaviour() {
        Log.w(TAAG, "MARKER: IN " + getMarkerNameMd5() + "(tag: " + tag + ", renderer: " + shortName(this) + ", arvideo: " + shortName(video) + ")");

        if (video != null) {
            video.onFound();
        }

        if (!isIn) {
            isIn = true;
            renderCallsAfterIn = 0;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put(AppConstantsKt.getKEY_RENDERER(), this);
        MMRSExtensionsKt.postValue(
                AppConstantsKt.getSIGNAL_ON_MARKER_IN(),
                params,
                Lifecycle.State.STARTED
        );
    }

    public void outBehaviour() {

    }

    public void setFadeFlag(Boolean fadeFlag) {
        _fadeFlag = fadeFlag;
    }

    public Boolean getFadeFlag() {
        return _fadeFlag;
    }

    public void resetRaycastFlag() {
        raycastResult = previewRaycastResult = false;
    }

    /**
     * Stores the name and the md5 string from index 28 on, the last four characters of a usual
     * 32-digit hex digest; a digest string shorter than 28 characters makes substring throw.
     */
    public void setMarkerName(String s) {
        markerName = s;
        markerNameMd5 = MMRSExtensionsKt.md5(s).substring(28);
    }

    public String getMarkerName() {
        return markerName;
    }

    public String getMarkerNameMd5() {
        return markerNameMd5;
    }

    public int getRequestedMatrixSuccess() {
        return requestedMatrixSuccess;
    }

    private String _markerName;

    /**
     * Remembered even without a player, applied at once to an existing one and to each new one in
     * initializeVideoIfNeed.
     */
    public void setLoop(boolean l) {
        _loop = l;
        if (video == null) {
            return;
        }
        video.setLoop(l);
    }

    public boolean getLoop() {
        return _loop;
    }

    /**
     * Same pattern as setLoop: stored for later players and applied to the current one if any.
     */
    public void setMute(boolean m) {
        _mute = m;
        if (video == null) {
            return;
        }
        video.setMute(m);
    }

    public boolean getMute() {
        return _mute;
    }
    //endregion

    //region === UTILS
    public byte[] byteArrayFromIntArray(int[] input) {
        byte[] bytes = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            bytes[i] = (byte) (input[i] & 0xFF);
        }
        return bytes;
    }

}
