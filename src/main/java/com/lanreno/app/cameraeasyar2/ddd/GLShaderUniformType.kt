/*
 * Numeric codes for uniform kinds: sampler slots and scalar or vector value types.
 */
package com.lanreno.app.cameraeasyar2.ddd

enum class GLShaderUniformType(val value: Int) {
    /**
     * Sampler codes equal their slot index, 0 through 10.
     */
    SAMPLER_2D_A0(0),
    SAMPLER_2D_A1(1),
    SAMPLER_2D_A2(2),
    SAMPLER_2D_A3(3),
    SAMPLER_2D_A4(4),
    SAMPLER_2D_A5(5),
    SAMPLER_2D_A6(6),
    SAMPLER_2D_A7(7),
    SAMPLER_2D_A8(8),
    SAMPLER_2D_A9(9),
    SAMPLER_2D_A10(10),
    /**
     * Codes jump from 10 to 33, so 11 to 32 map to nothing.
     */
    FLOAT_11(33),
    FLOAT_12(34),
    FLOAT_13(35),
    FLOAT_14(36),
    FLOAT_22(37),
    FLOAT_33(38),
    FLOAT_44(39),
    INT_11(40),
    INT_12(41),
    INT_13(42),
    INT_14(43),
    UINT_11(44),
    UINT_12(45),
    UINT_13(46),
    UINT_14(47),
    BOOL_11(48),
    BOOL_12(49),
    BOOL_13(50),
    BOOL_14(51),
    DOUBLE_11(52);

    companion object {
        /**
         * Linear search by code, e.g. 37 gives FLOAT_22; unlisted codes throw
         * NoSuchElementException.
         */
        fun fromValue(value: Int): GLShaderUniformType = GLShaderUniformType.values().first { it.value == value }
    }
}
