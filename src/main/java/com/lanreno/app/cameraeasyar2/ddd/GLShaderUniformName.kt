/*
 * Lists the uniform names a shader may declare, each tied to the exact string written in shader
 * source. Material entries follow Wavefront MTL keyword spellings, and lights come in groups.
 */
package com.lanreno.app.cameraeasyar2.ddd

enum class GLShaderUniformName(val value: String) {
    PROJ("proj"),
    TRANS("trans"),
    ALPHA("alpha"),
    /**
     * Names such as Kd, Ka, Ks, Tf, d, Ns, Ni and the map_ textures are case-sensitive, so "kd"
     * matches nothing.
     */
    COLOR_DIFUSE("Kd"),
    COLOR_AMBIENT("Ka"),
    COLOR_SPECULAR("Ks"),
    TRANSMISSION_FILTER("Tf"),
    DISSOLVE("d"),
    DISSOLVE_HALO("dh"),
    SPECULAR_HIGHLIGHTS("Ns"),
    CAMERA_POSITION("camPos"),
    CAMERA_VPOSITION("vertCamPos"),
    OPTICAL_DENSITY("Ni"),
    TEXTURE_DIFFUSE("map_Kd"),
    TEXTURE_AMBIENT("map_Ka"),
    TEXTURE_SPECULAR("map_Ks"),
    TEXTURE_SPECULAR_HIGHTLIGHT("map_Ns"),
    TEXTURE_BUMP("bump"),
    TEXTURE_NORM("map_Bump"),
    TEXTURE_DISPLACEMENT("disp"),
    TEXTURE_DECAL("decal"),
    TEXTURE_ALPHA("map_d"),
    TEXTURE_REFLECTION("refl"),
    /**
     * Each light property has an II entry plus numbered slots 0 to 4.
     */
    LIGHT_DIRECTIONII("light_directionII"),
    LIGHT_DIRECTION0("light_direction0"),
    LIGHT_DIRECTION1("light_direction1"),
    LIGHT_DIRECTION2("light_direction2"),
    LIGHT_DIRECTION3("light_direction3"),
    LIGHT_DIRECTION4("light_direction4"),
    LIGHT_POSITIONII("light_positionII"),
    LIGHT_POSITION0("light_position0"),
    LIGHT_POSITION1("light_position1"),
    LIGHT_POSITION2("light_position2"),
    LIGHT_POSITION3("light_position3"),
    LIGHT_POSITION4("light_position4"),
    AMBIENT_LIGHT_INTENSITY("Ia"),
    LIGHT_COLORII("light_colorII"),
    LIGHT_COLOR0("light_color0"),
    LIGHT_COLOR1("light_color1"),
    LIGHT_COLOR2("light_color2"),
    LIGHT_COLOR3("light_color3"),
    LIGHT_COLOR4("light_color4"),
    SHADOW_INTENSITYII("shadow_intensityII"),
    SHADOW_INTENSITY0("shadow_intensity0"),
    SHADOW_INTENSITY1("shadow_intensity1"),
    SHADOW_INTENSITY2("shadow_intensity2"),
    SHADOW_INTENSITY3("shadow_intensity3"),
    SHADOW_INTENSITY4("shadow_intensity4");

    companion object {
        /**
         * Scans all entries linearly; every string is distinct, so at most one matches, e.g.
         * "map_Kd" gives TEXTURE_DIFFUSE; an unknown string makes first throw
         * NoSuchElementException.
         */
        fun fromValue(value: String): GLShaderUniformName = GLShaderUniformName.values().first { it.value == value }
    }

}
