/*
 * Holds a textured OpenGL ES 2.0 shader. The vertex source reorders each vertex before applying
 * proj*trans, and the fragment source samples with a flipped v and scales alpha by a uniform.
 * initShaderVars stores a program id and its attribute and uniform locations in options under
 * fixed keys, and destroy deletes that program and empties the map.
 */
package com.lanreno.app.cameraeasyar2.ddd;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Hashtable;

public class GLShader {

    /**
     * Keys: var_coord, var_texcoord, var_trans, var_proj, var_texture, var_alpha, and programm for
     * the program id.
     */
    public Hashtable<String, Integer> options;

    public GLShader() {
        this.options = new Hashtable<String, Integer>();
    }

    /**
     * Deletes only a recorded nonzero program, then clears every entry, so a second call does
     * nothing and initShaderVars must run again before reuse.
     */
    public void destroy() {
        if (this.options.get("programm") != null && this.options.get("programm") != 0)
            GLES20.glDeleteProgram(this.options.get("programm"));
        this.options.clear();
    }

    /**
     * Needs a current GL context and a program linked from these sources, because the lookups use
     * the names declared there; GLES returns -1 for an absent name.
     */
    public void initShaderVars(int aprogramm) {

        int var_coord = GLES20.glGetAttribLocation(aprogramm, "v");
        int var_texcoord = GLES20.glGetAttribLocation(aprogramm, "texcoord");

        int var_trans = GLES20.glGetUniformLocation(aprogramm, "trans");
        int var_proj = GLES20.glGetUniformLocation(aprogramm, "proj");
        int var_alpha = GLES20.glGetUniformLocation(aprogramm, "alpha");
        int var_texture = GLES20.glGetUniformLocation(aprogramm, "texture");

        Log.w("--glshader--", "---\n" +
                "var_coord: " + var_coord + "\n" +
                "var_texcoord: " + var_texcoord + "\n" +
                "var_trans: " + var_trans + "\n" +
                "var_proj: " + var_proj + "\n" +
                "var_normal: " + "\n" +
                "var_texture: " + var_texture);

        this.options.put("var_coord", var_coord);
        this.options.put("var_texcoord", var_texcoord);
        this.options.put("var_trans", var_trans);
        this.options.put("var_proj", var_proj);
        this.options.put("var_texture", var_texture);
        this.options.put("var_alpha", var_alpha);
        this.options.put("programm", aprogramm);
    }

    /**
     * 1.0 - vtexcoord.y flips the texture vertically, and alpha scales only the sampled alpha
     * channel.
     */
    public String getFragmentSource() {
        return "#ifdef GL_ES\n" +
                "precision highp float;\n" +
                "#endif\n" +
                "varying vec2 vtexcoord;\n" +
                "uniform sampler2D texture;\n" +
                "uniform float alpha;\n" +
                "void main(void)\n" +
                "{\n" +
                "     vec4 c = texture2D(texture, vec2(vtexcoord.x, 1.0 - vtexcoord.y));\n" +
                "     c.a *= alpha;\n" +
                "     gl_FragColor = c;\n" +
                "}";
    }

    /**
     * Vertices become (x, -z, y), so model z maps to GL y before proj*trans.
     */
    public String getVertexSource() {
        return "uniform mat4 trans;\n" +
                "uniform mat4 proj;\n" +
                "attribute vec3 v;\n" +
                "attribute vec2 texcoord;\n" +
                "varying vec2 vtexcoord;\n" +
                "void main(void)\n" +
                "{\n" +
                "   vtexcoord = texcoord;\n" +
                "   gl_Position = proj*trans*vec4(v.x, -v.z, v.y, 1.0);\n" +
                "}\n";
    }


}
