package cn.garretix.sdk;

import android.opengl.GLES20;
import android.util.Log;

import cn.garretix.Matrix44F;
import cn.garretix.Vec2F;

import com.lanreno.app.MMRSExtensionsKt;
import com.lanreno.app.api.ARMapItemModel;
import com.lanreno.app.api.IndexModel;
import com.lanreno.app.api.MediaTableItem;
import com.lanreno.app.api.MediaType;
import com.lanreno.app.cameraeasyar2.ddd.ExtnsionKt;
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * OpenGL renderer for videos that bring their own transparency. An alpha video (bg -1) packs the
 * colour picture and its alpha picture in one frame, side by side (horizontalLayout) or one above
 * the other. An effect may instead stand on a black (bg 0) or white (bg 1) background that is
 * keyed out; it may be raised above the marker (z), tilted (rotateAngle) and shown as a whole
 * square (squareAlpha). With a mask (isMaskExist) the mask's alpha cuts the picture, as in
 * VideoMaskedRenderer.
 */
public class VideoWithAlphaRenderer extends VideoRenderer {

    public float z = 0;
    /**
     * Only with updateZ set is the quad raised to z.
     */
    public boolean updateZ = false;
    /**
     * 1 tests the quad against the depth of what was drawn before (a 3D background), -1 draws it
     * over everything.
     */
    public int zTest = 1;
    public boolean horizontalLayout = true;
    public boolean isEffect = false;
    /**
     * The least alpha drawn: 1 shows the whole square of the video, 0 only what its alpha keeps.
     */
    public float squareAlpha = 0;
    /**
     * The video's background: -1 colour (the alpha is packed in the frame), 0 black, 1 white.
     */
    public int bg = -1;
    /**
     * Degrees the quad is tilted about the marker's x axis: 0 lies on the marker, 90 stands on it.
     */
    private float rotateAngle = 0;
    /**
     * With FILL, crop cuts what overflows the marker; without it the video grows beyond the
     * marker.
     */
    private boolean crop = true;

    public int alpha_offset_box, square_alpha_box, bg_box, use_mask_box, mask_offset_box, mask_scale_box;
    /**
     * Texture-space distance from a colour texel to its alpha texel, set by uploadUVMatrix.
     */
    public float[] alphaOffset = {0.5f, 0.0f};
    public float[] maskOffset = {0.0f, 0.0f};
    public float[] maskScale = {1.0f, 1.0f};
    /**
     * The part of the colour picture shown, as x, y, w, h of it.
     */
    public float[] cropRect = {0.0f, 0.0f, 1.0f, 1.0f};

    public String alpha_frag_code = "#extension GL_OES_EGL_image_external : require\n" +
            "#ifdef GL_ES\n" +
            "precision highp float;\n" +
            "#endif\n" +
            "varying vec2 vtexcoord;\n" +
            "uniform samplerExternalOES texture;\n" +
            "uniform sampler2D masktex;\n" +
            "uniform vec2 alphaoffset;\n" +
            "uniform vec2 maskoffset;\n" +
            "uniform vec2 maskscale;\n" +
            "uniform float squarealpha;\n" +
            "uniform float bg;\n" +
            "uniform float usemask;\n" +
            "uniform float fade;\n" +
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "     vec4 c = texture2D(texture, vtexcoord);\n" +
            "     float a;\n" +
            "     if (bg < -0.5) a = texture2D(texture, vtexcoord + alphaoffset).r;\n" +
            "     else if (bg < 0.5) a = max(c.r, max(c.g, c.b));\n" +
            "     else a = 1.0 - min(c.r, min(c.g, c.b));\n" +
            "     a = max(a, squarealpha);\n" +
            "     if (usemask > 0.5) a = a * texture2D(masktex, maskoffset + vtexcoord * maskscale).a;\n" +
            "     c.a = a * fade;\n" +
            "     gl_FragColor = c;\n" +
            "}\n" +
            "\n";

    public VideoWithAlphaRenderer(IndexModel data, int arMapIndex) {
        super(data, arMapIndex, false);
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(float angle) {
        rotateAngle = angle;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean value) {
        crop = value;
    }

    /**
     * Only a colour background packs the alpha picture in the frame.
     */
    private boolean isPacked() {
        return bg < 0;
    }

    /**
     * A mask comes with the video when the second content of its arMap entry is a MASK_AR image,
     * the one getMaskPath loads. An effect takes none.
     */
    public boolean isMaskExist() {
        if (isEffect || data == null || data.getArMap() == null || data.getMediaTable() == null) return false;
        ARMapItemModel item = data.getArMap()[arMapIndex];
        if (item.getMediaContent().length < 2) return false;
        int maskIndex = item.getMediaContent()[1];
        MediaTableItem[] mediaTable = data.getMediaTable();
        return maskIndex >= 0 && maskIndex < mediaTable.length && mediaTable[maskIndex].getType() == MediaType.MASK_AR.getValue();
    }

    @Override
    public void dispose() {
        super.dispose();

        if (mask_texture_id != 0) {
            int[] textures = {mask_texture_id};
            GLES20.glDeleteTextures(1, textures, 0);
            mask_texture_id = 0;
        }
    }

    @Override
    public void init() {
        fade = 0.0f;
        MMRSExtensionsKt.glPrintError("beefor initGl", TAAG, "");
        program_box = GLES20.glCreateProgram();
        Log.w(TAAG, GLES20.glGetProgramInfoLog(program_box));

        vertShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertShader, vert_code);
        GLES20.glCompileShader(vertShader);
        MMRSExtensionsKt.glPrintError("after initGl glCompileShader vert", TAAG, "");
        fragShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragShader, alpha_frag_code);
        GLES20.glCompileShader(fragShader);
        MMRSExtensionsKt.glPrintError("after initGl glCompileShader alpha_frag_code", TAAG, "");

        GLES20.glAttachShader(program_box, vertShader);
        GLES20.glAttachShader(program_box, fragShader);
        currentFShader = "alpha_frag_code";
        GLES20.glLinkProgram(program_box);
        MMRSExtensionsKt.glPrintError("after initGl glLinkProgram program_box", TAAG, "");
        GLES20.glUseProgram(program_box);
        Log.e(TAAG, GLES20.glGetProgramInfoLog(program_box));

        pos_coord_box = GLES20.glGetAttribLocation(program_box, "coord");
        pos_tex_box = GLES20.glGetAttribLocation(program_box, "texcoord");
        ptl_box = GLES20.glGetUniformLocation(program_box, "PTL");
        fade_box = GLES20.glGetUniformLocation(program_box, "fade");
        alpha_offset_box = GLES20.glGetUniformLocation(program_box, "alphaoffset");
        square_alpha_box = GLES20.glGetUniformLocation(program_box, "squarealpha");
        bg_box = GLES20.glGetUniformLocation(program_box, "bg");
        use_mask_box = GLES20.glGetUniformLocation(program_box, "usemask");
        mask_offset_box = GLES20.glGetUniformLocation(program_box, "maskoffset");
        mask_scale_box = GLES20.glGetUniformLocation(program_box, "maskscale");
        MMRSExtensionsKt.glPrintError("after initGl glGetUniformLocation", TAAG, "");

        vbo_coord_box = generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_coord_box);
        FloatBuffer cc = FloatBuffer.wrap(flatten(new float[][]{
                {0.5f, 0.5f, 0},
                {0.5f, -0.5f, 0},
                {-0.5f, -0.5f, 0},
                {-0.5f, 0.5f, 0}}));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cc.limit() * 4, cc, GLES20.GL_DYNAMIC_DRAW);

        vbo_tex_box = generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_tex_box);
        FloatBuffer cc_colors = FloatBuffer.wrap(flatten(new float[][]{
                {0, 0},
                {0, 1},
                {1, 1},
                {1, 0}}));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cc_colors.limit() * 4, cc_colors, GLES20.GL_STATIC_DRAW);

        vbo_faces_box = generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo_faces_box);
        ShortBuffer cc_indices = ShortBuffer.wrap(new short[]{3, 2, 1, 0});
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, cc_indices.limit() * 2, cc_indices, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData", TAAG, "");

        // Unit 0 holds the video, unit 1 the mask.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program_box, "texture"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program_box, "masktex"), 1);

        texture_id = generateOneTexture();
        GLES20.glBindTexture(textureBindingType, texture_id);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        MMRSExtensionsKt.glPrintError("after initGl glTexParameteri texture_id ", TAAG, "");

        if (isMaskExist()) {
            mask_texture_id = generateOneTexture();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask_texture_id); // mask texture is a TEXTURE_2D
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            MMRSExtensionsKt.glPrintError("after initGl glTexParameteri() mask_texture_id ", TAAG, "");
        }

        GLES20.glUniform1f(fade_box, fade);
        MMRSExtensionsKt.glPrintError("after initGl", TAAG, "");

        initSignals();
    }

    /**
     * Places the colour picture on the marker by fitMode: FIT letterboxes it inside, FILL covers
     * the marker (cropped or overflowing), SCALE stretches it. Like VideoRenderer, it runs once.
     */
    public void fitLayout() {
        float marker_f = markerSize[0] / markerSize[1];
        float video_f = videoWidth / videoHeight;
        if (fitMode == FitMode.FIT) {
            layout[0] += video_f > marker_f ? 0 : (1 - video_f / marker_f) * 0.5f;
            layout[1] += video_f > marker_f ? (1 - marker_f / video_f) * 0.5f : 0;
            layout[2] *= video_f > marker_f ? 1 : video_f / marker_f;
            layout[3] *= video_f > marker_f ? marker_f / video_f : 1;
        } else if (fitMode == FitMode.FILL) {
            // k is how much the covering picture overflows the marker on its long side.
            boolean wider = video_f > marker_f;
            float k = wider ? video_f / marker_f : marker_f / video_f;
            int axis = wider ? 0 : 1;
            if (crop) {
                cropRect[axis] = (1 - 1 / k) * 0.5f;
                cropRect[axis + 2] = 1 / k;
            } else {
                layout[axis] -= (k - 1) * layout[axis + 2] * 0.5f;
                layout[axis + 2] *= k;
            }
        }
        Log.w(TAAG, "alpha video = " + videoWidth + "x" + videoHeight + " marker = " + markerSize[0] + "x" + markerSize[1] + " fitMode = " + fitMode + " crop = " + crop);
    }

    @Override
    public void render(Matrix44F MODEL, Matrix44F VIEW_MATRIX, Vec2F markerSizeWH, int frame) {
        frame_count += 1;
        renderCallsAfterIn += 1;
        renderCallsAfterOut += 1;
        controllerFrame = frame;

        VideoHelpTimeCollector.Companion.collectFrame();

        Vec2F bb = markerSizeWH;
        markerSize[0] = bb.data[0];
        markerSize[1] = bb.data[1];

        if (video != null && video.prepared && videoWidth == 0 && videoHeight == 0) {
            video.setMarkerSize(bb);
            // The colour picture is half of a packed frame.
            videoWidth = video.getSize().data[0] * (isPacked() && horizontalLayout ? 0.5f : 1f);
            videoHeight = video.getSize().data[1] * (isPacked() && !horizontalLayout ? 0.5f : 1f);
            // An unknown size takes the marker's aspect, so the video fills it.
            if (!(videoWidth > 0 && videoHeight > 0)) {
                videoHeight = 1024;
                videoWidth = videoHeight * markerSize[0] / markerSize[1];
            }
            fitLayout();
            requestedMatrixSuccess = requestUVMatrix();
        }

        if (requestedMatrixSuccess == 0) {
            requestedMatrixSuccess = requestUVMatrix();
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_coord_box);
        float[][] cube_vertices = new float[][]{
                {bb.data[0], bb.data[1], 0},
                {bb.data[0], -bb.data[1], 0},
                {-bb.data[0], -bb.data[1], 0},
                {-bb.data[0], bb.data[1], 0}
        };
        applySuperScale(cube_vertices, new float[]{superScale, superScale});
        applyExtraOffset(cube_vertices, new float[]{0.005f, 0});
        applyRotateAndZ(cube_vertices);
        FloatBuffer cc = FloatBuffer.wrap(flatten(cube_vertices));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cc.limit() * 4, cc, GLES20.GL_DYNAMIC_DRAW);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (zTest > 0) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        } else {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }

        GLES20.glUseProgram(program_box);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_coord_box);
        GLES20.glEnableVertexAttribArray(pos_coord_box);
        GLES20.glVertexAttribPointer(pos_coord_box, 3, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_tex_box);
        GLES20.glEnableVertexAttribArray(pos_tex_box);
        GLES20.glVertexAttribPointer(pos_tex_box, 2, GLES20.GL_FLOAT, false, 0, 0);

        if (needSetupVideoTextureUV && uvMatrix != null) {
            uploadUVMatrix();
        }

        boolean useMask = mask_texture_id != 0;
        GLES20.glUniform1f(fade_box, fade);
        GLES20.glUniform2f(alpha_offset_box, alphaOffset[0], alphaOffset[1]);
        GLES20.glUniform1f(square_alpha_box, squareAlpha);
        GLES20.glUniform1f(bg_box, bg);
        GLES20.glUniform1f(use_mask_box, useMask ? 1f : 0f);
        GLES20.glUniform2f(mask_offset_box, maskOffset[0], maskOffset[1]);
        GLES20.glUniform2f(mask_scale_box, maskScale[0], maskScale[1]);
        GLES20.glUniformMatrix4fv(ptl_box, 1, false, PTL.data, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo_faces_box);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureBindingType, texture_id);
        if (useMask) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask_texture_id);
        }

        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Tilts the quad about the marker's x axis by rotateAngle, then raises it to z.
     */
    public void applyRotateAndZ(float[][] vv) {
        double r = Math.toRadians(rotateAngle);
        float lift = updateZ ? z : 0;
        for (int i = 0; i < vv.length; i++) {
            float y = vv[i][1];
            vv[i][1] = (float) (y * Math.cos(r));
            vv[i][2] = (float) (y * Math.sin(r)) + lift;
        }
    }

    /**
     * Uploads the texture coordinates of the shown part of the colour picture; the alpha picture
     * lies alphaOffset further, and the mask spans the shown part. Writes into whatever buffer is
     * bound to GL_ARRAY_BUFFER; render binds vbo_tex_box first.
     */
    @Override
    public void uploadUVMatrix() {
        needSetupVideoTextureUV = false;
        float uvWidth = uvMatrix[0];
        float uvHeight = -uvMatrix[5];
        float uvLeft = uvMatrix[12];
        float uvTop = uvMatrix[13] - uvHeight;
        // A packed frame holds the colour picture in its left (or upper) half.
        if (isPacked()) {
            if (horizontalLayout) uvWidth *= 0.5f;
            else uvHeight *= 0.5f;
        }
        alphaOffset[0] = horizontalLayout ? uvWidth : 0;
        alphaOffset[1] = horizontalLayout ? 0 : uvHeight;

        uvLeft += cropRect[0] * uvWidth;
        uvTop += cropRect[1] * uvHeight;
        uvWidth *= cropRect[2];
        uvHeight *= cropRect[3];

        float[] texCoords = {
                uvLeft, uvTop,
                uvLeft, uvTop + uvHeight,
                uvLeft + uvWidth, uvTop + uvHeight,
                uvLeft + uvWidth, uvTop
        };
        maskOffset[0] = -uvLeft / uvWidth;
        maskOffset[1] = -uvTop / uvHeight;
        maskScale[0] = 1.f / uvWidth;
        maskScale[1] = 1.f / uvHeight;

        FloatBuffer uvBuffer = FloatBuffer.wrap(texCoords);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, uvBuffer.limit() * 4, uvBuffer, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after render glBufferData uvBuffer", TAAG, "");

        ExtnsionKt.printFloats(uvMatrix, TAAG + " uvMatrix[4x4]", 0, 16, "%.2f", 4);
        ExtnsionKt.printFloats(texCoords, TAAG + " uv[2x4]", 0, 8, "%.2f", 2);
    }
}
