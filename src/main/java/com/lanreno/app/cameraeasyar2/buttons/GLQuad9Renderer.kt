/*
 * Draws a nine-slice textured quad through a GLH entry keyed by a string id. The quad's rectangle
 * is split at inset lines into a 3×3 grid of cells, and each cell is mapped to the matching cell
 * of a texture region. init must run first: it builds the shaders, the 54-vertex buffer, blending
 * and texture on that entry. Each render then rebuilds PTL from the projection, camera view and
 * layout matrices in updateTransform, sets the opacity and dim uniforms, and draws. destroy
 * releases the entry and empties the id.
 */
package com.lanreno.app.cameraeasyar2.buttons

import android.graphics.RectF
import android.opengl.GLES20
import cn.garretix.Matrix44F
import com.lanreno.app.cameraeasyar2.ddd.ABC_3D
import com.lanreno.app.cameraeasyar2.ddd.printFloats
import com.lanreno.app.cameraeasyar2.ddd.share
import com.lanreno.app.cameraeasyar2.ddd.updateByFloatArray
import com.lanreno.app.cameraeasyar2.gl.GLH
import kotlin.random.Random

        class GLQuad9Renderer {

            /**
             * Combined transform uploaded as the vertex shader's PTL uniform; updateTransform
             * overwrites it on every render, so this identity value only holds until the first
             * frame.
             */
            var PTL: Matrix44F = Matrix44F(1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f
            )
            /**
             * Copied into pcl at index 48 on every updateTransform, so a change takes effect on
             * the next render.
             */
            var layoutM44f: Matrix44F = Matrix44F(1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f
            )

            /**
             * Scratch array of 16+16+16+23 = 71 floats reused every frame. The projection, camera
             * view and layout matrices are copied into the blocks starting at 16, 32 and 48, and
             * pcl itself is passed as m44_viewport's output before being transposed and copied
             * into PTL.
             */
            var pcl = FloatArray(16 + 16 + 16 + 23)

            /**
             * Key of this quad's GLH entry; empty before init and after destroy.
             */
            private var id = ""

            /**
             * Emptying the id means a later init with no id will not destroy the released entry a
             * second time.
             */
            fun destroy() {
                GLH.get(id).destroy()
                id = ""
            }

            /**
             * Rebuilds the whole GLH entry. Geometry, texture id and initialOpacity are all fixed
             * here, so changing any of them needs another init.
             */
            fun init(
                id: String?, rect: RectF, insetRect: RectF, texureId: Int, uvRect: RectF, uv9Rect: RectF,
                initialOpacity: Float
            ) {
                // The previous entry is destroyed only when no new id is given; with a non-empty
                // id the old entry stays under its old key.
                if (id.isNullOrEmpty() && this.id.isNotEmpty()) GLH.get(this.id).destroy()
                // A null id keeps the old key and an empty id clears it, but both then receive a
                // fresh random key in 1000..9999; for example, init(null, ...) might yield "4821".
                this.id = id ?: this.id
                if (id.isNullOrEmpty()) this.id = Random.nextInt(1000, 10000).toString()
                // initialOpacity is written into the fragment shader source as a literal and
                // multiplied by the per-frame opacity uniform, so 0.5 and 0.8 scale alpha by 0.4.
                // dim scales only RGB. The SRC_ALPHA / ONE_MINUS_SRC_ALPHA blend is standard alpha
                // blending, so that scaled alpha fades the quad over what is already drawn.
                GLH.get(this.id)
                    .setVShader(
                        """
            uniform mat4 PTL;
            attribute vec3 coord;
            attribute vec2 texcoord;
            varying vec2 vtexcoord;
            void main(void)
            {
                vtexcoord = texcoord; 
                gl_Position = PTL*vec4(coord, 1.0);
            }
        """.trimIndent()
                    )
                    .setFShader(( """ 
                            #ifdef GL_ES
                            precision highp float;
                            #endif 
                            varying vec2 vtexcoord;
                            uniform sampler2D texture; 
                            uniform float opacity;
                            uniform float dim;
                            void main(void)
                            {
                                vec4 c = texture2D(texture, vtexcoord);
                                c.rgb *= dim;  
                                c.a *= $initialOpacity * opacity;  
                                gl_FragColor = c; 
                            }
                        """ ).trimIndent()
                    )
                    .setBuffer(generateVertexBuffer(rect, insetRect, uvRect, uv9Rect))
                    .setNeedReloadBuffer(true)
                    .setClearEnabled(false)
                    .setBlending(true, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                    .setTextureId(texureId)

                // Debug aid: for ids containing "shadow" the source vertex buffer is printed, and
                // init returns quietly if that buffer is missing or is not a FloatArray.
                if (this.id.contains("shadow")) {
                    val vertices = GLH.get(this.id).p[GLH.KEY_SOURCE_BUFFER_VERTEX] as? FloatArray ?: return
                    printFloats(vertices, this.id, 0, vertices.size, "%.2f", 5)
                }
            }

            /**
             * Does nothing unless both matrices are present. dim defaults to 1, which leaves the
             * colours unchanged.
             */
            fun render(
                projectionMatrix: Matrix44F?, cameraview: Matrix44F?, opacity: Float, dim: Float = 1f,
            ) {
                projectionMatrix?: return
                cameraview?: return
                // Must come before the uniforms are set; otherwise PTL would still hold the
                // previous frame's transform.
                updateTransform(projectionMatrix, cameraview)

                GLH.get(id)
                    .setShaderVar("PTL", PTL.data)
                    .setShaderVar(GLH.SHADER_VAR_NAME_OPACITY, opacity)
                    .setShaderVar("dim", dim)
                    .draw()
            }

            /**
             * Resets pcl and copies the three input matrices into its blocks. It then passes those
             * blocks to ABC_3D.I.m44_viewport with pcl as output, transposes the result and copies
             * it into PTL.
             */
            open fun updateTransform(projectionMatrix: Matrix44F, cameraview: Matrix44F) {
                ABC_3D.I.m44_identity(pcl)

                updateByFloatArray(pcl, projectionMatrix.data, 16,0, 16)
                updateByFloatArray(pcl, cameraview.data, 32,0, 16)
                updateByFloatArray(pcl, layoutM44f.data, 48,0, 16)

                ABC_3D.I.m44_viewport(share(pcl, 16, 16), share(pcl, 32, 16), share(pcl, 48, 16), pcl)
                // The transpose must follow m44_viewport and precede the copy, because render
                // uploads PTL.data as is.
                ABC_3D.I.m44_transpose(pcl)
                updateByFloatArray(PTL, pcl)
            }

            fun generateVertexBuffer(
                rect: RectF, insetRect: RectF, uvRect: RectF, uv9Rect: RectF
            ): FloatArray {
                // Converts uv9Rect fractions into offsets from uvRect's left and top. uvRect
                // (0,0,0.5,1) with uv9Rect (0.25,0.25,0.75,0.75) gives u =
                // (0.125,0.25,0.375,0.75), so the inner texture columns sit at uvRect.left + 0.125
                // and uvRect.left + 0.375.
                val u = uv9Rect.run {
                    RectF(
                        left * uvRect.width(),
                        top * uvRect.height(),
                        right * uvRect.width(),
                        bottom * uvRect.height()
                    )
                }
                // 9 cells, two triangles each; every vertex is x, y, z, u, v
                val buf = FloatArray(90 * 3)
// top left
                buf[0 * 5 + 0] = rect.left
                // This cell runs from the outer corner (rect.left, rect.top) to the inner corner;
                // its texture spans uvRect.left..uvRect.left + u.left across and
                // uvRect.top..uvRect.top + u.top down.
                buf[0 * 5 + 1] = rect.top
                // z is 0 for every vertex, so the quad is flat and all placement comes from PTL.
                buf[0 * 5 + 2] = 0f
                buf[0 * 5 + 3] = uvRect.left
                buf[0 * 5 + 4] = uvRect.top
                buf[1 * 5 + 0] = rect.left + insetRect.left
                buf[1 * 5 + 1] = rect.top
                buf[1 * 5 + 2] = 0f
                buf[1 * 5 + 3] = uvRect.left + u.left
                buf[1 * 5 + 4] = uvRect.top
                buf[2 * 5 + 0] = rect.left + insetRect.left
                buf[2 * 5 + 1] = rect.top + insetRect.top
                buf[2 * 5 + 2] = 0f
                buf[2 * 5 + 3] = uvRect.left + u.left
                buf[2 * 5 + 4] = uvRect.top + u.top
                buf[3 * 5 + 0] = rect.left
                // Every cell uses the same order: top-left, top-right, bottom-right, then
                // top-left, bottom-right, bottom-left. Both triangles therefore share one winding,
                // which matters if face culling is enabled.
                buf[3 * 5 + 1] = rect.top
                buf[3 * 5 + 2] = 0f
                buf[3 * 5 + 3] = uvRect.left
                buf[3 * 5 + 4] = uvRect.top
                buf[4 * 5 + 0] = rect.left + insetRect.left
                buf[4 * 5 + 1] = rect.top + insetRect.top
                buf[4 * 5 + 2] = 0f
                buf[4 * 5 + 3] = uvRect.left + u.left
                buf[4 * 5 + 4] = uvRect.top + u.top
                buf[5 * 5 + 0] = rect.left
                buf[5 * 5 + 1] = rect.top + insetRect.top
                buf[5 * 5 + 2] = 0f
                buf[5 * 5 + 3] = uvRect.left
                buf[5 * 5 + 4] = uvRect.top + u.top

// top middle
                buf[6 * 5 + 0] = rect.left + insetRect.left
                // x runs between the two inner vertical lines while y stays in the top band, so
                // with fixed insets a wider rect widens only this strip.
                buf[6 * 5 + 1] = rect.top
                buf[6 * 5 + 2] = 0f
                buf[6 * 5 + 3] = uvRect.left + u.left
                buf[6 * 5 + 4] = uvRect.top
                buf[7 * 5 + 0] = rect.right + insetRect.right
                buf[7 * 5 + 1] = rect.top
                buf[7 * 5 + 2] = 0f
                buf[7 * 5 + 3] = uvRect.left + u.right
                buf[7 * 5 + 4] = uvRect.top
                buf[8 * 5 + 0] = rect.right + insetRect.right
                buf[8 * 5 + 1] = rect.top + insetRect.top
                buf[8 * 5 + 2] = 0f
                buf[8 * 5 + 3] = uvRect.left + u.right
                buf[8 * 5 + 4] = uvRect.top + u.top
                buf[9 * 5 + 0] = rect.left + insetRect.left
                buf[9 * 5 + 1] = rect.top
                buf[9 * 5 + 2] = 0f
                buf[9 * 5 + 3] = uvRect.left + u.left
                buf[9 * 5 + 4] = uvRect.top
                buf[10 * 5 + 0] = rect.right + insetRect.right
                buf[10 * 5 + 1] = rect.top + insetRect.top
                buf[10 * 5 + 2] = 0f
                buf[10 * 5 + 3] = uvRect.left + u.right
                buf[10 * 5 + 4] = uvRect.top + u.top
                buf[11 * 5 + 0] = rect.left + insetRect.left
                buf[11 * 5 + 1] = rect.top + insetRect.top
                buf[11 * 5 + 2] = 0f
                buf[11 * 5 + 3] = uvRect.left + u.left
                buf[11 * 5 + 4] = uvRect.top + u.top

// top right
                buf[12 * 5 + 0] = rect.right + insetRect.right
                // Mirrors the top-left cell: x runs from rect.right + insetRect.right to
                // rect.right, and texture u runs from uvRect.left + u.right to uvRect.right.
                buf[12 * 5 + 1] = rect.top
                buf[12 * 5 + 2] = 0f
                buf[12 * 5 + 3] = uvRect.left + u.right
                buf[12 * 5 + 4] = uvRect.top
                buf[13 * 5 + 0] = rect.right
                buf[13 * 5 + 1] = rect.top
                buf[13 * 5 + 2] = 0f
                buf[13 * 5 + 3] = uvRect.right
                buf[13 * 5 + 4] = uvRect.top
                buf[14 * 5 + 0] = rect.right
                buf[14 * 5 + 1] = rect.top + insetRect.top
                buf[14 * 5 + 2] = 0f
                buf[14 * 5 + 3] = uvRect.right
                buf[14 * 5 + 4] = uvRect.top + u.top
                buf[15 * 5 + 0] = rect.right + insetRect.right
                buf[15 * 5 + 1] = rect.top
                buf[15 * 5 + 2] = 0f
                buf[15 * 5 + 3] = uvRect.left + u.right
                buf[15 * 5 + 4] = uvRect.top
                buf[16 * 5 + 0] = rect.right
                buf[16 * 5 + 1] = rect.top + insetRect.top
                buf[16 * 5 + 2] = 0f
                buf[16 * 5 + 3] = uvRect.right
                buf[16 * 5 + 4] = uvRect.top + u.top
                buf[17 * 5 + 0] = rect.right + insetRect.right
                buf[17 * 5 + 1] = rect.top + insetRect.top
                buf[17 * 5 + 2] = 0f
                buf[17 * 5 + 3] = uvRect.left + u.right
                buf[17 * 5 + 4] = uvRect.top + u.top

// middle left
                buf[18 * 5 + 0] = rect.left
                // y runs between the inner top and bottom lines, with texture v from uvRect.top +
                // u.top to uvRect.top + u.bottom, so this strip stretches vertically.
                buf[18 * 5 + 1] = rect.top + insetRect.top
                buf[18 * 5 + 2] = 0f
                buf[18 * 5 + 3] = uvRect.left
                buf[18 * 5 + 4] = uvRect.top + u.top
                buf[19 * 5 + 0] = rect.left + insetRect.left
                buf[19 * 5 + 1] = rect.top + insetRect.top
                buf[19 * 5 + 2] = 0f
                buf[19 * 5 + 3] = uvRect.left + u.left
                buf[19 * 5 + 4] = uvRect.top + u.top
                buf[20 * 5 + 0] = rect.left + insetRect.left
                buf[20 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[20 * 5 + 2] = 0f
                buf[20 * 5 + 3] = uvRect.left + u.left
                buf[20 * 5 + 4] = uvRect.top + u.bottom
                buf[21 * 5 + 0] = rect.left
                buf[21 * 5 + 1] = rect.top + insetRect.top
                buf[21 * 5 + 2] = 0f
                buf[21 * 5 + 3] = uvRect.left
                buf[21 * 5 + 4] = uvRect.top + u.top
                buf[22 * 5 + 0] = rect.left + insetRect.left
                buf[22 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[22 * 5 + 2] = 0f
                buf[22 * 5 + 3] = uvRect.left + u.left
                buf[22 * 5 + 4] = uvRect.top + u.bottom
                buf[23 * 5 + 0] = rect.left
                buf[23 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[23 * 5 + 2] = 0f
                buf[23 * 5 + 3] = uvRect.left
                buf[23 * 5 + 4] = uvRect.top + u.bottom

// center
                buf[24 * 5 + 0] = rect.left + insetRect.left
                // This is the only cell bounded by inner lines on all four sides, so it grows in
                // both directions with rect; in the earlier example it spans x 10..90 and y
                // 10..40.
                buf[24 * 5 + 1] = rect.top + insetRect.top
                buf[24 * 5 + 2] = 0f
                buf[24 * 5 + 3] = uvRect.left + u.left
                buf[24 * 5 + 4] = uvRect.top + u.top
                buf[25 * 5 + 0] = rect.right + insetRect.right
                buf[25 * 5 + 1] = rect.top + insetRect.top
                buf[25 * 5 + 2] = 0f
                buf[25 * 5 + 3] = uvRect.left + u.right
                buf[25 * 5 + 4] = uvRect.top + u.top
                buf[26 * 5 + 0] = rect.right + insetRect.right
                buf[26 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[26 * 5 + 2] = 0f
                buf[26 * 5 + 3] = uvRect.left + u.right
                buf[26 * 5 + 4] = uvRect.top + u.bottom
                buf[27 * 5 + 0] = rect.left + insetRect.left
                buf[27 * 5 + 1] = rect.top + insetRect.top
                buf[27 * 5 + 2] = 0f
                buf[27 * 5 + 3] = uvRect.left + u.left
                buf[27 * 5 + 4] = uvRect.top + u.top
                buf[28 * 5 + 0] = rect.right + insetRect.right
                buf[28 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[28 * 5 + 2] = 0f
                buf[28 * 5 + 3] = uvRect.left + u.right
                buf[28 * 5 + 4] = uvRect.top + u.bottom
                buf[29 * 5 + 0] = rect.left + insetRect.left
                buf[29 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[29 * 5 + 2] = 0f
                buf[29 * 5 + 3] = uvRect.left + u.left
                buf[29 * 5 + 4] = uvRect.top + u.bottom

// middle right
                buf[30 * 5 + 0] = rect.right + insetRect.right
                // Uses the same rows as the middle-left cell and columns from the inner right line
                // out to rect.right.
                buf[30 * 5 + 1] = rect.top + insetRect.top
                buf[30 * 5 + 2] = 0f
                buf[30 * 5 + 3] = uvRect.left + u.right
                buf[30 * 5 + 4] = uvRect.top + u.top
                buf[31 * 5 + 0] = rect.right
                buf[31 * 5 + 1] = rect.top + insetRect.top
                buf[31 * 5 + 2] = 0f
                buf[31 * 5 + 3] = uvRect.right
                buf[31 * 5 + 4] = uvRect.top + u.top
                buf[32 * 5 + 0] = rect.right
                buf[32 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[32 * 5 + 2] = 0f
                buf[32 * 5 + 3] = uvRect.right
                buf[32 * 5 + 4] = uvRect.top + u.bottom
                buf[33 * 5 + 0] = rect.right + insetRect.right
                buf[33 * 5 + 1] = rect.top + insetRect.top
                buf[33 * 5 + 2] = 0f
                buf[33 * 5 + 3] = uvRect.left + u.right
                buf[33 * 5 + 4] = uvRect.top + u.top
                buf[34 * 5 + 0] = rect.right
                buf[34 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[34 * 5 + 2] = 0f
                buf[34 * 5 + 3] = uvRect.right
                buf[34 * 5 + 4] = uvRect.top + u.bottom
                buf[35 * 5 + 0] = rect.right + insetRect.right
                buf[35 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[35 * 5 + 2] = 0f
                buf[35 * 5 + 3] = uvRect.left + u.right
                buf[35 * 5 + 4] = uvRect.top + u.bottom

// bottom left
                buf[36 * 5 + 0] = rect.left
                // The bottom row takes rect.bottom + insetRect.bottom as its upper line and
                // rect.bottom with uvRect.bottom as its lower one.
                buf[36 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[36 * 5 + 2] = 0f
                buf[36 * 5 + 3] = uvRect.left
                buf[36 * 5 + 4] = uvRect.top + u.bottom
                buf[37 * 5 + 0] = rect.left + insetRect.left
                buf[37 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[37 * 5 + 2] = 0f
                buf[37 * 5 + 3] = uvRect.left + u.left
                buf[37 * 5 + 4] = uvRect.top + u.bottom
                buf[38 * 5 + 0] = rect.left + insetRect.left
                buf[38 * 5 + 1] = rect.bottom
                buf[38 * 5 + 2] = 0f
                buf[38 * 5 + 3] = uvRect.left + u.left
                buf[38 * 5 + 4] = uvRect.bottom
                buf[39 * 5 + 0] = rect.left
                buf[39 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[39 * 5 + 2] = 0f
                buf[39 * 5 + 3] = uvRect.left
                buf[39 * 5 + 4] = uvRect.top + u.bottom
                buf[40 * 5 + 0] = rect.left + insetRect.left
                buf[40 * 5 + 1] = rect.bottom
                buf[40 * 5 + 2] = 0f
                buf[40 * 5 + 3] = uvRect.left + u.left
                buf[40 * 5 + 4] = uvRect.bottom
                buf[41 * 5 + 0] = rect.left
                buf[41 * 5 + 1] = rect.bottom
                buf[41 * 5 + 2] = 0f
                buf[41 * 5 + 3] = uvRect.left
                buf[41 * 5 + 4] = uvRect.bottom

// bottom middle
                buf[42 * 5 + 0] = rect.left + insetRect.left
                // Stretches horizontally between the inner columns, like the top-middle cell but
                // in the bottom band.
                buf[42 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[42 * 5 + 2] = 0f
                buf[42 * 5 + 3] = uvRect.left + u.left
                buf[42 * 5 + 4] = uvRect.top + u.bottom
                buf[43 * 5 + 0] = rect.right + insetRect.right
                buf[43 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[43 * 5 + 2] = 0f
                buf[43 * 5 + 3] = uvRect.left + u.right
                buf[43 * 5 + 4] = uvRect.top + u.bottom
                buf[44 * 5 + 0] = rect.right + insetRect.right
                buf[44 * 5 + 1] = rect.bottom
                buf[44 * 5 + 2] = 0f
                buf[44 * 5 + 3] = uvRect.left + u.right
                buf[44 * 5 + 4] = uvRect.bottom
                buf[45 * 5 + 0] = rect.left + insetRect.left
                buf[45 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[45 * 5 + 2] = 0f
                buf[45 * 5 + 3] = uvRect.left + u.left
                buf[45 * 5 + 4] = uvRect.top + u.bottom
                buf[46 * 5 + 0] = rect.right + insetRect.right
                buf[46 * 5 + 1] = rect.bottom
                buf[46 * 5 + 2] = 0f
                buf[46 * 5 + 3] = uvRect.left + u.right
                buf[46 * 5 + 4] = uvRect.bottom
                buf[47 * 5 + 0] = rect.left + insetRect.left
                buf[47 * 5 + 1] = rect.bottom
                buf[47 * 5 + 2] = 0f
                buf[47 * 5 + 3] = uvRect.left + u.left
                buf[47 * 5 + 4] = uvRect.bottom

// bottom right
                buf[48 * 5 + 0] = rect.right + insetRect.right
                // This last cell fills indices 240..269, the exact end of the 270-float array, so
                // adding vertices needs a larger array.
                buf[48 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[48 * 5 + 2] = 0f
                buf[48 * 5 + 3] = uvRect.left + u.right
                buf[48 * 5 + 4] = uvRect.top + u.bottom
                buf[49 * 5 + 0] = rect.right
                buf[49 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[49 * 5 + 2] = 0f
                buf[49 * 5 + 3] = uvRect.right
                buf[49 * 5 + 4] = uvRect.top + u.bottom
                buf[50 * 5 + 0] = rect.right
                buf[50 * 5 + 1] = rect.bottom
                buf[50 * 5 + 2] = 0f
                buf[50 * 5 + 3] = uvRect.right
                buf[50 * 5 + 4] = uvRect.bottom
                buf[51 * 5 + 0] = rect.right + insetRect.right
                buf[51 * 5 + 1] = rect.bottom + insetRect.bottom
                buf[51 * 5 + 2] = 0f
                buf[51 * 5 + 3] = uvRect.left + u.right
                buf[51 * 5 + 4] = uvRect.top + u.bottom
                buf[52 * 5 + 0] = rect.right
                buf[52 * 5 + 1] = rect.bottom
                buf[52 * 5 + 2] = 0f
                buf[52 * 5 + 3] = uvRect.right
                buf[52 * 5 + 4] = uvRect.bottom
                buf[53 * 5 + 0] = rect.right + insetRect.right
                buf[53 * 5 + 1] = rect.bottom
                buf[53 * 5 + 2] = 0f
                buf[53 * 5 + 3] = uvRect.left + u.right
                buf[53 * 5 + 4] = uvRect.bottom

                // Handed to setBuffer in init; this class keeps no reference to the array.
                return buf
            }

            companion object {
                 var TAG = "gl9r"
            }
        }
