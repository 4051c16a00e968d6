/*
 * Generates GLSL ES vertex and fragment shader source for one OBJ material, along with the
 * attribute layout and the vertex and fragment uniform tables a renderer needs to bind it. select
 * dispatches on the material's illum value: -1 gets a fixed textured shader, and every other value
 * goes through illum12. illum12 starts from two templates and swaps their comment placeholders for
 * snippets. The choice depends on which texture keys are present, whether illum is positive and
 * how many lights are requested. The same decisions fill the attribute and uniform maps, so the
 * shader text and the maps describe the same variables, and every result carries the strideBytes
 * given to the selector.
 */
package com.lanreno.app.cameraeasyar2.ddd

/**
 * Builds the vertex and fragment shader sources for an OBJ material, choosing which snippets
 * to include based on:
 * - material illum model (-1 fallback, otherwise the lit/unlit template)
 * - presence/absence of textures
 * - number of lights
 */
class GLObjShaderSelector(
    private val strideBytes: Int
) {
    /**
     * Entry point for callers; a new selector is built for each call, so the only value shared
     * with the shader methods is the stride passed in.
     */
    companion object {
        /**
         * Only the keys of textures matter here: a texture counts as present when its
         * GLObjTextureType value maps to a non-null entry, and the ready objects themselves are
         * never read.
         */
        fun select(
            textures: MutableMap<String, GLObjTextureReady>,
            materialInputData: GLObjMaterialRendererInputData,
            lightCount: Int,
            strideBytes: Int
        ): GLShaderData {
            val illum = materialInputData.illum
            val selector = GLObjShaderSelector(strideBytes)
            // Only -1 takes the fallback; 0 through 10 and every other value, including other
            // negatives, reach illum12, where any value of 0 or below turns lighting off.
            return when (illum) {
                -1 -> selector.illumFallback()
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 -> selector.illum12(illum, textures, lightCount)
                else -> selector.illum12(illum, textures, lightCount)
            }
        }
    }

    /**
     * Fixed shader: position is PROJ times TRANS times coord, and colour is the diffuse texture
     * sample with alpha scaled by ALPHA. It always declares texcoord and a diffuse sampler,
     * whatever textures the material has.
     */
    fun illumFallback(): GLShaderData {
        val vertexShader = """
uniform mat4 ${GLShaderUniformName.TRANS.value};
uniform mat4 ${GLShaderUniformName.PROJ.value};
attribute vec3 coord;
attribute vec2 texcoord;
varying vec2 vtexcoord;
void main(void)
{
    vtexcoord = texcoord;
    gl_Position = ${GLShaderUniformName.PROJ.value}*${GLShaderUniformName.TRANS.value}*vec4(coord, 1.0);
}
"""
        // Attribute entries map a name to {offset, component count}: coord takes 3 components from
        // 0 and texcoord 2 from 3, the same slots illum12 uses.
        val vsdata = GLSubshaderData(
            "fallback vertex",
            vertexShader,
            mutableMapOf(
                "coord" to intArrayOf(0, 3),
                "texcoord" to intArrayOf(3, 2)
            ),
            mutableMapOf(
                GLShaderUniformName.TRANS to GLShaderUniformType.FLOAT_44,
                GLShaderUniformName.PROJ to GLShaderUniformType.FLOAT_44
            )
        )

        // The V coordinate is mirrored when sampling, so vtexcoord (0.2, 0.25) reads the texture
        // at (0.2, 0.75); every sampler in illum12 does the same.
        val fragmentShader = """
#ifdef GL_ES
precision highp float;
#endif
varying vec2 vtexcoord;
uniform sampler2D ${GLShaderUniformName.TEXTURE_DIFFUSE.value};
uniform float ${GLShaderUniformName.ALPHA.value};
void main(void)
{
    vec4 c = texture2D(${GLShaderUniformName.TEXTURE_DIFFUSE.value}, vec2(vtexcoord.x, 1.0 - vtexcoord.y));
    c.a *= ${GLShaderUniformName.ALPHA.value};
    gl_FragColor = c;
}
"""
        // The fragment stage reads no attributes, hence the empty map; diffuse is bound as
        // SAMPLER_2D_A0 here, while illum12 binds it as SAMPLER_2D_A1.
        val fsdata = GLSubshaderData(
            "fallback fragment",
            fragmentShader,
            mutableMapOf(),
            mutableMapOf(
                GLShaderUniformName.ALPHA to GLShaderUniformType.FLOAT_11,
                GLShaderUniformName.TEXTURE_DIFFUSE to GLShaderUniformType.SAMPLER_2D_A0
            )
        )

        return GLShaderData("fallback", strideBytes, vsdata, fsdata)
    }

    /**
     * Placeholders are GLSL line comments, so any slot left unreplaced compiles to nothing, and
     * String.replace swaps every occurrence of a placeholder. Light slots exist only for indices 0
     * to 4. illum 0 or below yields the Kd colour plus ambient. A positive illum adds normals and,
     * when lightCount is above zero, diffuse and specular terms.
     */
    fun illum12(illum: Int, textures: MutableMap<String, GLObjTextureReady>, lightCount: Int = 1): GLShaderData {
        // Templates: each "//define..." / "//apply..." comment is a placeholder that may be replaced below.
        var vertexShader = """
            uniform mat4 ${GLShaderUniformName.TRANS.value};
            uniform mat4 ${GLShaderUniformName.PROJ.value};
            attribute vec3 coord;
            attribute vec3 normal;
            varying vec3 fragPos;
            //defineAttributeTangent
            //defineAttributeVtex
            //defineVaringVtex
            //defineVaringNormal
            //defineVaringViewDir
            //defineLightDir0
            //defineLightDir1
            //defineLightDir2
            //defineLightDir3
            //defineLightDir4
            //defineVertexCamPos
            //defineVaryingTangentFragPos
            //defineVaringTangentViewDir
            //defineVaryingTangentLight0
            //defineVaryingTangentLight1
            //defineVaryingTangentLight2
            //defineVaryingTangentLight3
            //defineVaryingTangentLight4
            //transposeFunc
            void main(void){
                //applyVaringVtex
                //applyVaryingNormal
                //applyTBN
                //applyVaringViewDirTangent
                //applyVaryingTangentLight0
                //applyVaryingTangentLight1
                //applyVaryingTangentLight2
                //applyVaryingTangentLight3
                //applyVaryingTangentLight4
                //applyVaringViewDirSimple
                fragPos = coord;
                //applyVaryingTangentFragPositionInVertex
                gl_Position = ${GLShaderUniformName.PROJ.value}*${GLShaderUniformName.TRANS.value}*vec4(coord, 1.0);
                
            }
            """

        // The order of the main() slots fixes the formula. c is set from Kd (optionally blended
        // with map_Kd), and its alpha is scaled by the dissolve map. Diffuse light is summed into
        // sumLight and multiplied into c, then ambient is added. sumLight is then zeroed and
        // reused to collect specular terms, which are scaled by Ks or the specular map and added
        // to c. Moving a slot above the one declaring a variable it reads, such as norm, c or
        // viewDir, breaks compilation.
        var fragmentShader = """
            #ifdef GL_ES
            precision highp float;
            #endif
            varying vec3 fragPos;
            //defineVaryingTangentFragPos
            
            //defineVaringVtex
            //defineVaringNormal
            //defineVaringViewDir
            //defineCameraPosition
            //defineKa
            //defineColorKd
            //defineDissolve
            //defineMapKa
            //defineMapKd
            //defineMapD
            //defineMapBump
            //defineSpecularMap
            uniform float ${GLShaderUniformName.ALPHA.value};
            //defineAbmientLight
            //defineSpecularColor
            //defineSpecularHighlights
            //defineSpecularHighLightMap
            //defineVaryingTangentLight0
            //defineVaryingTangentLight1
            //defineVaryingTangentLight2
            //defineVaryingTangentLight3
            //defineVaryingTangentLight4
            //defineLightDir0
            //defineLightDir1
            //defineLightDir2
            //defineLightDir3
            //defineLightDir4
            //defineLightColor0
            //defineLightColor1
            //defineLightColor2
            //defineLightColor3
            //defineLightColor4
            //defineShadowIntensity0
            //defineShadowIntensity1
            //defineShadowIntensity2
            //defineShadowIntensity3
            //defineShadowIntensity4
            
            void main(void)
            {
                //defineSumLight
                //applyNormalVec
                //applyMapKdDColor
                //applyKdDColor
                
                //applyDissolveMap
                //applyDissolveFactor
                //applyNormalMap
                //applyLight0
                //applyLight1
                //applyLight2
                //applyLight3
                //applyLight4
                //applyReflectionDir0
                //applyReflectionDir1
                //applyReflectionDir2
                //applyReflectionDir3
                //applyReflectionDir4
                //applyReflectionDirTangent0
                //applyReflectionDirTangent1
                //applyReflectionDirTangent2
                //applyReflectionDirTangent3
                //applyReflectionDirTangent4
                //applyVTangentLight0
                //applyVTangentLight1
                //applyVTangentLight2
                //applyVTangentLight3
                //applyVTangentLight4
                //applySumLight
                //applyAmbientLight
                //applyAmbientMapLight
                //applyInvalidateSumlight
                //applyViewDirectionInFragment
                //applyViewDirectionTangentInFragment
                //applySpecularHighLightMap
                //applySpecularLight0
                //applySpecularLight1
                //applySpecularLight2
                //applySpecularLight3
                //applySpecularLight4
                //applySpecularComponent
                //applySpecularMap
                c.a *= ${GLShaderUniformName.ALPHA.value};
                gl_FragColor = c;
            }
            """

        // The fragment-side camera position is declared whenever lights are active, though in the
        // normal-map path viewDir is built from the tangent-space varyings instead.
        val uniformCameraPosition = """
            uniform vec3 ${GLShaderUniformName.CAMERA_POSITION.value};
            """

        // The vertex-side camera position is used only in the normal-map path, where it is moved
        // into tangent space.
        val uniformCameraVPosition = """
            uniform vec3 ${GLShaderUniformName.CAMERA_VPOSITION.value};
            """

        // TBN maps model space into tangent space, so the camera ends up in the same space as
        // tangentFragPos and the per-light tangent vectors.
        val applyViewPosVec = """
            varyingViewPos = TBN * ${GLShaderUniformName.CAMERA_VPOSITION.value};
            """

        //defineSpecularHighlights
        val uniformSpecularComponent = """
            uniform float ${GLShaderUniformName.SPECULAR_HIGHLIGHTS.value};
            """

        //defineSpecularColor
        val uniformSpecularColor = """
            uniform vec3 ${GLShaderUniformName.COLOR_SPECULAR.value};
            """

        //defineSpecularMap
        val uniformSpecularMap = """
            uniform sampler2D ${GLShaderUniformName.TEXTURE_SPECULAR.value};
            """

        //applyReflectionDirN
        val specularReflectionCompontent = """
            vec3 reflectDirII = reflect(normalize(${GLShaderUniformName.LIGHT_DIRECTIONII.value}), norm);
            """

        //applyViewDirectionInFragment
        val applyViewDirectionInFragment = """
            vec3 viewDir = normalize(${GLShaderUniformName.CAMERA_POSITION.value} - fragPos);
            """

        //defineSpecularHighLightMap
        val uniformSpecularHighlightMap = """
            uniform sampler2D ${GLShaderUniformName.TEXTURE_SPECULAR_HIGHTLIGHT.value};
            """

        //applySpecularHighLightMap
        val applySpecularHightLightMap = """
            float ${GLShaderUniformName.SPECULAR_HIGHLIGHTS.value} = texture2D(${GLShaderUniformName.TEXTURE_SPECULAR_HIGHTLIGHT.value}, vec2(vtexcoord.x, 1.0 - vtexcoord.y)).r * 1000.;
            """

        //applySpecularLightN
        val applySpecularComponentII = """
            sumLight += max(pow(max(dot(viewDir, reflectDirII), 0.0), ${GLShaderUniformName.SPECULAR_HIGHLIGHTS.value}), 0.0) * ${GLShaderUniformName.LIGHT_COLORII.value};
            """

        //applySpecularComponent
        val applySpecularColorComponent = """
            sumLight *= ${GLShaderUniformName.COLOR_SPECULAR.value};
            c.rgb += sumLight.rgb;
            """

        //applySpecularMap
        val applySpecularMapComponent = """
            sumLight *= vec3(texture2D(${GLShaderUniformName.TEXTURE_SPECULAR.value}, vec2(vtexcoord.x, 1.0 - vtexcoord.y)));
            c.rgb += sumLight.rgb;
            """

        //defineColorKd
        val uniformColorKdVec3 = """
            uniform vec3 ${GLShaderUniformName.COLOR_DIFUSE.value};
            """

        //defineMapD
        val uniformMapDNormSampler = """
            uniform sampler2D ${GLShaderUniformName.TEXTURE_ALPHA.value};
            """

        //defineMapKa
        val uniformMapKaNormSampler = """
            uniform sampler2D ${GLShaderUniformName.TEXTURE_AMBIENT.value};
            """

        //defineMapBump
        val uniformMapBumpNormSampler = """
            uniform sampler2D ${GLShaderUniformName.TEXTURE_NORM.value};
            """

        //defineMapKd
        val uniformMapKdFloat4Sampler = """
            uniform sampler2D ${GLShaderUniformName.TEXTURE_DIFFUSE.value};
            """

        //defineDissolve
        val uniformDissolveFloat = """
            uniform float ${GLShaderUniformName.DISSOLVE.value};
            """

        //defineAbmientLight
        val uniformAmbientLightFactor = """
            uniform vec3 ${GLShaderUniformName.AMBIENT_LIGHT_INTENSITY.value};
            """

        //defineKa
        val uniformColorKaVec3 = """
            uniform vec3 ${GLShaderUniformName.COLOR_AMBIENT.value};
            """

        //defineLightDirN
        val uniformLightDirectionII = """
            uniform vec3 ${GLShaderUniformName.LIGHT_DIRECTIONII.value};
            """

        //defineLightColorN
        val uniformLightColorII = """
            uniform vec3 ${GLShaderUniformName.LIGHT_COLORII.value};
            """

        //defineShadowIntensityN
        val uniformShadowIntensityII = """
            uniform float ${GLShaderUniformName.SHADOW_INTENSITYII.value};
            """

        //applyVaryingTangentLightN
        val applyVaryingTangentLightII = """
            vtangentLightII = TBN * ${GLShaderUniformName.LIGHT_DIRECTIONII.value};
            """

        //applyMapKdDColor
        val applyMapKdDColor = """
            vec4 c = vec4(${GLShaderUniformName.COLOR_DIFUSE.value}, ${GLShaderUniformName.DISSOLVE.value});
            vec4 c1 = texture2D(${GLShaderUniformName.TEXTURE_DIFFUSE.value}, vec2(vtexcoord.x, 1.0 - vtexcoord.y));
            c.rgb = (1.0 - c1.a) * c.rgb + c1.a * c1.rgb;
            """

        //"applyKdDColor"
        val applyKdDColor = """
            vec4 c = vec4(${GLShaderUniformName.COLOR_DIFUSE.value}, ${GLShaderUniformName.DISSOLVE.value});
            """

        //"applyDissolveMap"
        val applyDissolveMap = """
            vec4 dv = texture2D(${GLShaderUniformName.TEXTURE_ALPHA.value}, vec2(vtexcoord.x, 1.0 - vtexcoord.y));
            c.a *= dv.a;
            """

        //applyNormalMap
        val applyNormalMap = """
            vec3 norm = texture2D(${GLShaderUniformName.TEXTURE_NORM.value}, vec2(vtexcoord.x, 1.0 - vtexcoord.y)).rgb;
            norm = normalize(norm * 2.0 - 1.0);
            """

        //applyLightN
        val applyLightII = """
            sumLight += min(1.0, max(dot(norm, -normalize(${GLShaderUniformName.LIGHT_DIRECTIONII.value})), 1.0 - ${GLShaderUniformName.SHADOW_INTENSITYII.value})) * ${GLShaderUniformName.LIGHT_COLORII.value};
            """

        //applyVTangentLightN
        val applyVTangentLightII = """
            sumLight += min(1.0, max(dot(norm, normalize(vtangentLightII)), 1.0 - ${GLShaderUniformName.SHADOW_INTENSITYII.value})) * ${GLShaderUniformName.LIGHT_COLORII.value};
            """

        //applyAmbientLight
        val applyAmbientLight = """
            c.rgb += ${GLShaderUniformName.COLOR_AMBIENT.value} * ${GLShaderUniformName.AMBIENT_LIGHT_INTENSITY.value};
            """

        //applyAmbientMapLight
        val applyAmbientLightMap = """
            c.rgb += texture2D(${GLShaderUniformName.TEXTURE_AMBIENT.value}, vec2(vtexcoord.x, 1.0 - vtexcoord.y)).rgb;
            """

        //vertex uniforms
        val uniformsCom: MutableMap<GLShaderUniformName, GLShaderUniformType> = mutableMapOf(
            GLShaderUniformName.TRANS to GLShaderUniformType.FLOAT_44,
            GLShaderUniformName.PROJ to GLShaderUniformType.FLOAT_44
        )
        //vertex attributes: name to {offset, component count}
        val attrsShader: MutableMap<String, IntArray> = mutableMapOf(
            "coord" to intArrayOf(0, 3),
            "normal" to intArrayOf(5, 3)
        )
        //fragmentUniform
        val uniformsMapFrag: MutableMap<GLShaderUniformName, GLShaderUniformType> = mutableMapOf(
            GLShaderUniformName.ALPHA to GLShaderUniformType.FLOAT_11
        )

        // Each presence flag below both picks shader snippets and adds the matching sampler
        // uniform, so the text and uniform map agree.
        val hasMapKdSampler: Boolean = textures.get(GLObjTextureType.DIFFUSE.value) != null
        val hasMapBumpNormSampler: Boolean =
            textures.get(GLObjTextureType.MAP_NORM.value) != null
        val hasMapDNormSampler: Boolean =
            textures.get(GLObjTextureType.ALPHA.value) != null
        val hasMapSpecularNormSampler: Boolean =
            textures.get(GLObjTextureType.SPECULAR.value) != null
        val hasMapSpecularHighlightNormSampler: Boolean =
            textures.get(GLObjTextureType.SPECULAR_HIGHLIGHT.value) != null
        val hasMapKaNormSampler: Boolean =
            textures.get(GLObjTextureType.AMBIENT.value) != null
        // illum 0 or below gives an unlit material: no normals, light uniforms or specular terms.
        val hasIllum = illum > 0
        // Lighting needs both a lit illum and at least one light. With illum 2 and lightCount 0,
        // norm is still computed, but no sumLight or light slot is filled, so c is Kd plus ambient
        // as in the unlit case.
        val hasLight: Boolean = lightCount > 0 && hasIllum
        // Texture coordinates are declared only when some map will sample them; every sampling
        // snippet reads vtexcoord, so a new map type must also be added to this condition.
        val hastexcoordAttr = hasMapKdSampler || hasMapBumpNormSampler || hasMapDNormSampler
                || hasMapSpecularNormSampler || hasMapSpecularHighlightNormSampler
                || hasMapKaNormSampler
        //hasCoord
        if (hastexcoordAttr) {
            // The vertex stage declares texcoord and copies it unchanged into the varying.
            vertexShader = vertexShader
                .replace("//defineAttributeVtex", """
            attribute vec2 texcoord;
            """)
                .replace("//defineVaringVtex", """
            varying vec2 vtexcoord;
            """)
                .replace("//applyVaringVtex", """
            vtexcoord = texcoord;
            """)
            // texcoord reads 2 components from offset 3, between coord (0 to 2) and normal (5 to
            // 7). normal keeps offset 5 even when texcoord is not declared, so the interleaved
            // layout is the same for every material.
            attrsShader["texcoord"] = intArrayOf(3, 2)
            // The fragment stage needs a matching varying declaration for the two stages to link.
            fragmentShader =
                fragmentShader.replace("//defineVaringVtex", """
            varying vec2 vtexcoord;
            """)
        }
        //ifhasColorKd
        if (hasMapKdSampler) {
            // With map_Kd, the base colour blends Kd and the texel by the texel's alpha. For
            // example, Kd (1,0,0) and texel (0,0,1) with alpha 0.5 give (0.5,0,0.5), while alpha 1
            // shows only the texel. c.a starts as dissolve in both branches.
            fragmentShader =
                fragmentShader
                    .replace("//defineMapKd", uniformMapKdFloat4Sampler)
                    .replace("//defineColorKd", uniformColorKdVec3)
                    .replace("//defineDissolve", uniformDissolveFloat)
                    .replace("//applyMapKdDColor", applyMapKdDColor)
            // This is the same diffuse uniform name the fallback uses, but bound as SAMPLER_2D_A1.
            uniformsMapFrag[GLShaderUniformName.TEXTURE_DIFFUSE] = GLShaderUniformType.SAMPLER_2D_A1
        } else {
            // Without map_Kd, the base colour is Kd with dissolve as alpha.
            fragmentShader =
                fragmentShader
                    .replace("//defineDissolve", uniformDissolveFloat)
                    .replace("//defineColorKd", uniformColorKdVec3)
                    .replace("//applyKdDColor", applyKdDColor)
        }
        // Kd and dissolve are declared in both branches above, so their uniforms are always
        // registered.
        uniformsMapFrag[GLShaderUniformName.COLOR_DIFUSE] = GLShaderUniformType.FLOAT_13
        uniformsMapFrag[GLShaderUniformName.DISSOLVE] = GLShaderUniformType.FLOAT_11

        // Normals are wired in only for lit materials; with a normal map the sampled normal
        // replaces the vertex normal rather than adjusting it.
        if (hasIllum) {
            if (hasMapBumpNormSampler) {
                // T and N are negated and normalized, and T is made orthogonal to N by subtracting
                // its projection on N; then B = cross(N, T). For such an orthonormal basis the
                // transpose is the inverse, so TBN turns model-space vectors into tangent space.
                // The transpose helper is supplied because GLSL ES 1.00 has no built-in one.
                vertexShader = vertexShader
                    .replace("//defineAttributeTangent", """
            attribute vec3 tangent;
            """)
                    .replace("//applyTBN", """
            vec3 T = -normalize(tangent);
            vec3 N = -normalize(normal);
            T = normalize(T - dot(T, N) * N);
            vec3 B = cross(N, T);
            mat3 TBN = transpose(mat3(T, B, N));
            """)
                    .replace("//transposeFunc", """
            highp mat3 transpose(in mat3 inMatrix) {
                vec3 i0 = inMatrix[0];
                vec3 i1 = inMatrix[1];
                vec3 i2 = inMatrix[2];

                mat3 outMatrix = mat3(
                             vec3(i0.x, i1.x, i2.x),
                             vec3(i0.y, i1.y, i2.y),
                             vec3(i0.z, i1.z, i2.z)
                             );

                return outMatrix;
            }
            """)
                // tangent takes 3 components from offset 8, right after normal.
                attrsShader["tangent"] = intArrayOf(8, 3)
                uniformsMapFrag[GLShaderUniformName.TEXTURE_NORM] = GLShaderUniformType.SAMPLER_2D_A2
                // norm comes from the normal map, remapped from [0,1] to [-1,1], so texel (0.5,
                // 0.5, 1.0) gives (0, 0, 1). Because norm is in tangent space, the light and view
                // vectors filled in below are moved into tangent space as well.
                fragmentShader =
                    fragmentShader
                        .replace("//defineMapBump", uniformMapBumpNormSampler)
                        .replace("//applyNormalMap", applyNormalMap)
            } else {
                // Without a normal map, the vertex normal is passed on as given, without TRANS,
                // and renormalized per fragment, so lights are compared with it in model
                // coordinates.
                vertexShader = vertexShader.replace("//defineVaringNormal", """
            varying vec3 vnormal;
            """)
                    .replace("//applyVaryingNormal", """
            vnormal = normal;
            """)
                // norm must be declared before any light slot reads it; the applyNormalVec slot
                // sits at the top of main() for that reason.
                fragmentShader =
                    fragmentShader.replace("//defineVaringNormal", """
            varying vec3 vnormal;
            """)
                        .replace("//applyNormalVec", """
            vec3 norm = vnormal;
            norm = normalize(norm);
            """)
            }
        }

        //hasMapDNormSampler
        if (hasMapDNormSampler) {
            // map_d multiplies alpha by the texture's alpha channel after c has been set from Kd
            // and dissolve, so dissolve 0.8 with a texel alpha of 0.5 gives 0.4.
            fragmentShader =
                fragmentShader
                    .replace("//defineMapD", uniformMapDNormSampler)
                    .replace("//applyDissolveMap", applyDissolveMap)
            uniformsMapFrag[GLShaderUniformName.TEXTURE_ALPHA] = GLShaderUniformType.SAMPLER_2D_A3
        }

        //hasLight
        if (hasLight) {
            // sumLight starts at zero, gathers one diffuse term per light and then scales c.rgb;
            // two lights each giving (0.5,0.5,0.5) sum to 1.0 and leave c unchanged.
            fragmentShader =
                fragmentShader
                    .replace("//defineSumLight", """
            vec3 sumLight = vec3(0.0);
            """)
                    .replace("//applySumLight", """
            c.rgb *= sumLight.rgb;
            """)

            // Both ambient branches below also register this key with the same type, so the map
            // keeps a single entry.
            uniformsMapFrag[GLShaderUniformName.AMBIENT_LIGHT_INTENSITY] = GLShaderUniformType.FLOAT_13
        }

        //hasMapKaNormSampler
        if (hasMapKaNormSampler) {
            // With map_Ka, the texel's rgb is added to c directly, after diffuse lighting has
            // scaled it.
            fragmentShader =
                fragmentShader
                    .replace("//defineMapKa", uniformMapKaNormSampler)
                    .replace("//defineAbmientLight", uniformAmbientLightFactor)
                    .replace("//applyAmbientMapLight", applyAmbientLightMap)
            uniformsMapFrag[GLShaderUniformName.TEXTURE_AMBIENT] = GLShaderUniformType.SAMPLER_2D_A0

        } else {
            // Otherwise ambient adds Ka times the ambient intensity per channel: Ka (0.2,0.2,0.2)
            // with intensity (0.5,0.5,0.5) adds 0.1 to each channel.
            fragmentShader =
                fragmentShader
                    .replace("//defineKa", uniformColorKaVec3)
                    .replace("//defineAbmientLight", uniformAmbientLightFactor)
                    .replace("//applyAmbientLight", applyAmbientLight)
            uniformsMapFrag[GLShaderUniformName.COLOR_AMBIENT] = GLShaderUniformType.FLOAT_13
            uniformsMapFrag[GLShaderUniformName.AMBIENT_LIGHT_INTENSITY] = GLShaderUniformType.FLOAT_13
        }

        //hasLight
        if (hasLight) {
            //hasNormSampler
            if (hasMapBumpNormSampler) {
                // In the normal-map path, the camera and fragment positions (and, in the loop
                // below, each light) are moved into tangent space in the vertex shader to match
                // the sampled norm.
                vertexShader =
                    vertexShader
                        .replace("//defineVaringViewDir", """
            varying vec3 varyingViewPos;
            """)
                        .replace("//defineVaryingTangentFragPos", """
            varying vec3 tangentFragPos;
            """)
                        .replace("//defineVertexCamPos", uniformCameraVPosition)
                        .replace("//applyVaringViewDirTangent", applyViewPosVec)
                        .replace("//applyVaryingTangentFragPositionInVertex", """
            tangentFragPos = TBN * fragPos;
            """)
                // This camera uniform is read in the vertex stage, hence uniformsCom rather than
                // the fragment map.
                uniformsCom[GLShaderUniformName.CAMERA_VPOSITION] = GLShaderUniformType.FLOAT_13
                // After the diffuse sum has been applied, sumLight is zeroed for specular, and
                // viewDir points from the tangent-space fragment toward the tangent-space camera.
                fragmentShader = fragmentShader
                    .replace("//defineVaringViewDir", """
            varying vec3 varyingViewPos;
            """)
                    .replace("//defineVaryingTangentFragPos", """
            varying vec3 tangentFragPos;
            """)
                    .replace("//defineCameraPosition", uniformCameraPosition)
                    .replace("//applyInvalidateSumlight", """
            sumLight = vec3(0.0);
            """)
                    .replace("//applyViewDirectionTangentInFragment", """
            vec3 viewDir = normalize(varyingViewPos - tangentFragPos);
            """)
            } else {
                // Without a normal map, viewDir is CAMERA_POSITION minus the untransformed coord,
                // so the camera position has to be given in the same coordinates as coord.
                fragmentShader = fragmentShader
                    .replace("//defineCameraPosition", uniformCameraPosition)
                    .replace("//applyInvalidateSumlight", """
            sumLight = vec3(0.0);
            """)
                    .replace("//applyViewDirectionInFragment", applyViewDirectionInFragment)
            }
            // This is registered for both paths because each declares the uniform in the fragment
            // shader.
            uniformsMapFrag[GLShaderUniformName.CAMERA_POSITION] = GLShaderUniformType.FLOAT_13

            // The collected specular light is scaled either by the specular map's rgb or by the Ks
            // colour before being added to c.
            if (hasMapSpecularNormSampler) {
                fragmentShader = fragmentShader
                    .replace("//defineSpecularMap", uniformSpecularMap)
                    .replace("//applySpecularMap", applySpecularMapComponent)
                uniformsMapFrag[GLShaderUniformName.TEXTURE_SPECULAR] = GLShaderUniformType.SAMPLER_2D_A4
            } else {
                // Each light's specular term is pow(max(dot(viewDir, reflectDir), 0), exponent)
                // times its colour; a dot of 0.9 with exponent 10 gives about 0.35, and Ks
                // (0.5,0.5,0.5) then halves it.
                fragmentShader = fragmentShader
                    .replace("//defineSpecularColor", uniformSpecularColor)
                    .replace("//applySpecularComponent", applySpecularColorComponent)
                uniformsMapFrag[GLShaderUniformName.COLOR_SPECULAR] = GLShaderUniformType.FLOAT_13
            }

            // A highlight map supplies the exponent per fragment as red channel times 1000, so red
            // 0.05 gives 50. Otherwise the exponent is a float uniform with the same name,
            // declared only in that case.
            if (hasMapSpecularHighlightNormSampler) {
                fragmentShader = fragmentShader
                    .replace("//defineSpecularHighLightMap", uniformSpecularHighlightMap)
                    .replace("//applySpecularHighLightMap", applySpecularHightLightMap)
                uniformsMapFrag[GLShaderUniformName.TEXTURE_SPECULAR_HIGHTLIGHT] = GLShaderUniformType.SAMPLER_2D_A5
            } else {
                fragmentShader = fragmentShader
                    .replace("//defineSpecularHighlights", uniformSpecularComponent)
                uniformsMapFrag[GLShaderUniformName.SPECULAR_HIGHLIGHTS] = GLShaderUniformType.FLOAT_11
            }
        }

        // One set of light slots is filled per index. Every II in a snippet, including inside the
        // uniform name values, becomes the index, so light 2 reads vtangentLight2 and the
        // LIGHT_DIRECTIONII name with 2 in place of II.
        if (hasIllum) {
            // Indices above 4 find no placeholder, so replace leaves the text unchanged for them,
            // while the uniform maps still receive entries.
            for (index in 0 until lightCount) {
                val lightKey = "$index"
                //hasNormSampler
                if (hasMapBumpNormSampler) {
                    // The direction uniform is declared in the vertex shader and turned by TBN
                    // into vtangentLightN, which the fragment shader receives.
                    vertexShader = vertexShader
                        .replace("//defineVaryingTangentLight$lightKey", """
            varying vec3 vtangentLightII;
            """.replace("II", lightKey))
                        .replace("//applyVaryingTangentLight$lightKey", applyVaryingTangentLightII.replace("II", lightKey))
                        .replace("//defineLightDir$lightKey", uniformLightDirectionII.replace("II", lightKey))
                    // Diffuse and specular use the same formulas as the model-space branch, but
                    // with the interpolated tangent-space light vector and the normal-map norm.
                    fragmentShader = fragmentShader
                        .replace("//defineVaryingTangentLight$lightKey", """
            varying vec3 vtangentLightII;
            """.replace("II", lightKey))
                        .replace("//applyVTangentLight$lightKey", applyVTangentLightII.replace("II", lightKey))
                        .replace("//defineLightColor$lightKey", uniformLightColorII.replace("II", lightKey))
                        .replace("//defineShadowIntensity$lightKey", uniformShadowIntensityII.replace("II", lightKey))
                        .replace("//applyReflectionDirTangent$lightKey", """
            vec3 reflectDirII = reflect(normalize(vtangentLightII), norm);
            """.replace("II", lightKey))
                        .replace("//applySpecularLight$lightKey", applySpecularComponentII.replace("II", lightKey))
                    // Colour and shadow intensity are fragment uniforms, while the direction goes
                    // to the vertex map because only the vertex stage declares it.
                    uniformsMapFrag[GLShaderUniformName.fromValue(
                        GLShaderUniformName.LIGHT_COLORII.value.replace(
                            "II", lightKey
                        )
                    )] = GLShaderUniformType.FLOAT_13
                    // with a normal map the light direction is used in the vertex shader
                    uniformsCom[GLShaderUniformName.fromValue(
                        GLShaderUniformName.LIGHT_DIRECTIONII.value.replace("II", lightKey)
                    )] = GLShaderUniformType.FLOAT_13
                    uniformsMapFrag[GLShaderUniformName.fromValue(
                        GLShaderUniformName.SHADOW_INTENSITYII.value.replace(
                            "II", lightKey
                        )
                    )] = GLShaderUniformType.FLOAT_11
                } else {
                    // In the model-space path, direction, colour and shadow are all fragment
                    // uniforms. Diffuse is min(1, max(dot(norm, -normalize(dir)), 1 - shadow))
                    // times colour, so shadow sets a floor: with shadow 0.6, a surface facing away
                    // (dot -0.3) still gets 0.4 of the colour.
                    fragmentShader = fragmentShader
                        .replace("//defineLightColor$lightKey", uniformLightColorII.replace("II", lightKey))
                        .replace("//defineLightDir$lightKey", uniformLightDirectionII.replace("II", lightKey))
                        .replace("//applyLight$lightKey", applyLightII.replace("II", lightKey))
                        .replace("//defineShadowIntensity$lightKey", uniformShadowIntensityII.replace("II", lightKey))
                        .replace("//applyReflectionDir$lightKey", specularReflectionCompontent.replace("II", lightKey))
                        .replace("//applySpecularLight$lightKey", applySpecularComponentII.replace("II", lightKey))
                    uniformsMapFrag[GLShaderUniformName.fromValue(
                        GLShaderUniformName.LIGHT_COLORII.value.replace(
                            "II",
                            lightKey
                        )
                    )] = GLShaderUniformType.FLOAT_13
                    uniformsMapFrag[GLShaderUniformName.fromValue(
                        GLShaderUniformName.LIGHT_DIRECTIONII.value.replace(
                            "II", lightKey
                        )
                    )] = GLShaderUniformType.FLOAT_13
                    uniformsMapFrag[GLShaderUniformName.fromValue(
                        GLShaderUniformName.SHADOW_INTENSITYII.value.replace(
                            "II",
                            lightKey
                        )
                    )] = GLShaderUniformType.FLOAT_11
                }
            }
        }

        // Unlike the fallback, this result has an empty name; the vertex part carries the
        // attribute map and vertex uniforms, and the fragment part carries only fragment uniforms.
        return GLShaderData(
            "",
            strideBytes,
            GLSubshaderData(
                "v",
                vertexShader,
                attrsShader,
                uniformsCom
            ),

            GLSubshaderData(
                "f",
                fragmentShader,
                mutableMapOf(),
                uniformsMapFrag
            )
        )
    }
}
