/*
 * Draws an interactive business card over a tracked AR marker. An Android view tree is laid out
 * from the model's meta data and captured to a texture, then drawn as textured quads that carry a
 * per-vertex dim factor and a left-to-right reveal driven by fade. configureView and
 * configureViewAtlas fill the layout and atlas views. bitmapFromView then builds one
 * ButtonRenderer per button, pairing atlas UVs, a layout rect and a GLTouchableQuad collider, and
 * starts the effectValue animation. setupVertices turns those buttons into six vertices each,
 * which performRendering draws. Collider clicks report a stat event and then open a link or the
 * insert-contact screen.
 */
package com.lanreno.app.cameraeasyar2.visitka

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer

import com.lanreno.app.*
import com.lanreno.app.R as AppR
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.VisitkaLayout
import com.lanreno.app.api.VisitkaModel
import com.lanreno.app.api.VisitkaVideoLocation
import com.lanreno.app.cameraeasyar2.LayoutRenderer
import com.lanreno.app.cameraeasyar2.R
import com.lanreno.app.cameraeasyar2.ddd.GLTouchableQuad
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector

import java.io.File
import java.nio.FloatBuffer
import java.util.Locale
import kotlin.math.abs

/**
 * Most members are open so that a subclass can swap the layouts, predicates, button set and
 * defaults. Inherited members such as gpuProgramId, gpuVerticesBufferId, fade, touchables,
 * context, viewAtlas and layout come from LayoutRenderer and are used here without being declared.
 */
open class VisitkaRenderer(data: IndexModel, arMapIndex: Int) : LayoutRenderer(data, arMapIndex) {

    companion object {
        /**
         * Log tag used by every Log.w call in this class.
         */
        val TAG = "CameraAR-vr"

        /**
         * Builds a new list on each call. Each entry pairs a key, a link matcher, an icon
         * drawable, an atlas view id and a stat name. Order matters, because the lookups take the
         * first matching entry: the "noname" entry, last in the list, is reached only when none of
         * the ten before it match.
         */
        fun getSocialPredicates(): List<ButtonPredicateData> {
            return listOf(
                ButtonPredicateData("vk", { x: String -> PredictVk(x) }, AppR.drawable.viz_vk, R.id.vkButton, "VK"),
                ButtonPredicateData("in", { x: String -> PredictIn(x) }, AppR.drawable.viz_instagram, R.id.instagramButton, "INSTAGRAM"),
                ButtonPredicateData("fa", { x: String -> PredictFa(x) }, AppR.drawable.viz_facebook, R.id.facebookButton, "FACEBOOK"),
                ButtonPredicateData("yo", { x: String -> PredictYo(x) }, AppR.drawable.viz_youtube, R.id.youtubeButton, "YOUTUBE"),
                ButtonPredicateData("tw", { x: String -> PredictTw(x)}, AppR.drawable.viz_twitter, R.id.twitterButton, "TWITTER"),
                ButtonPredicateData("wh", { x: String -> PredictWh(x) }, AppR.drawable.viz_whatsapp, R.id.whatsappButton, "WHATSAPP"),
                ButtonPredicateData("te", { x: String -> PredictTe(x) }, AppR.drawable.viz_telegram, R.id.telegramButton, "TELEGRAM"),
                ButtonPredicateData("vi", { x: String -> PredictVi(x) }, AppR.drawable.viz_viber, R.id.viberButton, "VIBER"),
                ButtonPredicateData("od", { x: String -> PredictOk(x) }, AppR.drawable.viz_odn, R.id.okButton, "ODNOKLASSNIKI"),
                ButtonPredicateData("li", { x: String -> PredictLi(x) }, AppR.drawable.viz_lin, R.id.linButton, "LINKEDIN"),
                ButtonPredicateData("noname", { x: String -> PredictNoname(x) }, AppR.drawable.viz_noname, R.id.nonameButton, "NONAME")
            )
        }

        /**
         * first() throws NoSuchElementException when no predicate matches the link. An entry whose
         * predicate is null never matches. Unlike the instance overload, this version takes the
         * predicate list as an argument.
         */
        fun linkToPredicate(link: String, buttonPredicates: List<ButtonPredicateData>): ButtonPredicateData {
            return buttonPredicates.first { it.predicate?.invoke(link) ?: false }
        }
    }

    /**
     * predicateKey names the button in logs and in ButtonRenderer.name, and statName is fed
     * through getStatName when the button is clicked.
     */
    class ButtonPredicateData(val predicateKey: String, val predicate: ((String) -> Boolean)?, val iconId: Int, val atlasId: Int, val statName: String)
    /**
     * rectAtlas holds texture coordinates in the atlas, and rectLayout holds placement fractions
     * within the layout view; both come from getViewUV. setupVertices multiplies rectLayout by the
     * marker size and uses rectAtlas directly as UVs.
     */
    class ButtonRenderer(val name: String, val rectAtlas: RectF, val rectLayout: RectF, val colider: GLTouchableQuad)

    /**
     * showEffect animates this property by name through ObjectAnimator, from its current value (0
     * at first) to 1 over 2000 ms. The animator therefore needs a public getter and setter. Every
     * setupVertices call multiplies fade, and the video renderer's fade, by this value.
     */
    var effectValue: Float = 0.toFloat()
        get() = field
        set(x: Float) {
            field = x
        }


    /**
     * initButtonRenderers replaces this array wholesale and dispose empties it. Its size chooses
     * between the per-button quads and the single full quad in setupVertices and performRendering,
     * and it sets the vertex count: size × 6.
     */
    var buttonRenderers: Array<ButtonRenderer> = arrayOf()
        get() = field
        set(value: Array<ButtonRenderer>) {
            field = value
        }

    /**
     * Four floats that updateLayoutByView adjusts in place only when the array is already
     * non-null. The first two are shifted by the video area's position, and the last two are
     * scaled by its size.
     */
    var videoLayout: FloatArray? = null

    /**
     * When set, this renderer's fade is multiplied by effectValue together with this class's own
     * fade, so the video fades in with the card.
     */
    var videoRenderer: VideoRenderer? = null
        get() = field
        set(value: VideoRenderer?) {
            field = value
        }

    /**
     * Location of the shader's "dim" attribute. It stays -1 until setupAttributeLocations has run
     * against a linked program.
     */
    open var gpuVertexDimVar = -1

    /**
     * Maps a link whose predicate resolves to nonameButton to one of the someButton atlas ids.
     * configureButtonIconsForUnknownSocialNetworks fills it in insertion order, and
     * addSocialButtonRenderers reads it to pick the atlas view.
     */
    var customSocial: MutableMap<String, Int> = LinkedHashMap()

    /**
     * Layout whose child positions become the rectLayout fractions and collider quads relative to
     * markerViewport.
     */
    override fun getLayout(): Int {
        return R.layout.layout_visitka
    }

    /**
     * Atlas layout. getViewUV applied to its views yields the rectAtlas texture coordinates.
     */
    override fun getLayoutAtlas(): Int {
        return R.layout.layout_visitka_atlas
    }

    /**
     * Lets the base class resolve its own attributes first, then adds the per-vertex dim input
     * used by the fragment shader.
     */
    override fun setupAttributeLocations(gpuProgramId: Int) {
        super.setupAttributeLocations(gpuProgramId)
        gpuVertexDimVar = GLES20.glGetAttribLocation(gpuProgramId, "dim")
    }

    /**
     * Does not call super; it binds the program and buffer itself. Vertices are interleaved with a
     * 24-byte stride (6 floats): position xyz at offset 0, uv at byte 12 and dim at byte 20. This
     * must match the layout written in setupVertices.
     */
    override fun setupVertexAttributes() {
        GLES20.glUseProgram(gpuProgramId)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, gpuVerticesBufferId)
        GLES20.glEnableVertexAttribArray(gpuVertexPosVar)
        GLES20.glEnableVertexAttribArray(gpuVertexUVVar)
        GLES20.glEnableVertexAttribArray(gpuVertexDimVar)
        GLES20.glVertexAttribPointer(gpuVertexPosVar, 3, GLES20.GL_FLOAT, false, 4 * 6, 0)
        GLES20.glVertexAttribPointer(gpuVertexUVVar, 2, GLES20.GL_FLOAT, false, 4 * 6, 4 * 3)
        GLES20.glVertexAttribPointer(gpuVertexDimVar, 1, GLES20.GL_FLOAT, false, 4 * 6, 4 * 5)

    }

    /**
     * Marker corners are p1 (x/2, y/2), p2 (x/2, -y/2), p3 (-x/2, -y/2) and p4 (-x/2, y/2). Layout
     * fractions map so that left 0 lands at +x/2 and right 1 at -x/2. Example: marker 2×1 with
     * rectLayout left 0.1, top 0.2, right 0.3, bottom 0.4 gives corners (0.8, 0.3), (0.8, 0.1),
     * (0.4, 0.1) and (0.4, 0.3), that is x/2 - frac·x and y/2 - frac·y.
     */
    override fun setupVertices(markerSize: Vec2F) {
        val x: Float = markerSize.data[0]
        val y: Float = markerSize.data[1]

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, gpuVerticesBufferId)
        // Scales the inherited fade by the current effectValue each time vertices are rebuilt.
        // While effectValue is still 0 this makes fade 0, which hides the card through the
        // shader's reveal test.
        fade *= effectValue
        videoRenderer?.let {
            it.fade = it.fade * effectValue
        }
        val data: FloatArray
        if (buttonRenderers.size > 0) {
            data = FloatArray(buttonRenderers.size * 36)
            val n1 = x / 2.0f
            val p1 = floatArrayOf(n1, y / 2.0f)

            val n2 = -y / 2.0f
            val p2 = floatArrayOf(n1, n2)

            val n3 = -x / 2.0f
            val p3 = floatArrayOf(n3, n2)

            val p4 = floatArrayOf(n3, y / 2.0f)

            //Buttons are visible
            val buttonColliders: MutableList<ButtonRenderer> = mutableListOf<ButtonRenderer>()
            for (bc in buttonRenderers) {
                if (bc.colider.isRaycastVisible) {
                    buttonColliders.add(bc)
                }
            }

            val k = buttonColliders.size

            for ((index, bc) in buttonRenderers.withIndex()) {
                // A hovered, raycast-visible collider gets dim 0.5, so c.rgb *= vdim draws that
                // button at half brightness while it is touched. All other buttons keep 1.0.
                val buttonCoef = if (bc.colider.isOver > 0 && bc.colider.isRaycastVisible) 0.5f else 1.0f

                // The corners run top-left side, bottom, opposite bottom, opposite top. Each
                // vertex holds position, its matching atlas UV corner, and the dim factor.
                val a11 = arrayOf(

                    floatArrayOf(
                        p1[0] - bc.rectLayout.left * x,
                        p1[1] - bc.rectLayout.top * y,
                        0.0f,
                        bc.rectAtlas.left,
                        bc.rectAtlas.top,
                        buttonCoef                        )
                    ,
                    floatArrayOf(
                        p2[0] - bc.rectLayout.left * x,
                        p2[1] + (1-bc.rectLayout.bottom) * y,
                        0.0f,
                        bc.rectAtlas.left,
                        bc.rectAtlas.bottom,
                        buttonCoef)
                    ,
                    floatArrayOf(
                        p3[0] + (1-bc.rectLayout.right) * x,
                        p3[1] + (1-bc.rectLayout.bottom) * y,
                        0.0f,
                        bc.rectAtlas.right,
                        bc.rectAtlas.bottom,
                        buttonCoef                        )
                        ,
                    floatArrayOf(
                        p4[0] + (1-bc.rectLayout.right) * x,
                        p4[1] - bc.rectLayout.top * y,
                        0.0f,
                        bc.rectAtlas.right,
                        bc.rectAtlas.top,
                        buttonCoef                        )
                )
                // two triangles per button, 6 vertices of 6 floats each
                (a11[0] + a11[1] + a11[2] + a11[0] + a11[2] + a11[3]).copyInto(data, index * 36)
            }
        } else {
            // Fallback when no buttons exist: one quad covering the whole marker. U runs from 0 at
            // +x/2 to 1 at -x/2 and v from 0 at top to 1 at bottom, with dim 1. The triangle order
            // is the same (0,1,2),(0,2,3) as the button path.
            data = floatArrayOf((x / 2), (y / 2), 0.0f, 0.0f, 0.0f, 1.0f, (x / 2), (-y / 2), 0.0f, 0.0f, 1.0f, 1.0f, (-x / 2), (-y / 2), 0.0f, 1.0f, 1.0f, 1.0f, (x / 2), (y / 2), 0.0f, 0.0f, 0.0f, 1.0f, (-x / 2), (-y / 2), 0.0f, 1.0f, 1.0f, 1.0f, (-x / 2), (y / 2), 0.0f, 1.0f, 0.0f, 1.0f)
        }
        val vertices = FloatBuffer.wrap(data)
        // The byte size is float count × 4. The buffer is re-uploaded on every setupVertices call,
        // which suits GL_DYNAMIC_DRAW.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.limit() * 4, vertices, GLES20.GL_DYNAMIC_DRAW)
    }

    override fun setupDepthTesting() {
        // All quads lie at z = 0 and are drawn in array order, so with depth testing off a later
        // button paints over an earlier one where they overlap.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    }

    override fun setupBlending() {
        super.setupBlending()
        // Alpha blending is added only while fade is below 1, when the reveal discards part of the
        // card. At fade 1 or above only the base class blending setup applies.
        if (fade < 1) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        }
    }

    /**
     * flow = coord.x × -0.5 + 0.5 maps marker x = +1 to 0 and x = -1 to 1, so it grows toward -x,
     * the layout's right side. PTL transforms the position, and texcoord and dim pass through
     * unchanged.
     */
    override var vertexShader = """
    uniform mat4 PTL;
    attribute vec4 coord;
    attribute vec2 texcoord;
    attribute float dim;
    varying vec2 vtexcoord;
    varying float vdim;
    varying float flow;

    void main(void)
    {
        vtexcoord = texcoord;
        vdim = dim;
        gl_Position = PTL*coord;
        flow = coord.x * -0.5 + 0.5;
    }


    """.trimIndent()

    /**
     * The inner sign(fade - flow) is 1, 0 or -1. Adding 1 and taking sign again gives 1 when fade
     * ≥ flow and 0 otherwise, which sets alpha to 0 for fragments not yet revealed. The rgb
     * channels then get 1.5 - 1.5·fade added. Example at fade 0.6: fragments with flow ≤ 0.6 are
     * shown, lightened by 0.6.
     */
    override var fragmentShader = """
    #ifdef GL_ES
    precision highp float;
    #endif
    varying vec2 vtexcoord;
    varying float vdim;
    varying float flow;
    uniform sampler2D texture;
    uniform float fade;

    void main(void)
    {
         vec4 c = texture2D(texture, vtexcoord);
         c.a = c.a * sign(sign(fade - flow) + 1.0);
         c.rgb *= vdim;
         c.rgb += (1.5 - fade * 1.5);
         gl_FragColor = c;
    }


    """.trimIndent()

    /**
     * Filled lazily by initSocialPredicatesIfNeed, so a subclass can assign its own list first and
     * it will be kept.
     */
    var buttonPredicates: List<ButtonPredicateData>? = null
        get() = field
        set(x: List<ButtonPredicateData>?) {
            field = x
        }

    /**
     * Keyed by fixed names: phone, phone_raw, email, email_raw, site, address, addContact. Click
     * actions open the converted links, and the add-contact intent uses the raw phone and email.
     */
    var socialLinks = hashMapOf<String, String>()
        get() = field
        set(x: HashMap<String, String>) {
            field = x
        }

    /**
     * A null model field becomes an empty string. The click actions treat an empty value as
     * nothing to open. addContact holds the same converted phone link as phone.
     */
    open fun initSocialLinks(visitkaModel: VisitkaModel) {
        initSocialPredicatesIfNeed()
        val data = HashMap<String, String>()

        val phone = visitkaModel.phone
        data["phone"] = phone?.convertToPhoneLink() ?: ""
        data["phone_raw"] = phone ?: ""

        val email = visitkaModel.email
        data["email"] = email?.convertToEmailLink() ?: ""
        data["email_raw"] = email ?: ""

        val site = visitkaModel.site
        data["site"] = site?.convertToHtmlLink() ?: ""

        val address = visitkaModel.address
        data["address"] = address ?: ""

        val addContact = visitkaModel.phone
        data["addContact"] = addContact?.convertToPhoneLink() ?: ""

        socialLinks = data
    }

    /**
     * Does nothing once buttonPredicates is set, so a custom list or an earlier default list is
     * never replaced.
     */
    open fun initSocialPredicatesIfNeed() {
        if (buttonPredicates != null) {
            return
        }
        buttonPredicates = getSocialPredicates()
    }

    /**
     * Adds every button collider, but only when touchables holds fewer entries than there are
     * buttons. After dispose clears touchables, the next call after new buttons are built fills it
     * again.
     */
    override fun initCollidersIfNeed() {
        if (touchables.size < buttonRenderers.size && buttonRenderers.size > 0) {
            for (bc in buttonRenderers) {
                this.touchables.add(bc.colider)
            }
        }
    }

    /**
     * When the marker is found, every button collider resumes listening, including ones that
     * lostBehaviour stopped.
     */
    override fun foundBehaviour() {
        super.foundBehaviour()
        Log.w(TAG, "foundBehaviour buttonRenderers.count: ${buttonRenderers.size}")
        for (bc in buttonRenderers) {
            bc.colider.startTouchListening()
        }
    }

    /**
     * A null argument throws at !!. That exception, like any other, is caught and logged, and the
     * remaining touchables are skipped for this frame. raycastResult is set to true in every case.
     */
    override fun raycastColliders(projectionMatrix: Matrix44F?, cameraview: Matrix44F?, size: Vec2F?){
        try {
            for (ta in touchables) {
                ta.updateCollider(projectionMatrix!!, cameraview!!, size!!)
            }
        } catch (ex: java.lang.Exception) {
            Log.w(TAG, ex.getLocalizedMessage() ?: "")
        }
        raycastResult = true
    }
    override fun lostBehaviour() {
        super.lostBehaviour()
        Log.w(TAG, "lostBehaviour buttonRenderers.count: ${buttonRenderers.size}")
        // Stops listening on each collider while the marker is out of view. The colliders stay in
        // buttonRenderers for foundBehaviour to restart.
        for (bc in buttonRenderers) {
            bc.colider.stopTouchListening()
        }
    }

    /**
     * Stops listening, then empties buttonRenderers and touchables, so initCollidersIfNeed can
     * repopulate them from the next initButtonRenderers call.
     */
    override fun dispose() {
        super.dispose()
        for ( bc in buttonRenderers) {
            bc.colider.stopTouchListening()
        }
        buttonRenderers = emptyArray()
        touchables.clear()
        Log.w(TAG, "dispose ${this}")
    }

    override fun performRendering() {
        if (buttonRenderers.size > 0) {
            VideoHelpTimeCollector.collectFrame()
            // Draws buttonRenderers.size × 6 vertices as triangles, matching the six vertices per
            // button that setupVertices uploaded.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buttonRenderers.size * 3 * 2)
        } else {
            super.performRendering()
        }
    }

    /**
     * Returns null when the view is not a ViewGroup, and returns the base capture alone when no
     * atlas view exists. Otherwise the button renderers are rebuilt from the layout and atlas on
     * every capture, and the reveal animation is started again.
     */
    override fun bitmapFromView(view: View, bm: Bitmap?): Bitmap? {
        val viewLayout: ViewGroup? = (view as? ViewGroup)
        if (viewLayout == null) {
            return null
        }
        val bitmap = super.bitmapFromView(viewLayout, bm)

        val viewAtlas = this.viewAtlas
        if (viewAtlas == null) {
            return bitmap
        }

        initButtonRenderers(viewLayout, viewAtlas)

        showEffect()

        return bitmap
    }

    /**
     * Posting to the main looper makes the ObjectAnimator start on the main thread whichever
     * thread calls this. The animator drives effectValue from its current value to 1.0 over 2000
     * ms.
     */
    fun showEffect() {
        val renderer = this
        Handler(Looper.getMainLooper()).post {
            val animator = ObjectAnimator.ofFloat(renderer,
                "effectValue", 1.0f)
            animator.duration = 2000
            animator.start()
        }
    }


    /**
     * The fixed order (avatar, phone, add-contact, email, site, address, then socials) is also the
     * vertex and drawing order. The fixed getters cast the found views to ViewGroup, so both
     * layouts must contain those ids as ViewGroups.
     */
    open fun initButtonRenderers(viewLayout: ViewGroup, viewAtlas: ViewGroup) {
        Log.w(TAG, "initButtons ${this}")
        val viewViewport = viewLayout.findViewById<ViewGroup>(R.id.markerViewport)

        val BCs = arrayListOf<ButtonRenderer>(
            getAvatarButtonRenderer(viewLayout, viewAtlas, viewViewport),
            getPhoneButtonRenderer(viewLayout, viewAtlas, viewViewport),
            getAddContactButtonRenderer(viewLayout, viewAtlas, viewViewport),
            getEmailButtonRenderer(viewLayout, viewAtlas, viewViewport),
            getSiteButtonRenderer(viewLayout, viewAtlas, viewViewport),
            getAddresButtonRenderer(viewLayout, viewAtlas, viewViewport))

        addSocialButtonRenderers(BCs, viewLayout, viewAtlas, viewViewport)

        buttonRenderers = BCs.toTypedArray()
    }

    open fun addSocialButtonRenderers(buttonRenderers: ArrayList<ButtonRenderer>, viewLayout: ViewGroup,
                                         viewAtlas: ViewGroup, markerViewPort: ViewGroup) {
        // The socials are filtered exactly as in placeButtons (non-null, non-blank), so index i
        // and the link produce the same tag that placeButtons set on the inflated button.
        val data = data.meta.data
        val social = data?.social?.filterNotNull()?.filter { it.isNotBlank() }
        // Without this controller context no social buttons are added at all.
        val act = IGarreTixController.sharedInstance?.ct ?: return
        if (social != null) {
            for (i in social.indices) {
                val link = social[i]
                val buttonId = linkAndIndexToTag(i, link)
                // Throws if no predicate matches. predicateData is null only while
                // buttonPredicates is null.
                val predicateData = linkToPredicate(link ?: "")
                var atlas_button_id = predicateData?.atlasId ?: R.id.vkButton
                // A link matched by the noname entry uses the someButton slot recorded in
                // customSocial. When the link got no custom icon, it keeps nonameButton.
                if (atlas_button_id == R.id.nonameButton) {
                    atlas_button_id =  customSocial.get(link) ?: atlas_button_id
                }
                // return, not continue: a missing tagged view or atlas view ends the loop, and any
                // later social links get no button.
                val viewImageCircle = viewLayout.findViewWithTag<ViewGroup>(buttonId) ?: return
                val viewImageAtlas = viewAtlas.findViewById<ViewGroup>(atlas_button_id) ?: return

                val predicateKey = predicateData?.predicateKey ?: ""
                val statName = predicateData?.statName ?: ""
                val href = link?.httpsFix() ?: ""

                val viewShadowAtlas = viewImageAtlas.findViewById<View>(R.id.buttonShadow)
                val rectAtlas = getViewUV(viewShadowAtlas, viewAtlas)

                val viewShadowLayout = viewImageCircle.findViewById<View>(R.id.buttonShadow)
                val rectLayout = getViewUV(viewShadowLayout, viewLayout)

                // This local viewLayout is the quad layout relative to the marker viewport and
                // shadows the parameter of the same name. The parameter is still used for
                // rectLayout just above.
                val viewLayout = getViewLayout(viewImageCircle, markerViewPort)

                val colider = GLTouchableQuad(viewLayout)
                colider.clickAction = {
                    Log.w(TAG, "$predicateKey is Clicked")
                    if (href.isNotEmpty()) {
                        reportEvent(getStatName(statName), getStatParamsMarker(this.data, 0))
                        href.openLink(act)
                    }
                }

                // A GONE button still gets a quad and a collider but is excluded from raycasting
                // and from the hover dimming.
                colider.isRaycastVisible = viewImageCircle.visibility != View.GONE
                colider.startTouchListening()

                buttonRenderers.add(ButtonRenderer(predicateKey, rectAtlas, rectLayout, colider))
            }
        }
    }

    /**
     * Joins index and link with "_" and passes the result through md5(). Example: i = 2 and link
     * "abc" give md5 of "2_abc". Including the index keeps repeated links distinct. A null index
     * counts as 0 and a null link as empty.
     */
    open fun linkAndIndexToTag(i: Int?, link: String?): String {
        val res = (i ?: 0).toString() + "_" + (link ?: "")
        return res.md5()
    }

    /**
     * first() throws when no predicate matches. The result is null only when buttonPredicates is
     * still null after the lazy init.
     */
    open fun linkToPredicate(link: String): ButtonPredicateData? {
        initSocialPredicatesIfNeed()
        return buttonPredicates?.first { it.predicate?.invoke(link) ?: false }
    }

    /**
     * viz_noname is returned both for the noname entry's icon and when no predicate data exists.
     */
    open fun linkToIcon(link: String): Int {
        val predData = linkToPredicate(link)
        return predData?.iconId ?: AppR.drawable.viz_noname
    }

    /**
     * Returns null without a context. For links resolving to the noname icon, it looks for a
     * stored file named by socialLinkToFileName under ORDER_DIR/orderId/. output[0], when the list
     * is non-empty, reports whether a custom bitmap was produced.
     */
    open fun linkToDrawable(link: String, output: MutableList<Boolean>? = null): Drawable?  {
        val context = context ?: return null
        var drawable: Drawable? = null
        var bitmap: Bitmap? = null
        val res = context.resources
        val iconId = linkToIcon(link)
        if (iconId == AppR.drawable.viz_noname) {
            //social icon from external link
            val orderId = data.meta.id
            val href = link.httpFix()
            val linkFilename = href.socialLinkToFileName()
            val targetdirname = ORDER_DIR + "/" + orderId + "/"
            val filepath = targetdirname + linkFilename
            val fullpath = filepath.ffullpath(context)
            // With no resolvable path the default noname icon is used, and output is left
            // untouched, so a caller seeding false still reads false.
            if (fullpath == null) {
                drawable = res.getDrawable(iconId)
            } else {
                // fecode is only written to the log; the branch choice below does not depend on
                // it.
                val fecode = filepath.fexist()
                Log.w(TAG, filepath + " exist: " + fecode)

                // try either default phone or mail icon, or try to its own icon
                if (link.isPhoneLink()) {
                    val phoneResources: Resources? = this.context?.resources
                    if (phoneResources != null) {
                        val phoneDrawable = ResourcesCompat.getDrawable(phoneResources, AppR.drawable.viz_phone, null)
                        if (phoneDrawable is BitmapDrawable) {
                            bitmap = phoneDrawable.bitmap
                        }
                    }
                } else if (link.isMailLink()) {
                    val emailResources: Resources? = this.context?.resources
                    if (emailResources != null) {
                        val emailDrawable = ResourcesCompat.getDrawable(emailResources, AppR.drawable.viz_email, null)
                        if (emailDrawable is BitmapDrawable) {
                            bitmap = emailDrawable.bitmap
                        }
                    }
                } else {
                    // The downloaded icon is decoded and passed through roundedPercent(0.5f). A
                    // decode failure leaves bitmap null, which falls back to the noname icon
                    // below.
                    bitmap = File(fullpath).toBitmap(null)?.roundedPercent(0.5f)
                }

                // Writes into the first slot only when the caller supplied a non-empty list,
                // letting callers tell a real custom icon from the fallback.
                output?.let {
                    if (it.size > 0) {
                        it[0] = bitmap != null
                    }
                }

               drawable = if (bitmap == null) {
                    res.getDrawable(iconId)
                } else {
                   BitmapDrawable(res, bitmap)
                }
            }
        } else {
            drawable = res.getDrawable(iconId)
        }
        return drawable
    }

    /**
     * The click posts SIGNAL_FULL_VERSION_PROMPT_SHOW when context.isOldInstant() is true.
     * Otherwise it reports ADDCONTACT and opens the insert-contact screen prefilled with raw email
     * and phone, name, job title and extra data rows. If no activity handles the intent, a long
     * toast is shown.
     */
    open fun getAddContactButtonRenderer(viewLayout: ViewGroup, viewAtlas: ViewGroup, markerViewPort: ViewGroup): ButtonRenderer {
        val vAtlas = viewAtlas.findViewById<View>(R.id.addContactButton)
        val vLayout = viewLayout.findViewById<View>(R.id.addContactButton)

        val data = data.meta.data
        val name = data?.name ?: ""
        // Read through this.data because the local val data above shadows the renderer's field.
        val post = this.data.meta.data?.post ?: ""

        val vAtlasShadow = (vAtlas as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectAtlas = getViewUV(vAtlasShadow, viewAtlas)

        val vLayoutShadow = (vLayout as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectLayout = getViewUV(vLayoutShadow, viewLayout)

        val colider = GLTouchableQuad(getViewLayout(vLayout, markerViewPort))
        colider.clickAction = {
            Log.w(TAG, "addContactButton is Clicked")
            val href = "+"
            if (href.count() > 0) {

                val fullInterval = context?.isOldInstant() ?: false
                if (fullInterval) {
                    SIGNAL_FULL_VERSION_PROMPT_SHOW.postValue()
                } else {
                    val cStatName = getStatName("ADDCONTACT")
                    reportEvent(cStatName, getStatParamsMarker(this@VisitkaRenderer.data, 0))

                    val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                        type = ContactsContract.RawContacts.CONTENT_TYPE
                        putExtra(ContactsContract.Intents.Insert.EMAIL, socialLinks["email_raw"])
                        putExtra(ContactsContract.Intents.Insert.PHONE, socialLinks["phone_raw"])
                        putExtra(ContactsContract.Intents.Insert.NAME, name)
                        putExtra(ContactsContract.Intents.Insert.JOB_TITLE, post)

                        // Each ContentValues row carries its own MIMETYPE. The contacts editor
                        // receives them through the DATA extra as rows to add.
                        var custom_fields = ArrayList<ContentValues>()
                        addSiteToCustomFields(custom_fields)
                        addAddressToCustomFields(custom_fields)
                        addSocialsToCustomFields(custom_fields)
                        addAvatarToCustomFields(custom_fields, viewLayout)
                        putExtra(ContactsContract.Intents.Insert.DATA, custom_fields)
                    }

                    context?.let {
                        try {
                            it.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(it, it.getString(AppR.string.ActivityNotFoundException), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        colider.isRaycastVisible = vLayout.visibility != View.GONE
        colider.startTouchListening()

        return ButtonRenderer("addContactButton", rectAtlas, rectLayout, colider)
    }

    /**
     * Adds the converted site link as a Website row of TYPE_PROFILE, skipped when empty.
     */
    open fun  addSiteToCustomFields(customFields: ArrayList<ContentValues>) {
        val href = socialLinks?.get("site") ?: ""
        if (href.isNotEmpty()) {
            val cVObject = ContentValues()
            cVObject.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
            cVObject.put(ContactsContract.CommonDataKinds.Website.URL, href)
            cVObject.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_PROFILE)
            customFields.add(cVObject)
        }
    }

    /**
     * Adds the address text as a StructuredPostal FORMATTED_ADDRESS row of TYPE_WORK, skipped when
     * empty.
     */
    open fun  addAddressToCustomFields(customFields: ArrayList<ContentValues>) {
        val href = socialLinks["address"] ?: ""
        if (href.isNotEmpty()) {
            val cVObject = ContentValues()
            cVObject.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
            cVObject.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, href)
            cVObject.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
            customFields.add(cVObject)
        }
    }

    /**
     * Each social link with a non-empty httpFix result becomes a Website row of TYPE_WORK. Null
     * entries are skipped.
     */
    open fun  addSocialsToCustomFields(customFields: ArrayList<ContentValues>) {
        val data = this.data.meta.data

        val social = data?.social

        if (social != null) {
            for (i in social.indices) {
                val link = social[i]
                val href = link?.httpFix() ?: ""
                if (href.isNotEmpty()) {
                    val cVObject = ContentValues()
                    cVObject.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    cVObject.put(ContactsContract.CommonDataKinds.Website.URL, href)
                    cVObject.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
                    cVObject.put("data5", -1)
                    customFields.add(cVObject)
                }
            }
        }
    }


    /**
     * Adds the avatar file's raw bytes as a Photo row, only when an avatar name is set and the
     * file exists in the order's directory. Without the controller context nothing is added.
     */
    open fun  addAvatarToCustomFields(customFields: ArrayList<ContentValues>, viewLayout: ViewGroup) {
        val avatar_icon_name = data.meta.data?.avatar ?: ""
        val context = IGarreTixController.sharedInstance?.ct ?: return
        val directory_url = context.getIDDirectoryURL(getIntPartOfQR(data.meta.id))
        val file = File(directory_url, avatar_icon_name)
        if (avatar_icon_name.isNotEmpty() && file.exists()) {
            val cVObject = ContentValues()
            cVObject.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
            cVObject.put(ContactsContract.CommonDataKinds.Photo.PHOTO, file.readBytes())
            customFields.add(cVObject)
        }
    }


    /**
     * Uses the whole avatar container rather than a buttonShadow child. The collider gets no click
     * action and is never raycast-visible, so the avatar is drawn as a quad but never hit.
     */
    open fun getAvatarButtonRenderer(viewLayout: ViewGroup, viewAtlas: ViewGroup, markerViewPort: ViewGroup): ButtonRenderer {
        val vAtlas = viewAtlas.findViewById<View>(R.id.avatarContainer)
        val vLayout = viewLayout.findViewById<View>(R.id.avatarContainer)

        val rectAtlas = getViewUV(vAtlas, viewAtlas)
        val rectLayout = getViewUV(vLayout, viewLayout)

        val colider = GLTouchableQuad(getViewLayout(vLayout, markerViewPort))
        colider.isRaycastVisible = false

        return ButtonRenderer("avatarContainer", rectAtlas, rectLayout, colider)
    }

    /**
     * The click opens the converted phone link through IGarreTixController.sharedInstance?.ct. If
     * that is null, only the stat event is reported.
     */
    open fun getPhoneButtonRenderer(viewLayout: ViewGroup, viewAtlas: ViewGroup, markerViewPort: ViewGroup): ButtonRenderer {
        val vAtlas = viewAtlas.findViewById<View>(R.id.phoneButton)
        val vLayout = viewLayout.findViewById<View>(R.id.phoneButton)

        val vAtlasShadow = (vAtlas as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectAtlas = getViewUV(vAtlasShadow, viewAtlas)

        val vLayoutShadow = (vLayout as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectLayout = getViewUV(vLayoutShadow, viewLayout)

        val colider = GLTouchableQuad(getViewLayout(vLayout, markerViewPort))
        colider.clickAction = {
            Log.w(TAG, "phoneButton is Clicked")
            val href = socialLinks?.get("phone") ?: ""
            if (href.count() > 0) {
                val cStatName = getStatName("PHONE")
                reportEvent(cStatName, getStatParamsMarker(data, 0))

                IGarreTixController.sharedInstance?.ct?.let { href.openLink(it) }
            }
        }
        colider.isRaycastVisible = vLayout.visibility != View.GONE
        colider.startTouchListening()

        return ButtonRenderer("phoneButton", rectAtlas, rectLayout, colider)
    }

    /**
     * The click reports EMAIL and opens the converted email link with the renderer's context. An
     * empty link does nothing.
     */
    open fun getEmailButtonRenderer(viewLayout: ViewGroup, viewAtlas: ViewGroup, markerViewPort: ViewGroup): ButtonRenderer {
        val vAtlas = viewAtlas.findViewById<View>(R.id.emailButton)
        val vLayout = viewLayout.findViewById<View>(R.id.emailButton)

        val vAtlasShadow = (vAtlas as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectAtlas = getViewUV(vAtlasShadow, viewAtlas)

        val vLayoutShadow = (vLayout as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectLayout = getViewUV(vLayoutShadow, viewLayout)

        val colider = GLTouchableQuad(getViewLayout(vLayout, markerViewPort))

        colider.clickAction = {
            Log.w(TAG, "emailButton is Clicked")
            val href = socialLinks["email"] ?: ""
            if (href.count() > 0) {
                val cStatName = getStatName("EMAIL")
                reportEvent(cStatName, getStatParamsMarker(data, 0))

                context?.let { href.openLink(it) }
            }
        }
        colider.isRaycastVisible = vLayout.visibility != View.GONE
        colider.startTouchListening()

        return ButtonRenderer("emailButton", rectAtlas, rectLayout, colider)
    }

    /**
     * The click reports ADDRESS and passes the plain address text to openLink. An empty address
     * does nothing.
     */
    open fun getAddresButtonRenderer(viewLayout: ViewGroup, viewAtlas: ViewGroup, markerViewPort: ViewGroup): ButtonRenderer {
        val vAtlas = viewAtlas.findViewById<View>(R.id.addresButton)
        val vLayout = viewLayout.findViewById<View>(R.id.addresButton)

        val vAtlasShadow = (vAtlas as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectAtlas = getViewUV(vAtlasShadow, viewAtlas)

        val vLayoutShadow = (vLayout as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectLayout = getViewUV(vLayoutShadow, viewLayout)

        val colider = GLTouchableQuad(getViewLayout(vLayout, markerViewPort))

        colider.clickAction = {
            Log.w(TAG, "addresButton is Clicked")
            val href = socialLinks["address"] ?: ""
            if (href.count() > 0) {
                val cStatName = getStatName("ADDRESS")
                reportEvent(cStatName, getStatParamsMarker(data, 0))

                context?.let { href.openLink(it) }
            }
        }
        colider.isRaycastVisible = vLayout.visibility != View.GONE
        colider.startTouchListening()

        return ButtonRenderer("addresButton", rectAtlas, rectLayout, colider)
    }

    /**
     * The click reports SITE and opens the converted site link with the renderer's context. An
     * empty link does nothing.
     */
    open fun getSiteButtonRenderer(viewLayout: ViewGroup, viewAtlas: ViewGroup, markerViewPort: ViewGroup): ButtonRenderer {
        val vAtlas = viewAtlas.findViewById<View>(R.id.siteButton)
        val vLayout = viewLayout.findViewById<View>(R.id.siteButton)

        val vAtlasShadow = (vAtlas as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectAtlas = getViewUV(vAtlasShadow, viewAtlas)

        val vLayoutShadow = (vLayout as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val rectLayout = getViewUV(vLayoutShadow, viewLayout)

        val colider = GLTouchableQuad(getViewLayout(vLayout, markerViewPort))

        colider.clickAction = {
            Log.w(TAG, "siteButton is Clicked")
            val href = socialLinks["site"] ?: ""
            if (href.count() > 0) {
                val cStatName = getStatName("SITE")
                reportEvent(cStatName, getStatParamsMarker(data, 0))

                context?.let { href.openLink(it) }
            }
        }
        colider.isRaycastVisible = vLayout.visibility != View.GONE
        colider.startTouchListening()

        return ButtonRenderer("siteButton", rectAtlas, rectLayout, colider)
    }

    /**
     * Example: "PHONE" gives "VISITKA_PHONE_CLICK".
     */
    open fun getStatName(value: String) : String {
        return "VISITKA_" + value + "_CLICK"
    }

    /**
     * A VERTICAL card gets height from vizitki_marker_width, with the width derived by the helper
     * using the flag false. HORIZONTAL, the default when layout is null, uses
     * vizitki_marker_height with true. Any other value collapses the viewport to 0×0.
     */
    open fun configureMarkerViewport(view: ViewGroup, visitka: VisitkaModel, context: Context) {
        val layoutMarkerViewport = view.findViewById<View?>(R.id.markerViewport) ?: return
        var params = layoutMarkerViewport.layoutParams ?: return

        val layout = visitka.layout ?: getDefaultVideoLayout()

        if (layout == VisitkaLayout.VERTICAL.value) {
            params.height = context.resources.getDimension(AppR.dimen.vizitki_marker_width).toInt()
            params.width = getMarkerViewportWidthInPixelsForHeight(AppR.dimen.vizitki_marker_width, visitka.size, false)

        } else if (layout == VisitkaLayout.HORIZONTAL.value) {
            params.height = context.resources.getDimension(AppR.dimen.vizitki_marker_height).toInt()
            params.width = getMarkerViewportWidthInPixelsForHeight(AppR.dimen.vizitki_marker_height, visitka.size, true)
        } else {
            params.height = 0
            params.width = 0
        }
        layoutMarkerViewport.layoutParams = params;
    }

    /**
     * Without video, the viewport is made GONE and left in place. With video it becomes INVISIBLE,
     * keeping its size in the layout without drawing, and is moved by videoLocation. BEFORE goes
     * to the start with a right or bottom offset, ON goes into the FrameLayout overlay at exact
     * size, and AFTER or any other value goes to the end with a left or top offset.
     */
    open fun configureVideoViewport(view: ViewGroup, visitka: VisitkaModel, context: Context) {
        val layoutMarkerVideoContainer = view.findViewById<LinearLayout?>(R.id.markerVideoContainer) ?: return
        val layoutVideoViewport = view.findViewById<View?>(R.id.videoViewport) ?: return

        //FrameLayout for overlaying
        val layoutParentContainer = view.findViewById<FrameLayout?>(R.id.markerVideoParentContainer) ?: return

        val layoutVideoExist = isVideoExist()
        layoutVideoViewport.visibility = if (layoutVideoExist) View.INVISIBLE else View.GONE
        if (!layoutVideoExist) {
            return
        }

        val params = layoutVideoViewport.layoutParams ?: return
        val layout = visitka.layout ?: getDefaultVideoLayout()

        var height: Int
        var width: Int
        if (layout == VisitkaLayout.VERTICAL.value) {
            width = getMarkerViewportWidthInPixelsForHeight(AppR.dimen.vizitki_marker_width, visitka.size, false)
            height = context.resources.getDimension(AppR.dimen.vizitki_marker_width).toInt()

        } else if (layout == VisitkaLayout.HORIZONTAL.value) {
            width = getMarkerViewportWidthInPixelsForHeight(AppR.dimen.vizitki_marker_height, visitka.size, true)
            height = context.resources.getDimension(AppR.dimen.vizitki_marker_height).toInt()
        } else {
            height = 0
            width = 0

        }

        params.width = width
        params.height = height

        (layoutVideoViewport.parent as? ViewGroup)?.removeView(layoutVideoViewport)

        val offset = getDefaultVideoOffset(context)

        var targetPosition = visitka.videoLocation ?: getDefaultVideoLocation()
        if (targetPosition == VisitkaVideoLocation.BEFORE.value) {
            layoutMarkerVideoContainer.addView(layoutVideoViewport)
            sendToBack(layoutVideoViewport)
            // The margins are copied from params sized above. In a vertical card the offset
            // separates the video horizontally, and otherwise vertically.
            layoutVideoViewport.layoutParams = LinearLayout.LayoutParams(params).apply {
                if (layout == VisitkaLayout.VERTICAL.value) {
                    rightMargin = offset
                    leftMargin = 0
                    topMargin = 0
                    bottomMargin = 0
                } else {
                    rightMargin = 0
                    leftMargin = 0
                    topMargin = 0
                    bottomMargin = offset
                }
            }
        } else if (targetPosition == VisitkaVideoLocation.ON.value) {
            //on
            layoutVideoViewport.layoutParams = FrameLayout.LayoutParams(width, height)
            layoutParentContainer.addView(layoutVideoViewport)
            layoutVideoViewport.bringToFront()
        } else if (targetPosition == VisitkaVideoLocation.AFTER.value) {
            //after
            layoutMarkerVideoContainer.addView(layoutVideoViewport)
            // In a LinearLayout, bringToFront moves the child to the end of the child list,
            // placing the video after the marker.
            layoutVideoViewport.bringToFront()
            layoutVideoViewport.layoutParams = LinearLayout.LayoutParams(params).apply {
                if (layout == VisitkaLayout.VERTICAL.value) {
                    rightMargin = 0
                    leftMargin = offset
                    topMargin = 0
                    bottomMargin = 0
                } else {
                    rightMargin = 0
                    leftMargin = 0
                    topMargin = offset
                    bottomMargin = 0
                }
            }
        } else {
            //after
            layoutMarkerVideoContainer.addView(layoutVideoViewport)
            layoutVideoViewport.bringToFront()
            layoutVideoViewport.layoutParams = LinearLayout.LayoutParams(params).apply {
                if (layout == VisitkaLayout.VERTICAL.value) {
                    rightMargin = 0
                    leftMargin = offset
                    topMargin = 0
                    bottomMargin = 0
                } else {
                    rightMargin = 0
                    leftMargin = 0
                    topMargin = offset
                    bottomMargin = 0
                }
            }
        }
    }

    /**
     * A HORIZONTAL card stacks marker and video vertically. Every other layout value puts them
     * side by side.
     */
    open fun configureMarkerAndVideoContainer(view: ViewGroup, visitka: VisitkaModel, context: Context) {
        val layoutMarkerVideoContainer = view.findViewById<LinearLayout?>(R.id.markerVideoContainer) ?: return
        val layout = visitka.layout ?: getDefaultVideoLayout()
        layoutMarkerVideoContainer.orientation = if (layout == VisitkaLayout.HORIZONTAL.value) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    }

    
    open fun getDefaultVideoLayout(): String {
        return VisitkaLayout.HORIZONTAL.value
    }

    /**
     * Walks non-blank links and assigns up to eight someButton slots in order. A slot is assigned
     * only when predict_noname() is non-null and linkToDrawable produced a real custom bitmap. The
     * icon goes into that slot's icon_circle, and the slot id is recorded in customSocial. Links
     * that fail leave the slot free for the next one.
     */
    fun configureButtonIconsForUnknownSocialNetworks(view: ViewGroup, visitka: VisitkaModel, context: Context) {
        val id_btns = mutableListOf<Int>(R.id.someButton1, R.id.someButton2, R.id.someButton3, R.id.someButton4, R.id.someButton5, R.id.someButton6, R.id.someButton7, R.id.someButton8)
        visitka.social?.filterNotNull()?.filter { it.isNotBlank() }?.forEach { link ->
            if (id_btns.isNotEmpty() && link.predict_noname() != null) {

                var out = mutableListOf<Boolean>(false)
                val drawable = linkToDrawable(link, out)
                if (drawable != null && out.get(0)) {
                    val someButton = view.findViewById<VisitkaButtonCircle>(id_btns.first())
                    someButton.findViewById<ImageView>(com.lanreno.app.CameraGarreTix2.R.id.icon_circle).setImageDrawable(drawable)
                    customSocial.put(link, id_btns.removeAt(0))
                }
            }
        }
    }

    open fun getDefaultVideoLocation(): String {
        return VisitkaVideoLocation.AFTER.value
    }

    open fun getDefaultVideoOffset(context: Context): Int {
        return context.resources.getDimension(AppR.dimen.vizitki_offset_video).toInt()
    }
    /**
     * VERTICAL cards place 3 social buttons per row; every other layout places 4.
     */
    open fun getSocialColumns(visitka: VisitkaModel): Int {
        val layout = visitka.layout ?: getDefaultVideoLayout()
        val social_columns = if (layout == VisitkaLayout.VERTICAL.value) 3 else 4
        return social_columns
    }

    /**
     * Hides empty contact buttons and inflates one circle button per non-blank social link, each
     * tagged by linkAndIndexToTag so addSocialButtonRenderers can find it. Socials may first fill
     * free places in the emailContainer row, then wrap into new rows of getSocialColumns width.
     * The new rows go into socialsContainer, or into commonButtonsContainer for VERTICAL cards.
     */
    open fun placeButtons(view: ViewGroup) {
        val activity = MyApp.currentActivity?.get() ?: return
        val macros = this.data.meta.data ?: return

        val layout = macros.layout ?: getDefaultVideoLayout()
        val hideEmailButn = macros.email.isNullOrEmpty()
        val hideSiteButn = macros.site.isNullOrEmpty()
        val hideAddressButn = macros.address.isNullOrEmpty()
        val hidePhoneButn = macros.phone.isNullOrEmpty()

        // border_id ends up as minus the number of hidden buttons among email, site and address.
        // Example: email and site hidden, address shown gives -2.
        var border_id = if (hideEmailButn) -1 else 0
        border_id = if (hideSiteButn) border_id - 1 else border_id
        border_id = if (hideAddressButn) border_id - 1 else border_id

        // Socials reuse those free places only when they all fit. Example with -2: one or two
        // socials go into the emailContainer row, while three reset border_id to 0 so that all
        // socials start new rows.
        if (abs(border_id) < (macros.social?.filterNotNull()?.filter { it.isNotBlank() }?.size ?: 0)) {
            border_id = 0
        }

        // Identify contacts container
        var socialContainer: LinearLayout? = view.findViewById<LinearLayout>(R.id.emailContainer) ?: return
        var contactsContainer = view.findViewById<LinearLayout>(R.id.socialsContainer) ?: return
        val commonButtonsContainer = view.findViewById<LinearLayout>(R.id.commonButtonsContainer) ?: return

        if (layout == VisitkaLayout.VERTICAL.value) {
            // Vertical cards put the social rows into the common buttons container instead of the
            // socials container.
            contactsContainer = commonButtonsContainer
        }

        // Hide/show contacts buttons
        view.findViewById<ViewGroup>(R.id.emailButton)?.visibility = if (hideEmailButn) View.GONE else View.VISIBLE
        view.findViewById<ViewGroup>(R.id.siteButton)?.visibility = if (hideSiteButn) View.GONE else View.VISIBLE
        view.findViewById<ViewGroup>(R.id.addresButton)?.visibility = if (hideAddressButn) View.GONE else View.VISIBLE
        view.findViewById<ViewGroup>(R.id.phoneButton)?.visibility = if (hidePhoneButn) View.GONE else View.VISIBLE

        // Hide contacts layout if none of its buttons is shown and no social button continues it
        val hideContainer = hideEmailButn && hideSiteButn && hideAddressButn && border_id >= 0
        // The row stays visible when border_id is negative, because social buttons will occupy its
        // free places.
        socialContainer?.visibility = if (hideContainer) View.GONE else View.VISIBLE

        // Configure "add contact" button
        configureAddContactButton(view)

        // Social buttons continue the contacts row only when it has free places
        if (border_id >= 0) {
            // With border_id ≥ 0 the first button_idx is 0, which always creates a new row before
            // any addView, so the null here never drops a button.
            socialContainer = null
        }

        // Generating social buttons
        val inflater  = LayoutInflater.from(activity)

        val social_columns = getSocialColumns(macros)

        val social = macros.social?.filterNotNull()?.filter { it.isNotBlank() }

        if (social != null) {
            var first_row = true

            for (i in social.indices) {
                val link = social[i]
                val button_idx = border_id + i
                // Inflated without a parent, so the LinearLayout params are set by hand below: a
                // square of vizitki_size with a left margin of vizitki_space_buttons_h.
                val buttonOnLayout = inflater.inflate(R.layout.layout_visitka_circle_button, null) as? FrameLayout?

                buttonOnLayout?.tag = linkAndIndexToTag(i, link)

                val containerH = activity.resources.getDimension(AppR.dimen.vizitki_size).toInt()
                val containerW = activity.resources.getDimension(AppR.dimen.vizitki_size).toInt()
                val spaceH = activity.resources.getDimension(AppR.dimen.vizitki_space_buttons_h).toInt()
                var lp = LinearLayout.LayoutParams(containerW, containerH)
                lp.leftMargin = spaceH
                buttonOnLayout?.layoutParams = lp
                buttonOnLayout?.requestLayout()

                buttonOnLayout?.findViewById<ImageView>(AppR.id.icon)?.visibility = View.INVISIBLE

                // A new row starts at each multiple of the column count. Example with 4 columns,
                // border_id 0 and six socials: rows start at i = 0 and i = 4. The first row takes
                // the top offset and later rows take the vertical spacing. Negative indices keep
                // filling the email row.
                if (button_idx >= 0 && button_idx % social_columns == 0) {
                    val rowHorizontal = LinearLayout(activity)
                    rowHorizontal.orientation = LinearLayout.HORIZONTAL
                    rowHorizontal.clipChildren = false
                    lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    if (first_row) {
                        lp.topMargin = activity.resources.getDimension(AppR.dimen.vizitki_offset_socials_buttons_top).toInt()
                        first_row = false
                    } else {
                        lp.topMargin = activity.resources.getDimension(AppR.dimen.vizitki_space_buttons_v).toInt()
                    }
                    rowHorizontal.layoutParams = lp

                    contactsContainer.addView(rowHorizontal)

                    socialContainer = rowHorizontal
                }

                //Add button to row
                socialContainer?.addView(buttonOnLayout)
            }
        }
    }

    /**
     * Makes the add-contact button visible whenever an activity and meta data exist, regardless of
     * which contact fields are filled.
     */
    open fun configureAddContactButton(view: ViewGroup) {
        val activity = MyApp.currentActivity?.get() ?: return
        val macros = this.data.meta.data ?: return
        val phone = macros.phone?.length

        val layoutAddContactButton = view.findViewById<ViewGroup?>(R.id.addContactButton)
        layoutAddContactButton?.visibility = View.VISIBLE
    }

    /**
     * Empty override, so no work follows the texture bitmap becoming ready in this renderer.
     */
    override fun onTextureBitmapReady(  ) {
    }

    /**
     * layout becomes the root view's rect relative to markerViewport. When video exists and
     * videoLayout is set, videoLayout is shifted by the video area's position and scaled by its
     * size, in place. The video renderer's colliders are then cleared and rebuilt from the new
     * values.
     */
    override fun updateLayoutByView(view: ViewGroup) {
        val viewLayout  = view.findViewById<ViewGroup>(R.id.markerViewport)

        layout = getViewLayout(view, viewLayout)

        if (isVideoExist()) {
            videoLayout?.let {
                val videoLayoutArea = view.findViewById<ViewGroup>(R.id.videoViewport)
                val videoAreaLayout = getViewLayout(videoLayoutArea, viewLayout)
                it[0] += videoAreaLayout[0]
                it[1] += videoAreaLayout[1]
                it[2] *= videoAreaLayout[2]
                it[3] *= videoAreaLayout[3]

                videoRenderer?.touchables?.clear()
                videoRenderer?.initCollidersIfNeed()
            }
        }
    }

    /**
     * Fills the atlas with the avatar and the custom icons for unrecognised socials, whose slots
     * customSocial records. Nothing happens without a ViewGroup, a current activity and meta data.
     */
    override fun configureViewAtlas(view: View) {
        val viewLayout = view as? ViewGroup? ?: return
        val act = MyApp.currentActivity?.get() ?: return
        val macros = this.data.meta.data ?: return

        configureAvatar(viewLayout, macros, act)
        configureButtonIconsForUnknownSocialNetworks(viewLayout, macros, act)
    }

    /**
     * Order matters: container orientation and viewport sizes come before video placement, and
     * socialLinks is filled before placeButtons so that click actions built later find their
     * links.
     */
    override fun configureView(view: View) {
        val viewLayout = view as? ViewGroup? ?: return
        val act = MyApp.currentActivity?.get() ?: return
        val macros = this.data.meta.data ?: return

        configureMarkerAndVideoContainer(viewLayout, macros, act)
        configureMarkerViewport(viewLayout, macros, act)
        configureVideoViewport(viewLayout, macros, act)
        configureAvatar(viewLayout, macros, act)

        initSocialLinks(macros)
        placeButtons(viewLayout)
    }

    /**
     * A name containing "<br/>" is split into lines there. Otherwise a name of at most three
     * space-separated words puts one word per line, while a four-word name stays on one line. The
     * post follows the same word rule. An empty text hides its view.
     */
    open fun configureAvatar(view: ViewGroup, visitka: VisitkaModel, context: Context) {
        var hasPhoto = false

        val viewName = view.findViewById<View?>(R.id.avatarName) as? TextView? ?: return
        var nameText = visitka.name ?: ""
        if (nameText.contains("<br/>")) {
            nameText = nameText.split("<br/>").joinToString("\n")
        } else {
            if (nameText.split(" ").size <= 3) {
                nameText = nameText.split(" ").joinToString("\n")
            }
        }
        viewName.setText(nameText)
        viewName.visibility = if (nameText.isEmpty()) View.GONE else View.VISIBLE


        val viewPost = view.findViewById<View>(R.id.avatarPost) as TextView
        var postText = visitka.post ?: ""
        if (postText.split(" ").size <= 3) {
            postText = postText.split(" ").joinToString("\n")
        }
        viewPost.setText(postText)
        viewPost.visibility = if (postText.isEmpty()) View.GONE else View.VISIBLE

        val avatar_icon_name = visitka.avatar ?: ""

        if (avatar_icon_name.isNotEmpty()) {
            val directory_url = context.getIDDirectoryURL(getIntPartOfQR(data.meta.id))
            val file = File(directory_url, avatar_icon_name)

            if (file.exists()) {

                // Crops a centred square and draws it with corner radius edge/2, giving a circle.
                // Example 300×200: edge 200, translate (-50, 0), and the rect (50, 0, 250, 200)
                // lands at (0, 0, 200, 200). The source bitmap is recycled once drawn into the
                // copy.
                val resBitmap = BitmapFactory.decodeFile(file.getCanonicalPath())
                if (resBitmap != null) {
                    val paint = Paint().apply{
                        isAntiAlias = true
                        shader = BitmapShader(resBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    }

                    val a = resBitmap.width

                    val b = resBitmap.height
                    val edge = minOf(a, b)
                    val adjustedCenterBitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(adjustedCenterBitmap)
                    canvas.translate(-(a - edge) / 2f, -(b - edge) / 2f)
                    canvas.drawRoundRect(RectF((a - edge) / 2f, (b - edge) / 2f, (edge.toFloat()) + (a - edge) / 2f, (edge.toFloat()) + (b - edge) / 2f), edge / 2f, edge / 2f, paint)

                    val viewAvatarImage = view.findViewById<View>(R.id.avatarImage) as ImageView
                    viewAvatarImage.setImageBitmap(adjustedCenterBitmap)
                    resBitmap.recycle()
                    hasPhoto = true
                }
            }
        }

        val viewInitials = view.findViewById<View>(R.id.avatarTextInitials) as TextView

        // Initials are the first letters of the first two space-separated words, upper-cased with
        // the default locale. Example: "ab cd" gives "AC". An empty word from a double space
        // contributes nothing.
        val initialsList = (visitka.name ?: "").trim().split(" ")

        val firstWordInitial = if (initialsList.isNotEmpty() && initialsList[0].isNotEmpty()) initialsList[0][0].toString() else ""
        val secondWordInitial = if (initialsList.size > 1 && initialsList[1].isNotEmpty()) initialsList[1][0].toString() else ""

        viewInitials.setText("${firstWordInitial.uppercase(Locale.getDefault())}${secondWordInitial.uppercase(Locale.getDefault())}")
        // Initials show only when no avatar photo was decoded.
        viewInitials.visibility = if (hasPhoto) View.GONE else View.VISIBLE

        val viewContainer = view.findViewById<View>(R.id.avatarContainer)

        // The avatar container is hidden only when both name and avatar are blank.
        val hideContainer = visitka.name.isNullOrBlank() && visitka.avatar.isNullOrBlank()
        viewContainer.visibility = if (hideContainer) View.GONE else View.VISIBLE

        val params = viewContainer.layoutParams as? LinearLayout.LayoutParams ?: return

        val marginLeft = context.resources.getDimension(AppR.dimen.vizitki_offset_avatar_x)
        val layout = visitka.layout ?: getDefaultVideoLayout()
        val videoLayout = visitka.videoLocation
        // For a VERTICAL card with the video BEFORE it, the avatar's left margin is pushed past
        // the video width plus the video offset, added to the base avatar offset.
        if (videoLayout == VisitkaVideoLocation.BEFORE.value && layout == VisitkaLayout.VERTICAL.value) {
            val width = getMarkerViewportWidthInPixelsForHeight(AppR.dimen.vizitki_marker_width, visitka.size, false)
            params.leftMargin = marginLeft.toInt() + width + getDefaultVideoOffset(context)
        }
    }
}
