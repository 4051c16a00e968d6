/*
 * Copies a native OBJ material's colours, scalars and texture names into mutable fields, then
 * finds its texture files on disk. The init block fills rawTextureSources, and getTexturePath
 * reads from it. getTexturePath normalizes the stored name and tries, in order, the path beside
 * the OBJ file, shorter suffixes of that path, the immediate subdirectories, and finally a
 * case-insensitive filename match, logging each attempt.
 */
package com.lanreno.app.cameraeasyar2.ddd

import android.util.Log
import com.lanreno.app.allSubFiles
import java.io.File
import java.util.Locale

class GLObjMaterialRendererInputData(
    val c_data0: abc3d.abc3d_output_vertex_buffer_data_t,
    val c_data1: abc3d.material_face_slices_t,
    val c_data2: abc3d.tinyobj_material_t,
    val obj_file_path: String,
    val forceFallback: Boolean
) {

    /**
     * Keyed by texture type and filled in init only with non-empty names, so a missing key makes
     * getTexturePath return null for that type.
     */
    var rawTextureSources: MutableMap<GLObjTextureType, String> = mutableMapOf()

    var objFilePath: String = obj_file_path

    var material_name: String = c_data1.material_name ?: ""

    var ambient: FloatArray = c_data2.ambient
    var diffuse: FloatArray = c_data2.diffuse
    var specular: FloatArray = c_data2.specular
    var transmittance: FloatArray = c_data2.transmittance
    var emission: FloatArray = c_data2.emission
    var shininess: Float = c_data2.ns
    var ni: Float = c_data2.ni

    var dissolve: Float = 1.0f
    var dissolveHalo: Float = 1.0f
    // 指定反射点的特定性 (0 - 1000)
    var ns: Float = 32.0f
    var illum: Int = 0


    var ambientTextureName: String = ""
    var diffuseTextureName: String = ""
    var specularTextureName: String = ""
    var specularHighlightTextureName: String = ""
    var bumpTextureName: String = ""
    var normTextureName: String = ""
    var displacementTextureName: String = ""
    var alphaTextureName: String = ""

    init {
        ni = c_data2.ni
        // ns ends up equal to c_data2.ns through shininess, so the 32.0f default above never
        // survives construction.
        ns = shininess

        // 对象的渐隐值 (0.0 - 1.0), 0 表示完全透明, 1 表示不透明(默认)
        dissolve = c_data2.dissolve

        // forceFallback replaces the material's illumination model with -1, whatever its value.
        illum = if (forceFallback) -1 else c_data2.illum


        c_data2.ambient_texname?.let { ambientTextureName = it }
        // Each slot repeats two steps: copy the native name when present, then register it only if
        // it is not empty.
        ambientTextureName?.let { if (it.isNotEmpty()) rawTextureSources[GLObjTextureType.AMBIENT] = it }

        c_data2.diffuse_texname?.let { diffuseTextureName = it }
        diffuseTextureName?.let { if (it.isNotEmpty()) rawTextureSources[GLObjTextureType.DIFFUSE] = it }

        c_data2.specular_texname?.let { specularTextureName = it }
        specularTextureName?.let { if (it.isNotEmpty()) rawTextureSources[GLObjTextureType.SPECULAR] = it }

        c_data2.specular_highlight_texname?.let { specularHighlightTextureName = it }
        specularHighlightTextureName?.let {
            if (it.isNotEmpty()) rawTextureSources[GLObjTextureType.SPECULAR_HIGHLIGHT] = it
        }

        c_data2.bump_texname?.let { bumpTextureName = it }
        bumpTextureName?.let { if (it.isNotEmpty()) rawTextureSources[GLObjTextureType.BUMP] = it }

        c_data2.norm_texname?.let { normTextureName = it }
        normTextureName?.let { if (it.isNotEmpty()) rawTextureSources[GLObjTextureType.MAP_NORM] = it }

        c_data2.displacement_texname?.let { displacementTextureName = it }
        displacementTextureName?.let {
            if (it.isNotEmpty()) rawTextureSources[GLObjTextureType.DISPLACEMENT] = it
        }

        c_data2.alpha_texname?.let { alphaTextureName = it }
        alphaTextureName?.let {
            if (it.isNotEmpty()) rawTextureSources[GLObjTextureType.ALPHA] = it
        }


    }


    /**
     * Turns both doubled and single backslashes into slashes and deletes every colon. An absolute
     * Windows name like C:\tex\a.png becomes the relative C/tex/a.png, which the crop loop can
     * shorten to a.png. Null in gives null out.
     */
    fun convertTexturePath(path: String?): String? {
        path ?: return null
        var s = path.replace("\\\\", "/")
        s = s.replace("\\", "/")
        s = s.replace(":", "")
        return s
    }

    fun getTexturePath(type: GLObjTextureType): String? {
        val textureSource = rawTextureSources[type] ?: return null
        var path = convertTexturePath(textureSource) ?: return null
        var file = File(File(objFilePath).parentFile, path)
        var names = path.split("/").toMutableList()
        Log.w(
            TAG,
            "Material(${material_name}) getTexturePath($type) file: $file, Exists? ${
                if (!file.exists()) "No" else "Yes"
            }, relative path: \"$path\", fullUrl: \"${file.absolutePath}\""
        )
        var idx = 1
        // For C/tex/a.png this tries tex/a.png, then a.png, and stops once one segment remains,
        // leaving path at the last value tried.
        while (!file.exists() && names.size > 1) {
            names.removeFirst()
            path = names.joinToString("/")
            file = File(File(objFilePath).parentFile, path)
            Log.w(
                TAG,
                "Material(${material_name}) getTexturePath($type) crop url step: $idx, success: ${
                    if (!file.exists()) "No" else "Yes"
                }, path: \"$path\", fullUrl: \"${file.absolutePath}\""
            )
            idx++
        }
        if (!file.exists()) {
            // Returns null if the OBJ path has no parent or its directory cannot be listed.
            val parent = File(objFilePath).parent?.let(::File) ?: return null
            val dirs = parent.listFiles()
                ?.filter { it.isDirectory }
                ?: return null
            for (dir in dirs) {
                // Uses the path as cropped by the loop, so after a full crop only the bare
                // filename is checked in each immediate subdirectory.
                val target = File(dir, path)
                if (target.exists()) {
                    return target.absolutePath
                }
            }
            val name = File(path).name.lowercase(Locale.getDefault())
            parent.allSubFiles().find { it.name.lowercase(Locale.getDefault()) == name }?.let {
                if (it.exists()) {
                    file = it
                }
            }
        }
        // When every search fails this is the absolute path of a file that does not exist, so
        // callers must check existence.
        return file.absolutePath
    }

    companion object {
        val TAG = "CameraAR-glomrid"
    }
}
