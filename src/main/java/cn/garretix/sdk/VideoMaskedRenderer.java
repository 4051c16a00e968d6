/*
 * Draws video frames from an external OES texture on a viewport-sized quad, taking each pixel's
 * alpha from a separate 2D mask texture multiplied by a fade value. init builds the shader
 * program, vertex and index buffers and both textures, and must run on the GL thread before
 * render; dispose frees the mask texture after the parent's cleanup. On the first frame where the
 * video reports prepared, render computes a fit layout for the mask and requests the UV matrix.
 * When a UV setup is pending, uploadUVMatrix rewrites the texture coordinate buffer and recomputes
 * the mask mapping. maskOffset and maskScale are shared state written by both paths and sent as
 * uniforms on every render call.
 */
package cn.garretix.sdk;

import android.opengl.GLES20;
import android.util.Log;

import cn.garretix.Matrix44F;
import cn.garretix.Vec2F;

import com.lanreno.app.MMRSExtensionsKt;
import com.lanreno.app.api.IndexModel;
import com.lanreno.app.cameraeasyar2.ddd.ExtnsionKt;
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * OpenGL renderer with alpha masking
 */

public class VideoMaskedRenderer extends VideoRenderer {

    /**
     * Writes into dest a normalized layout: dest[0..1] is the offset and dest[2..3] the scale of
     * the fitted video relative to the viewport, and position chooses where the leftover space
     * goes (0.5 centres it). Example: width 1080, height 2160, video 1920x1080, fill_width 0 gives
     * vw 1080, vh 607.5, so dest is {0, 0.359375, 1, 0.28125}.
     */
    public static void fit(float width, float height, float video_width, float video_height, float[] dest, float fill_width, float[] position) {
        // blend between fitting the video to the width and fitting it to the height
        float vw = width * (1 - fill_width) + height / video_height * video_width * fill_width;
        float vh = video_height * (width / video_width) * (1 - fill_width) + fill_width * height;


        // Leftover space as a fraction of the viewport, scaled by position; this is zero on the
        // axis that fills the viewport.
        float maskx = (width - vw) / width * position[0];
        float masky = (height - vh) / height * position[1];

        dest[0] = maskx;
        dest[1] = masky;
        dest[2] = vw / width;
        dest[3] = vh / height;
    }

    /**
     * The field initializer for mask_fragment_shader_string has already run when this body
     * executes, so the edit below applies to the full shader source.
     */
    public VideoMaskedRenderer(IndexModel id, int wrap) {
        super(id, wrap, false);

        // the video texture is an external OES texture
        mask_fragment_shader_string = ("#extension GL_OES_EGL_image_external : require\n" + mask_fragment_shader_string)
                .replace("uniform sampler2D texture;", "uniform samplerExternalOES texture;");
    }

    /**
     * Zeroing mask_texture_id after deletion makes a second dispose call skip the delete.
     */
    @Override
    public void dispose() {
        super.dispose();

        if (mask_texture_id != 0) {
            int[] textures = {mask_texture_id};
            GLES20.glDeleteTextures(1, textures, 0);
            mask_texture_id = 0;
        }
    }

    /**
     * Uniform locations looked up in init; they are valid only for program_box.
     */
    public int mask_offset_box, mask_scale_box;
    /**
     * Sent to the shader on every render; written by render's one-time fit step and by
     * uploadUVMatrix, whichever ran last.
     */
    public float[] maskOffset = {0.0f, 0.0f};
    public float[] maskScale = {1.0f, 1.0f};

    /**
     * With fade at 0, as set here, the shader gives every fragment alpha 0, so the video stays
     * invisible until fade is raised.
     */
    @Override
    public void init() {
        fade = 0.0f;
        MMRSExtensionsKt.glPrintError("beefor initGl" , TAAG, "");
        program_box = GLES20.glCreateProgram();
        String info = GLES20.glGetProgramInfoLog(program_box);
        Log.w(TAAG, info);

        vertShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

        GLES20.glShaderSource(vertShader, vert_code);
        GLES20.glCompileShader(vertShader);
        MMRSExtensionsKt.glPrintError("after initGl glCompileShader vert" , TAAG, "");
            fragShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            GLES20.glShaderSource(fragShader, mask_fragment_shader_string);
            GLES20.glCompileShader(fragShader);
            MMRSExtensionsKt.glPrintError("after initGl glCompileShader fragment_shader_string" , TAAG, "");

        GLES20.glAttachShader(program_box, vertShader);
        MMRSExtensionsKt.glPrintError("after initGl glAttachShader vert" , TAAG, "");
            GLES20.glAttachShader(program_box, fragShader);
            MMRSExtensionsKt.glPrintError("after initGl glAttachShader fragment_shader_string" , TAAG, "");
        GLES20.glLinkProgram(program_box);
        MMRSExtensionsKt.glPrintError("after initGl glLinkProgram program_box" , TAAG, "");
        info = GLES20.glGetProgramInfoLog(program_box);
        Log.e(TAAG, info);

        // The program must be current before the glUniform calls below, which act on the program
        // in use.
        GLES20.glUseProgram(program_box);
        MMRSExtensionsKt.glPrintError("after initGl useProgramm" , TAAG, "");

        pos_coord_box = GLES20.glGetAttribLocation(program_box, "coord");
        pos_tex_box = GLES20.glGetAttribLocation(program_box, "texcoord");
        ptl_box = GLES20.glGetUniformLocation(program_box, "PTL");
        fade_box = GLES20.glGetUniformLocation(program_box, "fade");
        mask_offset_box = GLES20.glGetUniformLocation(program_box, "maskoffset");
        mask_scale_box = GLES20.glGetUniformLocation(program_box, "maskscale");
    MMRSExtensionsKt.glPrintError("after initGl glGetUniformLocation" , TAAG, "");
        info = GLES20.glGetProgramInfoLog(program_box);
        Log.e(TAAG, info);

        vbo_coord_box = generateOneBuffer();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_coord_box);
        // Placeholder unit quad; render replaces this data every frame with viewport-sized
        // corners, hence GL_DYNAMIC_DRAW.
        FloatBuffer cube_vertices_buffer = FloatBuffer.wrap(flatten(new float[][]{
                {0.5f, 0.5f, 0},
                {0.5f, -0.5f, 0},
                {-0.5f, -0.5f, 0},
                {-0.5f, 0.5f, 0}}));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cube_vertices_buffer.limit() * 4, cube_vertices_buffer, GLES20.GL_DYNAMIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertices" , TAAG, "");

        vbo_tex_box = generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_tex_box);
        // Default texture coordinates; uploadUVMatrix overwrites this buffer once a UV matrix is
        // available.
        FloatBuffer cube_vertex_colors_buffer = FloatBuffer.wrap(flatten(new float[][]{
                {0, 0},
                {0, 1},
                {1, 1},
                {1, 0}}));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cube_vertex_colors_buffer.limit() * 4, cube_vertex_colors_buffer, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_vertex_colors_buffer" , TAAG, "");

        vbo_faces_box = generateOneBuffer();
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo_faces_box);
        // Index order 3,2,1,0 walks the four corners in order, so a four-index GL_TRIANGLE_FAN
        // covers the whole quad.
        ShortBuffer cube_faces_buffer = ShortBuffer.wrap(new short[]{
                3, 2, 1,
                0});

        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, cube_faces_buffer.limit() * 2, cube_faces_buffer, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after initGl glBufferData cube_faces" , TAAG, "");

        // The video sampler reads texture unit 0 and the mask sampler unit 1, matching the
        // glActiveTexture calls in render.
        int id_texture_sampler = GLES20.glGetUniformLocation(program_box, "texture");
        GLES20.glUniform1i( id_texture_sampler, 0 );

        texture_id = generateOneTexture();
        MMRSExtensionsKt.glPrintError("after initGl generateOneTexture() texture_id " , TAAG, "");

        GLES20.glBindTexture (textureBindingType, texture_id);

        GLES20.glTexParameteri (textureBindingType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri (textureBindingType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri (textureBindingType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri (textureBindingType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        MMRSExtensionsKt.glPrintError("after initGl glTexParameteri texture_id " , TAAG, "");


        GLES20.glUniform1f(fade_box, fade);
        GLES20.glUniform2f(mask_offset_box, maskOffset[0], maskOffset[1]);
        GLES20.glUniform2f(this.mask_scale_box, maskScale[0], maskScale[1]);


            id_texture_sampler = GLES20.glGetUniformLocation(program_box, "masktex");
            GLES20.glUniform1i( id_texture_sampler, 1 );

            mask_texture_id = generateOneTexture();
            MMRSExtensionsKt.glPrintError("after initGl generateOneTexture() mask_texture_id " , TAAG, "");
            GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, mask_texture_id); // mask texture is a TEXTURE_2D
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            MMRSExtensionsKt.glPrintError("after initGl glTexParameteri() mask_texture_id " , TAAG, "");

        MMRSExtensionsKt.glPrintError("after initGl" , TAAG, "");
        initSignals();
    }


    /**
     * Returns 0 before init and after dispose; otherwise the GL name of the mask texture the
     * caller fills.
     */
    public int maskId() { return mask_texture_id; };

    /**
     * Must be called while vbo_tex_box is bound to GL_ARRAY_BUFFER, because glBufferData below
     * writes into whatever array buffer is bound; render calls it at that point.
     */
    @Override
    public  void uploadUVMatrix() {
        needSetupVideoTextureUV = false;
        // Reads the scale and translation terms of a column-major 4x4 matrix; the y scale is
        // negated to flip the vertical axis.
        float uvscale_x = uvMatrix[0];
        float uvscale_y = -uvMatrix[5];
        float uvoffset_x = uvMatrix[12];
        // Example: uvMatrix[5] = -1 and uvMatrix[13] = 1 give uvscale_y 1 and uvoffset_y 0, so the
        // quad gets the full 0..1 range.
        float uvoffset_y =  uvMatrix[13] - uvscale_y;

        float[] uv_buffer = {
                uvoffset_x, uvoffset_y,
                uvoffset_x, uvoffset_y + uvscale_y,
                uvoffset_x + uvscale_x, uvoffset_y + uvscale_y,
                uvoffset_x + uvscale_x, uvoffset_y
        };
        // Inverse of the UV mapping: maskoffset + uv * maskscale equals (uv - offset) / scale, so
        // the video's sub-rectangle [offset, offset+scale] maps onto the mask's whole 0..1 range.
        maskOffset[0] = -uvoffset_x / uvscale_x;
        maskOffset[1] = -uvoffset_y / uvscale_y;

        maskScale[0] = 1.f / uvscale_x;
        maskScale[1] = 1.f / uvscale_y;

        FloatBuffer uvBuffer = FloatBuffer.wrap(uv_buffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, uvBuffer.limit() * 4, uvBuffer, GLES20.GL_STATIC_DRAW);
        MMRSExtensionsKt.glPrintError("after render glBufferData uvBuffer" , TAAG, "");

        ExtnsionKt.printFloats(uvMatrix, TAAG + " uvMatrix[4x4]", 0, 16, "%.2f", 4);
        ExtnsionKt.printFloats(uv_buffer,TAAG + " uv[2x4]", 0, 8, "%.2f", 2);
    }


    /**
     * Each call rebuilds the quad at viewport size, sets blend and depth state, binds both
     * textures and draws; the one-time layout step runs only after the video size is known.
     */
    @Override
    public void render(Matrix44F projectionMatrix, Matrix44F cameraview, Vec2F viewport, int orientation) {
        frame_count++;
        renderCallsAfterIn++;
        renderCallsAfterOut++;

        VideoHelpTimeCollector.Companion.collectFrame();

                float width = viewport.data[0];
                float height = viewport.data[1];

        // Runs once: after this, videoWidth and videoHeight are non-zero, unless the video itself
        // reports a zero size.
        if(this.video != null && this.video.prepared && videoWidth == 0 && videoHeight == 0) {
            videoWidth = this.video.getSize().data[0];
            videoHeight = this.video.getSize().data[1];

            float video_size = videoWidth/videoHeight;
            float screen_size = width / height;
            float mask_size = maskSize[0]/maskSize[1];

            boolean left = mask_size > screen_size;
            boolean center = mask_size == screen_size;

            Math.sin(frame_count * Math.PI / 60);

            float[] p = {0.5f, 0.5f};

            // Fit to width when the video is wider than the screen, otherwise fit to height.
            // Example: 1920x1080 video (1.78) on a 1080x2160 screen (0.5) picks 0, fitting to
            // width.
            float brfit = (video_size > screen_size ? 0f : 1f);

            fit(width, height, videoWidth, videoHeight, layout, brfit, p);


            // uploadUVMatrix, when it runs afterwards, replaces these values with the UV-derived
            // mapping.
            this.maskOffset[0] = this.layout[0];
            this.maskOffset[1] = this.layout[1];
            this.maskScale[0] = this.layout[2];
            this.maskScale[1] = this.layout[3];

            requestedMatrixSuccess = requestUVMatrix();
        }
        // A zero result counts as failure, so the request is retried on each frame until it
        // returns non-zero.
        if(0 == requestedMatrixSuccess)requestedMatrixSuccess = requestUVMatrix();


        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_coord_box);
        // Corners span 0.505 of the viewport on each side of the origin, about 1% larger than the
        // viewport overall, shifted 0.005 horizontally, in the units PTL maps from.
        FloatBuffer cube_vertices_buffer = FloatBuffer.wrap(flatten(new float[][]{
                {/*h*/width * .505f + 0.005f, /*v*/height * .505f, 0f},
                {/*h*/width * .505f + 0.005f, /*v*/-height * .505f, 0f},
                {/*h*/-width * .505f + 0.005f, /*v*/-height * .505f, 0f},
                {/*h*/-width * .505f + 0.005f, /*v*/height * .505f, 0f}}));

        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cube_vertices_buffer.limit() * 4, cube_vertices_buffer, GLES20.GL_DYNAMIC_DRAW);
        // Standard alpha blending lets the mask alpha cut the video out against what was drawn
        // before.
        GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(
                    GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(program_box);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_coord_box);
        GLES20.glEnableVertexAttribArray(pos_coord_box);
        GLES20.glVertexAttribPointer(pos_coord_box, 3, GLES20.GL_FLOAT, false, 0, 0);

        // The texture coordinate buffer stays bound here so that uploadUVMatrix below writes into
        // it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_tex_box);
        GLES20.glEnableVertexAttribArray(pos_tex_box);

        GLES20.glVertexAttribPointer(pos_tex_box, 2, GLES20.GL_FLOAT, false, 0, 0);

        if(this.needSetupVideoTextureUV) {
            if (uvMatrix != null) uploadUVMatrix();
        }


        // Uniforms are sent every frame because fade, the mask mapping and PTL can change between
        // calls.
        GLES20.glUniform1f(fade_box, fade);
        GLES20.glUniform2f(mask_offset_box, maskOffset[0], maskOffset[1]);
        GLES20.glUniform2f(this.mask_scale_box, maskScale[0], maskScale[1]);
        GLES20.glUniformMatrix4fv(ptl_box, 1, false, this.PTL.data, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo_faces_box);

GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureBindingType, texture_id);

            // Texture unit 1 feeds masktex; the mask is a plain 2D texture, unlike the external
            // video texture on unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask_texture_id);

        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);
        // Unit 1 is still active, so this unbinds the mask texture only; unit 0 keeps the video
        // texture bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Colour comes from the video and alpha only from the mask, scaled by fade; the mask is
     * sampled with the offset and scale set above, and the constructor adapts the video sampler
     * for external textures.
     */
    public String mask_fragment_shader_string =
                "#ifdef GL_ES\n" +
                        "precision highp float;\n" +
                        "#endif\n" +
                        "varying vec2 vtexcoord;\n" +
                        "uniform vec2 maskoffset;\n" +
                        "uniform vec2 maskscale;\n" +
                        "uniform sampler2D texture;\n" +
                        "uniform sampler2D masktex;\n" +
                        "uniform float fade;\n" +
                        "\n" +
                        "void main(void)\n" +
                        "{\n" +
                        "     vec4 c = texture2D(texture, vtexcoord);\n" +
                        "     vec4 cm = texture2D(masktex, maskoffset + vtexcoord * maskscale);\n" +
                        "     c.a = cm.a * fade;\n" +
                        "     gl_FragColor = c;\n" +
                        "}\n" + "\n";


}
