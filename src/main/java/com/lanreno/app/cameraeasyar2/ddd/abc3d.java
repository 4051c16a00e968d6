/*
 * Binds the native library abc3d through JNA and mirrors its C structs, so Java can call native
 * 4x4 and 4x1 matrix helpers, quaternion helpers, and OBJ parsing and vertex-buffer building. Each
 * Structure subclass lays out its fields in the order returned by getFieldOrder, which must follow
 * the C declaration exactly. The same abc3d_obj_buffers_data_t.ByReference is passed to the parse,
 * vertex-buffer, query and free functions, so that struct is the state the calls share. The log
 * class reads a log file at a fixed path, dumps it to logcat and deletes it.
 */
package com.lanreno.app.cameraeasyar2.ddd;

import android.util.Log;

import com.lanreno.app.cameraeasyar2.javautils.Utils;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public interface abc3d extends Library {

    /**
     * The library is loaded when the interface is initialised, that is when i is first touched; i
     * is the only proxy here. A missing library surfaces as an error at that first access, not at
     * import.
     */
    abc3d i = Native.loadLibrary("abc3d", abc3d.class);

    /**
     * These report sizes as the native build sees them, so they can be compared with
     * Structure.size() on the Java mirrors to catch a layout mismatch.
     */
    int sizeof_material_face();

    int sizeof_material();

    int size_of_size_t();

    /**
     * Matrix arguments are raw memory that the caller allocates and owns; an m44 is 16 floats,
     * which is 64 bytes, as Test.test1 allocates.
     */
    Pointer m44_identity(Pointer m);

    Pointer m41_identity(Pointer m);

    Pointer m21_identity(Pointer m);

    Pointer m51_identity(Pointer m);

    Pointer m81_identity(Pointer m);

    int m44_invert(Pointer invres, Pointer m);

    int m44_translate(Pointer m, float x, float y, float z);

    int m41_viewport(Pointer m, Pointer w, Pointer h, Pointer n, Pointer f);

    int m44_viewport(Pointer r, Pointer w, Pointer h, Pointer to41);

    int m44_transpose(Pointer m);

    int m44_rotate(Pointer m, float radAngle, float rx, float ry, float rz);

    int m44_scale(Pointer m, float x, float y, float z);

    int m44_layout(Pointer m, Pointer layout, Pointer strides);

    void m44_copy(Pointer dst, Pointer src);

    int m44_m44(Pointer a, Pointer b, Pointer res);

    int m44_m41(Pointer a, Pointer b, Pointer res);

    void m44_print(Pointer m);

    int triangle_contains_point(Pointer tri);

    float q4_magnitude(float x, float y, float z, float w);

    float q4_norm(Pointer q);

    /**
     * size_t arguments go through the IntegerType subclass below, so they are passed at the
     * platform's native width rather than as a Java int or long.
     */
    void callocMaterialToResult(size_t size, abc3d_obj_buffers_data_t.ByReference data);

    tinyobj_material_t.ByReference callocMaterials(size_t size);

    size_t size_of_abc3d_obj_buffers_data_t();


    /**
     * JNA writes the ByReference struct to native memory before the call and reads it back
     * afterwards, so Java fields reflect what the parser filled in once this returns.
     */
    int abc3d_parse_obj_file(String file_name, abc3d_obj_buffers_data_t.ByReference results);

    int abc3d_free_obj_buffers(abc3d_obj_buffers_data_t.ByReference data);

    int abc3d_construct_output_vertex_buffer(abc3d_obj_buffers_data_t.ByReference attrib, abc3d_attributes_config.ByReference config);

    /**
     * The config is returned by value, so JNA copies the native struct into a fresh ByValue
     * instance.
     */
    abc3d_attributes_config.ByValue abc3d_get_default_attribute_config();

    int abc3d_attrib_config_to_stride(abc3d_attributes_config.ByValue config);

    int abc3d_nonnull_index(abc3d_obj_buffers_data_t.ByReference attrib);

    size_t abc3d_vertex_buffer_size(abc3d_obj_buffers_data_t.ByReference result);

    float abc3d_vbuffer(abc3d_obj_buffers_data_t.ByReference attrib_result, int normalized_index);

    float abc3d_bounds(abc3d_obj_buffers_data_t.ByReference attrib_result, int axis);

    void abc3d_calculate_bounds(tinyobj_attrib_t.ByReference result);

    void abc3d_print_buffer_as_posuv(Pointer buffer, int size, int vertices_per_poligon);

    // nested types

    class size_t extends IntegerType {

        /**
         * JNA needs this public no-arg constructor to build instances when it reads size_t return
         * values and struct fields.
         */
        public size_t() {
            this(0);
        }

        public size_t(long value) {
            super(Native.SIZE_T_SIZE, value);
        }
    }

    class abc3d_obj_buffers_data_t extends Structure {

        // ALIGN TO STRUCT!!!!!
        public abc3d_output_vertex_buffer_data_t.ByReference vertex_buffer_data;
        /**
         * Each Structure.ByReference field is a single native pointer; on read, JNA reads only the
         * first struct it points to, not a whole array.
         */
        public size_t vertex_buffer_data_length;
        public tinyobj_attrib_t.ByReference attrib;
        public tinyobj_shape_t.ByReference shapes;
        public tinyobj_material_t.ByReference materials;
        public size_t shapes_length;
        public size_t materials_length;

        @Override
        public List<String> getFieldOrder() {
            return Arrays.asList("vertex_buffer_data", "vertex_buffer_data_length", "attrib", "shapes", "materials",
                    "shapes_length", "materials_length");
        }

        /**
         * Parameters use this subclass so the struct is passed as a pointer the native side can
         * fill in.
         */
        public static class ByReference extends abc3d_obj_buffers_data_t implements Structure.ByReference {}
    }

    class log {
        public static String TAG = "CameraAR-abc3dclog";

        /**
         * Checking existence first means a missing file is not treated as a failure.
         */
        public static void deleteNativeLogFile() {
            String path = getNativeLogFilePath();
            if(new File(path).exists()) {
                new File(path).delete();
            }
        }

        /**
         * The text m labels the block, and the two end markers tell a dump with content apart from
         * one where no file existed.
         */
        public static void print(String m) {
            try {
                String path = getNativeLogFilePath();
                if (new File(path).exists()) {
                    String txt = Utils.getStringFromFile(path);
                    Log.w(TAG, "-----------NATIVE-START-(" + m + ")------" + "\n" + txt + "\n-----------NATIVE-END (ok)-------");
                } else {
                    Log.w(TAG, "-----------NATIVE-START-(" + m + ")------" + "\n" + "-----------NATIVE-END (no file)-------");
                }
            } catch (Exception ex) {
                // Read failures are only printed, never thrown, so callers of print are not
                // interrupted.
                ex.printStackTrace();
            }

            // The deletion sits outside the try, so it runs even when reading failed, and the next
            // print shows only text written after this one.
            deleteNativeLogFile();
        }

        public static void result(abc3d_obj_buffers_data_t result) {
            // This shows the Java-side copy, which holds the native value only after the struct
            // has been read back, for example after a ByReference call returns.
            Log.w("--result--", "vertex length: " + result.vertex_buffer_data_length);
        }

        public static String getNativeLogFilePath() {
            return "/data/user/0/com.example.app/files/example_log.txt";
        }
    }

    class Test {
        /**
         * Static, and allocated on the first call only, so later calls reuse and print the same
         * native memory.
         */
        public static Pointer p;

        public static void test1() {
            System.setProperty("jna.debug_load", "false");
            if (p == null) {
                // 4x4 float matrix filled with 0..15
                p = new Memory(64);
                for (int i = 0; i < 16; i++) {
                    // Floats are 4 bytes, so element i sits at byte offset i*4; element 15 lands
                    // at offset 60, the last slot of the 64 bytes.
                    p.setFloat(i * 4, i);
                }
            }
            abc3d.i.m44_print(p);
            // This prints element 0 after the native print; it stays 0.0 unless the native call
            // changed the memory.
            Log.w("JNA", " onbeffor: 0, after: " + p.getFloat(0));
        }
    }

    /**
     * There are 24 single-byte fields in groups of need, size and offset for each attribute, so
     * the struct needs no padding and is 24 bytes.
     */
    class abc3d_attributes_config extends Structure {

        public byte need_pos;
        public byte pos_size;
        public byte pos_offset;
        public byte need_uv;
        public byte uv_size;
        public byte uv_offset;
        public byte need_normals;
        public byte normals_size;
        public byte normals_offset;
        public byte need_color;
        public byte color_size;
        public byte color_offset;
        public byte need_tangent;
        public byte tangent_size;
        public byte tangent_offset;
        public byte need_depth;
        public byte depth_size;
        public byte depth_offset;
        public byte need_uv2;
        public byte uv2_size;
        public byte uv2_offset;
        public byte need_color2;
        public byte color2_size;
        public byte color2_offset;

        /**
         * The ByReference form is used where native code edits the config, and the ByValue form
         * where it is returned or passed as a copy.
         */
        public static class ByReference extends abc3d_attributes_config implements Structure.ByReference {}
        public static class ByValue extends abc3d_attributes_config implements Structure.ByValue {}

        @Override
        public List<String> getFieldOrder() {
            return Arrays.asList("need_pos", "pos_size", "pos_offset",
                                 "need_uv", "uv_size", "uv_offset",
                                 "need_normals", "normals_size", "normals_offset",
                                 "need_color", "color_size", "color_offset",
                                 "need_tangent", "tangent_size", "tangent_offset",
                                 "need_depth", "depth_size", "depth_offset",
                                 "need_uv2", "uv2_size", "uv2_offset",
                                 "need_color2", "color2_size", "color2_offset");
        }
    }

    class abc3d_output_vertex_buffer_data_t extends Structure {

        public byte vertices_per_poligon;
        public Pointer vertex_array;
        public size_t vertex_array_length;

        @Override
        public List<String> getFieldOrder() {
            // Layout follows this list, not the declaration order above, so vertices_per_poligon
            // comes after the pointer and the length in memory.
            return Arrays.asList("vertex_array", "vertex_array_length", "vertices_per_poligon");
        }

        public static class ByReference extends abc3d_output_vertex_buffer_data_t implements Structure.ByReference {}
    }

    /**
     * Five ints come first, then pointers; JNA inserts any padding the platform alignment needs
     * before the first pointer, matching what a C compiler would do.
     */
    class tinyobj_attrib_t extends Structure {

        public int num_vertices;
        public int num_normals;
        public int num_texcoords;
        public int num_faces;
        public int verts_per_poligon_length;

        public Pointer vertices;
        public Pointer normals;
        public Pointer texcoords;
        public tinyobj_vertex_index_t.ByReference faces;
        public Pointer verts_per_poligon;
        public Pointer material_ids;

        /**
         * A String field maps to a char pointer, and on read it becomes a Java string copied from
         * native memory.
         */
        public String dir_name;
        public Pointer bounds;

        public size_t material_faces_length;
        public material_face_slices_t.ByReference material_faces;
        public size_t predicted_size_of_triangulated_vb_in_verts;

        public float progress;
        public int progress_state;
        public int is_canceled;

        @Override
        public List<String> getFieldOrder() {
            return Arrays.asList("num_vertices", "num_normals", "num_texcoords", "num_faces", "verts_per_poligon_length",
                    "vertices", "normals", "texcoords", "faces", "verts_per_poligon",
                    "material_ids", "dir_name", "bounds", "material_faces_length", "material_faces",
                    "predicted_size_of_triangulated_vb_in_verts", "progress", "progress_state", "is_canceled");
        }

        public static class ByReference extends tinyobj_attrib_t implements Structure.ByReference {}
    }

    class material_face_slices_t extends Structure {

        public String material_name;

        public Pointer face_slices;
        public size_t face_slices_length;
        public size_t face_slices_capacity;

        public Pointer face_slices_vb;
        public size_t face_slices_vb_length;
        public size_t face_slices_vb_capacity;

        public Pointer vb;
        public size_t vb_length;

        /**
         * Wraps existing native memory at the given address and reads it at once, so the fields
         * are filled as soon as the object is built.
         */
        public material_face_slices_t(Pointer memory) {
            super(memory);
            read();
        }


        @Override
        public List<String> getFieldOrder() {
            return Arrays.asList("material_name", "face_slices", "face_slices_length", "face_slices_capacity", "face_slices_vb",
                    "face_slices_vb_length", "face_slices_vb_capacity", "vb", "vb_length");
        }

        public static class ByReference extends material_face_slices_t implements Structure.ByReference {
            public ByReference(Pointer p) {
                super(p);
            }
        }
    }

    class tinyobj_shape_t  extends Structure {

        public String name;
        public int face_offset;
        public int length;

        @Override
        public List<String> getFieldOrder() {
            return Arrays.asList("name", "face_offset", "length");
        }

        public static class ByReference extends tinyobj_shape_t implements Structure.ByReference {}
    }

    class tinyobj_vertex_index_t extends Structure {

        public int v_idx, vt_idx, vn_idx;

        @Override
        public List<String> getFieldOrder() {
            return Arrays.asList("v_idx", "vt_idx", "vn_idx");
        }

        public static class ByReference extends tinyobj_vertex_index_t implements Structure.ByReference {}
    }

    class tinyobj_material_t extends Structure {

        public String name;

        /**
         * Java arrays inside a Structure are laid out inline, so each of these float[3] fields
         * takes 12 bytes in place; their length must not change after construction.
         */
        public float[] ambient = new float[3];
        public float[] diffuse = new float[3];
        public float[] specular = new float[3];
        public float[] transmittance = new float[3];
        public float[] emission = new float[3];
        public float ns;
        public float ni;
        public float dissolve;

        public int illum;

        public int total_refls;
        public String ambient_texname;
        public String diffuse_texname;
        public String specular_texname;
        public String specular_highlight_texname;
        public String bump_texname;
        public String norm_texname;
        public String displacement_texname;
        public String alpha_texname;
        public Pointer refl_texname;

        /**
         * A plain Structure field, unlike a ByReference one, is embedded by value, so each set of
         * options sits inline inside the material.
         */
        public tinyobj_material_texture_options o_map_Ka;
        public tinyobj_material_texture_options o_map_Kd;
        public tinyobj_material_texture_options o_map_Ks;
        public tinyobj_material_texture_options o_map_Ns;
        public tinyobj_material_texture_options o_map_Bump;
        public tinyobj_material_texture_options o_map_bump;
        public tinyobj_material_texture_options o_map_d;
        public tinyobj_material_texture_options o_map_disp;
        /**
         * This is six option structs stored back to back inside the material, not an array of
         * pointers.
         */
        public tinyobj_material_texture_options[] o_refl = new tinyobj_material_texture_options[6];

        public tinyobj_material_t(Pointer memory) {
            super(memory);
            read();
        }

        @Override
        public List<String> getFieldOrder() {
            // refl_texname comes before total_refls here even though it is declared after it; this
            // list decides the native offsets.
            return Arrays.asList("name", "ambient", "diffuse", "specular", "transmittance", "emission", "ns", "ni", "dissolve", "illum",
                    "ambient_texname", "diffuse_texname", "specular_texname", "specular_highlight_texname", "bump_texname",
                    "norm_texname", "displacement_texname", "alpha_texname", "refl_texname", "total_refls", "o_map_Ka", "o_map_Kd",
                    "o_map_Ks", "o_map_Ns", "o_map_Bump", "o_map_bump", "o_map_d", "o_map_disp", "o_refl");
        }

        public static class ByReference extends tinyobj_material_t implements Structure.ByReference {
            public ByReference(Pointer p) {
                super(p);
            }
        }
    }

    class tinyobj_material_texture_options extends  Structure {

        public float[] s = new float[3];
        public float[] o = new float[3];
        public float[] t = new float[3];
        public float[] mm = new float[2];
        public int texres;
        public float bm;
        public float boost;
        public int refl_type;
        public int imfchan;
        public int clamp;
        public int cc;
        public int blendu;
        public int blendv;
        /**
         * The trailing byte is followed by padding up to the struct's 4-byte alignment, so the
         * size JNA computes includes the padding bytes.
         */
        public byte is_inited;

        @Override
        public List<String> getFieldOrder() {
            return Arrays.asList("s", "o", "t", "mm", "texres", "bm", "boost", "refl_type", "imfchan",
                    "clamp", "cc", "blendu", "blendv", "is_inited");
        }

        public static class ByReference extends tinyobj_material_texture_options implements Structure.ByReference {}
    }
}
