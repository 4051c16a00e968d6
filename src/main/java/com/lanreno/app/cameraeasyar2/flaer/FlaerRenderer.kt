/*
 * Turns a flyer's data into two matching view trees, the live layout and an atlas layout, and
 * wires touch colliders for their buttons. configureView and configureViewAtlas inflate one
 * wrapper per custom button, and each button is tagged with FlaerButtonModel.getTag().
 * initButtonRenderers later finds each button by that tag in both trees and pairs the two UV
 * rectangles with a GLTouchableQuad collider. For that reason both views must be configured before
 * initButtonRenderers runs. The viewport overrides size the marker and video areas by the layout
 * value, which defaults to VERTICAL, and place the video by its location value, which defaults to
 * ON.
 */
package com.lanreno.app.cameraeasyar2.flaer

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cn.garretix.sdk.IGarreTixController
import com.lanreno.app.MyApp
import com.lanreno.app.api.FlaerButtonModel
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.VisitkaLayout
import com.lanreno.app.api.VisitkaModel
import com.lanreno.app.api.VisitkaVideoLocation
import com.lanreno.app.cameraeasyar2.R
import com.lanreno.app.cameraeasyar2.ddd.GLTouchableQuad
import com.lanreno.app.cameraeasyar2.visitka.VisitkaRenderer
import com.lanreno.app.getIDDirectoryURL
import com.lanreno.app.getIntPartOfQR
import com.lanreno.app.getStatParamsMarker
import com.lanreno.app.httpFix
import com.lanreno.app.openLink
import com.lanreno.app.reportEvent
import com.lanreno.app.sendToBack
import java.io.File
import com.lanreno.app.R as AppR

class FlaerRenderer(data: IndexModel, arMapIndex: Int) : VisitkaRenderer(data, arMapIndex) {


    /**
     * Appends one ButtonRenderer per model in data.meta.data.buttons, after the built-in phone,
     * contact, email, site, address and social renderers. Each button's FrameLayout must already
     * exist under both viewAtlas and viewLayout, because the casts to ViewGroup below expect a
     * found view.
     */
    fun addCustomButtons(buttonRenderers: ArrayList<ButtonRenderer>, viewLayout: ViewGroup,
                         viewAtlas: ViewGroup, markerViewPort: ViewGroup) {
        this.data.meta.data?.buttons?.forEach {
            // A null model maps to an empty tag. A real model uses the same getTag() string that
            // configureCustomButton stored on the view.
            val t: String = when (val tag = it?.let { it.getTag() }) {
                null -> ""
                else -> tag
            }

            // findViewWithTag compares tags with equals. If two buttons have all four fields
            // equal, they share a tag and both lookups return the first one.
            val buttonAtl = viewAtlas.findViewWithTag<View>(t) as FrameLayout?
            val buttonRealLayout = viewLayout.findViewWithTag<View>(t) as FrameLayout?
            val n = it?.name ?: "noname"
            // The UV rectangle is taken from the button's shadow child, which is larger than the
            // button, not from the button itself. The same holds for r2.
            val buttonAtlShadow = (buttonAtl as ViewGroup).findViewById<View>(R.id.buttonShadow)
            val r1 = getViewUV(buttonAtlShadow, viewAtlas)

            val buttonRealLayoutShadow = (buttonRealLayout as ViewGroup).findViewById<View>(R.id.buttonShadow)
            val r2 = getViewUV(buttonRealLayoutShadow, viewLayout)

            val collider = GLTouchableQuad(getViewLayout(buttonRealLayout, markerViewPort))

            // A click reports a stat and opens the link only when the link is non-empty after
            // httpFix. A null link or a null httpFix result becomes "" and the click does nothing.
            collider.clickAction = {
                Log.w("collider", "customButton is Clicked")

                val l = it?.link
                val link = if (l == null) "" else httpFix(l) ?: ""

                if (link.isNotEmpty()) {

                    // Stat params record the button's raw fields, with nulls sent as empty
                    // strings. The event name resolves through getStatName to
                    // "FLAER_CUSTOM_BUTTON_CLICK".
                    val params = getStatParamsMarker(data, 0)
                    params["flaer_bt_name"] = it?.name ?: ""
                    params["flaer_bt_link"] = it?.link ?: ""
                    params["flaer_bt_image"] = it?.image ?: ""
                    params["flaer_bt_size"] = it?.size ?: ""
                    reportEvent(getStatName("CUSTOM_BUTTON"), params)

                    // The link opens only when the shared controller and its ct are both present.
                    // Otherwise the event has already been reported, but nothing opens.
                    IGarreTixController.sharedInstance?.ct?.let { ct -> openLink(link, ct) }
                }

            }
            collider.isRaycastVisible = true
            collider.startTouchListening()

            buttonRenderers.add(ButtonRenderer(n, r1, r2, collider))
        }
    }

    /**
     * The add-contact button depends only on the phone. The socials block counts as empty when
     * email, site and address are all blank; the phone does not count toward it.
     */
    override fun configureAddContactButton(v: ViewGroup) {
        data.meta.data?.let { visitka ->
            val hasEmail = if (visitka.email.isNullOrEmpty()) false else true
            val hasSite = if (visitka.site.isNullOrEmpty()) false else true
            val hasAddress = if (visitka.address.isNullOrEmpty()) false else true
            val hasPhone = if (visitka.phone.isNullOrEmpty()) false else true
            val isSocialsEmpty = if (!hasEmail && !hasSite && !hasAddress) true else false

            val addContactButton = v.findViewById<ViewGroup>(R.id.addContactButton)
            addContactButton?.visibility = if (hasPhone) View.VISIBLE else View.GONE
            if(!hasPhone) {
                val emailContainer = v.findViewById<LinearLayout>(R.id.emailContainer)
                val lpt = emailContainer?.layoutParams
                // Without a phone, the email container gets fresh LinearLayout params of the same
                // width and height, which drops any margins or weight set in XML. Missing params
                // become 0x0.
                emailContainer?.layoutParams = LinearLayout.LayoutParams(lpt?.width ?: 0, lpt?.height ?: 0)
            }
            if(isSocialsEmpty) {
                val socialsContainer = v.findViewById<LinearLayout>(R.id.socialsContainer)
                val lpt = socialsContainer?.layoutParams
                val lps = LinearLayout.LayoutParams(lpt?.width ?: 0, lpt?.height ?: 0)
                if(!hasPhone) {
                    // With neither socials nor phone, the socials container is pulled up 30px to
                    // take the space the hidden add-contact button left.
                    lps.topMargin = -30
                }
                socialsContainer?.layoutParams = lps
            }
        }
    }


    /**
     * Inflates one custom button into parentContainer. It returns early, adding nothing, if the
     * layout, title or shadow view is missing. Buttons are 80px high with a 42px bottom margin.
     */
    fun configureCustomButton(i: Int, b: FlaerButtonModel?, idDir: String, parentContainer: ViewGroup, context: Context) {

        val layoutCB = getView(R.layout.layout_flaer_custom_button) as? FrameLayout ?: return
        val textTitle = layoutCB.findViewById<TextView?>(R.id.textTitle) ?: return
        val buttonBackground = layoutCB.findViewById<FrameLayout>(R.id.buttonBackground)
        val buttonShadow = layoutCB.findViewById<FrameLayout?>(R.id.buttonShadow) ?: return

        textTitle.text = b?.name ?: ""

        var btnWidth = 80
        var btnHight = 80

        // An image button takes the image's aspect ratio and hides the title
        b?.image?.takeIf { it.isNotEmpty() }?.let { imageName ->
            val bitmap = BitmapFactory.decodeFile(File(idDir,imageName).path) ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            // An undecodable file falls back to a 1x1 bitmap, so the ratio below never divides by
            // zero.
            val drawable = BitmapDrawable(context.resources, bitmap)
            val bitmapWidth = bitmap.width
            val bitmapHight = bitmap.height
            // The width follows the image's aspect ratio at a fixed height of 80. For example, a
            // 200x100 image gives 80*200/100 = 160.
            btnWidth = (btnHight * bitmapWidth / bitmapHight.toFloat()).toInt()
            buttonBackground.layoutParams = FrameLayout.LayoutParams(btnWidth , btnHight)
            buttonBackground.background = drawable
            textTitle.visibility = View.GONE
        } ?: run {
            // Reached only when the image is null or empty, because the let block above returns
            // Unit, not null.
            val drawable = context.resources.getDrawable(AppR.drawable.flaer_rounded_rect_white)
            buttonBackground.background = drawable
        }

        // The tag must match what addCustomButtons rebuilds from the same model.
        layoutCB.tag = b?.let { it.getTag() } ?: ""

        val lps1 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 80)
        lps1.bottomMargin = 42

        layoutCB.layoutParams = lps1
        // Measures at natural size so that buttonBackground's measured width can replace
        // WRAP_CONTENT before the view is attached.
        layoutCB.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        layoutCB.layout(0, 0, layoutCB.measuredWidth, layoutCB.measuredHeight)
        buttonBackground?.also {
            val lps2 = LinearLayout.LayoutParams(it.measuredWidth, 80)
            lps2.bottomMargin = 42

            layoutCB.layoutParams = lps2

        }

        parentContainer.addView(layoutCB)

        // A text button's shadow follows the measured width of the whole layout, and an image
        // button's shadow follows the computed image width. The shadow adds 20px on every side;
        // for the 160px image above it is 200x120.
        val layoutCBWidth = if(textTitle.visibility != View.GONE) layoutCB.measuredWidth else btnWidth
        val btnRound = 20
        buttonShadow.layoutParams = FrameLayout.LayoutParams(layoutCBWidth + btnRound * 2, btnHight + btnRound * 2)

    }

    /**
     * No avatar is added to the contact's custom fields for this renderer.
     */
    override fun addAvatarToCustomFields(customFields: ArrayList<ContentValues>, viewLayout: ViewGroup) {

    }

    /**
     * Gives every button its own horizontal wrapper, so configureView can later move whole
     * wrappers between rows. Wrappers after the first get a 42px left gap. Button images are read
     * from the directory derived from the numeric part of data.meta.id.
     */
    fun configureCustomButtons(v: ViewGroup, visitka : VisitkaModel, context: Context) {

        val customButtonsContainer = v.findViewById<ViewGroup?>(R.id.customButtonsContainer) ?: return

        val idDir = getIDDirectoryURL(context, getIntPartOfQR(data.meta.id))

        visitka.buttons?.forEachIndexed { i, b ->

            val container = LinearLayout(context)
            val lps = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lps.leftMargin = if(i > 0) 42 else 0
            container.layoutParams = lps
            container.orientation = LinearLayout.HORIZONTAL
            // With clipping off, the wrapper does not clip children that draw past its bounds.
            container.clipChildren = false
            customButtonsContainer.addView(container)

            configureCustomButton(i,b,idDir,container,context)
        }
    }

    /**
     * No avatar is configured for this renderer.
     */
    override fun configureAvatar(v: ViewGroup, visitka : VisitkaModel, context: Context) {
    }

    override fun configureMarkerAndVideoContainer(v: ViewGroup, visitka: VisitkaModel, context: Context) {
        val markerVideoContainer = v.findViewById<LinearLayout>(R.id.markerVideoContainer)

        val layout = visitka.layout ?: getDefaultVideoLayout()

        // The orientation is the reverse of the layout value. HORIZONTAL stacks the marker and the
        // video, while the default VERTICAL places them side by side.
        markerVideoContainer.orientation = if (layout == VisitkaLayout.HORIZONTAL.value) {
            LinearLayout.VERTICAL
        } else {
            LinearLayout.HORIZONTAL
        }
    }

    override fun configureMarkerViewport(v: ViewGroup, visitka: VisitkaModel, context: Context) {
        val markerViewport = v.findViewById<View?>(R.id.markerViewport) ?: return
        val markerViewportLayoutParams = markerViewport.layoutParams ?: return

        val layout = visitka.layout ?: getDefaultVideoLayout()

        // The height comes from the dimension resource that matches the layout. Any other layout
        // value leaves the params unchanged, though they are still reassigned below.
        if(layout == VisitkaLayout.VERTICAL.value) {
            val markerViewportWidth = getMarkerViewportWidthInPixelsForHeight(AppR.dimen.flaer_marker_width, visitka.size, false)
            markerViewportLayoutParams.height = context.resources.getDimension(AppR.dimen.flaer_marker_width).toInt()
            markerViewportLayoutParams.width = markerViewportWidth
        } else if(layout == VisitkaLayout.HORIZONTAL.value) {
            val markerViewportWidth = getMarkerViewportWidthInPixelsForHeight(AppR.dimen.flaer_marker_height, visitka.size, true)
            markerViewportLayoutParams.height = context.resources.getDimension(AppR.dimen.flaer_marker_height).toInt()
            markerViewportLayoutParams.width = markerViewportWidth
        }
        markerViewport.layoutParams = markerViewportLayoutParams
    }

    override fun configureVideoViewport(v: ViewGroup, visitka: VisitkaModel, context: Context) {
        val videoViewport = v.findViewById<ViewGroup>(R.id.videoViewport)

        val layout = visitka.layout ?: getDefaultVideoLayout()

        // The same dimension rule as the marker viewport keeps the video the same height as the
        // marker.
        val h = if (layout == VisitkaLayout.HORIZONTAL.value) AppR.dimen.flaer_marker_height else AppR.dimen.flaer_marker_width

        val videoViewportWidth = getMarkerViewportWidthInPixelsForHeight(h)
        val videoViewportHeight = context.resources.getDimension(h).toInt()
        val videoViewportLayoutParams = LinearLayout.LayoutParams(videoViewportWidth, videoViewportHeight)
        val defaultVideoOffset = getDefaultVideoOffset(context)

        // INVISIBLE keeps the viewport in the layout pass, and GONE removes it. Without a video
        // the method stops after hiding it.
        val videoVisibility = if (isVideoExist()) View.INVISIBLE else View.GONE
        videoViewport.visibility = videoVisibility

        if (!isVideoExist())  return

        val videoLocation = visitka.videoLocation ?: getDefaultVideoLocation()
        // BEFORE puts the video ahead of the marker. The offset goes on the side facing the
        // marker: right in VERTICAL, bottom otherwise.
        if (videoLocation == VisitkaVideoLocation.BEFORE.value) {
            videoViewport.sendToBack()
            if(layout == VisitkaLayout.VERTICAL.value) {
                videoViewportLayoutParams.rightMargin = defaultVideoOffset
            } else {
                videoViewportLayoutParams.bottomMargin = defaultVideoOffset
            }
        }
        else if (videoLocation == VisitkaVideoLocation.ON.value) {
            // ON moves the viewport out of its row into the root v and sizes it with FrameLayout
            // params. It returns before the LinearLayout params with margins at the end would
            // replace them. A null location takes this branch because the default is ON.
            val layoutParams = FrameLayout.LayoutParams(videoViewportWidth, videoViewportHeight)
            (videoViewport.parent as? ViewGroup)?.removeView(videoViewport)
            v.addView(videoViewport)
            videoViewport.layoutParams = layoutParams
            return
        }
        else if (videoLocation == VisitkaVideoLocation.AFTER.value) {
            // AFTER and any unknown value both put the video last in its parent's child order,
            // with the offset on the left in VERTICAL or on top otherwise.
            videoViewport.bringToFront()
            if(layout == VisitkaLayout.VERTICAL.value) {
                videoViewportLayoutParams.leftMargin = defaultVideoOffset
            } else {
                videoViewportLayoutParams.topMargin = defaultVideoOffset
            }
        }
        else {
            videoViewport.bringToFront()
            if(layout == VisitkaLayout.VERTICAL.value) {
                videoViewportLayoutParams.leftMargin = defaultVideoOffset
            } else {
                videoViewportLayoutParams.topMargin = defaultVideoOffset
            }
        }
        videoViewport.layoutParams = videoViewportLayoutParams
    }

    override fun getDefaultVideoOffset(context: Context): Int = context.resources.getDimension(AppR.dimen.vizitki_offset_video).toInt()

    /**
     * The collider order is phone, add contact, email, site, address, socials, then custom
     * buttons. Both view trees must be configured first.
     */
    override fun initButtonRenderers(viewLayout: ViewGroup, viewAtlas: ViewGroup) {
        Log.w("collider", "initButtons $this")

        val markerViewPort = viewLayout.findViewById<ViewGroup>(R.id.markerViewport)

        val buttonRenderers = arrayListOf(
                getPhoneButtonRenderer(viewLayout, viewAtlas, markerViewPort),
                getAddContactButtonRenderer(viewLayout, viewAtlas, markerViewPort),
                getEmailButtonRenderer(viewLayout, viewAtlas, markerViewPort),
                getSiteButtonRenderer(viewLayout, viewAtlas, markerViewPort),
                getAddresButtonRenderer(viewLayout, viewAtlas, markerViewPort)
        )

        addSocialButtonRenderers(buttonRenderers, viewLayout, viewAtlas, markerViewPort)

        addCustomButtons(buttonRenderers, viewLayout, viewAtlas, markerViewPort)

        this.buttonRenderers = buttonRenderers.toTypedArray()
    }

    /**
     * Custom buttons are added before the base configuration and before measuring, so the width
     * checks below include them.
     */
    override fun configureView(v: View) {
        val vg = v as? ViewGroup ?: return
        val context = MyApp.currentActivity?.get() ?: return
        val visitka = data.meta.data ?: return

        configureCustomButtons(vg, visitka, context)

        super.configureView(vg)

        val markerVideoAdnButtonsContainer = vg.findViewById<LinearLayout>(R.id.markerVideoAdnButtonsContainer)
        val customButtonsContainer = vg.findViewById<LinearLayout>(R.id.customButtonsContainer)
        val customButtonsCount = visitka.buttons?.size ?: 0

        // Measures the whole row at natural size. When its width equals the custom-button
        // container's width, the buttons are what make the row that wide.
        markerVideoAdnButtonsContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        markerVideoAdnButtonsContainer.layout(0, 0, markerVideoAdnButtonsContainer.measuredWidth, markerVideoAdnButtonsContainer.measuredHeight)

        // When the custom buttons define the row width, stack them vertically and regroup the rows
        if(markerVideoAdnButtonsContainer.measuredWidth == customButtonsContainer.measuredWidth) {
            // Stacks the button wrappers vertically, then re-measures to see whether something
            // else now sets the width.
            customButtonsContainer.orientation = LinearLayout.VERTICAL
            customButtonsContainer.gravity = Gravity.CENTER
            markerVideoAdnButtonsContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            markerVideoAdnButtonsContainer.layout(0, 0, markerVideoAdnButtonsContainer.measuredWidth, markerVideoAdnButtonsContainer.measuredHeight)
            // If the buttons are now narrower and there are at least two wrappers, the second
            // wrapper moves into the first with a 42px gap, so the first two buttons share a row.
            if(markerVideoAdnButtonsContainer.measuredWidth > customButtonsContainer.measuredWidth && customButtonsContainer.childCount > 1) {
                val firthFlaerCustomButtonsRow = customButtonsContainer.getChildAt(1) as? LinearLayout
                val secondFlaerCustomButtonsRow = customButtonsContainer.getChildAt(0) as? LinearLayout
                (firthFlaerCustomButtonsRow?.parent as? ViewGroup)?.removeView(firthFlaerCustomButtonsRow)

                val lps1 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                lps1.leftMargin = 42
                firthFlaerCustomButtonsRow?.layoutParams = lps1
                secondFlaerCustomButtonsRow?.addView(firthFlaerCustomButtonsRow)

                markerVideoAdnButtonsContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                markerVideoAdnButtonsContainer.layout(0, 0, markerVideoAdnButtonsContainer.measuredWidth, markerVideoAdnButtonsContainer.measuredHeight)

                // If pairing makes the buttons the widest part again, the second wrapper returns
                // to index 1 with plain params, which undoes the pairing.
                if(markerVideoAdnButtonsContainer.measuredWidth == customButtonsContainer.measuredWidth) {
                    (firthFlaerCustomButtonsRow?.parent as? ViewGroup)?.removeView(firthFlaerCustomButtonsRow)
                    firthFlaerCustomButtonsRow?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    customButtonsContainer.addView(firthFlaerCustomButtonsRow, 1)
                }

                // After pairing, index 2 holds the fourth button's wrapper. Its 42px left margin
                // is reset. With exactly three buttons, getChildAt(2) is null and nothing changes.
                if(customButtonsCount > 2) {
                    val forthFlaerCustomButtonsRow = customButtonsContainer.getChildAt(2) as? LinearLayout
                    forthFlaerCustomButtonsRow?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
            }
        }
    }

    /**
     * Unlike configureView, the base runs first and the atlas is not re-measured or regrouped
     * here.
     */
    override fun configureViewAtlas(v: View) {
        super.configureViewAtlas(v)
        val vg = v as? ViewGroup ?: return
        val context = MyApp.currentActivity?.get() ?: return
        val visitka = data.meta.data ?: return

        configureCustomButtons(vg, visitka, context)
    }

    override fun getDefaultVideoLayout(): String  = VisitkaLayout.VERTICAL.value

    override fun getDefaultVideoLocation(): String = VisitkaVideoLocation.ON.value

    override fun getSocialColumns(visitka: VisitkaModel): Int = 3

    /**
     * For example, "CUSTOM_BUTTON" becomes "FLAER_CUSTOM_BUTTON_CLICK".
     */
    override fun getStatName(name: String): String = "FLAER_" + name + "_CLICK"

    override fun getLayout(): Int = R.layout.layout_flaer

    override fun getLayoutAtlas(): Int = R.layout.layout_flaer_atlas
}

/**
 * Joins the name, link, image and size with "/". A null field becomes empty, except size, which
 * becomes "0". For example, name "Shop", no link, image "a.png" and no size give "Shop//a.png/0".
 */
fun FlaerButtonModel.getTag(): String {
    return StringBuilder().apply {
        append(name ?: "")
        append("/")
        append(link ?: "")
        append("/")
        append(image ?: "")
        append("/")
        append(size ?: "0")
    }.toString()
}
