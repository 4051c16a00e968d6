/*
 * Wraps a set of OBJ mesh-buffer routines reached through abc3d.i and provides small float-array
 * math for 2/4/5/8-element vectors, 4x4 matrices, quaternions and 2D triangle tests. Matrices are
 * 16-element arrays that the multiply routines read row by row, with translation in elements 3, 7
 * and 11. m44_viewport transposes its inputs into that layout before it composes them.
 * m41_viewport and m44_layout are built from the primitives and time themselves with TIME_START
 * and TIME_END. Most helpers check for null and return a numeric code, with 0 meaning success, and
 * write into caller-supplied arrays.
 */
package com.lanreno.app.cameraeasyar2.ddd

import android.util.Log
import com.sun.jna.Pointer
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class ABC_3D {
    /**
 * \brief Convert from vertex attribute config to a stride
 */
    fun abc3d_attrib_config_to_stride(offset: abc3d.abc3d_attributes_config.ByValue?):Int {
        // Forwards to abc3d.i with the same argument and returns its value unchanged, as do the
        // other abc3d_ wrappers below.
        return abc3d.i.abc3d_attrib_config_to_stride(offset);
    }

    fun abc3d_bounds(result: abc3d.abc3d_obj_buffers_data_t.ByReference?, offset:Int):Float {
        return abc3d.i.abc3d_bounds(result, offset);
    }

    fun abc3d_calculate_bounds(attrib: abc3d.tinyobj_attrib_t.ByReference?) {
        abc3d.i.abc3d_calculate_bounds(attrib);
    }

    /**
 * \brief Build an output vertex buffer from an obj file input. a general purpose raw dump.
 */
    fun abc3d_construct_output_vertex_buffer(result: abc3d.abc3d_obj_buffers_data_t.ByReference?, offsets: abc3d.abc3d_attributes_config.ByReference?):Int {
        return abc3d.i.abc3d_construct_output_vertex_buffer(result, offsets);
    }

    /**
 * \brief This call frees the obj buffers held by result
 */
    fun abc3d_free_obj_buffers(result: abc3d.abc3d_obj_buffers_data_t.ByReference?):Int {
        return abc3d.i.abc3d_free_obj_buffers(result);
    }

    fun abc3d_get_default_attribute_config():abc3d.abc3d_attributes_config.ByValue {
        // Returns the struct by value, so the caller gets its own config to adjust before passing
        // it on by reference.
        val config = abc3d.i.abc3d_get_default_attribute_config();
        return config
    }

    fun abc3d_get_size_of_size_t():Int {
        return abc3d.i.size_of_size_t()
    }

    /**
 * \brief Utility for building indices
 */
    fun abc3d_nonnull_index(result: abc3d.abc3d_obj_buffers_data_t.ByReference?):Int {
        return abc3d.i.abc3d_nonnull_index(result)
    }

    /**
 * \brief Convert an OBJ file into an obj_buffers struct with a packed vertex buffer
 *
 * \param filename is the filename to parse data from
 * \param result is the obj_buffers struct to fill
 */
    fun abc3d_parse_obj_file(filename: String?, result: abc3d.abc3d_obj_buffers_data_t.ByReference?):Int {
        return abc3d.i.abc3d_parse_obj_file(filename, result);
    }

    /**
 * \brief Print the contents of a vertex buffer.
 *
 *        Debugging tool for vertex buffer data.
 */
    fun abc3d_print_buffer_as_posuv(buffer: Pointer?, start: Int, length: Int) {
        abc3d.i.abc3d_print_buffer_as_posuv(buffer, start, length);
    }

    /**
 * \brief For translating an offset into a vertex buffer, to a floating point value.
 * \param result is the obj_buffers data strucutre
 * \param offset is the integer offset value in the result for pulling a float value out
 */
    fun abc3d_vbuffer(result: abc3d.abc3d_obj_buffers_data_t.ByReference?, offset:Int):Float {
        return abc3d.i.abc3d_vbuffer(result, offset)
    }

    /**
     * The size comes back as the abc3d.size_t wrapper type, not as a Kotlin Int.
     */
    fun abc3d_vertex_buffer_size(result: abc3d.abc3d_obj_buffers_data_t.ByReference?):abc3d.size_t {
        val size = abc3d.i.abc3d_vertex_buffer_size(result)
        return size;
    }

    /**
     * Zeroes both elements of the given array in place, or of a new 2-element array when null is
     * passed, and returns that array.
     */
    fun m21_identity(_m: FloatArray?): FloatArray            // 21 LEN, SET THE 0 VECTOR
    {
        var m = _m;
        if (m == null)
        { m = FloatArray(2); }

        if (m != _m)
        { m[0] = 0.0f; m[1] = 0.0f; }
        else
        { m[0] = 0.0f; m[1] = 0.0f;
        }

        return m;
    }

    //----- m41
    fun m41_identity(_m: FloatArray?): FloatArray            // 41 LEN, SET THE 0001 VECTOR
    {
        var m = _m;
        if (m == null)
        { m = FloatArray(4); }

        // A new FloatArray starts at all zeros, so only w needs setting. A reused array is cleared
        // first, so both branches end as [0,0,0,1].
        if (m != _m)
        { m[3] = 1.0f; }
        else
        { m[0] = 0.0f; m[1] = 0.0f; m[2] = 0.0f; m[3] = 1.0f; }

        return m;
    }

    /**
     * Projects one homogeneous point through projection, camera and model matrices. Returns 1 to 5
     * for the first null argument, otherwise the elapsed time in microseconds from TIME_END.
     */
    fun m41_viewport(_m41: FloatArray?,                // m41 to transform
                         _pr44: FloatArray?, // m44 projection matrix
                         _cm44: FloatArray?,   // m44 camera matrix
                         _md44: FloatArray?,   // m44 model matrix
                         _result: FloatArray?): Int            // m41 store result
    {
        if (_m41 == null)
        { return 1; }
        if (_pr44 == null)
        { return 2; }
        if (_cm44 == null)
        { return 3; }
        if (_md44 == null)
        { return 4; }
        if (_result == null)
        { return 5; }

        // The timing covers only the matrix work below.
        val tstart:Int = TIME_START();

        val m41: FloatArray = FloatArray(4);
        val viewport: FloatArray = FloatArray(16);       // 44 viewport for transform

        // 1) Build viewport out of pr44 * cm44 * md44, so that 41[x,y,z,1] is transformed
        // 2) Pull transformed coordinates out, return
        m44_viewport(_pr44, _cm44, _md44, viewport);
        // m44_viewport leaves the composed matrix in row layout, and m44_m41 multiplies its rows
        // by the point and divides by w before the four values are copied out.
        m44_m41(viewport, _m41, m41);
        memcpy(_result, m41, 4);

        val tdiff:Int = TIME_END(tstart);
        return tdiff;
    }

    //----- m44
    fun m44_copy(_from: FloatArray?, _to: FloatArray?)                 // copy information from src 44 array into dest 44 array
    {
        if (_from == null)
        { return; }
        if (_to == null)
        { return; }

        memcpy(_to, _from, 16);
    }

    /**
     * Writes the 4x4 identity into the given array, or into a new 16-element array when null is
     * passed. A new array is already zeroed, so only the diagonal is set. A reused array has all
     * 16 cells written.
     */
    fun m44_identity(_m: FloatArray?): FloatArray             // SET IDENTITY
    {
        var m = _m;
        if (m == null)
        { m = FloatArray(16); }

        // Update in place for performance, if I'm not trying to allocate
        // Otherwise create a copy in memory which I can hand back
        if (m != _m)
        {  m[0] = 1.0f; m[5] = 1.0f; m[10] = 1.0f; m[15] = 1.0f;  }
        else
        {
            m[0] = 1.0f; m[1] = 0.0f; m[2] = 0.0f; m[3] = 0.0f;
            m[4] = 0.0f; m[5] = 1.0f; m[6] = 0.0f; m[7] = 0.0f;
            m[8] = 0.0f; m[9] = 0.0f; m[10] = 1.0f; m[11] = 0.0f;
            m[12] = 0.0f; m[13] = 0.0f; m[14] = 0.0f; m[15] = 1.0f;
        }

        return m;
    }

    /**
     * Inverts via the adjugate: each am entry is a signed 3x3 cofactor, and the result is am
     * divided by the determinant. Example: diag(2,2,2,1) has det 8 and becomes
     * diag(0.5,0.5,0.5,1). output is untouched when false is returned.
     */
    fun     m44_invert(m: FloatArray,                // matrix to invert
                           output: FloatArray): Boolean     // false if the matrix is singular
    {
        val am: FloatArray = FloatArray(16);
        val det: Float;

        am[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] *  m[15] +
        m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
        am[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] *  m[15] -
        m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
        am[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] *  m[15] +
        m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
        am[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] *  m[14] -
        m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];

        am[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] *  m[15] -
        m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
        am[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] *  m[15] +
        m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
        am[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] *  m[15] -
        m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
        am[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] *  m[14] +
        m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];

        am[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] *  m[15] +
        m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
        am[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] *  m[15] -
        m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
        am[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] *  m[15] +
        m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
        am[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] *  m[14] -
        m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];

        am[3] = -m[1] * m[6] *  m[11] + m[1] * m[7] * m[10] + m[5] * m[2] *  m[11] -
        m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] *  m[6];
        am[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] *  m[11] +
        m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] *  m[6];
        am[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] *  m[11] -
        m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] *  m[5];
        am[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] *  m[10] +
        m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] *  m[5];

        // Expands the determinant along the first row using the cofactors already in am[0], am[4],
        // am[8] and am[12].
        det = m[0] * am[0] + m[1] * am[4] + m[2] * am[8] + m[3] * am[12];
        if (det == 0f)
        { return false; }

        // Only an exact zero counts as singular, so near-singular matrices still divide and can
        // give very large values.
        val invDet = 1.0f / det;
        for (i in 0..15)
        { output[i] = am[i] * invDet; }
        return true;
    }

    /**
     * Builds a 2D placement matrix from m51 (offsets in 0 and 1, scales in 2 and 3, angle in
     * degrees in 4) and pr21 (two multipliers). Returns 1 to 3 for a null argument, otherwise the
     * elapsed microseconds.
     */
    fun m44_layout(_m51: FloatArray?,               // transform information
                       _pr21: FloatArray?,               // projection vector
                       _result: FloatArray?): Int                    // m44 store matrix
    {
        if (_m51 == null)
        { return 1; }
        if (_pr21 == null)
        { return 2; }
        if (_result == null)
        { return 3; }
        val tstart:Int = TIME_START();

        val layout: FloatArray = FloatArray(16);

        m44_identity(layout);

        // Compute x,y offests are the offset - half projected size
        val m51:FloatArray = _m51;
        val pr21:FloatArray = _pr21;

        // Example: m51[0]=0.1, m51[2]=0.5, pr21[0]=100 gives (0.5 - 0.25 - 0.1) * 100 = 15 in
        // layout[3]. With offset 0 and scale 1 it is 0.
        layout[3] = (0.5f - m51[2] * 0.5f - m51[0]) * pr21[0];
        layout[7] = (0.5f - m51[3] * 0.5f - m51[1]) * pr21[1];

        // Orient the layout by the angle
        var o_radians:Float = ANGLE_TO_RAD((m51[4]));
        // sin and cos of a Float return Float here, so toFloat changes nothing. The four cells
        // form a 2D rotation in the upper-left block.
        var sr:Float = sin(o_radians).toFloat();
        var cr:Float = cos(o_radians).toFloat();
        layout[0] = cr;
        layout[1] = -sr;
        layout[4] = sr;
        layout[5] = cr;

        // Scale by the width
        layout[0] *= (m51[2]);
        layout[1] *= (m51[3]);

        layout[4] *= (m51[2]);
        layout[5] *= (m51[3]);

        // Transpose and output
        m44_transpose(layout);

        // The transpose just above moves the translation from cells 3 and 7 into 12 and 13 before
        // the copy to _result.
        memcpy(_result, layout, 16);

        val tdiff:Int = TIME_END(tstart);
        return tdiff;
    }

    //------------------------
    // MATRIX OPERATIONS
    //------------------------
    fun m44_m41(_m1: FloatArray?,               // m1 * m2 = result
                    _m2: FloatArray?,
                    _result: FloatArray?): Int                    // m41 store result
    {
        if (_m1 == null)
        { return 1; }
        if (_m2 == null)
        { return 2; }
        if (_result == null)
        { return 3; }

        val result: FloatArray = FloatArray(16);

        // Treats _m1 as rows and _m2 as a column [x,y,z,w]: each output is one row dotted with the
        // point. Only _m2[0..3] are read.
        result[0] = _m1[0] * _m2[0] + _m1[1] * _m2[1] + _m1[2] * _m2[2] + _m1[3] * _m2[3];
        result[1] = _m1[4] * _m2[0] + _m1[5] * _m2[1] + _m1[6] * _m2[2] + _m1[7] * _m2[3];
        result[2] = _m1[8] * _m2[0] + _m1[9] * _m2[1] + _m1[10] * _m2[2] + _m1[11] * _m2[3];
        result[3] = _m1[12] * _m2[0] + _m1[13] * _m2[1] + _m1[14] * _m2[2] + _m1[15] * _m2[3];

        // Normalize by the w component
        result[0] = result[0] / result[3];
        result[1] = result[1] / result[3];
        result[2] = result[2] / result[3];
        // After x, y and z are divided by the computed w, w is set to 1. A w of 0 gives Infinity
        // or NaN under float division, since it is not checked.
        result[3] = 1.0f;

        memcpy(_result, result, 4);

        return 0;
    }

    /**
     * Row-major product where c[r*4+col] is row r of m1 dotted with column col of m2. Returns 1 to
     * 3 for a null argument, else 0.
     */
    fun m44_m44(_m1: FloatArray?,               // m1 * m2 = result
                    _m2: FloatArray?,
                    _result: FloatArray?): Int                    // m44 store matrix
    {
        if (_m1 == null)
        { return 1; }
        if (_m2 == null)
        { return 2; }
        if (_result == null)
        { return 3; }

        val a = _m1;
        val b = _m2;
        // The product goes into a temporary, so _result may be the same array as _m1 or _m2.
        // m44_rotate, m44_scale, m44_translate and m44_viewport rely on that.
        val c = FloatArray(16);

        c[0] = a[0] * b[0] + a[1] * b[4] + a[2] * b[8] + a[3] * b[12];
        c[1] = a[0] * b[1] + a[1] * b[5] + a[2] * b[9] + a[3] * b[13];
        c[2] = a[0] * b[2] + a[1] * b[6] + a[2] * b[10] + a[3] * b[14];
        c[3] = a[0] * b[3] + a[1] * b[7] + a[2] * b[11] + a[3] * b[15];

        c[4] = a[4] * b[0] + a[5] * b[4] + a[6] * b[8] + a[7] * b[12];
        c[5] = a[4] * b[1] + a[5] * b[5] + a[6] * b[9] + a[7] * b[13];
        c[6] = a[4] * b[2] + a[5] * b[6] + a[6] * b[10] + a[7] * b[14];
        c[7] = a[4] * b[3] + a[5] * b[7] + a[6] * b[11] + a[7] * b[15];

        c[8] = a[8] * b[0] + a[9] * b[4] + a[10] * b[8] + a[11] * b[12];
        c[9] = a[8] * b[1] + a[9] * b[5] + a[10] * b[9] + a[11] * b[13];
        c[10] = a[8] * b[2] + a[9] * b[6] + a[10] * b[10] + a[11] * b[14];
        c[11] = a[8] * b[3] + a[9] * b[7] + a[10] * b[11] + a[11] * b[15];

        c[12] = a[12] * b[0] + a[13] * b[4] + a[14] * b[8] + a[15] * b[12];
        c[13] = a[12] * b[1] + a[13] * b[5] + a[14] * b[9] + a[15] * b[13];
        c[14] = a[12] * b[2] + a[13] * b[6] + a[14] * b[10] + a[15] * b[14];
        c[15] = a[12] * b[3] + a[13] * b[7] + a[14] * b[11] + a[15] * b[15];

        memcpy(_result, c, 16);

        return 0;
    }

    /**
     * Formats four rows with a forced sign and two decimals, for example 1 becomes +1.00.
     */
    fun m44_print(_m: FloatArray?)          // LOG A M44 MATRIX
    {
        if (_m == null)
        { return; }

        var sb = StringBuilder();
        sb.append("---------------------------------\n");
        sb.append("| "+String.format("%+2.2f", _m[0])+" | "+String.format("%+2.2f", _m[1])+" | "+String.format("%+2.2f", _m[2])+" | "+String.format("%+2.2f", _m[3])+" |\n");
        sb.append("| "+String.format("%+2.2f", _m[4])+" | "+String.format("%+2.2f", _m[5])+" | "+String.format("%+2.2f", _m[6])+" | "+String.format("%+2.2f", _m[7])+" |\n");
        sb.append("| "+String.format("%+2.2f", _m[8])+" | "+String.format("%+2.2f", _m[9])+" | "+String.format("%+2.2f", _m[10])+" | "+String.format("%+2.2f", _m[11])+" |\n");
        sb.append("| "+String.format("%+2.2f", _m[12])+" | "+String.format("%+2.2f", _m[13])+" | "+String.format("%+2.2f", _m[14])+" | "+String.format("%+2.2f", _m[15])+" |\n");
        sb.append("---------------------------------\n");

        // The string is built every time, but it is written to the log at warning level only while
        // VERBOSE is true.
        if (VERBOSE)
        { Log.w(TAG, sb.toString()) }
    }

    /**
     * Pre-multiplies _m by a rotation about (rx,ry,rz). The axis need not be unit length because
     * the quaternion is normalized before use. Returns 4 for null, else 0.
     */
    fun m44_rotate(_m: FloatArray?,                       // M ROTATED
                       rx: Float, ry: Float, rz: Float,    // ROTATION AXIS
                       angle_rad: Float): Int                        // ROTATION ANGLE IN RADIANS
    {
        if (_m == null)
        { return 4; }  // NULL POINTER

        val rm = m44_identity(null);


        // convert angles to quaternian components, x,y,z concerned with axis of rotation
        val s = FloatArray(4);
        // Each axis component is scaled by sin of half the angle, and w is cos of half the angle.
        s[0] = rx * sin(angle_rad / 2);                // x
        s[1] = ry * sin(angle_rad / 2);                // y
        s[2] = rz * sin(angle_rad / 2);                // z
        s[3] = cos(angle_rad / 2);                   // w
        // The length that q4_norm returns is ignored. A zero axis with a nonzero angle still
        // normalizes to a pure-w quaternion, which gives the identity.
        q4_norm(s);

        // build the matrix
        val x = s[0];
        val y = s[1];
        val z = s[2];
        val w = s[3];

        val xx = x * x;
        val xy = x * y;
        val xz = x * z;
        val xw = x * w;
        val yy = y * y;
        val yz = y * z;
        val yw = y * w;
        val zz = z * z;
        val zw = z * w;

        // Example: 90 degrees about z gives z = w ≈ 0.707, so rm[0]=0, rm[1]=-1, rm[4]=1, rm[5]=0,
        // which maps (1,0) to (0,1) in row layout.
        rm[0] = 1 - 2 * (yy + zz);
        rm[1] = 2 * (xy - zw);
        rm[2] = 2 * (xz + yw);
        rm[4] = 2 * (xy + zw);
        rm[5] = 1 - 2 * (xx + zz);
        rm[6] = 2 * (yz - xw);
        rm[8] = 2 * (xz - yw);
        rm[9] = 2 * (yz + xw);
        rm[10] = 1 - 2 * (xx + yy);

        // rm is on the left, so the rotation applies after any transform already in _m.
        m44_m44(rm, _m, _m);

        return 0;
    }

    /**
     * Pre-multiplies _m by diag(sx,sy,sz,1). Returns 2 for null, else 0.
     */
    fun m44_scale(_m: FloatArray?,
                  sx: Float, sy: Float, sz: Float): Int {
        if (_m == null)
        { return 2; }  // NULL POINTER

        val sm = m44_identity(null);

        sm[0] = sx;
        sm[5] = sy;
        sm[10] = sz;

        m44_m44(sm, _m, _m);

        return 0;
    }

    /**
     * Pre-multiplies _m by a translation placed in cells 3, 7 and 11, the row-layout position read
     * by m44_m41. Returns 3 for null, else 0.
     */
    fun m44_translate(_m: FloatArray?,
                      tx: Float, ty: Float, tz: Float): Int {
        if (_m == null)
        { return 3; }  // NULL POINTER

        val tm = m44_identity(null);

        tm[3] = tx;
        tm[7] = ty;
        tm[11] = tz;
        m44_m44(tm, _m, _m);

        return 0;
    }

    /**
     * Swaps the six pairs above the diagonal in place. The diagonal stays as it is. Returns 1 for
     * null, else 0.
     */
    fun m44_transpose(_m: FloatArray?): Int                // M TRANSPOSED
    {
        if (_m == null)
        { return 1; }   // NULL POINTER

        val t = _m;
        var swap: Float;

        swap = t[1]; t[1] = t[4]; t[4] = swap;
        swap = t[2]; t[2] = t[8]; t[8] = swap;
        swap = t[3]; t[3] = t[12]; t[12] = swap;

        swap = t[6]; t[6] = t[9]; t[9] = swap;
        swap = t[7]; t[7] = t[13]; t[13] = swap;
        swap = t[11]; t[11] = t[14]; t[14] = swap;

        return 0;
    }

    /**
     * Composes pr * cm * md into _result. Returns 1 to 4 for the first null argument, else 0.
     */
    fun m44_viewport(_pr44: FloatArray?,
                         _cm44: FloatArray?,
                         _md44: FloatArray?,
                         _result: FloatArray?): Int {
        if (_pr44 == null)
        { return 1; } // POINTER NULL
        if (_cm44 == null)
        { return 2; }
        if (_md44 == null)
        { return 3; }
        if (_result == null)
        { return 4; }

        val viewport: FloatArray = FloatArray(16);

        val pr: FloatArray = FloatArray(16);
        val cm: FloatArray = FloatArray(16);
        val md: FloatArray = FloatArray(16);

        // copy and transpose inputs
        m44_copy(_pr44, pr);
        // The inputs are copied before transposing, so the caller's matrices are left unchanged.
        // Each input is read in the transposed orientation.
        m44_transpose(pr);

        m44_copy(_cm44, cm);
        m44_transpose(cm);

        m44_copy(_md44, md);
        m44_transpose(md);

        // Perform natural layout multiply
        m44_m44(pr, cm, viewport);
        // The viewport is both the source and the destination here, which m44_m44's temporary
        // buffer allows.
        m44_m44(viewport, md, viewport);

        // put viewport results back into memory
        memcpy(_result, viewport, size = 16);

        return 0;
    }

    //----- m51
    fun m51_identity(_m: FloatArray?): FloatArray                // 51 LEN, SET THE 0 VECTOR + LOOKUP
    {
        var m = _m;
        if (m == null)
        { m = FloatArray(5); }

        // A new 5-element array is already zeroed, so only element 4 is set. A reused one is
        // cleared so that both end as [0,0,0,0,1].
        if (m != _m)
        { m!![4] = 1.0f;}
        else
        {
            // Clear the block
            m!![0] = 0.0f;
            m!![1] = 0.0f;
            m!![2] = 0.0f;
            m!![3] = 0.0f;
            m!![4] = 1.0f;
        }

        return m!!;
    }

    //----- m81
    fun m81_identity(_m: FloatArray?): FloatArray        // SET NULL 8X1
    {
        // Zeroes all eight elements of the given array, or allocates a zeroed one when null is
        // passed, and returns it.
        var m = _m;
        if (m == null)
        { m = FloatArray(8); }

        // Clear the block
        if (m == m)
        {
            m[0] = 0.0f;
            m[1] = 0.0f;
            m[2] = 0.0f;
            m[3] = 0.0f;
            m[4] = 0.0f;
            m[5] = 0.0f;
            m[6] = 0.0f;
            m[7] = 0.0f;
        }

        return m;
    }

    /**
     * Copies the first size elements with no bounds or null handling, so either array shorter than
     * size throws an index exception.
     */
    fun memcpy(to: FloatArray, from: FloatArray, size:Int) {
        for (i in 0 until size) {
            to[i] = from[i];
        }
    }

    //- Quaternian
    fun q4_magnitude(x: Float, y: Float, z: Float, w: Float): Float
    {
        // Returns the Euclidean length of the four components. For example, (1,2,2,0) gives 3.
        var mag: Float = x * x + y * y + z * z + w * w;
        mag = sqrt(mag);
        return mag;
    }

    /**
     * Divides the four components in place by their length and returns the length from before
     * normalizing. Returns 0 for null. An all-zero input divides 0 by 0 and leaves NaN.
     */
    fun q4_norm(_q4: FloatArray?): Float {
        if (_q4 == null)
        { return 0.0f; }

        val mag = sqrt(_q4[0] * _q4[0]
                + _q4[1] * _q4[1]
                + _q4[2] * _q4[2]
                + _q4[3] * _q4[3]);

        _q4[0] /= mag;
        _q4[1] /= mag;
        _q4[2] /= mag;
        _q4[3] /= mag;


        return mag;
    }

    fun size_of_abc3d_obj_buffers_data_t():abc3d.size_t {
        val size = abc3d.i.size_of_abc3d_obj_buffers_data_t()
        return size;
    }

    //------------------------
    // TRIANGLE OPERATIONS
    //------------------------
    fun triangle_contains_point(_m81: FloatArray?) :Int{                 // [x1,y1, x2,y2, x3,y3, px,py], 1 if inside
        // Returns 0 for null, otherwise 1 only if (px,py) lies inside or on the edge of the
        // triangle.
        if (_m81 == null)
        { return 0; }         // FAIL IF NULL

        // transposed input
        val dot11 = _m81[0];
        // The input is interleaved as x1,y1,x2,y2,x3,y3, so the dot1n values are the x coordinates
        // and the dot2n values are the y coordinates.
        val dot12 = _m81[2];
        val dot13 = _m81[4];
        val dot21 = _m81[1];
        val dot22 = _m81[3];
        val dot23 = _m81[5];
        val dotX = _m81[6];
        val dotY = _m81[7];

        var e0_x: Float;
        var e0_y: Float;         // V2 - V3
        var e1_x: Float;
        var e1_y: Float;         // V3 - V1
        var e3_x: Float;
        var e3_y: Float;         // DOT - V3
        var d0: Float;            // DOT PRODUCT e0, e3
        var d1: Float;            // DOT PRODUCT e1, e3
        var d2: Float;            // REMAINING BARYCENTRIC WEIGHT

        // v2-v3
        e0_y = dot22 - dot23;
        e0_x = dot13 - dot12;

        // v3-v1
        e1_y = dot23 - dot21;
        e1_x = dot11 - dot13;

        // dotdot sign direction
        var dd0: Float = (e0_y * e1_x) - (e0_x * e1_y);
        // dd0 is twice the signed area, and its sign depends on winding. Testing each weight
        // against [min(dd0,0), max(dd0,0)] accepts both windings. A degenerate triangle, where dd0
        // is 0, passes only points whose weights are all 0.
        var sign_min: Float = min(dd0, 0.0f);
        var sign_max: Float = max(dd0, 0.0f);

        // dot-v3
        e3_x = dotX - dot13;
        e3_y = dotY - dot23;
        d0 = e0_y * e3_x + e0_x * e3_y;
        if ((d0 < sign_min) or (d0 > sign_max))
        { return 0; }

        d1 = e1_y * e3_x + e1_x * e3_y;
        if ((d1 < sign_min) or (d1 > sign_max))
        { return 0; }

        // Example: triangle (0,0),(1,0),(0,1) and point (0.25,0.25) give dd0=1, d0=0.5, d1=0.25
        // and d2=0.25, all within [0,1], so the result is 1. Point (1,1) gives d0=-1 and returns
        // 0.
        d2 = dd0 - d0 - d1;
        if ((d2 < sign_min) or (d2 > sign_max))
        { return 0; }

        return 1;
    }

    //-----------------------------
    // TESTING FUNCTIONS & UTILS
    //-----------------------------
    companion object {
        /**
         * Shared instance so callers can use these helpers without constructing their own.
         */
        var I = ABC_3D()
        /**
         * Log tag used by m44_print.
         */
        var TAG = "ABC3D"
        /**
         * Gates logging in m44_print. It is a var, so it can be switched off at runtime.
         */
        var VERBOSE = true

        /**
         * Degrees-to-radians factor, pi divided by 180.
         */
        val M_PI_d180 = 0.017453292519943
        fun ANGLE_TO_RAD(x: Float): Float     // convert angle to radians
        {
            // Example: 90 degrees becomes about 1.5708 radians.
            return x * M_PI_d180.toFloat();
        }

        fun TIME_END(x: Int): Int            // returns the time difference between start and now
        {
            // Subtracts in Int arithmetic, so a single wraparound of the truncated microsecond
            // clock between start and end still gives the right difference for intervals under
            // about 35 minutes.
            return (System.nanoTime()/1000).toInt() - x;
        }

        fun TIME_START(): Int            // call this @ execution timer start, reuturns current time stmp
        {
            // Converts nanoseconds to microseconds and then truncates the Long to Int. Only the
            // difference taken by TIME_END is meaningful.
            return (System.nanoTime()/1000).toInt();
        }
    }
}
