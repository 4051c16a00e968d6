/*
 * abc3d.c - stand-in replacement for the native "abc3d" OBJ/MTL parser that the app loads through
 * JNA (com.lanreno.app.cameraeasyar2.ddd.abc3d, Native.loadLibrary("abc3d") -> libabc3d.so).
 *
 * It does only what the app calls: the functions declared in abc3d.java, with the struct layouts
 * given by the getFieldOrder() lists there. Everything was worked out from the Java/Kotlin callers
 * (GLObjRenderer.kt, GLObjMaterialRenderer.kt, GLObjShaderSelector.kt, ABC_3D.kt); it is not the
 * original library. Plain portable C99 + POSIX clock_gettime, no intrinsics (x86_64 and arm64).
 *
 * Flow used by GLObjRenderer.parse():
 *   abc3d_parse_obj_file(file, result)           fills result->attrib (v/vt/vn, polygons, material
 *                                                 slices, bounds), result->shapes, result->materials
 *   callocMaterialToResult(n, result)            only when the OBJ had no usable MTL
 *   abc3d_construct_output_vertex_buffer(r, NULL) builds one triangulated, interleaved vertex array
 *   ... GLObjMaterialRenderer uploads slices of it ...
 *   abc3d_free_obj_buffers(result)               frees everything handed out above
 *
 * Units: counts of v/vt/vn/polygons are items; vertex_array_length and vb_length count floats;
 * face_slices / face_slices_vb hold (start, count) pairs of size_t and their *_length count size_t
 * elements (GLObjMaterialRenderer.uploadBuffer steps by 2 while i < face_slices_vb_length).
 */
#define _POSIX_C_SOURCE 200809L

#include <math.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define API __attribute__((visibility("default")))

/* ------------------------------------------------------------------------------------------------
 * Structs, in the field order of abc3d.java's getFieldOrder() lists (that order, not the Java
 * declaration order, is the native layout)
 * --------------------------------------------------------------------------------------------- */

typedef struct {
    float s[3], o[3], t[3], mm[2];  /* -s scale, -o origin, -t turbulence, -mm base gain */
    int texres;
    float bm, boost;
    int refl_type;                  /* refl -type: 0 none, 1 sphere, 2..7 cube_top..cube_right */
    int imfchan;                    /* channel letter as its char code ('m', 'l', 'r', ...) */
    int clamp, cc, blendu, blendv;  /* on/off flags */
    char is_inited;                 /* 1 once the matching map_* statement was read */
} tinyobj_material_texture_options;

typedef struct {
    char *name;
    float ambient[3], diffuse[3], specular[3], transmittance[3], emission[3];
    float ns, ni, dissolve;
    int illum;
    char *ambient_texname;            /* map_Ka */
    char *diffuse_texname;            /* map_Kd */
    char *specular_texname;           /* map_Ks */
    char *specular_highlight_texname; /* map_Ns */
    char *bump_texname;               /* bump           (GLObjTextureType.BUMP) */
    char *norm_texname;               /* map_Bump, norm (GLObjTextureType.MAP_NORM, normal map) */
    char *displacement_texname;       /* disp */
    char *alpha_texname;              /* map_d */
    char **refl_texname;              /* refl: array of total_refls names (at most 6) */
    int total_refls;
    tinyobj_material_texture_options o_map_Ka, o_map_Kd, o_map_Ks, o_map_Ns;
    tinyobj_material_texture_options o_map_Bump;  /* map_Bump / norm */
    tinyobj_material_texture_options o_map_bump;  /* bump */
    tinyobj_material_texture_options o_map_d, o_map_disp;
    tinyobj_material_texture_options o_refl[6];
} tinyobj_material_t;

typedef struct { int v_idx, vt_idx, vn_idx; } tinyobj_vertex_index_t;  /* 0-based, -1 = absent */

typedef struct { char *name; int face_offset; int length; } tinyobj_shape_t;  /* in polygons */

/* One per material name used by usemtl ("" for faces with no usemtl). */
typedef struct {
    char *material_name;
    size_t *face_slices;              /* (first polygon, polygon count) pairs */
    size_t face_slices_length, face_slices_capacity;
    size_t *face_slices_vb;           /* (first vertex, vertex count) pairs in vertex_array */
    size_t face_slices_vb_length, face_slices_vb_capacity;
    float *vb;                        /* view: this material's first vertex in vertex_array */
    size_t vb_length;                 /* floats in that view */
} material_face_slices_t;

typedef struct {
    int num_vertices, num_normals, num_texcoords;
    int num_faces;                    /* entries in faces (polygon corners) */
    int verts_per_poligon_length;     /* polygons */
    float *vertices;                  /* 3 per v */
    float *normals;                   /* 3 per vn */
    float *texcoords;                 /* 2 per vt */
    tinyobj_vertex_index_t *faces;
    int *verts_per_poligon;           /* corners of each polygon */
    int *material_ids;                /* index into result->materials per polygon, -1 if none */
    char *dir_name;                   /* folder of the OBJ, used to find the MTL */
    float *bounds;                    /* min x, y, z, max x, y, z */
    size_t material_faces_length;
    material_face_slices_t *material_faces;
    size_t predicted_size_of_triangulated_vb_in_verts;
    float progress;                   /* 0..1 within progress_state */
    int progress_state;               /* 1 read, 2 OBJ, 3 MTL, 4 slices, 5 bounds, 6 vertex buffer */
    int is_canceled;                  /* set by the Java progress observer */
} tinyobj_attrib_t;

typedef struct {
    float *vertex_array;
    size_t vertex_array_length;       /* floats */
    char vertices_per_poligon;        /* always 3: triangles */
} abc3d_output_vertex_buffer_data_t;

typedef struct {
    abc3d_output_vertex_buffer_data_t *vertex_buffer_data;
    size_t vertex_buffer_data_length; /* number of output buffers: 1 once built */
    tinyobj_attrib_t *attrib;
    tinyobj_shape_t *shapes;
    tinyobj_material_t *materials;
    size_t shapes_length;
    size_t materials_length;
} abc3d_obj_buffers_data_t;

/* need / size / offset (in floats) per attribute, 24 single bytes */
typedef struct {
    unsigned char need_pos, pos_size, pos_offset;
    unsigned char need_uv, uv_size, uv_offset;
    unsigned char need_normals, normals_size, normals_offset;
    unsigned char need_color, color_size, color_offset;
    unsigned char need_tangent, tangent_size, tangent_offset;
    unsigned char need_depth, depth_size, depth_offset;
    unsigned char need_uv2, uv2_size, uv2_offset;
    unsigned char need_color2, color2_size, color2_offset;
} abc3d_attributes_config;

/* ------------------------------------------------------------------------------------------------
 * Private bookkeeping. The attrib handed to Java is the first member of a bigger block; Java only
 * sees that prefix. Everything is owned here and freed by abc3d_free_obj_buffers. While parsing,
 * arrays live only here and are copied into the public fields at the end, because the Java progress
 * observer calls result.read() concurrently and must never follow a pointer that realloc may move.
 * --------------------------------------------------------------------------------------------- */

#define ABC3D_MAGIC 0xABC3D0B1u

typedef union pool_node { union pool_node *next; double align_; void *ptr_; } pool_node;

typedef struct {
    tinyobj_attrib_t pub;             /* must stay first */
    unsigned magic;
    pool_node *pool;                  /* every string (and refl array) handed out */
    float *v, *vt, *vn, *colors;      /* colors only when some "v x y z r g b" was seen */
    size_t nv, nvt, nvn, cap_v, cap_vt, cap_vn, cap_c;
    tinyobj_vertex_index_t *corners;
    size_t ncorners, cap_corners;
    int *vpp, *mids;                  /* per polygon: corner count, material slot then id */
    size_t npoly, cap_poly;
    material_face_slices_t *slots;
    size_t nslots, cap_slots;
    tinyobj_shape_t *shapes;
    size_t nshapes, cap_shapes;
    tinyobj_material_t *mats;
    size_t nmats, cap_mats;
    char **mtllibs;
    size_t nmtllibs, cap_mtllibs;
    float *bounds;
    abc3d_output_vertex_buffer_data_t *out;
} attrib_priv;

enum { OK = 0, ERR_ARGS = 1, ERR_OPEN = 2, ERR_MEMORY = 3, ERR_CANCELED = 4 };

static attrib_priv *priv_of(const abc3d_obj_buffers_data_t *r)
{
    attrib_priv *a = r ? (attrib_priv *)r->attrib : NULL;
    return (a && a->magic == ABC3D_MAGIC) ? a : NULL;
}

/* ------------------------------------------------------------------------------------------------
 * Log: appended to the file abc3d.log.print() reads (its hard-coded path), or to $ABC3D_LOG.
 * If the file can't be opened the line is dropped.
 * --------------------------------------------------------------------------------------------- */

static void abc3d_log(const char *fmt, ...)
{
    const char *path = getenv("ABC3D_LOG");
    FILE *f = fopen(path ? path : "/data/user/0/com.example.app/files/example_log.txt", "a");
    va_list ap;
    if (!f) return;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

/* ------------------------------------------------------------------------------------------------
 * Small helpers: growable arrays, the string pool, text scanning (locale-free number parsing)
 * --------------------------------------------------------------------------------------------- */

/* Returns p grown to hold need items (or NULL, leaving p alone, when out of memory). */
static void *grow(void *p, size_t *cap, size_t need, size_t item)
{
    size_t n = *cap ? *cap : 256;
    void *q;
    if (p && need <= *cap) return p;
    while (n < need) n *= 2;
    q = realloc(p, n * item);
    if (q) *cap = n;
    return q;
}

static void *pool_alloc(attrib_priv *a, size_t n)
{
    pool_node *b = calloc(1, sizeof *b + n);
    if (!b) return NULL;
    b->next = a->pool;
    a->pool = b;
    return b + 1;
}

static char *pool_strndup(attrib_priv *a, const char *s, size_t n)
{
    char *d = pool_alloc(a, n + 1);
    if (d) memcpy(d, s, n);
    return d;
}

static int is_space(char c) { return c == ' ' || c == '\t' || c == '\r' || c == '\v' || c == '\f'; }

static const char *skip_ws(const char *s)
{
    while (is_space(*s)) s++;
    return s;
}

/* Pooled copy of s with surrounding blanks removed. */
static char *pool_trimmed(attrib_priv *a, const char *s)
{
    size_t n;
    s = skip_ws(s);
    n = strlen(s);
    while (n > 0 && is_space(s[n - 1])) n--;
    return pool_strndup(a, s, n);
}

static int lower(int c) { return (c >= 'A' && c <= 'Z') ? c + 32 : c; }

static int same_word(const char *a, const char *b)   /* case-insensitive equality */
{
    while (*a && lower((unsigned char)*a) == lower((unsigned char)*b)) a++, b++;
    return *a == *b;
}

static int parse_int(const char **ps, int *out)
{
    const char *s = *ps;
    int neg = 0, digits = 0;
    long v = 0;
    if (*s == '+' || *s == '-') neg = (*s++ == '-');
    while (*s >= '0' && *s <= '9') {
        if (v < 1000000000L) v = v * 10 + (*s - '0');
        s++, digits++;
    }
    if (!digits) return 0;
    *out = (int)(neg ? -v : v);
    *ps = s;
    return 1;
}

/* strtof() follows the C locale the JVM may have changed, so numbers are parsed here. */
static int parse_float(const char **ps, float *out)
{
    const char *s = skip_ws(*ps);
    double mant = 0.0;
    int neg = 0, digits = 0, exp10 = 0;
    if (*s == '+' || *s == '-') neg = (*s++ == '-');
    for (; *s >= '0' && *s <= '9'; s++, digits++) mant = mant * 10.0 + (*s - '0');
    if (*s == '.')
        for (s++; *s >= '0' && *s <= '9'; s++, digits++, exp10--) mant = mant * 10.0 + (*s - '0');
    if (!digits) return 0;
    if (*s == 'e' || *s == 'E') {
        const char *e = s + 1;
        int ev;
        if (parse_int(&e, &ev)) exp10 += ev, s = e;
    }
    if (*s && !is_space(*s)) return 0;   /* "1.png" is a name, not a number */
    if (exp10) mant *= pow(10.0, exp10);
    *out = (float)(neg ? -mant : mant);
    *ps = s;
    return 1;
}

/* Up to max floats from s; returns how many were read. */
static int parse_floats(const char *s, float *v, int max)
{
    int n = 0;
    while (n < max && parse_float(&s, &v[n])) n++;
    return n;
}

/* Reads a whole file into a NUL-terminated buffer. */
static char *read_file(const char *path, size_t *size, tinyobj_attrib_t *progress)
{
    FILE *f = fopen(path, "rb");
    char *buf = NULL;
    long len;
    size_t got = 0, n;
    if (!f) return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        buf = malloc((size_t)len + 1);
        while (buf && got < (size_t)len && (n = fread(buf + got, 1, (size_t)len - got > (1u << 20) ?
                                                      (1u << 20) : (size_t)len - got, f)) > 0) {
            got += n;
            if (progress) progress->progress = (float)got / (float)len;
        }
        if (buf) buf[got] = '\0';
    }
    fclose(f);
    *size = got;
    return buf;
}

/* "dir/name" with backslashes turned into slashes; absolute names are kept as they are. */
static char *join_path(const char *dir, const char *name)
{
    size_t nd = strlen(dir), nn = strlen(name), i;
    char *p = malloc(nd + nn + 2);
    if (!p) return NULL;
    if (name[0] == '/' || name[0] == '\\') nd = 0;
    else memcpy(p, dir, nd), p[nd++] = '/';
    memcpy(p + nd, name, nn + 1);
    for (i = 0; p[i]; i++) if (p[i] == '\\') p[i] = '/';
    return p;
}

static int canceled(const tinyobj_attrib_t *t) { return *(const volatile int *)&t->is_canceled != 0; }

static void set_stage(tinyobj_attrib_t *t, int state, float progress)
{
    t->progress_state = state;
    t->progress = progress;
}

/* ------------------------------------------------------------------------------------------------
 * MTL
 * --------------------------------------------------------------------------------------------- */

static void texopt_defaults(tinyobj_material_texture_options *o, int imfchan)
{
    memset(o, 0, sizeof *o);
    o->s[0] = o->s[1] = o->s[2] = 1.0f;
    o->mm[1] = 1.0f;
    o->bm = 1.0f;
    o->imfchan = imfchan;
    o->blendu = o->blendv = 1;
}

static void material_defaults(tinyobj_material_t *m)
{
    int i;
    memset(m, 0, sizeof *m);
    m->dissolve = 1.0f;
    m->ni = 1.0f;
    texopt_defaults(&m->o_map_Ka, 'm');
    texopt_defaults(&m->o_map_Kd, 'm');
    texopt_defaults(&m->o_map_Ks, 'm');
    texopt_defaults(&m->o_map_Ns, 'm');
    texopt_defaults(&m->o_map_Bump, 'l');
    texopt_defaults(&m->o_map_bump, 'l');
    texopt_defaults(&m->o_map_d, 'm');
    texopt_defaults(&m->o_map_disp, 'l');
    for (i = 0; i < 6; i++) texopt_defaults(&m->o_refl[i], 'm');
}

static int on_off(const char **s)
{
    const char *p = skip_ws(*s);
    int on = (lower(p[0]) == 'o' && lower(p[1]) == 'n');
    while (*p && !is_space(*p)) p++;
    *s = p;
    return on;
}

/* "[-option args]... file name" of a map_* line: fills o, returns the pooled file name. */
static char *parse_texture(attrib_priv *a, const char *s, tinyobj_material_texture_options *o)
{
    static const char *types[] = { "sphere", "cube_top", "cube_bottom", "cube_front", "cube_back",
                                   "cube_left", "cube_right" };
    float *vec;
    int i;
    o->is_inited = 1;
    for (s = skip_ws(s); *s == '-'; s = skip_ws(s)) {
        const char *opt = s + 1;
        size_t n = 0;
        while (opt[n] && !is_space(opt[n])) n++;
        s = opt + n;
#define OPT(name) (n == sizeof(name) - 1 && strncmp(opt, name, n) == 0)
        if (OPT("blendu")) o->blendu = on_off(&s);
        else if (OPT("blendv")) o->blendv = on_off(&s);
        else if (OPT("clamp")) o->clamp = on_off(&s);
        else if (OPT("cc")) o->cc = on_off(&s);
        else if (OPT("boost")) parse_float(&s, &o->boost);
        else if (OPT("bm")) parse_float(&s, &o->bm);
        else if (OPT("texres")) { s = skip_ws(s); parse_int(&s, &o->texres); }
        else if (OPT("mm")) { parse_float(&s, &o->mm[0]); parse_float(&s, &o->mm[1]); }
        else if (OPT("s") || OPT("o") || OPT("t")) {
            vec = OPT("s") ? o->s : OPT("o") ? o->o : o->t;
            for (i = 0; i < 3 && parse_float(&s, &vec[i]); i++) {}
        } else if (OPT("imfchan")) {
            s = skip_ws(s);
            if (*s) o->imfchan = (unsigned char)*s++;
        } else if (OPT("type")) {
            const char *t = skip_ws(s);
            for (n = 0; t[n] && !is_space(t[n]); n++) {}
            for (i = 0; i < 7; i++)
                if (strlen(types[i]) == n && strncmp(t, types[i], n) == 0) o->refl_type = i + 1;
            s = t + n;
        } else {
            s = opt - 1;             /* unknown: the rest is taken as the file name */
            break;
        }
#undef OPT
    }
    return pool_trimmed(a, s);
}

static int load_mtl(attrib_priv *a, const char *path)
{
    size_t size;
    char *text = read_file(path, &size, NULL), *p, *end;
    tinyobj_material_t *m = NULL;
    int has_d = 0;
    if (!text) return ERR_OPEN;
    for (p = text, end = text + size; p < end;) {
        char *eol = memchr(p, '\n', (size_t)(end - p)), kw[32];
        const char *s;
        size_t n = 0;
        float v[3];
        int k;
        if (!eol) eol = end;
        *eol = '\0';
        s = skip_ws(p);
        p = eol + 1;
        while (s[n] && !is_space(s[n]) && n < sizeof kw - 1) kw[n] = s[n], n++;
        kw[n] = '\0';
        s += n;
        if (n == 0 || kw[0] == '#') continue;
        if (same_word(kw, "newmtl")) {
            tinyobj_material_t *q = grow(a->mats, &a->cap_mats, a->nmats + 1, sizeof *q);
            if (!q) { free(text); return ERR_MEMORY; }
            a->mats = q;
            m = &a->mats[a->nmats++];
            material_defaults(m);
            m->name = pool_trimmed(a, s);
            has_d = 0;
            continue;
        }
        if (!m) continue;            /* statements before the first newmtl */
        if ((k = parse_floats(s, v, 3)) == 1) v[1] = v[2] = v[0];   /* "Kd 0.5" is grey */
        if (same_word(kw, "Ka") && k) memcpy(m->ambient, v, sizeof v);
        else if (same_word(kw, "Kd") && k) memcpy(m->diffuse, v, sizeof v);
        else if (same_word(kw, "Ks") && k) memcpy(m->specular, v, sizeof v);
        else if ((same_word(kw, "Kt") || same_word(kw, "Tf")) && k) memcpy(m->transmittance, v, sizeof v);
        else if (same_word(kw, "Ke") && k) memcpy(m->emission, v, sizeof v);
        else if (same_word(kw, "Ns") && k) m->ns = v[0];
        else if (same_word(kw, "Ni") && k) m->ni = v[0];
        else if (same_word(kw, "d") && k) m->dissolve = v[0], has_d = 1;
        else if (same_word(kw, "Tr") && k) { if (!has_d) m->dissolve = 1.0f - v[0]; }
        else if (same_word(kw, "illum")) { s = skip_ws(s); parse_int(&s, &m->illum); }
        else if (same_word(kw, "map_Ka")) m->ambient_texname = parse_texture(a, s, &m->o_map_Ka);
        else if (same_word(kw, "map_Kd")) m->diffuse_texname = parse_texture(a, s, &m->o_map_Kd);
        else if (same_word(kw, "map_Ks")) m->specular_texname = parse_texture(a, s, &m->o_map_Ks);
        else if (same_word(kw, "map_Ns")) m->specular_highlight_texname = parse_texture(a, s, &m->o_map_Ns);
        else if (same_word(kw, "map_d")) m->alpha_texname = parse_texture(a, s, &m->o_map_d);
        else if (same_word(kw, "bump")) m->bump_texname = parse_texture(a, s, &m->o_map_bump);
        else if (same_word(kw, "map_Bump") || same_word(kw, "norm"))
            m->norm_texname = parse_texture(a, s, &m->o_map_Bump);
        else if (same_word(kw, "disp") || same_word(kw, "map_disp"))
            m->displacement_texname = parse_texture(a, s, &m->o_map_disp);
        else if (same_word(kw, "refl") && m->total_refls < 6) {
            if (!m->refl_texname) m->refl_texname = pool_alloc(a, 6 * sizeof(char *));
            if (m->refl_texname)
                m->refl_texname[m->total_refls] = parse_texture(a, s, &m->o_refl[m->total_refls]),
                m->total_refls++;
        }
    }
    free(text);
    return OK;
}

/* mtllib may name several files; a name with blanks is tried whole first, as the Java side does
 * (renameMTLFileIfNeed), then word by word. */
static void load_mtllib(attrib_priv *a, const char *names)
{
    char *path, *word;
    const char *s = names, *e;
    int ok;
    if (!names || !(path = join_path(a->pub.dir_name, names))) return;
    ok = load_mtl(a, path) == OK;
    free(path);
    abc3d_log("abc3d: mtllib \"%s\" %s", names, ok ? "loaded" : "not found");
    if (ok || !strpbrk(names, " \t")) return;
    while (*(s = skip_ws(s))) {
        for (e = s; *e && !is_space(*e); e++) {}
        if (!(word = malloc((size_t)(e - s) + 1))) return;
        memcpy(word, s, (size_t)(e - s));
        word[e - s] = '\0';
        if ((path = join_path(a->pub.dir_name, word)) != NULL) {
            abc3d_log("abc3d: mtllib part \"%s\" %s", word, load_mtl(a, path) == OK ? "loaded" : "not found");
            free(path);
        }
        free(word);
        s = e;
    }
}

/* ------------------------------------------------------------------------------------------------
 * OBJ
 * --------------------------------------------------------------------------------------------- */

/* OBJ index (1-based, or negative = relative to the count so far) to 0-based; -1 if absent. */
static int fix_index(int idx, size_t count)
{
    if (idx > 0) return idx - 1;
    if (idx < 0) return (int)count + idx;
    return -1;
}

static int slot_for(attrib_priv *a, const char *name)
{
    size_t i;
    material_face_slices_t *q;
    for (i = 0; i < a->nslots; i++)
        if (strcmp(a->slots[i].material_name, name) == 0) return (int)i;
    if (!(q = grow(a->slots, &a->cap_slots, a->nslots + 1, sizeof *q))) return -1;
    a->slots = q;
    memset(&q[a->nslots], 0, sizeof *q);
    q[a->nslots].material_name = (char *)name;
    return (int)a->nslots++;
}

/* Adds polygon number poly to a material slot: extends its last (start, count) run or opens one. */
static int slot_add(material_face_slices_t *m, size_t poly)
{
    size_t *q, n = m->face_slices_length;
    if (n >= 2 && m->face_slices[n - 2] + m->face_slices[n - 1] == poly) {
        m->face_slices[n - 1]++;
        return OK;
    }
    if (!(q = grow(m->face_slices, &m->face_slices_capacity, n + 2, sizeof *q))) return ERR_MEMORY;
    m->face_slices = q;
    q[n] = poly;
    q[n + 1] = 1;
    m->face_slices_length = n + 2;
    return OK;
}

typedef struct {
    const char *mtl_name;             /* last usemtl (pooled), NULL before any */
    int slot;                         /* its slot, -1 until a face needs it */
    const char *group_name;           /* last o/g (pooled) */
    int group_changed;
} obj_state;

static int add_face(attrib_priv *a, obj_state *st, const char *s)
{
    size_t first = a->ncorners, poly = a->npoly, cap;
    tinyobj_vertex_index_t *c;
    int *q;
    while (*(s = skip_ws(s))) {
        int vi, ti = 0, ni = 0;
        if (!parse_int(&s, &vi)) break;
        if (*s == '/') {
            s++;
            if (*s != '/') parse_int(&s, &ti);
            if (*s == '/') s++, parse_int(&s, &ni);
        }
        while (*s && !is_space(*s)) s++;
        if (!(c = grow(a->corners, &a->cap_corners, a->ncorners + 1, sizeof *c))) return ERR_MEMORY;
        a->corners = c;
        c[a->ncorners].v_idx = fix_index(vi, a->nv);
        c[a->ncorners].vt_idx = fix_index(ti, a->nvt);
        c[a->ncorners].vn_idx = fix_index(ni, a->nvn);
        a->ncorners++;
    }
    if (a->ncorners - first < 3) {   /* points and lines are not drawn */
        a->ncorners = first;
        return OK;
    }
    if (st->slot < 0 && (st->slot = slot_for(a, st->mtl_name ? st->mtl_name : "")) < 0) return ERR_MEMORY;
    cap = a->cap_poly;
    if (!(q = grow(a->vpp, &a->cap_poly, poly + 1, sizeof *q))) return ERR_MEMORY;
    a->vpp = q;
    if (!a->mids || cap != a->cap_poly) {
        if (!(q = realloc(a->mids, a->cap_poly * sizeof *q))) return ERR_MEMORY;
        a->mids = q;
    }
    a->vpp[poly] = (int)(a->ncorners - first);
    a->mids[poly] = st->slot;        /* turned into a material index after the MTL is read */
    a->npoly++;
    if (a->nshapes == 0 || st->group_changed) {
        tinyobj_shape_t *sh;
        if (a->nshapes > 0 && a->shapes[a->nshapes - 1].length == 0) sh = &a->shapes[a->nshapes - 1];
        else {
            if (!(sh = grow(a->shapes, &a->cap_shapes, a->nshapes + 1, sizeof *sh))) return ERR_MEMORY;
            a->shapes = sh;
            sh = &a->shapes[a->nshapes++];
        }
        sh->name = (char *)(st->group_name ? st->group_name : "");
        sh->face_offset = (int)poly;
        sh->length = 0;
        st->group_changed = 0;
    }
    a->shapes[a->nshapes - 1].length++;
    return slot_add(&a->slots[st->slot], poly);
}

static int add_floats(float **arr, size_t *cap, size_t *count, const float *v, int n)
{
    float *q = grow(*arr, cap, *count + 1, n * sizeof(float));
    if (!q) return ERR_MEMORY;
    *arr = q;
    memcpy(q + *count * n, v, n * sizeof(float));
    (*count)++;
    return OK;
}

static int parse_obj_text(attrib_priv *a, char *text, size_t size)
{
    char *p = text, *end = text + size;
    obj_state st = { NULL, -1, NULL, 0 };
    size_t lines = 0;
    int rc = OK;
    while (p < end && rc == OK) {
        char *eol = memchr(p, '\n', (size_t)(end - p));
        const char *s = skip_ws(p);
        float v[7] = { 0, 0, 0, 0, 0, 0, 0 };
        int n;
        if (!eol) eol = end;
        *eol = '\0';
        p = eol + 1;
        if ((++lines & 0x3fff) == 0) {
            a->pub.progress = (float)(p - text) / (float)size;
            if (canceled(&a->pub)) return ERR_CANCELED;
        }
        if (s[0] == 'v' && is_space(s[1])) {
            n = parse_floats(s + 2, v, 7);
            rc = add_floats(&a->v, &a->cap_v, &a->nv, v, 3);
            if (rc == OK && (n >= 6 || a->colors)) {       /* "v x y z r g b" vertex colors */
                float *c = grow(a->colors, &a->cap_c, a->cap_v, 3 * sizeof(float));
                size_t i;
                if (!c) return ERR_MEMORY;
                if (!a->colors) for (i = 0; i < 3 * (a->nv - 1); i++) c[i] = 1.0f;
                a->colors = c;
                c += 3 * (a->nv - 1);
                if (n >= 6) memcpy(c, v + (n == 7 ? 4 : 3), 3 * sizeof(float));
                else c[0] = c[1] = c[2] = 1.0f;
            }
        } else if (s[0] == 'v' && s[1] == 't' && is_space(s[2])) {
            parse_floats(s + 3, v, 2);
            rc = add_floats(&a->vt, &a->cap_vt, &a->nvt, v, 2);
        } else if (s[0] == 'v' && s[1] == 'n' && is_space(s[2])) {
            parse_floats(s + 3, v, 3);
            rc = add_floats(&a->vn, &a->cap_vn, &a->nvn, v, 3);
        } else if (s[0] == 'f' && is_space(s[1])) {
            rc = add_face(a, &st, s + 2);
        } else if ((s[0] == 'o' || s[0] == 'g') && (is_space(s[1]) || !s[1])) {
            if (!(st.group_name = pool_trimmed(a, s + 1))) return ERR_MEMORY;
            st.group_changed = 1;
        } else if (strncmp(s, "usemtl", 6) == 0 && (is_space(s[6]) || !s[6])) {
            st.mtl_name = pool_trimmed(a, s + 6);
            st.slot = -1;
        } else if (strncmp(s, "mtllib", 6) == 0 && is_space(s[6])) {
            char **q = grow(a->mtllibs, &a->cap_mtllibs, a->nmtllibs + 1, sizeof *q);
            if (!q) return ERR_MEMORY;
            a->mtllibs = q;
            if (!(q[a->nmtllibs] = pool_trimmed(a, s + 6))) return ERR_MEMORY;
            a->nmtllibs++;
        }
    }
    return rc;
}

/* Copies the private arrays into the fields Java reads, once they no longer move. */
static void publish(abc3d_obj_buffers_data_t *r, attrib_priv *a)
{
    tinyobj_attrib_t *t = &a->pub;
    t->num_vertices = (int)a->nv;
    t->num_texcoords = (int)a->nvt;
    t->num_normals = (int)a->nvn;
    t->num_faces = (int)a->ncorners;
    t->verts_per_poligon_length = (int)a->npoly;
    t->vertices = a->v;
    t->texcoords = a->vt;
    t->normals = a->vn;
    t->faces = a->corners;
    t->verts_per_poligon = a->vpp;
    t->material_ids = a->mids;
    t->material_faces = a->slots;
    t->material_faces_length = a->nslots;
    t->bounds = a->bounds;
    r->shapes = a->nshapes ? a->shapes : NULL;
    r->shapes_length = a->nshapes;
    r->materials = a->nmats ? a->mats : NULL;
    r->materials_length = a->nmats;
}

static void compute_bounds(tinyobj_attrib_t *t)
{
    int i, k;
    if (!t->bounds) return;
    for (k = 0; k < 6; k++) t->bounds[k] = 0.0f;
    for (i = 0; i < t->num_vertices && t->vertices; i++)
        for (k = 0; k < 3; k++) {
            float x = t->vertices[3 * i + k];
            if (i == 0 || x < t->bounds[k]) t->bounds[k] = x;
            if (i == 0 || x > t->bounds[3 + k]) t->bounds[3 + k] = x;
        }
}

API int abc3d_parse_obj_file(const char *file_name, abc3d_obj_buffers_data_t *results)
{
    attrib_priv *a;
    const char *slash;
    char *text;
    size_t size, i, j;
    int rc, *ids;
    if (!results) return ERR_ARGS;
    memset(results, 0, sizeof *results);
    if (!(a = calloc(1, sizeof *a))) return ERR_MEMORY;
    a->magic = ABC3D_MAGIC;
    results->attrib = &a->pub;       /* right away, so the progress observer can see it */
    if (!file_name) return ERR_ARGS;

    slash = strrchr(file_name, '/');
    a->pub.dir_name = slash ? pool_strndup(a, file_name, (size_t)(slash - file_name + (slash == file_name)))
                            : pool_strndup(a, ".", 1);
    a->bounds = calloc(6, sizeof(float));
    if (!a->pub.dir_name || !a->bounds) return ERR_MEMORY;

    set_stage(&a->pub, 1, 0.0f);
    if (!(text = read_file(file_name, &size, &a->pub))) {
        abc3d_log("abc3d_parse_obj_file: can't read \"%s\"", file_name);
        return ERR_OPEN;
    }
    set_stage(&a->pub, 2, 0.0f);
    rc = parse_obj_text(a, text, size);
    free(text);
    if (rc != OK) {
        publish(results, a);
        return rc;
    }

    set_stage(&a->pub, 3, 0.0f);
    for (i = 0; i < a->nmtllibs && !canceled(&a->pub); i++) {
        load_mtllib(a, a->mtllibs[i]);
        a->pub.progress = (float)(i + 1) / (float)a->nmtllibs;
    }

    /* material slot per polygon -> index into materials (the last of equal names wins, as in the
     * Java map built by prepareMaterialMap) */
    set_stage(&a->pub, 4, 0.0f);
    if (!(ids = malloc((a->nslots ? a->nslots : 1) * sizeof *ids))) return ERR_MEMORY;
    for (i = 0; i < a->nslots; i++)
        for (ids[i] = -1, j = 0; j < a->nmats; j++)
            if (a->mats[j].name && strcmp(a->mats[j].name, a->slots[i].material_name) == 0) ids[i] = (int)j;
    for (i = 0; i < a->npoly; i++) {
        a->mids[i] = ids[a->mids[i]];
        a->pub.predicted_size_of_triangulated_vb_in_verts += 3 * (size_t)(a->vpp[i] - 2);
    }
    free(ids);

    set_stage(&a->pub, 5, 0.0f);
    publish(results, a);
    compute_bounds(&a->pub);
    set_stage(&a->pub, 5, 1.0f);
    abc3d_log("abc3d_parse_obj_file(\"%s\"): v %d, vt %d, vn %d, polygons %d, corners %d, "
              "material slices %d, materials %d, shapes %d, triangulated vertices %lu",
              file_name, a->pub.num_vertices, a->pub.num_texcoords, a->pub.num_normals,
              a->pub.verts_per_poligon_length, a->pub.num_faces, (int)a->nslots, (int)a->nmats,
              (int)a->nshapes, (unsigned long)a->pub.predicted_size_of_triangulated_vb_in_verts);
    return canceled(&a->pub) ? ERR_CANCELED : OK;
}

/* ------------------------------------------------------------------------------------------------
 * Output vertex buffer: one interleaved float array of triangles (polygons fan-triangulated),
 * grouped by material. Default layout (11 floats = the 44 bytes GLObjMaterialRenderer hands to
 * GLObjShaderSelector.select): position 0-2, uv 3-4, normal 5-7, tangent 8-10.
 * --------------------------------------------------------------------------------------------- */

API abc3d_attributes_config abc3d_get_default_attribute_config(void)
{
    abc3d_attributes_config c;
    memset(&c, 0, sizeof c);
    c.need_pos = 1, c.pos_size = 3, c.pos_offset = 0;
    c.need_uv = 1, c.uv_size = 2, c.uv_offset = 3;
    c.need_normals = 1, c.normals_size = 3, c.normals_offset = 5;
    c.need_tangent = 1, c.tangent_size = 3, c.tangent_offset = 8;
    return c;
}

/* Floats per vertex: the end of the furthest attribute that is needed. */
API int abc3d_attrib_config_to_stride(abc3d_attributes_config c)
{
    int s = 0;
#define END(need, size, off) if (c.need && c.off + c.size > s) s = c.off + c.size
    END(need_pos, pos_size, pos_offset);
    END(need_uv, uv_size, uv_offset);
    END(need_normals, normals_size, normals_offset);
    END(need_color, color_size, color_offset);
    END(need_tangent, tangent_size, tangent_offset);
    END(need_depth, depth_size, depth_offset);
    END(need_uv2, uv2_size, uv2_offset);
    END(need_color2, color2_size, color2_offset);
#undef END
    return s;
}

/* size floats at out[off]: first n from src, then 0 (or `last` for a 4th component such as w). */
static void put(float *out, int need, int size, int off, const float *src, int n, float last)
{
    int i;
    if (!need) return;
    for (i = 0; i < size; i++) out[off + i] = i < n ? src[i] : (i == 3 ? last : 0.0f);
}

static void normalize3(float *v, float fx, float fy, float fz)
{
    float l = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    if (l > 1e-20f) v[0] /= l, v[1] /= l, v[2] /= l;
    else v[0] = fx, v[1] = fy, v[2] = fz;
}

/* Writes one triangle (3 corners) into out, stride floats per vertex. */
static void emit_triangle(const attrib_priv *a, const tinyobj_vertex_index_t *c[3],
                          const abc3d_attributes_config *cfg, int stride, float *out)
{
    static const float zero[3] = { 0, 0, 0 }, white[3] = { 1, 1, 1 };
    const float *p[3], *uv[3], *col[3];
    float e1[3], e2[3], fn[3], tan[3], du1, dv1, du2, dv2, r;
    int k, i;
    for (k = 0; k < 3; k++) {
        int vi = c[k]->v_idx, ti = c[k]->vt_idx;
        int okv = vi >= 0 && (size_t)vi < a->nv;
        p[k] = okv ? a->v + 3 * vi : zero;
        uv[k] = (ti >= 0 && (size_t)ti < a->nvt) ? a->vt + 2 * ti : zero;
        col[k] = (okv && a->colors) ? a->colors + 3 * vi : white;
    }
    for (i = 0; i < 3; i++) e1[i] = p[1][i] - p[0][i], e2[i] = p[2][i] - p[0][i];
    /* flat normal, used where the corner has no vn */
    fn[0] = e1[1] * e2[2] - e1[2] * e2[1];
    fn[1] = e1[2] * e2[0] - e1[0] * e2[2];
    fn[2] = e1[0] * e2[1] - e1[1] * e2[0];
    normalize3(fn, 0, 0, 1);
    /* tangent = direction of increasing u on this triangle */
    du1 = uv[1][0] - uv[0][0], dv1 = uv[1][1] - uv[0][1];
    du2 = uv[2][0] - uv[0][0], dv2 = uv[2][1] - uv[0][1];
    r = du1 * dv2 - du2 * dv1;
    if (fabsf(r) > 1e-20f)
        for (i = 0; i < 3; i++) tan[i] = (e1[i] * dv2 - e2[i] * dv1) / r;
    else
        tan[0] = tan[1] = tan[2] = 0.0f;
    if (tan[0] * tan[0] + tan[1] * tan[1] + tan[2] * tan[2] < 1e-20f) {
        /* no usable uv: any direction perpendicular to the normal */
        if (fabsf(fn[0]) < 0.9f) tan[0] = 0, tan[1] = fn[2], tan[2] = -fn[1];
        else tan[0] = -fn[2], tan[1] = 0, tan[2] = fn[0];
    }
    normalize3(tan, 1, 0, 0);
    for (k = 0; k < 3; k++, out += stride) {
        int ni = c[k]->vn_idx;
        const float *n = (ni >= 0 && (size_t)ni < a->nvn) ? a->vn + 3 * ni : fn;
        put(out, cfg->need_pos, cfg->pos_size, cfg->pos_offset, p[k], 3, 1.0f);
        put(out, cfg->need_uv, cfg->uv_size, cfg->uv_offset, uv[k], 2, 0.0f);
        put(out, cfg->need_normals, cfg->normals_size, cfg->normals_offset, n, 3, 0.0f);
        put(out, cfg->need_color, cfg->color_size, cfg->color_offset, col[k], 3, 1.0f);
        put(out, cfg->need_tangent, cfg->tangent_size, cfg->tangent_offset, tan, 3, 1.0f);
        put(out, cfg->need_depth, cfg->depth_size, cfg->depth_offset, zero, 0, 0.0f); /* no OBJ source */
        put(out, cfg->need_uv2, cfg->uv2_size, cfg->uv2_offset, uv[k], 2, 0.0f);
        put(out, cfg->need_color2, cfg->color2_size, cfg->color2_offset, col[k], 3, 1.0f);
    }
}

API int abc3d_construct_output_vertex_buffer(abc3d_obj_buffers_data_t *r, abc3d_attributes_config *config)
{
    attrib_priv *a = priv_of(r);
    abc3d_attributes_config cfg = config ? *config : abc3d_get_default_attribute_config();
    int stride = abc3d_attrib_config_to_stride(cfg);
    size_t total, cursor = 0, done = 0, s, k, poly, *first_corner, **vbs;
    int stop = 0;
    abc3d_output_vertex_buffer_data_t *out, *old;
    float *array;
    if (!a || stride <= 0) return ERR_ARGS;
    set_stage(&a->pub, 6, 0.0f);
    total = a->pub.predicted_size_of_triangulated_vb_in_verts;
    out = calloc(1, sizeof *out);
    array = malloc((total ? total : 1) * (size_t)stride * sizeof(float));
    first_corner = malloc((a->npoly ? a->npoly : 1) * sizeof(size_t));
    vbs = calloc(a->nslots ? a->nslots : 1, sizeof *vbs);
    if (!out || !array || !first_corner || !vbs) {
        free(out), free(array), free(first_corner), free(vbs);
        return ERR_MEMORY;
    }
    for (poly = 0, k = 0; poly < a->npoly; k += (size_t)a->vpp[poly++]) first_corner[poly] = k;

    /* material by material, each run of faces becomes one (first vertex, count) pair */
    for (s = 0; s < a->nslots && !stop; s++) {
        material_face_slices_t *m = &a->slots[s];
        size_t pair;
        if (!(vbs[s] = malloc((m->face_slices_length ? m->face_slices_length : 1) * sizeof(size_t)))) break;
        for (pair = 0; pair < m->face_slices_length && !stop; pair += 2) {
            size_t start = cursor;
            for (poly = m->face_slices[pair]; poly < m->face_slices[pair] + m->face_slices[pair + 1] && !stop; poly++) {
                const tinyobj_vertex_index_t *c0 = &a->corners[first_corner[poly]], *tri[3];
                int t;
                for (t = 1; t + 1 < a->vpp[poly]; t++) {
                    tri[0] = c0, tri[1] = c0 + t, tri[2] = c0 + t + 1;
                    emit_triangle(a, tri, &cfg, stride, array + cursor * (size_t)stride);
                    cursor += 3;
                }
                if ((++done & 0x3fff) == 0) {
                    a->pub.progress = (float)done / (float)(a->npoly ? a->npoly : 1);
                    stop = canceled(&a->pub);
                }
            }
            vbs[s][pair] = start;
            vbs[s][pair + 1] = cursor - start;
        }
    }
    free(first_corner);
    if (stop || s < a->nslots) {
        for (s = 0; s < a->nslots; s++) free(vbs[s]);
        free(vbs), free(out), free(array);
        return stop ? ERR_CANCELED : ERR_MEMORY;
    }

    /* publish: replace a buffer built by an earlier call */
    for (s = 0, cursor = 0; s < a->nslots; s++) {
        material_face_slices_t *m = &a->slots[s];
        size_t count = 0, pair;
        free(m->face_slices_vb);
        m->face_slices_vb = vbs[s];
        m->face_slices_vb_length = m->face_slices_vb_capacity = m->face_slices_length;
        for (pair = 0; pair < m->face_slices_length; pair += 2) count += vbs[s][pair + 1];
        m->vb = array + cursor * (size_t)stride;
        m->vb_length = count * (size_t)stride;
        cursor += count;
    }
    free(vbs);
    out->vertex_array = array;
    out->vertex_array_length = total * (size_t)stride;
    out->vertices_per_poligon = 3;
    old = a->out;
    a->out = out;
    r->vertex_buffer_data = out;
    r->vertex_buffer_data_length = 1;
    if (old) free(old->vertex_array), free(old);
    set_stage(&a->pub, 6, 1.0f);
    abc3d_log("abc3d_construct_output_vertex_buffer: %lu vertices x %d floats",
              (unsigned long)total, stride);
    return OK;
}

/* ------------------------------------------------------------------------------------------------
 * Result helpers
 * --------------------------------------------------------------------------------------------- */

API int abc3d_free_obj_buffers(abc3d_obj_buffers_data_t *r)
{
    attrib_priv *a = priv_of(r);
    size_t i;
    if (!r) return ERR_ARGS;
    if (a) {
        if (a->out) free(a->out->vertex_array), free(a->out);
        for (i = 0; i < a->nslots; i++) free(a->slots[i].face_slices), free(a->slots[i].face_slices_vb);
        free(a->slots), free(a->shapes), free(a->mats), free(a->mtllibs), free(a->bounds);
        free(a->v), free(a->vt), free(a->vn), free(a->colors);
        free(a->corners), free(a->vpp), free(a->mids);
        while (a->pool) {            /* strings; Java-written ones are never freed here */
            pool_node *next = a->pool->next;
            free(a->pool);
            a->pool = next;
        }
        a->magic = 0;
        free(a);
    }
    memset(r, 0, sizeof *r);
    return OK;
}

/* For an OBJ without a usable MTL (GLObjRenderer.fixMaterials): one zeroed material per material
 * slice, named like the slice and with illum -1, the fallback shader. Names are set here so the
 * Java writeField("name", sameName) that follows finds them unchanged. */
API void callocMaterialToResult(size_t size, abc3d_obj_buffers_data_t *data)
{
    attrib_priv *a = priv_of(data);
    tinyobj_material_t *m;
    size_t i;
    if (!data || !(m = calloc(size ? size : 1, sizeof *m))) return;
    for (i = 0; i < size; i++) {
        material_defaults(&m[i]);
        m[i].illum = -1;
        m[i].name = (a && i < a->nslots) ? a->slots[i].material_name : NULL;
    }
    if (a) {
        free(a->mats), a->mats = m, a->nmats = a->cap_mats = size;
        for (i = 0; i < a->nslots && i < size; i++) {   /* polygons now point at material i */
            size_t pair, p;
            for (pair = 0; pair < a->slots[i].face_slices_length; pair += 2)
                for (p = a->slots[i].face_slices[pair]; p < a->slots[i].face_slices[pair] + a->slots[i].face_slices[pair + 1]; p++)
                    a->mids[p] = (int)i;
        }
    }
    data->materials = m;
    data->materials_length = size;
}

/* Defaults-filled materials; not attached to any result, release with free(). */
API tinyobj_material_t *callocMaterials(size_t size)
{
    tinyobj_material_t *m = calloc(size ? size : 1, sizeof *m);
    size_t i;
    for (i = 0; m && i < size; i++) material_defaults(&m[i]);
    return m;
}

API int sizeof_material_face(void) { return (int)sizeof(material_face_slices_t); }
API int sizeof_material(void) { return (int)sizeof(tinyobj_material_t); }
API int size_of_size_t(void) { return (int)sizeof(size_t); }
API size_t size_of_abc3d_obj_buffers_data_t(void) { return sizeof(abc3d_obj_buffers_data_t); }

/* Bytes in the output vertex array. */
API size_t abc3d_vertex_buffer_size(abc3d_obj_buffers_data_t *r)
{
    return (r && r->vertex_buffer_data) ? r->vertex_buffer_data->vertex_array_length * sizeof(float) : 0;
}

/* Float number index of the output vertex array (0 when out of range). */
API float abc3d_vbuffer(abc3d_obj_buffers_data_t *r, int index)
{
    abc3d_output_vertex_buffer_data_t *o = r ? r->vertex_buffer_data : NULL;
    if (!o || !o->vertex_array || index < 0 || (size_t)index >= o->vertex_array_length) return 0.0f;
    return o->vertex_array[index];
}

/* bounds[axis]: 0..2 min x, y, z; 3..5 max x, y, z. */
API float abc3d_bounds(abc3d_obj_buffers_data_t *r, int axis)
{
    if (!r || !r->attrib || !r->attrib->bounds || axis < 0 || axis > 5) return 0.0f;
    return r->attrib->bounds[axis];
}

API void abc3d_calculate_bounds(tinyobj_attrib_t *t)
{
    if (!t) return;
    if (!t->bounds) {
        attrib_priv *a = (attrib_priv *)t;
        t->bounds = calloc(6, sizeof(float));
        if (a->magic == ABC3D_MAGIC && !a->bounds) a->bounds = t->bounds;
    }
    compute_bounds(t);
}

/* First material slice that has faces, -1 if none. */
API int abc3d_nonnull_index(abc3d_obj_buffers_data_t *r)
{
    size_t i;
    if (!r || !r->attrib || !r->attrib->material_faces) return -1;
    for (i = 0; i < r->attrib->material_faces_length; i++)
        if (r->attrib->material_faces[i].material_name && r->attrib->material_faces[i].face_slices_length)
            return (int)i;
    return -1;
}

/* Debug print (to the log file, else stdout) of `size` vertices of a default-layout buffer as
 * position + uv, a blank line after every vertices_per_poligon vertices. */
API void abc3d_print_buffer_as_posuv(float *buffer, int size, int vertices_per_poligon)
{
    const char *path = getenv("ABC3D_LOG");
    FILE *f = fopen(path ? path : "/data/user/0/com.example.app/files/example_log.txt", "a");
    FILE *o = f ? f : stdout;
    int stride = abc3d_attrib_config_to_stride(abc3d_get_default_attribute_config()), i;
    for (i = 0; buffer && i < size; i++) {
        const float *v = buffer + (size_t)i * stride;
        fprintf(o, "%6d: pos %+9.4f %+9.4f %+9.4f  uv %7.4f %7.4f\n", i, v[0], v[1], v[2], v[3], v[4]);
        if (vertices_per_poligon > 0 && (i + 1) % vertices_per_poligon == 0) fputc('\n', o);
    }
    if (f) fclose(f);
    else fflush(stdout);
}

/* ------------------------------------------------------------------------------------------------
 * Matrix helpers, the same maths as the Kotlin ports in ABC_3D.kt: row-major 4x4 float arrays,
 * translation in the last column, transforms premultiplied. Argument order follows abc3d.java.
 * --------------------------------------------------------------------------------------------- */

static float *vec_fill(float *m, int n, const float *values)
{
    if (!m && !(m = malloc((size_t)n * sizeof(float)))) return NULL;
    memcpy(m, values, (size_t)n * sizeof(float));
    return m;
}

API float *m44_identity(float *m)
{
    static const float id[16] = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    return vec_fill(m, 16, id);
}
API float *m41_identity(float *m) { static const float v[4] = { 0, 0, 0, 1 }; return vec_fill(m, 4, v); }
API float *m21_identity(float *m) { static const float v[2] = { 0, 0 }; return vec_fill(m, 2, v); }
API float *m51_identity(float *m) { static const float v[5] = { 0, 0, 0, 0, 1 }; return vec_fill(m, 5, v); }
API float *m81_identity(float *m) { static const float v[8] = { 0 }; return vec_fill(m, 8, v); }

API void m44_copy(float *dst, const float *src)
{
    if (dst && src) memmove(dst, src, 16 * sizeof(float));
}

/* res = a * b (res may be a or b) */
API int m44_m44(const float *a, const float *b, float *res)
{
    float c[16];
    int i, j;
    if (!a) return 1;
    if (!b) return 2;
    if (!res) return 3;
    for (i = 0; i < 4; i++)
        for (j = 0; j < 4; j++)
            c[4 * i + j] = a[4 * i] * b[j] + a[4 * i + 1] * b[4 + j] + a[4 * i + 2] * b[8 + j] + a[4 * i + 3] * b[12 + j];
    memcpy(res, c, sizeof c);
    return 0;
}

/* res = a * b for a column vector b, divided by w */
API int m44_m41(const float *a, const float *b, float *res)
{
    float r[4];
    int i;
    if (!a) return 1;
    if (!b) return 2;
    if (!res) return 3;
    for (i = 0; i < 4; i++) r[i] = a[4 * i] * b[0] + a[4 * i + 1] * b[1] + a[4 * i + 2] * b[2] + a[4 * i + 3] * b[3];
    res[0] = r[0] / r[3], res[1] = r[1] / r[3], res[2] = r[2] / r[3], res[3] = 1.0f;
    return 0;
}

API int m44_transpose(float *t)
{
    int i, j;
    if (!t) return 1;
    for (i = 0; i < 4; i++)
        for (j = i + 1; j < 4; j++) {
            float s = t[4 * i + j];
            t[4 * i + j] = t[4 * j + i];
            t[4 * j + i] = s;
        }
    return 0;
}

/* 1 when inverted into invres, 0 when m is singular (exact zero determinant) */
API int m44_invert(float *invres, const float *m)
{
    float am[16], det;
    int i;
    if (!invres || !m) return 0;
    am[0] = m[5]*m[10]*m[15] - m[5]*m[11]*m[14] - m[9]*m[6]*m[15] + m[9]*m[7]*m[14] + m[13]*m[6]*m[11] - m[13]*m[7]*m[10];
    am[4] = -m[4]*m[10]*m[15] + m[4]*m[11]*m[14] + m[8]*m[6]*m[15] - m[8]*m[7]*m[14] - m[12]*m[6]*m[11] + m[12]*m[7]*m[10];
    am[8] = m[4]*m[9]*m[15] - m[4]*m[11]*m[13] - m[8]*m[5]*m[15] + m[8]*m[7]*m[13] + m[12]*m[5]*m[11] - m[12]*m[7]*m[9];
    am[12] = -m[4]*m[9]*m[14] + m[4]*m[10]*m[13] + m[8]*m[5]*m[14] - m[8]*m[6]*m[13] - m[12]*m[5]*m[10] + m[12]*m[6]*m[9];
    am[1] = -m[1]*m[10]*m[15] + m[1]*m[11]*m[14] + m[9]*m[2]*m[15] - m[9]*m[3]*m[14] - m[13]*m[2]*m[11] + m[13]*m[3]*m[10];
    am[5] = m[0]*m[10]*m[15] - m[0]*m[11]*m[14] - m[8]*m[2]*m[15] + m[8]*m[3]*m[14] + m[12]*m[2]*m[11] - m[12]*m[3]*m[10];
    am[9] = -m[0]*m[9]*m[15] + m[0]*m[11]*m[13] + m[8]*m[1]*m[15] - m[8]*m[3]*m[13] - m[12]*m[1]*m[11] + m[12]*m[3]*m[9];
    am[13] = m[0]*m[9]*m[14] - m[0]*m[10]*m[13] - m[8]*m[1]*m[14] + m[8]*m[2]*m[13] + m[12]*m[1]*m[10] - m[12]*m[2]*m[9];
    am[2] = m[1]*m[6]*m[15] - m[1]*m[7]*m[14] - m[5]*m[2]*m[15] + m[5]*m[3]*m[14] + m[13]*m[2]*m[7] - m[13]*m[3]*m[6];
    am[6] = -m[0]*m[6]*m[15] + m[0]*m[7]*m[14] + m[4]*m[2]*m[15] - m[4]*m[3]*m[14] - m[12]*m[2]*m[7] + m[12]*m[3]*m[6];
    am[10] = m[0]*m[5]*m[15] - m[0]*m[7]*m[13] - m[4]*m[1]*m[15] + m[4]*m[3]*m[13] + m[12]*m[1]*m[7] - m[12]*m[3]*m[5];
    am[14] = -m[0]*m[5]*m[14] + m[0]*m[6]*m[13] + m[4]*m[1]*m[14] - m[4]*m[2]*m[13] - m[12]*m[1]*m[6] + m[12]*m[2]*m[5];
    am[3] = -m[1]*m[6]*m[11] + m[1]*m[7]*m[10] + m[5]*m[2]*m[11] - m[5]*m[3]*m[10] - m[9]*m[2]*m[7] + m[9]*m[3]*m[6];
    am[7] = m[0]*m[6]*m[11] - m[0]*m[7]*m[10] - m[4]*m[2]*m[11] + m[4]*m[3]*m[10] + m[8]*m[2]*m[7] - m[8]*m[3]*m[6];
    am[11] = -m[0]*m[5]*m[11] + m[0]*m[7]*m[9] + m[4]*m[1]*m[11] - m[4]*m[3]*m[9] - m[8]*m[1]*m[7] + m[8]*m[3]*m[5];
    am[15] = m[0]*m[5]*m[10] - m[0]*m[6]*m[9] - m[4]*m[1]*m[10] + m[4]*m[2]*m[9] + m[8]*m[1]*m[6] - m[8]*m[2]*m[5];
    det = m[0] * am[0] + m[1] * am[4] + m[2] * am[8] + m[3] * am[12];
    if (det == 0.0f) return 0;
    det = 1.0f / det;
    for (i = 0; i < 16; i++) invres[i] = am[i] * det;
    return 1;
}

API int m44_translate(float *m, float x, float y, float z)
{
    float t[16];
    if (!m) return 3;
    m44_identity(t);
    t[3] = x, t[7] = y, t[11] = z;
    return m44_m44(t, m, m);
}

API int m44_scale(float *m, float x, float y, float z)
{
    float s[16];
    if (!m) return 2;
    m44_identity(s);
    s[0] = x, s[5] = y, s[10] = z;
    return m44_m44(s, m, m);
}

API float q4_magnitude(float x, float y, float z, float w) { return sqrtf(x * x + y * y + z * z + w * w); }

/* normalizes q in place, returns the magnitude it had */
API float q4_norm(float *q)
{
    float mag;
    if (!q) return 0.0f;
    mag = q4_magnitude(q[0], q[1], q[2], q[3]);
    q[0] /= mag, q[1] /= mag, q[2] /= mag, q[3] /= mag;
    return mag;
}

/* rotation of radAngle about (rx, ry, rz), via a normalized quaternion */
API int m44_rotate(float *m, float radAngle, float rx, float ry, float rz)
{
    float q[4], r[16], x, y, z, w;
    if (!m) return 4;
    q[0] = rx * sinf(radAngle / 2), q[1] = ry * sinf(radAngle / 2), q[2] = rz * sinf(radAngle / 2);
    q[3] = cosf(radAngle / 2);
    q4_norm(q);
    x = q[0], y = q[1], z = q[2], w = q[3];
    m44_identity(r);
    r[0] = 1 - 2 * (y * y + z * z), r[1] = 2 * (x * y - z * w), r[2] = 2 * (x * z + y * w);
    r[4] = 2 * (x * y + z * w), r[5] = 1 - 2 * (x * x + z * z), r[6] = 2 * (y * z - x * w);
    r[8] = 2 * (x * z - y * w), r[9] = 2 * (y * z + x * w), r[10] = 1 - 2 * (x * x + y * y);
    return m44_m44(r, m, m);
}

static int now_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int)((long long)ts.tv_sec * 1000000 + ts.tv_nsec / 1000);
}

/* (pr44, cm44, md44, result): result = pr^T * cm^T * md^T, as ABC_3D.m44_viewport */
API int m44_viewport(const float *pr44, const float *cm44, const float *md44, float *result)
{
    float pr[16], cm[16], md[16], v[16];
    if (!pr44) return 1;
    if (!cm44) return 2;
    if (!md44) return 3;
    if (!result) return 4;
    memcpy(pr, pr44, sizeof pr), m44_transpose(pr);
    memcpy(cm, cm44, sizeof cm), m44_transpose(cm);
    memcpy(md, md44, sizeof md), m44_transpose(md);
    m44_m44(pr, cm, v);
    m44_m44(v, md, v);
    memcpy(result, v, sizeof v);
    return 0;
}

/* (m41, pr44, cm44, md44, result) as ABC_3D.m41_viewport; returns elapsed microseconds, 1..5 for a
 * null argument */
API int m41_viewport(const float *m41, const float *pr44, const float *cm44, const float *md44, float *result)
{
    float v[16];
    int t0 = now_us();
    if (!m41) return 1;
    if (!pr44) return 2;
    if (!cm44) return 3;
    if (!md44) return 4;
    if (!result) return 5;
    m44_viewport(pr44, cm44, md44, v);
    m44_m41(v, m41, result);
    return now_us() - t0;
}

/* (m51 = [x, y, w, h, angle in degrees], pr21 = projected size, result m44) as ABC_3D.m44_layout;
 * returns elapsed microseconds, 1..3 for a null argument */
API int m44_layout(const float *m51, const float *pr21, float *result)
{
    float l[16], rad, sr, cr;
    int t0 = now_us();
    if (!m51) return 1;
    if (!pr21) return 2;
    if (!result) return 3;
    m44_identity(l);
    l[3] = (0.5f - m51[2] * 0.5f - m51[0]) * pr21[0];
    l[7] = (0.5f - m51[3] * 0.5f - m51[1]) * pr21[1];
    rad = m51[4] * 0.017453292519943f;
    sr = sinf(rad), cr = cosf(rad);
    l[0] = cr * m51[2], l[1] = -sr * m51[3];
    l[4] = sr * m51[2], l[5] = cr * m51[3];
    m44_transpose(l);
    memcpy(result, l, sizeof l);
    return now_us() - t0;
}

API void m44_print(const float *m)
{
    const char *path = getenv("ABC3D_LOG");
    FILE *f, *o;
    int i;
    if (!m) return;
    f = fopen(path ? path : "/data/user/0/com.example.app/files/example_log.txt", "a");
    o = f ? f : stdout;
    fprintf(o, "---------------------------------\n");
    for (i = 0; i < 4; i++)
        fprintf(o, "| %+2.2f | %+2.2f | %+2.2f | %+2.2f |\n", m[4 * i], m[4 * i + 1], m[4 * i + 2], m[4 * i + 3]);
    fprintf(o, "---------------------------------\n");
    if (f) fclose(f);
    else fflush(stdout);
}

/* tri = [x1, y1, x2, y2, x3, y3, px, py]: 1 when the point is inside the triangle */
API int triangle_contains_point(const float *t)
{
    float e0x, e0y, e1x, e1y, e3x, e3y, dd0, lo, hi, d0, d1, d2;
    if (!t) return 0;
    e0y = t[3] - t[5], e0x = t[4] - t[2];
    e1y = t[5] - t[1], e1x = t[0] - t[4];
    dd0 = e0y * e1x - e0x * e1y;
    lo = dd0 < 0 ? dd0 : 0, hi = dd0 > 0 ? dd0 : 0;
    e3x = t[6] - t[4], e3y = t[7] - t[5];
    d0 = e0y * e3x + e0x * e3y;
    if (d0 < lo || d0 > hi) return 0;
    d1 = e1y * e3x + e1x * e3y;
    if (d1 < lo || d1 > hi) return 0;
    d2 = dd0 - d0 - d1;
    return (d2 < lo || d2 > hi) ? 0 : 1;
}
