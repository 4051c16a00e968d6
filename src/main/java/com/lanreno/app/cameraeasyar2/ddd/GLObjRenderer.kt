/*
 * Loads a 3D OBJ model from an archive tied to an AR marker and draws it with OpenGL. Each call to
 * render advances a state machine by one step. On NOT_READY, prepare asks Extractor3D to unpack
 * the archive. Once it is extracted, parseAsync runs parse on a worker thread, which checks free
 * RAM, runs the native abc3d parser and vertex-buffer builder, and stores the native result.
 * Meanwhile runProgressObserver polls that native struct every 200 ms and flags it as canceled if
 * the current activity changes. On the PARSED step, render turns the native buffers into
 * GLObjMaterialRenderer objects, frees the native result, and subrender draws the materials until
 * each one is ready or failed, which moves the state to TEXTURE_READY.
 */
package com.lanreno.app.cameraeasyar2.ddd

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.animation.DecelerateInterpolator
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.VideoRenderer
import com.lanreno.app.EVENT_TOGGLE_GLARROWS
import com.lanreno.app.KEY_ERROR
import com.lanreno.app.KEY_FRAME_NUMBER
import com.lanreno.app.KEY_ID
import com.lanreno.app.KEY_OBJ_FILE_NAME
import com.lanreno.app.KEY_PROGRESS
import com.lanreno.app.KEY_RAM_AVAILABLE
import com.lanreno.app.KEY_RAM_INFO
import com.lanreno.app.KEY_RAM_NEED
import com.lanreno.app.MyApp
import com.lanreno.app.SIGNAL_GET_RENDER_FRAME_NUMBER
import com.lanreno.app.SIGNAL_OBJ_FILE_IS_TOO_BIG
import com.lanreno.app.SIGNAL_SYNTHETIC_RENDER
import com.lanreno.app.allSubFiles
import com.lanreno.app.api.IndexModel
import com.lanreno.app.bufferedForEachLine
import com.lanreno.app.cameraeasyar2.ddd.abc3d.abc3d_obj_buffers_data_t
import com.lanreno.app.cameraeasyar2.ddd.abc3d.material_face_slices_t
import com.lanreno.app.cameraeasyar2.ddd.abc3d.tinyobj_material_t
import com.lanreno.app.cameraeasyar2.ddd.constants.ParsingSignals
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector
import com.lanreno.app.getStatParamsMarker
import com.lanreno.app.humanReadableByteCount
import com.lanreno.app.observeForever
import com.lanreno.app.parentAndName
import com.lanreno.app.postValue
import com.lanreno.app.removeObserve
import com.lanreno.app.reportEvent
import com.lanreno.app.setValue
import com.sun.jna.Pointer
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Each instance posts its ParsingSignals and answers synthetic-render requests keyed by its own
 * hashCode, so listeners can tell several renderers apart.
 */
class GLObjRenderer(data: IndexModel, arMapIndex: Int, useMarker: Boolean): VideoRenderer(data, arMapIndex, useMarker) {

    var path = ""
    /**
     * The JvmName is needed because the property setter of path already compiles to
     * setPath(String), and a second method with the same JVM signature would clash.
     */
    @JvmName("setPathOf") fun setPath(value: String) { path = value }
    /**
     * Current step of the load pipeline. render switches on it, and parse, destroy and subrender
     * also assign it, parse from its worker thread.
     */
    var state = Mesh3DState.NOT_READY

    /**
     * Native buffers owned by this renderer from the end of the native parse until
     * destroyParceResult frees them, either after materials are built or on destroy.
     */
    private var parceResult: abc3d_obj_buffers_data_t.ByReference? = null
    private var materials: List<GLObjMaterialRenderer> = ArrayList()
    private var transform = GLMeshTransform()
    private var _extractor: Extractor3D? = null
    /**
     * Polled by the progress thread. parse clears it on each of its exit paths, and
     * destroyParceResult clears it inside progressLock, so the poller stops before the native
     * buffers are freed.
     */
    @Volatile
    private var parcingIsRunning = false
    /**
     * Serialises the progress thread's reads of the native struct with destroyParceResult freeing
     * it.
     */
    private val progressLock = Any()
    /**
     * Absolute path of the OBJ file found by parse, empty until then. render logs its name, and
     * materials receive it as their file path.
     */
    private var fileName = ""
    /**
     * Six floats copied out of the native attrib bounds before the native result is freed, read
     * only by gpuAutoScaleToMaxSize.
     */
    private var bounds: FloatArray? = null
    private var forceFallback = false
    /**
     * Overall progress in the range 0..1, split into seven equal slices. Native parser stages fill
     * the first six slices (see updateProgress), and material readiness fills the last one (see
     * updateMaterialProgress).
     */
    private var parcingProgress: Float = 0f
        private set(value) {
            if( field != value ) {
                field = value
            }
        }
    /**
     * Raw values kept for logging: Raw1 is the fraction within the current stage, and Raw2 is the
     * stage number.
     */
    private var parcingProgressRaw1 = 0f
    private var parcingProgressRaw2 = 0

    /**
     * Creates Extractor3D(path) on first access, so path must be set before the first render. The
     * throw only runs if setExtractor somehow left the field null.
     */
    private val extractor: Extractor3D get() {
        return _extractor ?: run {
            setExtractor(Extractor3D(path))
            _extractor
        } ?: throw Exception("Extractor3D not initialized")
    }

    /**
     * Takes the files returned by allSubFiles for the extraction directory and returns the first
     * whose lowercased name ends with the extension (".obj" when null). Returns null when no file
     * matches.
     */
    private fun get3DSourceFile(fileExtension: String?): File? {
        val dir = Extractor3D.getOutputDir(path)
        val ext = fileExtension ?: ".obj"
        val archivedFiles = allSubFiles(File(dir)).toMutableList()
        val targetFile = archivedFiles.find { file ->
            file.name.lowercase().endsWith(ext)
        }
        return targetFile
    }

    private fun get3DSourceFileExtension(): String {
        return ".obj"
    }

    /**
     * Removing first keeps a repeated call from adding the same observer twice. Once textures are
     * ready, no observer is added.
     */
    fun startObservingSyntheticRender() {
        stopObservingSyntheticRender()
        if(state == Mesh3DState.TEXTURE_READY) return
        observeForever(SIGNAL_SYNTHETIC_RENDER, syntethicRenderObserver)
    }

    fun stopObservingSyntheticRender() {
        removeObserve(SIGNAL_SYNTHETIC_RENDER, syntethicRenderObserver)
    }

    /**
     * Acts only on maps whose KEY_ID equals this renderer's hashCode. It asks for the current
     * frame number by passing an empty mutable map through the synchronous setValue for a listener
     * to fill. If the frame already went through render, nothing happens. Otherwise it calls
     * render with identity matrices and a 512x512 marker size, so loading keeps advancing without
     * a camera frame.
     */
    val syntethicRenderObserver = Observer<Any> { result ->
        (result as? Map<String, Any?>)?.let { dict ->
            val id = dict[KEY_ID] as? Int ?: return@let
            if( id != this@GLObjRenderer.hashCode() ) return@let
            val map = mutableMapOf<String,Any?>()
            setValue(SIGNAL_GET_RENDER_FRAME_NUMBER, map)
            val frameNumber = map[KEY_FRAME_NUMBER] as? Int ?: return@Observer
            if( frameNumber == controllerFrame ) return@Observer
            render(m44fIdetntity, m44fIdetntity, vec2fIdentity, frameNumber)
        }
    }

    /**
     * Only registers signals here; loading starts lazily on the first render call.
     */
    override fun init() {
        initSignals()
    }

    /**
     * Base cleanup runs first, then destroy frees the native and GL resources and resets state to
     * NOT_READY.
     */
    override fun dispose() {
        super.dispose()
        destroy()
    }

    /**
     * Stores the frame number, which the synthetic-render observer compares against, then performs
     * one step for the current state. Every listed state except TEXTURE_READY posts a
     * ParsingSignals value with this renderer's hashCode and the current progress. CANCELED falls
     * to the empty else branch.
     */
    override fun render(garreTixCameraProjM44: Matrix44F, garreTixCameraViewM44: Matrix44F, markerSize: Vec2F, frame: Int) {
        this.controllerFrame = frame
        val fileName = File(this.fileName).name

        when (this.state){
            Mesh3DState.NOT_READY -> {
                Log.w(TAG_2, "GLObjRenderer($fileName, $this) render(), state: NOT_READY ")
                // prepare returns at once unless the state is still NOT_READY, so only the first
                // frame starts extraction or parsing.
                this.prepare(this.path)
                postValue(ParsingSignals.STARTED.value,
                    mapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                    Lifecycle.State.STARTED
                )
            }
            Mesh3DState.EXTRACTING -> {
                when (extractor.status){
                    Extractor3D.Status.UNDEFINED -> {
                        Log.w(TAG_2, "GLObjRenderer($fileName) render(), state: EXTRACTING, UNDEFINED")
                        this.prepare(this.path)
                        postValue(ParsingSignals.STARTED.value,
                            mapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                            Lifecycle.State.STARTED
                        )
                    }
                    Extractor3D.Status.NOT_EXTRACTED -> {
                        Log.w(TAG_2, "GLObjRenderer($fileName) render(), state: EXTRACTING, NOT_EXTRACTED")
                        this.prepare(this.path)
                        postValue(ParsingSignals.STARTED.value,
                            mapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                            Lifecycle.State.STARTED
                        )
                    }
                    Extractor3D.Status.EXTRACTING -> {
                        Log.w(TAG_2, "GLObjRenderer($fileName) render(), state: EXTRACTING, EXTRACTING")
                        postValue(ParsingSignals.CONTINUE.value,
                            mutableMapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                            Lifecycle.State.STARTED
                        )
                    }
                    Extractor3D.Status.EXTRACTED -> {
                        Log.w(TAG_2, "GLObjRenderer($fileName) render(), state: EXTRACTING, EXTRACTED")
                        // parseAsync sets PARSING before its thread starts, so the next frame
                        // takes the PARSING branch instead of starting a second parse.
                        this.parseAsync()
                        postValue(ParsingSignals.STARTED.value,
                            mapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                            Lifecycle.State.STARTED
                        )
                    }
                    Extractor3D.Status.ERROR -> {
                        Log.w(TAG_2, "GLObjRenderer($fileName) render(), state: EXTRACTING, ERROR")
                        // From here on, each frame takes the ERROR branch and posts END.
                        this.state = Mesh3DState.ERROR
                        postValue(ParsingSignals.ERROR.value,
                            mutableMapOf(KEY_ID to this.hashCode(), KEY_ERROR to extractor.error),
                            Lifecycle.State.STARTED
                        )
                    }
                    else -> {}
                }
            }
            Mesh3DState.PARSING -> {
                // Shown as a percentage, so a progress of 0.5 prints as "50.00".
                val progress = String.format("%.2f", parcingProgress * 100)
                Log.w(TAG_2, "GLObjRenderer($fileName) render(), state: PARSING ($progress%, state: $parcingProgressRaw2, stateProgress: $parcingProgressRaw1, available memory: ${availableMemory.humanReadableByteCount()})")
                postValue(ParsingSignals.CONTINUE.value,
                    mutableMapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                    Lifecycle.State.STARTED
                )
            }
            Mesh3DState.PARSED -> {
                Log.w(TAG_2, "GLObjRenderer($fileName, $this) render(), state: PARSED")
                // Materials are built here inside render, not in parse. They read the native
                // buffers, so destroyParceResult must come after initializeMaterials. The scale
                // animation uses the bounds array copied earlier and does not depend on the native
                // result.
                val parceResult = this.parceResult ?: return
                Log.w(TAG_2, "initializeMaterials")
                materials = initializeMaterials(parceResult, this.fileName)
                subrender(garreTixCameraViewM44, garreTixCameraProjM44, markerSize, fade)
                // Set after the first subrender. The check for READY at the end of subrender
                // therefore runs on a later frame.
                state = Mesh3DState.READY
                gpuAutoScaleToMaxSize(max = 0.7f)
                destroyParceResult()
                postValue(ParsingSignals.CONTINUE.value,
                    mutableMapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                    Lifecycle.State.STARTED
                )
            }
            Mesh3DState.READY -> {
                postValue(ParsingSignals.CONTINUE.value,
                    mutableMapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                    Lifecycle.State.STARTED
                )
                subrender(garreTixCameraViewM44, garreTixCameraProjM44, markerSize, fade)
            }
            Mesh3DState.TEXTURE_READY -> {
                subrender(garreTixCameraViewM44, garreTixCameraProjM44, markerSize, fade)
            }
            Mesh3DState.ERROR -> {
                // The log only reports whether the file is on the ignore list; this branch leaves
                // the state at ERROR.
                Log.w(TAG_2, "GLObjRenderer($fileName, $this) render(), state: ERROR${if( ignoreMemoryWarnings.contains(fileName)) " -> state NOT_READY (because ignoreMemoryWarnings is true)" else ""}")
                postValue(ParsingSignals.END.value,
                    mutableMapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                    Lifecycle.State.STARTED
                )
            }
            Mesh3DState.ERROR_OUT_OF_MEMORY -> {
                postValue(ParsingSignals.END.value,
                    mutableMapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                    Lifecycle.State.STARTED
                )
                // If the user has put this OBJ file name on ignoreMemoryWarnings, the state resets
                // to NOT_READY. The next frame then starts again, and parse skips the size check
                // for that name.
                if( ignoreMemoryWarnings.contains(fileName) ) {
                    this.state = Mesh3DState.NOT_READY
                }
            }
            Mesh3DState.CANCELING -> {
                Log.w(TAG_2, "GLObjRenderer($fileName, $this) render(), state: CANCELING")
                postValue(ParsingSignals.END.value,
                    mutableMapOf(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress),
                    Lifecycle.State.STARTED
                )
                // END is posted once, then CANCELED, which render ignores.
                this.state = Mesh3DState.CANCELED
            }
            else -> {}
        }
    }

    /**
     * The flag is cleared and the memory freed inside progressLock. The progress thread checks the
     * flag under the same lock, so it cannot read the struct after it has been freed.
     */
    private fun destroyParceResult(){
        val parceResult = this.parceResult ?: return
        synchronized(progressLock) {
            parcingIsRunning = false
            abc3d.i.abc3d_free_obj_buffers(parceResult)
        }
        this.parceResult = null
        Log.w(TAG_2, "parce result destroyed")
    }

    /**
     * The default completeState of NOT_READY lets the next render call start loading again. parse
     * passes CANCELING, and it calls this from its worker thread.
     */
    fun destroy(completeState: Mesh3DState? = null) {
        this.deinitSignals()

        val completeState2 = completeState ?: Mesh3DState.NOT_READY

        // The file is used only for the log line.
        val file = get3DSourceFile(this.get3DSourceFileExtension()) ?: File(this.path)
        Log.w(TAG_2, "Destroy(${file.name}) $this")
        destroyParceResult()
        for( material in materials ) {
            material.dispose()
        }

        // killAll acts on every arrow renderer, not only this one's.
        GLArrowsRenderer.killAll()
        // Only the instance that registered the shared toggle observer removes it and clears the
        // companion flag.
        if( toggleObserverRegistered ) {
            removeObserve(EVENT_TOGGLE_GLARROWS, toggleObserver)
            toggleGLArrowsInited = false
            toggleObserverRegistered = false
        }

        this.state = completeState2

        stopObservingSyntheticRender()
    }

    /**
     * Reports a MARKER_FOUND analytics event with marker parameters built from data and
     * arMapIndex.
     */
    override fun foundBehaviour() {
        Log.w(TAG_2, "MARKER ${mediaTableItem.relativePath} FOUND")
        val p = getStatParamsMarker(data, arMapIndex)
        reportEvent("MARKER_FOUND", p)
    }

    /**
     * While the marker is in, touches move the model, and synthetic renders keep loading going.
     */
    override fun inBehaviour() {
        Log.w(TAG_2, "MARKER ${mediaTableItem.relativePath} IN")
        super.inBehaviour()
        transform.touchesEnabled = true
        this.startObservingSyntheticRender()
    }

    /**
     * Another marker coming in takes touch input away from this model.
     */
    override fun onAnotherIn() {
        super.onAnotherIn()
        transform.touchesEnabled = false
    }

    private fun setExtractor(value: Extractor3D){
        _extractor = value
    }

    /**
     * Chooses the next state from the extractor status. It only acts while the state is NOT_READY,
     * so repeated calls do nothing.
     */
    private fun prepare(path: String){
        if( state != Mesh3DState.NOT_READY ) return

        // The flag lives in the companion, so only the first renderer to prepare registers the
        // toggle observer. Destroying that renderer clears the flag so a later prepare registers it again.
        if( !toggleGLArrowsInited ) {
            toggleGLArrowsInited = true
            toggleObserverRegistered = true
            observeForever(EVENT_TOGGLE_GLARROWS, toggleObserver)
        }

        when (extractor.status){
            Extractor3D.Status.UNDEFINED -> {
                Log.w(TAG_2, "Extractor3D status: ${extractor.status} -> extracting ($path)")
                this.state = Mesh3DState.EXTRACTING
                this.extractor.extractAsync(path, null)
            }
            Extractor3D.Status.NOT_EXTRACTED -> {
                Log.w(TAG_2, "Extractor3D status: ${extractor.status} -> extracting ($path)")
                this.state = Mesh3DState.EXTRACTING
                this.extractor.extractAsync(path, null)
            }
            Extractor3D.Status.EXTRACTING -> {
                this.state = Mesh3DState.EXTRACTING
            }
            Extractor3D.Status.EXTRACTED -> {
                // The archive is already unpacked, so parsing starts directly.
                this.parseAsync()
            }
            Extractor3D.Status.ERROR -> {
                this.state = Mesh3DState.ERROR
            }
        }
    }

    /**
     * Scans the OBJ text for a line containing "mtllib" and logs every line read; the lambda
     * reports whether the current line matched. If the referenced name differs from the first .mtl
     * file found under the OBJ's folder, that file is moved to the referenced path so the native
     * parser can find it.
     */
    private fun renameMTLFileIfNeed(objFile: File) {
        var mtllibLine: String = ""
        try {
            var lineN = 0
            Log.w(TAG_2, "Reading lines of ${objFile.name}:")
            objFile.bufferedForEachLine(Charsets.UTF_8) { line ->
                lineN++
                Log.w(TAG_2, "$lineN. $line")
                val found = line.contains("mtllib")
                if( found ) mtllibLine = line
                return@bufferedForEachLine found
            }
        }
        catch (e: Exception) {
            Log.e(TAG_2, "renameMTLFileIfNeed error ${objFile.parentAndName()} $e")
        }
        if( mtllibLine.isEmpty() ) return

        // For example, "  mtllib textures\a.mtl" becomes "textures\a.mtl" here and
        // "textures/a.mtl" on the next line. Every occurrence of "mtllib" is removed, not only the
        // keyword.
        val cleanMtlFileName = mtllibLine.trimStart().replace("mtllib", "").trimStart()

        val cleanMtlFileName2 = cleanMtlFileName.replace("\\", "/")
        val mtlFile = File(objFile.parentFile, cleanMtlFileName2)
        // Rejects names that resolve outside the extraction directory, such as "../../x.mtl".
        if( !isInsideDir(mtlFile, File(Extractor3D.getOutputDir(path))) ) {
            Log.e(TAG_2, "GLObjRenderer[${objFile.parentAndName()}].renameMTLFileIfNeed skipped: \"$cleanMtlFileName\" points outside of the archive folder")
            return
        }

        val dir = objFile.parentFile
        val archivedFiles = allSubFiles(dir)
        // Returns when the folder tree holds no .mtl file. When there are several, the first one
        // in allSubFiles order is used.
        val mtllibFile = archivedFiles.find { file ->
            file.name.lowercase().endsWith(".mtl")
        } ?: return

        // Only the names are compared, so a file with the right name in a different folder is not
        // moved.
        if( mtllibFile.name != mtlFile.name ) {
            try {
                mtlFile.parentFile.mkdirs()
                mtllibFile.renameTo(mtlFile)
            }
            catch (e: Exception) {
                Log.e(TAG_2, "GLObjRenderer[${objFile.parentAndName()}].renameMTLFileIfNeed fail \"${mtlFile.parentAndName()}\" <- \"${mtllibFile.parentAndName()}\" $e")
            }
        }
    }

    /**
     * Both paths are canonicalised, which resolves ".." and symlinks, then the file's parents are
     * walked up to the root. For example, with base out, the path out/a/b.mtl checks out/a and
     * then out, and returns true. The directory itself is not counted as inside, and any I/O
     * exception gives false.
     */
    private fun isInsideDir(file: File, dir: File): Boolean {
        return try {
            val base = dir.canonicalFile
            var current: File? = file.canonicalFile.parentFile
            while( current != null ) {
                if( current == base ) return true
                current = current.parentFile
            }
            false
        }
        catch (e: Exception) {
            false
        }
    }

    private fun getMarkerPosition(projectionMatrix: Matrix44F, cameraview: Matrix44F): Point {
        val pointInScene = floatArrayOf(0f, 0f, 0f, 1f)

        val projInverse = FloatArray(16)
        val viewInverse = FloatArray(16)

        projInverse.updateByFloatArray(projectionMatrix.data, 0, 0L, projectionMatrix.data.size)
        viewInverse.updateByFloatArray(cameraview.data, 0, 0L, cameraview.data.size)

        ABC_3D.I.m44_transpose(projInverse)
        ABC_3D.I.m44_transpose(viewInverse)


        //multiply the view by the projection
        val viewProj = projInverse

        ABC_3D.I.m44_m44(projInverse, viewInverse, viewProj)

        ABC_3D.I.m44_m41(viewProj, pointInScene, pointInScene)

        val k = 1000
        var onScreenPointInTopLeftCoordinates = Point((pointInScene[0] * k).toInt(), (pointInScene[1] * k).toInt())
        return onScreenPointInTopLeftCoordinates
    }

    /**
     * The state is set before the thread starts so a concurrent render sees PARSING at once.
     */
    private fun parseAsync(){
        state = Mesh3DState.PARSING

        thread {
            parse()
        }
    }

    /**
     * Runs on a worker thread. Each early exit clears parcingIsRunning so the progress poller
     * ends.
     */
    private fun parse(){
        state = Mesh3DState.PARSING

        parcingIsRunning = true

        val extension = this.get3DSourceFileExtension()
        val file = get3DSourceFile(extension)
        // With no OBJ file the state becomes ERROR; the log line is written only when the
        // directory can be listed.
        if (file == null) {
            val dir = File(Extractor3D.getOutputDir(this.path))
            val files = dir.listFiles()?.map { it.name }
            parcingIsRunning = false
            state = Mesh3DState.ERROR
            if( files == null ) return
            Log.w(TAG_2, "There is no 3d file with extension: \"${extension}\" in the archive: ${files}")
            return
        }

        fileName = file.absolutePath
        val webDir = file.path
        val webFileName = file.name

        Log.w(TAG_2, "abc3d_parse_obj_file: \"${file.absolutePath}\"")

        // The .mtl file must be renamed before the native parse so that the mtllib reference
        // resolves.
        renameMTLFileIfNeed(file)
        val parce_result = abc3d_obj_buffers_data_t.ByReference()

        // The poller starts before the size check. If the check fails, clearing parcingIsRunning
        // ends the poller after its next 200 ms sleep.
        runProgressObserver(file, parce_result)

        val tooBigFileData: MutableMap<String,Any> = mutableMapOf()
        // The size check is skipped for file names the user put on ignoreMemoryWarnings.
        if( fileIsTooBig(file, tooBigFileData) && !ignoreMemoryWarnings.contains(webFileName) ) {
            postValue(SIGNAL_OBJ_FILE_IS_TOO_BIG, tooBigFileData)
            state = Mesh3DState.ERROR_OUT_OF_MEMORY
            parcingIsRunning = false
            return
        }

        // The activity is captured as a string. A different current activity after a blocking step
        // is treated as cancellation; with no activity the string is "null".
        val acPreName = MyApp.currentActivity?.get().toString()

        val timePerformanceMs1 = System.nanoTime()

        // Blocks until the native parse finishes. Meanwhile the progress thread may set
        // is_canceled in the same struct.
        abc3d.i.abc3d_parse_obj_file(fileName, parce_result)

        val timePerformanceMs2 = System.nanoTime()

        // Gives every face slice a named material when the file supplied none, before the vertex
        // buffers are built.
        fixMaterials(parce_result)

        // Stored before the cancel check so that destroy can free it.
        parceResult = parce_result

        val acPostName = MyApp.currentActivity?.get().toString()
        if( acPreName != acPostName ) {
            // destroy frees the native result and sets CANCELING. The next render then posts END
            // and moves to CANCELED.
            destroy(Mesh3DState.CANCELING)
            parcingIsRunning = false
            Log.w(TAG_2, "JNA parcing canceled(1) obj-file (${file.name}")
            abc3d.log.print("")
            return
        }

        Log.w(TAG_2, "JNA parcing proceed obj-file (${file.name} to abc3d_construct_output_vertex_buffer acPreName: $acPreName, acPostName: $acPostName")
        abc3d.i.abc3d_construct_output_vertex_buffer(parce_result, null)
        val timePerformanceMs3 = System.nanoTime()

        // nanoTime differences become whole milliseconds by integer division. For example,
        // 2_500_000_000 ns becomes 2500 ms, printed as "2.5" seconds.
        val parceTimeInMs = (timePerformanceMs2 - timePerformanceMs1) / 1_000_000 // ms
        val totalTimeInMs = (timePerformanceMs3 - timePerformanceMs1) / 1_000_000  // ms
        val buffersTimeInMs = (timePerformanceMs3 - timePerformanceMs2) / 1_000_000  // ms
        val totalTimeInMsStr = String.format("%.1f", totalTimeInMs / 1000f)
        val parceTimeInMsStr = String.format("%.2f", parceTimeInMs / 1000f)
        val buffersTimeInMsStr = String.format("%.2f", buffersTimeInMs / 1000f)
        Log.w(TAG_2, "JNA parcing complete obj-file (${file.name} size:${file.length().humanReadableByteCount()} time: $totalTimeInMsStr sec, ($parceTimeInMsStr + $buffersTimeInMsStr))")
        abc3d.log.print("")

        // A second cancellation check covers an activity change during the buffer construction.
        val acPostName2 = MyApp.currentActivity?.get().toString()
        if( acPreName != acPostName2 ) {
            destroy(Mesh3DState.CANCELING)
            parcingIsRunning = false
            Log.w(TAG_2, "JNA parcing canceled(2) obj-file (${file.name}")
            abc3d.log.print("")
            return
        }

        // Bounds are copied into a JVM array now because the native result is freed after
        // materials are built.
        bounds = initializeBounds(parce_result)

        parcingIsRunning = false
        Log.w(TAG_2, "parse complete ")
        // PARSED is assigned last, after the result and bounds are stored.
        state = Mesh3DState.PARSED
    }

    /**
     * Every 200 ms it copies the native struct into the JNA fields and updates progress. When the
     * current activity differs from the one seen at start, it sets is_canceled for the native
     * parser and exits.
     */
    private fun runProgressObserver(fileURL: File, result: abc3d_obj_buffers_data_t.ByReference) {
        thread {
            val acPreName = MyApp.currentActivity?.get().toString()
            while(parcingIsRunning) {
                Thread.sleep(200)
                synchronized(progressLock) {
                    // The flag is checked again inside the lock because parsing may have finished,
                    // or the result been freed, during the sleep.
                    if( !parcingIsRunning ) return@thread
                    val acPostName = MyApp.currentActivity?.get().toString()
                    if( acPreName != acPostName ) {
                        Log.w(TAG_2, "${fileURL.name} parcing canceled")
                        // read() copies native memory into the JNA structure fields before
                        // progress is taken from them.
                        result.read()
                        updateProgress(result)
                        // ask the native parser to stop
                        val attrib = result.attrib
                        // writeField stores the flag straight into native memory so the running
                        // native parser can see it.
                        attrib.is_canceled = 1
                        attrib.writeField("is_canceled")
                        return@thread
                    }
                    result.read()
                    updateProgress(result)
                }
            }
        }
    }

    /**
     * Returns null when attrib or its bounds pointer is null.
     */
    private fun initializeBounds(data: abc3d_obj_buffers_data_t.ByReference): FloatArray? {
        val bounds = data.attrib?.bounds
        return bounds?.getFloatArray(0L, 6)
    }

    /**
     * Builds one material renderer per material-face slice. Slices that fail in initMaterial are
     * skipped, so the list can be shorter than material_faces_length. Returns an empty list when
     * there are no slices.
     */
    private fun initializeMaterials(data: abc3d_obj_buffers_data_t.ByReference, filePath: String): List<GLObjMaterialRenderer> {
        val array: MutableList<GLObjMaterialRenderer> = ArrayList()
        if( data.attrib?.material_faces_length?.toInt() ?: 0 <= 0) return array
        val length = data.attrib?.material_faces_length?.toInt() ?: 0
        val size = max(0, length)
        val materialMap: Map<String, tinyobj_material_t.ByReference> = this.prepareMaterialMap(data)
        for (i in 0 until size) {
            val material = initMaterial(i, data, filePath, materialMap)
            material?.let {
                array.add(material)
                Log.w(TAG_2, "GLObjRenderer(${File(fileName).name}) initializeMaterial(${material.materialName}) COMPLETE[${array.count()}/$size]")
            }
        }

        Log.w(TAG_2, "GLObjRenderer(${File(fileName).name}) initializeMaterials COMPLETE[${array.count()}/$size]")

        return array
    }

    /**
     * Slice i is read from native memory at i times the native struct size. With a struct size of
     * S bytes, slice 3 starts at byte 3*S. A slice whose name has no entry in materialMap gives
     * null. The material's buffer upload is attempted right away.
     */
    private fun initMaterial(i: Int, data: abc3d_obj_buffers_data_t.ByReference, filePath: String, materialMap: Map<String, tinyobj_material_t.ByReference>): GLObjMaterialRenderer? {
        val errorPreString = "GLObjRenderer(${File(filePath).name} initMaterial(i: $i, data: $data, filePath: $filePath)"
        val attrib = data.attrib
        if( attrib == null ) {
            Log.w(TAG_2, "$errorPreString fail data.attrib is null")
            return null
        }
        if( attrib.material_faces_length.toInt() <= 0) {
            Log.w(TAG_2, "$errorPreString fail attrib.pointee.material_faces_length <= 0")
            return null
        }
        val bufferData = data.vertex_buffer_data ?: return null
        val material_face_slices_t_STRUCT_SIZE = abc3d.i.sizeof_material_face().toLong()
        val pointer: Pointer = attrib.material_faces.pointer ?: return null
        val ptr3: Pointer =  pointer.share(i * material_face_slices_t_STRUCT_SIZE) ?: return null
        val face: material_face_slices_t.ByReference = material_face_slices_t.ByReference(ptr3)
        val materialName = face.material_name ?: return null
        val materialData = materialMap[materialName] ?: return null
        val iSceneRenderData = GLObjMaterialRendererInputData(
            bufferData,
            face,
            materialData,
            filePath,
            forceFallback = forceFallback
        )
        val material = GLObjMaterialRenderer(iSceneRenderData)
        material.tryToUploadBuffer()
        return material
    }

    ///
    /// Рачленение информации по материалам в вид "Map"
    ///
    private fun prepareMaterialMap(data: abc3d_obj_buffers_data_t.ByReference): Map<String, tinyobj_material_t.ByReference> {
        // LinkedHashMap keeps the native order. If two materials share a name, the later one
        // replaces the earlier.
        val map: MutableMap<String, tinyobj_material_t.ByReference> = LinkedHashMap<String, tinyobj_material_t.ByReference>()

        val materialsLength = data.materials_length.toInt()

        val material_t_STRUCT_SIZE = abc3d.i.sizeof_material()
        for (i in 0 until materialsLength) {
            val materialsPrt = data.materials.pointer.share(i * material_t_STRUCT_SIZE.toLong()) ?: continue
            val material_t_PTR: tinyobj_material_t.ByReference = tinyobj_material_t.ByReference(materialsPrt)

            val materialName = material_t_PTR.name ?: continue
            map[materialName] = material_t_PTR
        }

        return map
    }

    /**
     * Takes the largest absolute value among the six bounds. If it is zero or below ifMoreThen,
     * the model is left alone. Otherwise the uniform scale is animated from 1 to max/largest over
     * 500 ms on the main looper; a largest value of 35 gives 0.7/35 = 0.02. Inside the fold, max
     * names the accumulator, not the parameter.
     */
    private fun gpuAutoScaleToMaxSize(max: Float, ifMoreThen: Float = 10f) {
        val bounds = bounds ?: return

        val maxFloat: Float = bounds.fold(0f) { max, element ->
            val elementInOpenGLSize = abs(element)
            val maxNext = if( elementInOpenGLSize > max ) elementInOpenGLSize else max
            return@fold maxNext
        }

        if( maxFloat == 0f || maxFloat < ifMoreThen ) {
            Log.w(TAG_2, "GLObjRenderer($fileName) gpuAutoScaleToMaxSize() skipped because maxValue($maxFloat) lower then $ifMoreThen")
            return
        }
        val coef = max / maxFloat

        Handler(Looper.getMainLooper()).post{
            val valueAnimator = ValueAnimator.ofFloat(1f, coef)

            valueAnimator.duration = 500
            valueAnimator.interpolator = DecelerateInterpolator()
            valueAnimator.addUpdateListener { animation ->
                transform.scale[0] = animation.animatedValue as Float
                transform.scale[1] = transform.scale[0]
                transform.scale[2] = transform.scale[1]
            }
            valueAnimator.start()
        }
    }

    /**
     * Only acts when the native result has no materials array but does have face slices. It then
     * allocates one material per slice, names it after the slice's material_name ("" when null)
     * and sets illum to -1. prepareMaterialMap can then match every slice to a material.
     */
    fun fixMaterials(data: abc3d_obj_buffers_data_t.ByReference) {
        if( data.materials != null ) return
        val length = data.attrib?.material_faces_length ?: return
        if( length.toInt() <= 0 ) return

        val lengthInt = length.toInt()
        val size = max(0, lengthInt)
        val size_t = abc3d.size_t(size.toLong())
        abc3d.i.callocMaterialToResult(size_t, data)
        val material_t_STRUCT_SIZE = abc3d.i.sizeof_material()
        val material_face_slices_t_STRUCT_SIZE = abc3d.i.sizeof_material_face()
        for (i in 0 until size) {
            /// fix tinyobj_material_t
            val materialsPrt: Pointer = data.materials.pointer.share(i * material_t_STRUCT_SIZE.toLong()) ?: continue
            val ptr3: Pointer = data.attrib.material_faces.pointer.share(i * material_face_slices_t_STRUCT_SIZE.toLong()) ?: continue

            val face: material_face_slices_t.ByReference = material_face_slices_t.ByReference(ptr3)
            val materialName = face.readField("material_name") as? String ?: ""

            val material_t_PTR: tinyobj_material_t.ByReference = tinyobj_material_t.ByReference(materialsPrt)
            material_t_PTR.writeField("name", materialName)
            material_t_PTR.writeField("illum", -1)
        }
    }

    /**
     * Counts calls, rebuilds the model matrix, and combines it with the camera view into
     * transform.m44. Each material is drawn with that matrix. Debug arrows are drawn first with
     * the camera view and last with the combined matrix.
     */
    private fun subrender(garreTixCameraViewM44: Matrix44F, garreTixCameraProjM44: Matrix44F, markerSize: Vec2F, fade: Float) {
        renderCallsAfterIn++
        renderCallsAfterOut++
        transform.updateM44()

        if( showGLArrows ) {
            val glArrows = GLArrowsRenderer.get("1")
            glArrows.render(garreTixCameraViewM44.data, garreTixCameraProjM44.data)
        }

        ABC_3D.I.m44_m44(transform.m44, garreTixCameraViewM44.data, transform.m44)

        if( state == Mesh3DState.TEXTURE_READY ) {
            VideoHelpTimeCollector.collectFrame()
        }
        for(material in materials) {
            material.render(transform.m44, garreTixCameraProjM44.data, markerSize, fade)
        }

        // The move to TEXTURE_READY happens once, when the last material finishes. It posts END
        // and drops the synthetic-render observer, matching the guard in
        // startObservingSyntheticRender.
        if( this.isAllMaterialsReady() && state == Mesh3DState.READY ) {
            state = Mesh3DState.TEXTURE_READY
            renderCallsAfterIn = 0
            val data = mutableMapOf<String,Any>(KEY_ID to this.hashCode(), KEY_PROGRESS to parcingProgress)
            postValue(ParsingSignals.END.value, data, Lifecycle.State.STARTED)
            stopObservingSyntheticRender()
            Log.w(TAG_2, "ALL MATERIALS READY -> state become TEXTURE_READY")
        }
        else {
            updateMaterialProgress()
        }

        if( showGLArrows ) {
            val glArrows = GLArrowsRenderer.get("2")
            glArrows.render(transform.m44, garreTixCameraProjM44.data, false)
        }
    }

    /**
     * Fills the seventh progress slice. For example, 3 of 4 materials ready gives 0.75/7 + 6/7 ≈
     * 0.964. No materials counts as 1.0.
     */
    private fun updateMaterialProgress() {
        val readyCount = materials.count { it.status.type == GLObjMaterialRenderer.Status.Type.READY }.toFloat()
        val maxCount = materials.count().toFloat()
        parcingProgressRaw2 = 7 //state
        parcingProgressRaw1 = if( maxCount > 0f ) (readyCount / maxCount) else 1f
        parcingProgress = parcingProgressRaw1 / 7f + 6f / 7
    }

    /**
     * A failed material counts as done so it cannot hold back TEXTURE_READY. An empty list gives
     * true because 0 equals 0.
     */
    private fun isAllMaterialsReady(): Boolean {
        val readyCount = materials.count{
            when (it.status.type) {
                GLObjMaterialRenderer.Status.Type.READY -> true
                GLObjMaterialRenderer.Status.Type.ERROR -> true
                else -> false
            }
        }
        val materialsCount = materials.count()
        return readyCount == materialsCount
    }

    /**
     * Native stage n maps to the slice starting at (n-1)/7, with the stage fraction clamped to
     * 0..1. Stage 3 at 0.5 gives 2/7 + 0.5/7 ≈ 0.357, and stage 0 is clamped to the first slice.
     * Free memory is recorded for the PARSING log, unless memory info is unavailable.
     */
    private fun updateProgress(res: abc3d_obj_buffers_data_t) {
        Log.w(TAG_2, "GLObjRenderer(${File(path).name} parcing progress enter (${res?.attrib})")
        val attrib = res.attrib ?: return
        val currentProgress = attrib.progress
        val currentState = attrib.progress_state

        parcingProgressRaw1 = currentProgress
        parcingProgressRaw2 = currentState

        val innerProgress = max(currentState - 1, 0) / 7f + max(min(1f, currentProgress), 0f) / 7

        parcingProgress = innerProgress

        Log.w(TAG_2, "GLObjRenderer(${File(path).name} parcing progress: $innerProgress, (currentProgress: $currentProgress, currentState: $currentState)")

        availableMemory = getMemoryInfo()?.availMem ?: return
    }

    /**
     * Estimates the memory needed as 4.5 times the file size, so a 200 MB file needs about 900 MB.
     * It fills options for listeners of SIGNAL_OBJ_FILE_IS_TOO_BIG, and returns false, allowing
     * the parse, when memory info cannot be read.
     */
    fun fileIsTooBig(file: File, options: MutableMap<String,Any>): Boolean {
        val fileSize = file.length().toDouble()
        val shouldAllocate = (fileSize * 4.5).toLong()
        val memoryInfo = getMemoryInfo() ?: return false

        options[KEY_RAM_AVAILABLE] = memoryInfo.availMem
        options[KEY_RAM_NEED] = shouldAllocate
        options[KEY_RAM_INFO] = memoryInfo
        options[KEY_OBJ_FILE_NAME] = file.name

        Log.w(TAG_2, "availMem: ${memoryInfo.availMem}, shouldAllocate: $shouldAllocate")
        return memoryInfo.availMem < shouldAllocate
    }

    /**
     * Needs the current activity as a Context and returns null without one. If the service lookup
     * gives no ActivityManager, the MemoryInfo is returned without being filled in.
     */
    fun getMemoryInfo(): ActivityManager.MemoryInfo? {
        val memoryInfo = ActivityManager.MemoryInfo()
        val context = MyApp.currentActivity?.get() ?: return null
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        activityManager?.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    /**
     * Stays at MAX_VALUE until the progress thread first reads memory info; only the PARSING log
     * uses it.
     */
    private var availableMemory: Long = Long.MAX_VALUE

    /**
     * Flips the flag shared by every renderer, so arrows show or hide for all models together.
     */
    private val toggleObserver = Observer<Any> {
        showGLArrows = !showGLArrows
    }

    private var toggleObserverRegistered = false

    /**
     * Shared by every renderer. ignoreMemoryWarnings holds OBJ file names that skip the size
     * check, and toggleGLArrowsInited tracks whether the toggle observer is registered.
     */
    companion object {
        const val TAG_2: String = "CameraAR-gor"
        val ignoreMemoryWarnings = mutableListOf<String>()
        var showGLArrows = false
        var toggleGLArrowsInited = false
    }

    /**
     * Identity matrices and a 512x512 size are what the synthetic-render observer passes to
     * render.
     */
    val m44fIdetntity: Matrix44F = Matrix44F(
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f
    )

    val vec2fIdentity: Vec2F = Vec2F(512f, 512f)

    init {
        tag = VideoRenderer.TAG.DDD
    }
}
