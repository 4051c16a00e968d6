/*
 * Draws a video frame as a quad whose transparency comes from a separate mask texture: the shader
 * keeps the video colour and sets alpha to the mask's alpha times fade. init needs a current GL
 * context and must run before render, because it builds the program, three buffers and both
 * textures that render reuses. Each render resizes the quad and retries requestUVMatrix until it
 * succeeds. Once a UV matrix is present, uploadUVMatrix rewrites the texture coordinates and
 * derives maskOffset and maskScale so the mask spans the visible video rectangle. receiveSignalIn
 * reacts when another renderer reports itself, and dispose frees the mask after the base
 * resources.
 */
package cn.garretix.sdk;

import android.opengl.GLES20;
import android.util.Log;

import cn.garretix.Matrix44F;
import cn.garretix.Vec2F;

import com.lanreno.app.AppConstantsKt;
import com.lanreno.app.MMRSExtensionsKt;
import com.lanreno.app.api.IndexModel;
import com.lanreno.app.cameraeasyar2.ddd.ExtnsionKt;
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

public class VideoAlbumRenderer extends VideoRenderer {
    /**
     * Added to the scaled video coordinate in the shader. uploadUVMatrix recomputes it and render
     * re-sends it every frame, so changes take effect on the next frame.
     */
    public float[] maskOffset = new float[]{0.0F, 0.0F};
    /**
     * With zero offset, the default of (1, 1) samples the mask at exactly the video's coordinates.
     */
    public float[] maskScale = new float[]{1.0F, 1.0F};
    /**
     * Colour comes only from texture unit 0 and alpha only from the mask's alpha channel times
     * fade. Mask RGB is ignored, and a fade of 0 makes the quad fully transparent under the
     * blending set in render.
     */
    public String mask_fragment_shader_string = "#ifdef GL_ES\nprecision highp float;\n#endif\nvarying vec2 vtexcoord;\nuniform vec2 maskoffset;\nuniform vec2 maskscale;\nuniform sampler2D texture;\nuniform sampler2D masktex;\nuniform float fade;\n\nvoid main(void)\n{\n     vec4 c = texture2D(texture, vtexcoord);\n     vec4 cm = texture2D(masktex, maskoffset + vtexcoord * maskscale);\n     c.a = cm.a * fade;\n     gl_FragColor = c;\n}\n\n";

    public static String TAG = "CameraAR-var";
    public int mask_offset_box;
    public int mask_scale_box;

    public VideoAlbumRenderer(IndexModel indexModel, int win_id) {
        super(indexModel, win_id, false);
        // The extension directive is prepended so it comes before every other token. The sampler
        // swap works only while the declaration text matches exactly, so that shader line must
        // stay identical.
        this.mask_fragment_shader_string = "#extension GL_OES_EGL_image_external : require\n" + this.mask_fragment_shader_string;
        this.mask_fragment_shader_string = this.mask_fragment_shader_string.replace("uniform sampler2D texture;", "uniform samplerExternalOES texture;");
    }

    @Override
    public void dispose() {
        super.dispose();
        // Zeroing the name after deletion makes a second dispose skip the delete, and maskId then
        // reports 0.
        if (this.mask_texture_id != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.mask_texture_id}, 0);
            this.mask_texture_id = 0;
        }

    }

    @Override
    public void init() {
        // fade starts at 0, so the quad draws fully transparent until something raises it.
        this.fade = 0.0F;
        MMRSExtensionsKt.glPrintError("beefor initGl", TAG, "");
        this.program_box = GLES20.glCreateProgram();
        Log.w(TAG, GLES20.glGetProgramInfoLog(this.program_box));
        this.vertShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(this.vertShader, this.vert_code);
        GLES20.glCompileShader(this.vertShader);
        MMRSExtensionsKt.glPrintError("after initGl glCompileShader vert", TAG, "");
        this.fragShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(this.fragShader, this.mask_fragment_shader_string);
        GLES20.glCompileShader(this.fragShader);
        MMRSExtensionsKt.glPrintError("after initGl glCompileShader fragment_shader_string", TAG, "");
        GLES20.glAttachShader(this.program_box, this.vertShader);
        MMRSExtensionsKt.glPrintError("after initGl glAttachShader vert", TAG, "");
        GLES20.glAttachShader(this.program_box, this.fragShader);
        MMRSExtensionsKt.glPrintError("after initGl glAttachShader fragment_shader_string", TAG, "");
        GLES20.glLinkProgram(this.program_box);
        MMRSExtensionsKt.glPrintError("after initGl glLinkProgram program_box", TAG, "");
        Log.e(TAG, GLES20.glGetProgramInfoLog(this.program_box));
        // The program must be current here because the glUniform calls further down apply to the
        // program in use.
        GLES20.glUseProgram(this.program_box);
        MMRSExtensionsKt.glPrintError("after initGl useProgramm", TAG, "");
        this.pos_coord_box = GLES20.glGetAttribLocation(this.program_box, "coord");
        this.pos_tex_box = GLES20.glGetAttribLocation(this.program_box, "texcoord");
        this.ptl_box = GLES20.glGetUniformLocation(this.program_box, "PTL");
        this.fade_box = GLES20.glGetUniformLocation(this.program_box, "fade");
        this.mask_offset_box = GLES20.glGetUniformLocation(this.program_box, "maskoffset");
        this.mask_scale_box = GLES20.glGetUniformLocation(this.program_box, "maskscale");
        MMRSExtensionsKt.glPrintError("after initGl glGetUniformLocation", TAG, "");
        Log.e(TAG, GLES20.glGetProgramInfoLog(this.program_box));
        this.vbo_coord_box = this.generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vbo_coord_box);
        float size = 0.5F;
        // A half-unit placeholder square. render overwrites this buffer every frame with the real
        // size, hence GL_DYNAMIC_DRAW.
        FloatBuffer coord = FloatBuffer.wrap(this.flatten(new float[][]{{size, size, 0.0F}, {size, -size, 0.0F}, {-size, -size, 0.0F}, {-size, size, 0.0F}}));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, coord.limit() * 4, coord, GLES20.GL_DYNAMIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertices", TAG, "");
        this.vbo_tex_box = this.generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vbo_tex_box);
        // Default texture coordinates, one per corner in the same order as the positions.
        // uploadUVMatrix later replaces them inside this same buffer.
        FloatBuffer vertexColorsBuffer = FloatBuffer.wrap(this.flatten(new float[][]{{0.0F, 0.0F}, {0.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 0.0F}}));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexColorsBuffer.limit() * 4, vertexColorsBuffer, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertex_colors_buffer", TAG, "");
        this.vbo_faces_box = this.generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.vbo_faces_box);
        // The indices 3, 2, 1, 0 are drawn as a four-vertex triangle fan, which fills the quad
        // with two triangles.
        ShortBuffer faces = ShortBuffer.wrap(new short[]{(short) 3, (short) 2, (short) 1, (short) 0});
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, faces.limit() * 2, faces, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_faces", TAG, "");
        // Sampler texture reads unit 0 and masktex reads unit 1, and render binds the video and
        // mask textures to those units.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program_box, "texture"), 0);
        this.texture_id = this.generateOneTexture();
        MMRSExtensionsKt.glPrintError("after initGl generateOneTexture() texture_id ", TAG, "");
        // The video uses the base class's binding target, while the mask below is a plain 2D
        // texture.
        GLES20.glBindTexture(this.textureBindingType, this.texture_id);
        GLES20.glTexParameteri(this.textureBindingType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(this.textureBindingType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(this.textureBindingType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(this.textureBindingType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        MMRSExtensionsKt.glPrintError("after initGl glTexParameteri texture_id ", TAG, "");
        GLES20.glUniform1f(this.fade_box, this.fade);
        GLES20.glUniform2f(this.mask_offset_box, this.maskOffset[0], this.maskOffset[1]);
        GLES20.glUniform2f(this.mask_scale_box, this.maskScale[0], this.maskScale[1]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program_box, "masktex"), 1);
        // No image data is uploaded to the mask texture here.
        this.mask_texture_id = this.generateOneTexture();
        MMRSExtensionsKt.glPrintError("after initGl generateOneTexture() mask_texture_id ", TAG, "");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mask_texture_id);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        MMRSExtensionsKt.glPrintError("after initGl glTexParameteri() mask_texture_id ", TAG, "");
        MMRSExtensionsKt.glPrintError("after initGl", TAG, "");
        this.initSignals();
    }

    /**
     * Name of the mask texture. It is 0 before init and after dispose.
     */
    public int maskId() {
        return this.mask_texture_id;
    }

    @Override
    public void receiveSignalIn(Object data) {
        if (data == null) {
            Log.w(TAAG, "VideoRenderer[" + this.getMarkerNameMd5() + "] receiveSignalIn early exit(1)");
        } else {
            // Precondition: data is a HashMap. Any other type throws ClassCastException here, and
            // so does a value under the renderer key that isn't a VideoRenderer.
            HashMap<String, Object> m = (HashMap) data;
            String key = AppConstantsKt.getKEY_RENDERER();
            if (!m.containsKey(key)) {
                Log.w(TAAG, "VideoRenderer[" + this.getMarkerNameMd5() + "] receiveSignalIn early exit(2)");
            } else {
                Object another_renderer = m.get(key);
                // Only a different renderer triggers onAnotherIn. A null value or this renderer
                // itself just logs exit(3).
                if (another_renderer != null && another_renderer != this) {
                    VideoRenderer another_renderer_render = (VideoRenderer) another_renderer;
                    Log.w(TAAG, "MARKER: OUT " + this.getMarkerNameMd5() + "(tag: " + this.tag + ", renderer: " + "" + ") , because anotherMarker: IN " + another_renderer_render.getMarkerNameMd5() + " (tag: " + another_renderer_render.tag + ", renderer: " + "" + ")");
                    this.onAnotherIn();
                } else {
                    Log.w(TAAG, "VideoRenderer[" + this.getMarkerNameMd5() + "] receiveSignalIn early exit(3)");
                }
            }
        }
    }

    @Override
    public void render(Matrix44F projectionMatrix, Matrix44F cameraview, Vec2F size, int renderer) {
        ++this.frame_count;
        ++this.renderCallsAfterIn;
        ++this.renderCallsAfterOut;
        VideoHelpTimeCollector.Companion.collectFrame();
        float w = size.data[0];
        float h = size.data[1];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vbo_coord_box);
        // The quad is centred on the origin with the given width and height. For example, size (2,
        // 1) gives corners (1, 0.5), (1, -0.5), (-1, -0.5) and (-1, 0.5).
        FloatBuffer coord = FloatBuffer.wrap(this.flatten(new float[][]{{w / 2.0F, h / 2.0F, 0.0F}, {w / 2.0F, -h / 2.0F, 0.0F}, {-w / 2.0F, -h / 2.0F, 0.0F}, {-w / 2.0F, h / 2.0F, 0.0F}}));
        // requestUVMatrix is retried every frame until it returns a positive value. After that,
        // neither the call nor the log runs again.
        if (this.requestedMatrixSuccess <= 0) {
            this.requestedMatrixSuccess = this.requestUVMatrix();
            Log.w(TAG, "MARKER " + this.getMName() + " render(frame: " + this.frame_count + ")  requestedMatrixSuccess: " + this.requestedMatrixSuccess + " fade: " + this.fade);
        }

        // This writes into vbo_coord_box, which was bound just after the size was read.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, coord.limit() * 4, coord, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so the shader's alpha (mask times fade) decides how much video
        // covers what is already drawn.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(this.program_box);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vbo_coord_box);
        GLES20.glEnableVertexAttribArray(this.pos_coord_box);
        GLES20.glVertexAttribPointer(this.pos_coord_box, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vbo_tex_box);
        GLES20.glEnableVertexAttribArray(this.pos_tex_box);
        GLES20.glVertexAttribPointer(this.pos_tex_box, 2, GLES20.GL_FLOAT, false, 0, 0);
        // vbo_tex_box is the bound array buffer at this point, so uploadUVMatrix replaces the
        // texture coordinates, not the positions. Moving this block would write the UVs into the
        // wrong buffer. It runs once, because uploadUVMatrix clears the flag.
        if (this.needSetupVideoTextureUV && this.uvMatrix != null) {
            this.uploadUVMatrix();
            Log.w(TAG, "MARKER " + this.getMName() + " render(frame: " + this.frame_count + ") uploadUVMatrix fade: " + this.fade);
        }

        // These are sent after uploadUVMatrix so this frame already uses the newly derived mask
        // offset and scale.
        GLES20.glUniform1f(this.fade_box, this.fade);
        GLES20.glUniform2f(this.mask_offset_box, this.maskOffset[0], this.maskOffset[1]);
        GLES20.glUniform2f(this.mask_scale_box, this.maskScale[0], this.maskScale[1]);
        GLES20.glUniformMatrix4fv(this.ptl_box, 1, false, this.PTL.data, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.vbo_faces_box);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(this.textureBindingType, this.texture_id);
        // Unit 1 gets the mask, matching the masktex sampler set in init.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mask_texture_id);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);
        // The active unit is still 1, so only the mask binding is cleared and the video stays
        // bound on unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void uploadUVMatrix() {
        this.needSetupVideoTextureUV = false;
        // uvMatrix is read as a column-major 4x4: entries 0 and 5 are the axis scales, and entries
        // 12 and 13 are the translation.
        float sx = this.uvMatrix[0];
        float sy = -this.uvMatrix[5];
        float ox = this.uvMatrix[12];
        // Because sy is the negated entry 5, subtracting it moves the origin to the opposite v
        // edge.
        float oy = this.uvMatrix[13] - sy;
        // Worked example: entries 0=0.5, 5=-0.8, 12=0.25, 13=0.9 give sx 0.5, sy 0.8, ox 0.25 and
        // oy 0.1. The corners are then (0.25, 0.1), (0.25, 0.9), (0.75, 0.9) and (0.75, 0.1), in
        // the same corner order as init. Entries 0=1, 5=-1, 12=0, 13=1 reproduce init's default
        // coordinates.
        float[] uv = new float[]{ox, oy, ox, oy + sy, ox + sx, oy + sy, ox + sx, oy};
        // Mask coordinates map the video UV rectangle back onto [0, 1]
        this.maskOffset[0] = -ox / sx;
        // Continuing the example: the offset is (-0.5, -0.125) and the scale is (2, 1.25). So u
        // 0.25 maps to 0 and 0.75 maps to 1, while v 0.1 maps to 0 and 0.9 maps to 1. An sx or sy
        // of zero gives infinite or NaN values, since float division doesn't throw.
        this.maskOffset[1] = -oy / sy;
        this.maskScale[0] = 1.0F / sx;
        this.maskScale[1] = 1.0F / sy;
        FloatBuffer uv_buffer = FloatBuffer.wrap(uv);
        // This writes into whatever array buffer is bound. render binds vbo_tex_box just before
        // calling this method.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, uv_buffer.limit() * 4, uv_buffer, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after render glBufferData uvBuffer", TAG, "");
        ExtnsionKt.printFloats(this.uvMatrix, TAAG + " uvMatrix[4x4]", 0, 16, "%.2f", 4);
        ExtnsionKt.printFloats(uv, TAAG + " uv[2x4]", 0, 8, "%.2f", 2);
    }
}
