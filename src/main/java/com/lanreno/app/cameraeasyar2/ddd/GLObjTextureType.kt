/*
 * Maps each texture kind to its MTL statement keyword, such as map_Kd for diffuse.
 */
package com.lanreno.app.cameraeasyar2.ddd

enum class GLObjTextureType(val value: String) {
    /**
     * Ambient 环境反射贴图
     */
    AMBIENT("map_Ka"),

    /// 漫反射贴图
    DIFFUSE("map_Kd"),

    /// 高光贴图
    SPECULAR("map_Ks"),

    /// 高光通道贴图
    SPECULAR_HIGHLIGHT("map_Ns"),

    /// 凹凸贴图
    BUMP("bump"),

    /** 凹凸贴图 */
    MAP_NORM("map_Bump"),

    /** 置换贴图 */
    DISPLACEMENT("disp"),

    DECAL("decal"),

    /// Alpha 贴图
    ALPHA("map_d"),

    REFL("refl");

    companion object {
        /**
         * Returns the entry whose keyword equals value exactly; an unknown keyword makes first
         * throw NoSuchElementException.
         */
        fun fromValue(value: String): GLObjTextureType {
            return values().first { it.value == value }
        }
    }
}
