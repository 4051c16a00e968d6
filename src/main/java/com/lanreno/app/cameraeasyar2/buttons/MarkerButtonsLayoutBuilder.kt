package com.lanreno.app.cameraeasyar2.buttons

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.DisplayMetrics
import com.lanreno.app.api.ButtonModelBase
import com.lanreno.app.imageSize
import java.io.File
import kotlin.math.max

/***
 * MarkerButtonsLayoutBuilder
 * Transforms buttons described by 'ButtonModelBase' into the button objects, which define all individual buttons and their positions.
 * The buttons can be rendered on the canvas.
 * To work with this class, the buttons are specified in the 'input data', and the 'designPass' method is called.
 * The output data 'LayoutBuilderOutputData' describes where the particular buttons should be and where to create the input areas.
 * All of the coordinates are expected in "Marker Space"
 * Left-Top corner of the card is the Origin (0,0), the Y axis goes from top to bottom
 */

class MarkerButtonsLayoutBuilder(val inputData: LayoutBuilderInputData){

    companion object {

        /**
         * These values are compared with ButtonModelBase.location; top and bottom use "up" and
         * "down".
         */
        val LOCATION_LEFT   = "left"
        val LOCATION_TOP    = "up"
        val LOCATION_RIGHT  = "right"
        val LOCATION_BOTTOM = "down"
        val LOCATION_CENTER = "center"

        /// Configuration part of the builder
        var config = makeDefaultConfig()

        /**
         * Each call builds a new config with the defaults of MarkerButtonsLayoutBuilderConfig.
         */
        fun makeDefaultConfig(): MarkerButtonsLayoutBuilderConfig {
            val cfg = MarkerButtonsLayoutBuilderConfig()
            return cfg
        }
    }

    /// Sizes and content layouts of a button, computed once in the design pass
    class ButtonSizePrecomputedData(
            val buttonInputData: ButtonModelBase,
            val markeSpaceButtonSize: PointF,   // Button Width Height --> in Marker Space coordinates
            val fontSpaceButtonSize: PointF,    // Button Width Height --> in Font Space coordinates
            val iconLayout: FloatArray,         // Left Top Width Height --> in Font Space Normalized coordinates
            val textLayout: FloatArray)         // Left Top Width Height --> in Font Space Normalized coordinates

    /// Design pass --> compute sizes of buttons from the input data
    /// Precompute all data and sizes, which are costly and don't change during the click / move / hover
    fun designPass(markerSize: Point, scale: Float, displayMetrics: DisplayMetrics, config: MarkerButtonsLayoutBuilderConfig): LayoutBuilderOutputData {

        val data = LayoutBuilderOutputData()

        // Calculate the reference font size
        // The button sizes are calculated as multiple of this reference font height
        // This way all buttons have same height, the icon is scaled according to it (fills interior)
        val referenceButtonHeight = calculateReferenceHeight(displayMetrics, config)

        // Compute the automatic font to marker space scale so that we make the biggest possible text also fit to the marker,
        // in case the gaps and padding are set to 0 in config, so that no space is left for them
        // Calculate height of all the paddings together
        val totalPaddingVertical = config.buttonPaddingTopPercentage + config.buttonPaddingBottomPercentage
        /**
         * This is the total button height including top and bottom padding. For a reference of 40
         * and paddings of 25% + 25%, it is 40 + 0.5 * 40 = 60.
         */
        val referenceButtonHeightTotal = referenceButtonHeight + totalPaddingVertical / 100.0f * referenceButtonHeight

        // Calculate the scaling factor
        val referenceFactor = config.referenceKoef
        val markerScaledReferenceSize = referenceFactor * scale * markerSize.x
        /**
         * The scale factor makes the tallest padded button exactly referenceKoef of the scaled
         * marker width. For koef 0.1, scale 1 and width 1000, 100 / 60 gives about 1.667.
         */
        val fontToMarkerSpace = markerScaledReferenceSize / referenceButtonHeightTotal
        val markerSpaceToFont = 1.0f / fontToMarkerSpace

        // Reference button height transformed into marker space
        val referenceButtonHeightScaled = referenceButtonHeight * fontToMarkerSpace

        // Transform the gaps to scale with initial button font scale
        val buttonsGapHorizontalScaled = config.buttonsGapHorizontalPercentage / 100.0f * referenceButtonHeightScaled
        val buttonsGapVerticalScaled   = config.buttonsGapVerticalPercentage / 100.0f * referenceButtonHeightScaled

        // Save the factors into output data
        data.fontToMarkerFactor = fontToMarkerSpace
        /**
         * This is the reciprocal, used to convert marker lengths back into font pixels.
         */
        data.markerToFontFactor = markerSpaceToFont

        // Calculate the maximum width of the text in pixels, which needs to fit into one button
        // When wrapped in the button, to limit too long text lines
        // Use marker to font point factor
        data.maxTextWidthPx = (markerSize.x * markerSpaceToFont
                - (config.buttonPaddingLeftPercentage + config.buttonPaddingRightPercentage) / 100.0f * referenceButtonHeight
                - (2.0f * referenceButtonHeight * config.markerOutsideSpacePercentage / 100.0f) ).toInt()


        // Field of buttons content rectangles
        for (d in inputData.buttons) {

            // Initialize the icon / text layout rectangles, which describe which part of the button should contain what
            val iconLayout = FloatArray(4)
            // Full-button defaults; the size calculation below overwrites both arrays.
            iconLayout[0] = 0.0f
            iconLayout[1] = 0.0f
            iconLayout[2] = 1.0f
            iconLayout[3] = 1.0f

            val textLayout = FloatArray(4)
            textLayout[0] = 0.0f
            textLayout[1] = 0.0f
            textLayout[2] = 1.0f
            textLayout[3] = 1.0f

            // The layout arrays are written in place. The returned size is in font space and is
            // converted to marker space on the next line.
            val buttonSize = calculateButtonSize(data, d, markerSize, referenceButtonHeight, fontToMarkerSpace, displayMetrics, iconLayout, textLayout, config)
            // The font-space size is scaled into marker space; the placeholder rectangle is built
            // from it at the origin.
            val markerSpaceButtonSize = PointF(buttonSize.x * fontToMarkerSpace, buttonSize.y * fontToMarkerSpace)
            val precomputedData = ButtonSizePrecomputedData(d, markerSpaceButtonSize, buttonSize, iconLayout, textLayout)

            // Write the computation precalculated data about the button
            // We don't need to compute the complete rectangles now
            val buttonItem = LayoutBuilderOutputData.Item(
                    d, precomputedData, markerSize, scale,
                    RectF(0f, 0.0f, markerSpaceButtonSize.x, markerSpaceButtonSize.y),    // Only a virtual placeholder rectangle for now, later repositioned
                    RectF(0.0f, 0.0f, 0.0f, 0.0f),                                  // Zero Rect cos does not matter yet, will be initialized
                    RectF(0.0f, 0.0f, 0.0f, 0.0f),
                    RectF(0.0f, 0.0f, 0.0f, 0.0f),
                    RectF(0.0f, 0.0f, 0.0f, 0.0f), config)

            // Every input button becomes an output item, even one later skipped for an unknown
            // location. Such an item keeps its placeholder rectangle at the origin and zero
            // derived rectangles.
            data.items.add(buttonItem)
        } // Foreach input button

        // Establish the groups of buttons, for each location being visible on the image of a marker
        val groups = mapOf (
            LOCATION_TOP to ButtonsGroup(),
            LOCATION_RIGHT to ButtonsGroup(),
            LOCATION_BOTTOM to ButtonsGroup(),
            LOCATION_LEFT to ButtonsGroup(),
            LOCATION_CENTER to ButtonsGroup()
        )

        // Assign every button to correct group, buttons with an unknown location are skipped
        for(b in data.items){
            // A null location, or one not matching the five location strings, leaves the button
            // out of every group.
            val buttonLocation = b.inputButtonData.location ?: continue
            if(groups.containsKey(buttonLocation) == false){
                continue
            }

            // Safe unwrap
            val loc = buttonLocation
            val group = groups.get(loc) ?: continue
            val list = group.group ?: continue
            list.add(b)
        }

        // Make the first pass to arrange the buttons into the groups with temporarty positions in the layout.
        // Generate the complete layout the buttons for all locations from the input data
        // Layout them, calculate the group sizes and write the size onto the group object
        for(g in groups){

            val group = g.value.group ?: continue

            // Perform the prelayout for buttons in the group, pass the max allowed button layout dimensions in the group
            val alignmentMode = when(g.key){
                // The left group is pushed to the right of its box so it hugs the marker's left
                // edge; the right group is pushed to the left so it hugs the right edge; other
                // groups are centered.
                LOCATION_LEFT -> 1.0f
                LOCATION_RIGHT -> 0.0f
                else -> 0.5f
            }

            // Maximum row width: marker width for top / bottom / center, left and right groups get one button per row
            val topLeftX = if(g.key != LOCATION_LEFT && g.key != LOCATION_RIGHT) markerSize.x.toFloat() else 0.0f

            // Prelayout the group of buttons into the field root offset
            // Also make top left corner at 0, 0, not in fied root position
            val groupMarkerSpaceSize = prelayoutButtonsInMarkerSpace(group, topLeftX, buttonsGapHorizontalScaled, buttonsGapVerticalScaled, alignmentMode)

            // Set the group size into the group structure just calculated, for the future positioning
            g.value.bounds.x = groupMarkerSpaceSize.x
            g.value.bounds.y = groupMarkerSpaceSize.y
        }

        // Position button groups to know correct locations for rendering
        for(g in groups){

            val loc    = g.key
            val bounds = g.value.bounds
            val group  = g.value.group

            // The group bounds must already be set by the previous loop, since the offset centers
            // or anchors the group by its size.
            val renderOffset = offsetForLocationInMarkerSpace(loc, bounds, markerSize, scale, referenceButtonHeightScaled, config)
            // The button rectangle must be moved first, because the shadow, touch, icon and text
            // rectangles are all derived from its final position.
            for(item in group){

                // Move the button rectangle to the position of its group in marker space
                applyButtonOffset(item, renderOffset)

                // Calculate all derived rectangles from the buttonRectF
                applyShadowOffset(item, config)
                applyTouchOffset(item)
                applyIconOffset(item)
                applyTextOffset(item)
            }

        }

        return data
    }

    /// Calculates the reference height of the configured reference character, which all button heights will copy
    fun calculateReferenceHeight(displayMetrics: DisplayMetrics, config: MarkerButtonsLayoutBuilderConfig): Float {

        // This one-element array serves as an output slot for the text measurement.
        val referenceHeight = FloatArray(1)
        referenceHeight[0] = 0.0f

        // The reference character's height is written into the one-element array. If nothing is
        // written, the function returns 0.
        Text2Bitmap(config.referenceChar)
                .TypeFace(config.typeFace)
                .FontSize(config.fontSizeSP)
                .Color(config.fontColor)
                .OutputFontHeight(referenceHeight)
                .precompute(displayMetrics)

        // Return with root button height (image height / text button height)
        return referenceHeight[0]
    }

    /// Help method to calculate the possible size of a button just from the image size, image needs to exist in idDirectoryPath
    fun calculateImageButtonSize(
            outputData: LayoutBuilderOutputData,
            buttonModel: ButtonModelBase,
            markerSize: Point,
            referenceHeight: Float,
            toMarkerSpaceFactor: Float,
            iconLayout: FloatArray,
            textLayout: FloatArray,
            config: MarkerButtonsLayoutBuilderConfig): PointF{

        // Prepare the values
        val nameValue = buttonModel.name?.toFloatOrNull() ?: 0.0f
        val buttonImageValue = buttonModel.image ?: ""


        // Read the image dimensions
        val imagePath = File(inputData.idDirectoryPath, buttonImageValue)
        val imageSize = imageSize(imagePath)

        // Default value for UNEXPECTED / ERROR result
        var calculatedSize = PointF(0.0f, 0.0f)

        // Default rectangles, so random errors dont create non-zero values for the rectangles
        iconLayout[0] = 0.0f
        iconLayout[1] = 0.0f
        iconLayout[2] = 1.0f
        iconLayout[3] = 1.0f

        // An image-only button gets a zero-size text area, while the icon fills the whole button.
        textLayout[0] = 0.0f
        textLayout[1] = 0.0f
        textLayout[2] = 0.0f
        textLayout[3] = 0.0f

        // The icon is present
        if(imageSize.x > 0){

            // Image and the button has the same height
            val imageRatio = imageSize.x.toFloat() / imageSize.y.toFloat()
            // Without a custom width, the button is as tall as the reference height and as wide as
            // the aspect ratio allows.
            calculatedSize = PointF(referenceHeight * imageRatio, referenceHeight)

            // The user also requested custom size
            if(nameValue > 0.0f){

                // The width is requested in percentage field width
                // We will know the wanted width exactly, the height will stretch according to image aspect ratio
                val customWidth = inputData.markerSize.x * nameValue / 100.0f / toMarkerSpaceFactor
                // The requested width is a percentage of the marker width, converted from marker
                // to font space; the height then follows the image aspect ratio. For marker width
                // 1000, name "30" and factor 1.667, that is 300 marker units = 180 font units, and
                // a 2:1 image gives height 90.
                calculatedSize = PointF(customWidth, customWidth / imageRatio)
            }
        }

        // Return the special button with all the rectangles pre-set
        return calculatedSize
    }

    /// Help method to calculate the needed size of button, which contains text inside
    fun calculateTextButtonSize(
            outputData: LayoutBuilderOutputData,
            buttonModel: ButtonModelBase,
            markerSize: Point,
            referenceHeight: Float,
            toMarkerSpaceFactor: Float,
            displayMetrics: DisplayMetrics,
            iconLayout: FloatArray,
            textLayout: FloatArray,
            config: MarkerButtonsLayoutBuilderConfig): PointF{

        // Prepare the values
        val buttonTextValue = buttonModel.name ?: ""
        val buttonImageValue = buttonModel.image ?: ""

        // Wrap text into the maximum width of a single button, text is what is being precomputed
        val textReferenceHeight = FloatArray(1)
        // These are output slots for the wrapped text's font height and pixel size.
        textReferenceHeight[0] = 0.0f
        val textSize = Point(0, 0)

        // Calculate max possible width of a text
        val maxWidthPx = outputData.maxTextWidthPx

        // Get the align 'value' for the text layout
        val textAlignValue: Int = when (buttonModel.location) {

            // Default align for all centered positions is center
            LOCATION_LEFT   -> 0
            // Left and right groups each get their own text align value; every other location
            // shares one.
            LOCATION_RIGHT  -> 1
            else            -> 2
        }

        Text2Bitmap(buttonTextValue)
                .MaxTextWidthPx(maxWidthPx)
                .TextAlign(textAlignValue)
                .TypeFace(config.typeFace)
                .FontSize(config.fontSizeSP)
                .Color(config.fontColor)
                .OutputFontHeight(textReferenceHeight)
                .OutputTextSize(textSize)
                .precompute(displayMetrics)

        // Default value for UNEXPECTED / ERROR result
        var calculatedSize = PointF(0.0f, 0.0f)

        // Get the image size, to see how will the button content layout
        val imagePath = File(inputData.idDirectoryPath, buttonImageValue)
        val imageSize = imageSize(imagePath)

        // Calculate the actual content dimensions for material design buttons
        var imageWidth  = 0.0f
        var imageHeight = 0.0f
        // The gap between icon and text exists only when an image is present.
        var horizontalImagePadding = 0.0f

        // Image present and valid
        if(imageSize.x > 0) {

            // Image and the button has the same height
            val imageRatio = imageSize.x.toFloat() / imageSize.y.toFloat()
            imageWidth = referenceHeight * imageRatio
            imageHeight = referenceHeight
            horizontalImagePadding = config.buttonInnerGapPercentage / 100.0f * referenceHeight
        }

        // Calculate the minimum size of the button, so it matches the layout design
        // We have gap, padding, icon, text areas as parts of the button
        // The minimum width lets two buttons with three horizontal gaps fill the marker width
        val minimumHorizontalSize = ((markerSize.x / toMarkerSpaceFactor) - 3.0f * config.buttonsGapHorizontalPercentage / 100.0f * referenceHeight) / 2.0f

        // Calculate size of scalable gaps, to determine if the gaps can be the same
        val scaledPadding = (
                    (config.buttonPaddingLeftPercentage / 100.0f * referenceHeight) +
                    (config.buttonPaddingRightPercentage / 100.0f * referenceHeight)
                )

        // This is the natural width of the content: text, horizontal padding, icon and the
        // icon-to-text gap.
        val totalContentWidth = textSize.x + scaledPadding + imageWidth + horizontalImagePadding

        // Calculate the total button size
        val totalWidth  = max(minimumHorizontalSize, totalContentWidth)
        // max(1, sum) keeps the divisor non-zero when both paddings are 0, giving a ratio of 0.
        // For left 30 and right 10 the ratio is 30 / 40 = 0.75.
        val paddingRation = config.buttonPaddingLeftPercentage / max(1.0f, config.buttonPaddingLeftPercentage + config.buttonPaddingRightPercentage)
        // The height follows the text height plus top and bottom padding. The icon height is the
        // reference height and is not part of this sum.
        val totalHeight = textSize.y + (config.buttonPaddingTopPercentage / 100.0f * referenceHeight)  + (config.buttonPaddingBottomPercentage / 100.0f * referenceHeight)

        // This is the horizontal space left after the text, the icon and the inner gap.
        val scaledHorizontalPadding = (totalWidth - textSize.x - imageWidth - horizontalImagePadding)
        // When the content is at least the minimum width, the total width equals the content
        // width, so the free space is exactly the left and right padding, split by their ratio. A
        // wider minimum button centers its content instead.
        val virtualAlign = when (totalContentWidth >= minimumHorizontalSize) {

            // Content fills the button: split the free space by the padding ratio, otherwise center it
            true -> paddingRation
            else -> 0.5f
        }

        // Position icon and text into Left / Top / Right coordinates
        val horizontalAlign = scaledHorizontalPadding * virtualAlign
        val verticalPadding = config.buttonPaddingTopPercentage / 100.0f * referenceHeight

        // Layout the icon to correct fraction insets against button parent
        iconLayout[0] = horizontalAlign / totalWidth
        iconLayout[1] = verticalPadding / totalHeight
        iconLayout[2] = imageWidth / totalWidth
        iconLayout[3] = imageHeight / totalHeight

        // Layout the text to icon insets, so the text has inset against both the button and icon
        textLayout[0] = (horizontalAlign + imageWidth + horizontalImagePadding) / totalWidth
        textLayout[1] = verticalPadding / totalHeight
        textLayout[2] = textSize.x / totalWidth
        textLayout[3] = textSize.y / totalHeight

        // Return the calculated size of the button
        calculatedSize = PointF(totalWidth, totalHeight)
        return calculatedSize
    }

    /// Return the calculated button size, without changing any internal layout data structures
    fun calculateButtonSize(outputData : LayoutBuilderOutputData, buttonModel: ButtonModelBase, markerSize: Point, referenceHeight: Float, toMarkerSpaceFactor: Float, displayMetrics: DisplayMetrics, iconLayout: FloatArray, textLayout: FloatArray, config: MarkerButtonsLayoutBuilderConfig): PointF{

        // Text button when the name is a non-numeric text, or when there is no image
        val wantsDynamicText = !(buttonModel.name?.toFloatOrNull() ?: 0.0f > 0.0f) && (buttonModel.name?.count() ?: 0 > 0)
        // The image-only path is taken only when the name is empty or a positive number and the
        // image name is non-empty.
        val textButton = wantsDynamicText || (buttonModel.image?.count() ?: 0) == 0

        return if(textButton) {

            // Button with text and / or image
            return calculateTextButtonSize(outputData, buttonModel, markerSize, referenceHeight, toMarkerSpaceFactor, displayMetrics, iconLayout, textLayout, config)
        }
        else {

            // Button with only IMAGE with possible custom size,
            return calculateImageButtonSize(outputData, buttonModel, markerSize, referenceHeight, toMarkerSpaceFactor, iconLayout, textLayout, config)
        }
    }

    /// Internal structure, which describes one group of buttons, belonging to same anchoring point (e.g. top edge / left edge ...)
    class ButtonsGroup(
        val bounds: PointF = PointF(0.0f, 0.0f),
        val group: ArrayList<LayoutBuilderOutputData.Item> = ArrayList()
    )

    /// Moves the 'button part' of the item by the given offset
    /// Is working in Marker Space Coordinates and the buttonRectF rectangle is there already
    fun applyButtonOffset(button: LayoutBuilderOutputData.Item, offset: PointF){

        // Move the absolute position of the button, by the offset passed into function
        button.buttonRectF.left += offset.x
        button.buttonRectF.right += offset.x
        button.buttonRectF.top  += offset.y
        button.buttonRectF.bottom  += offset.y
    }

    /// Applies offset for the shadow part of the item into marker absolute position
    /// Is working in Marker Space coordinates
    fun applyShadowOffset(button: LayoutBuilderOutputData.Item, config: MarkerButtonsLayoutBuilderConfig){

        val buttonTextValue = button.inputButtonData.name ?: ""
        val buttonTextSize  = buttonTextValue.toFloatOrNull() ?: 0.0f
        // The same name test as the image-only button rule, applied without looking at the image.
        // Buttons with an empty or positive numeric name get an all-zero shadow rectangle instead
        // of one placed relative to the button.
        val dynamicText     = buttonTextValue.isEmpty() || buttonTextSize > 0.0f
        val noShadow        = dynamicText

        // Shortcuts
        val buttonRectF = button.buttonRectF
        val shadowRectF = button.shadowRectF

        // Calculate the scale factor
        val shadowScale = (button.inputMarkerSize.x * button.inputScale) / 100.0f

        // The insets are in percent of the scaled marker width, so one unit is width * scale /
        // 100. For marker width 1000, scale 1, inset left -2 and offset x 1, the shadow left edge
        // sits 10 units left of the button.
        shadowRectF.left = when(noShadow){

            // Ignore no-button positions
            true -> 0.0f

            // Otherwise make shadow overflow border with shadow insets (relative to marker size)
            // Mostly negative values are expected for the insets of cards, to make the shadow overflow border rectangles
            // Scale them now by the source input marker size, not the actual rendered button size
            else -> buttonRectF.left + ((config.shadowInsetsMarkerSpacePercentage.left + config.shadowOffsetMarkerSpacePercentage.x) * shadowScale)
        }

        // Scale with button size
        shadowRectF.right = when(noShadow){

            true -> 0.0f
            else -> buttonRectF.right + ((config.shadowInsetsMarkerSpacePercentage.right + config.shadowOffsetMarkerSpacePercentage.x) * shadowScale)
        }

        // Scale with button size
        shadowRectF.top = when(noShadow){

            true -> 0.0f
            else -> buttonRectF.top + ((config.shadowInsetsMarkerSpacePercentage.top + config.shadowOffsetMarkerSpacePercentage.y) * shadowScale)
        }

        // Scale with button size
        shadowRectF.bottom = when(noShadow){

            true -> 0.0f
            else -> buttonRectF.bottom + ((config.shadowInsetsMarkerSpacePercentage.bottom + config.shadowOffsetMarkerSpacePercentage.y) * shadowScale)
        }
    }

    /// Applies the offset for the touch zone part of the button into needed offset
    /// Is working in Marker Space coordinates and the buttonRectF rectangle is there already
    fun applyTouchOffset(button: LayoutBuilderOutputData.Item) {

        // The touch gets absolute value
        button.touchRectF.left = button.buttonRectF.left
        // The touch zone always matches the button rectangle exactly.
        button.touchRectF.right = button.buttonRectF.right
        button.touchRectF.top = button.buttonRectF.top
        button.touchRectF.bottom = button.buttonRectF.bottom
    }

    /// Applies the relative fraction offsets from the precalculated button size relative offsets to get absolute values
    /// This is the only part, which has to have the button content absolute rectangle set already
    /// So this pass needs to be called after the buttonRectF is set
    /// Is working in Marker Space coordinates and the buttonRectF rectangle is there already
    fun applyIconOffset(button: LayoutBuilderOutputData.Item){

        // Shortcuts
        val buttonRect = button.buttonRectF
        val iconRect   = button.iconRectF
        val iconLayout = button.precomputedButtonSize.iconLayout

        // The width and height are unchanged by the offset, so the fractions scale against the
        // final button size.
        val buttonWidth = buttonRect.width()
        val buttonHeight = buttonRect.height()

        // Scale offsets and sizes by button to absolute coordinates relative to parents top left
        iconRect.left   =       buttonRect.left + (iconLayout[0] * buttonWidth)
        // The right edge is left plus (offset + width) fractions. For a 200-wide button with
        // offsets 0.1 and width 0.2, the icon spans 20 to 60 past the button's left.
        iconRect.right  =       buttonRect.left + ((iconLayout[0] + iconLayout[2]) * buttonWidth)
        iconRect.top    =       buttonRect.top + (iconLayout[1] * buttonHeight)
        iconRect.bottom =       buttonRect.top + ((iconLayout[1] + iconLayout[3]) * buttonHeight)
    }

    /// Same as applyIconOffset, but for the text variant
    /// Is working in Marker Space coordinates and the buttonRectF rectangle is there already
    fun applyTextOffset(button: LayoutBuilderOutputData.Item){

        // Shortcuts
        val buttonRect = button.buttonRectF
        val textRect   = button.textRectF
        val textLayout = button.precomputedButtonSize.textLayout

        val buttonWidth = buttonRect.width()
        val buttonHeight = buttonRect.height()

        // Scale offsets and sizes by button to absolute coordinates relative to parents top left
        textRect.left   = buttonRect.left + (textLayout[0] * buttonWidth)
        textRect.right  = buttonRect.left + ((textLayout[0] + textLayout[2]) * buttonWidth)
        textRect.top    = buttonRect.top + (textLayout[1] * buttonHeight)
        textRect.bottom = buttonRect.top + ((textLayout[1] + textLayout[3]) * buttonHeight)
    }

    /// Calculate the layout of list of buttons in marker space to be arranged using the currently set parameters
    /// Buttons are laid out from left to right, from top to bottom starting at 0.0 coordinates
    /// Returns with the total size of the group content in Marker Space
    /// The button rectangles are modified in place
    /// gap parameters are in MARKER SPACE coordinates
    fun prelayoutButtonsInMarkerSpace(buttons: ArrayList<LayoutBuilderOutputData.Item>, maxRowSizeMarkerPoint: Float, horizontalGap: Float, verticalGap: Float, horizontalAlignPercentage: Float): PointF{

        // Default buttons size
        val buttonsSize = PointF(0.0f, 0.0f)

        // Current state variables
        var currentRowHeightMax = 0.0f
        var maxAllowedTotalWidth = 0.0f
        var currentButtonsHeight = 0.0f
        var currentButtonBottom = 0.0f
        var currentRowTop = 0.0f
        // Null marks that no button has been placed yet, so the first button starts the first row.
        var lastButtonsRect = null as RectF?

        // Rows of button rectangles, used to align every row afterwards
        var currentRowYoungButtonsHorArray = java.util.ArrayList<java.util.ArrayList<RectF>>()

        // Field of buttons content rectangles
        for (b in buttons) {

            // Empty references
            val buttonRectF = b.buttonRectF ?: continue

            // First button starts the first row
            if(null == lastButtonsRect) {

                // Initialize the button height
                currentButtonsHeight = buttonRectF.height()
                // The first button sits at the origin, so its right edge equals its width and
                // starts the widest-row tracking.
                maxAllowedTotalWidth = buttonRectF.right
                currentButtonBottom  = currentButtonsHeight

                // Position always allows the button
                currentRowHeightMax = buttonRectF.height()
                // Rows hold the same RectF objects as the items, so the alignment shift after the
                // loop moves the buttons themselves.
                currentRowYoungButtonsHorArray.add(arrayListOf(buttonRectF))
                lastButtonsRect = buttonRectF
                continue
            }

            // Size of current button
            val currentRectHeight = buttonRectF.height()
            val currentRectWidth  = buttonRectF.width()
            val baseButtonsRect   = lastButtonsRect
            // The candidate's right edge is used as its width because every placeholder rectangle
            // still has left at 0 here. For left and right groups the limit is 0, so every button
            // after the first starts a new row and those groups stack into a single column.
            val hasEnoughWidth    = (baseButtonsRect.right + horizontalGap + buttonRectF.right) <= maxRowSizeMarkerPoint
            when(hasEnoughWidth){

                true -> {

                    // Has enough width, extend buttons width!
                    buttonRectF.left = baseButtonsRect.right + horizontalGap
                    buttonRectF.right = buttonRectF.left + currentRectWidth

                    // Top differs between the rows
                    buttonRectF.top = baseButtonsRect.top
                    buttonRectF.bottom = buttonRectF.top + currentRectHeight

                    // Height is dynamically allowed to grow
                    if(currentRowHeightMax < currentRectHeight){
                        currentRowHeightMax = currentRectHeight
                    }

                    // The row bottom is the row top plus the tallest button counted for this row
                    // so far.
                    currentButtonBottom = currentRowTop + currentRowHeightMax
                    currentRowYoungButtonsHorArray.last().add(buttonRectF)
                }

                else -> {

                    // Needs to break next row, reset the max row height to just item
                    // Gaps and total button size is unchanged
                    currentRowTop = currentButtonBottom + verticalGap
                    // Only top and bottom move on a row break; left stays 0 from the placeholder
                    // rectangle, so each new row starts at the group's left edge.
                    buttonRectF.top = currentRowTop
                    buttonRectF.bottom = buttonRectF.top + currentRectHeight

                    // Next row, reset the current maximum row height
                    currentRowHeightMax = currentRectHeight
                    currentButtonBottom = buttonRectF.top + currentRectHeight
                    currentRowYoungButtonsHorArray.add(arrayListOf(buttonRectF))
                }
            }

            // Track the widest row
            if(maxAllowedTotalWidth < buttonRectF.right) {
                // Rows all start at x 0, so the largest right edge is the group width.
                maxAllowedTotalWidth = buttonRectF.right
            }

            lastButtonsRect = buttonRectF
        }

        // The group size is computed before the alignment shift, and that shift never moves a row
        // past the widest one.
        buttonsSize.x = maxAllowedTotalWidth
        buttonsSize.y = currentButtonBottom

        // We know all of the current rows rectangles, now change their L/R positions to align them horizontally
        for(row in currentRowYoungButtonsHorArray){

            var rightButton = row.last()
            // Free space is measured against the widest row. For example, widest row 100, row
            // ending at 60, align 0.5 gives a shift of 40 * 0.5 = 20.
            val freeSpace = maxAllowedTotalWidth - rightButton.right
            val horizontalOffset = freeSpace * horizontalAlignPercentage

            // Shift current Right / Left rectangle with the align difference
            for (rc in row){

                rc.left += horizontalOffset
                rc.right += horizontalOffset
            }
        }

        return buttonsSize
    }

    /// Offsets the group to make it stick to appropriate border of marker
    /// the top left corner of the scaled marker is the (0, 0) coordinate
    /// we make the top left corner of the group to stick accordingly
    fun offsetForLocationInMarkerSpace(location: String, groupSize: PointF, markerSize: Point, scale: Float, referenceHeight: Float, config: MarkerButtonsLayoutBuilderConfig): PointF{

        // Default zero offset
        val markerSpace = PointF(0.0f, 0.0f)

        // Scaled to marker Space
        val outsidePadding = referenceHeight * config.markerOutsideSpacePercentage / 100.0f

        // Compensate for button gap, align with marker
        if(location == LOCATION_LEFT){

            // Align height to center (according to markerSpaceSize parameter) of group
            markerSpace.x = -groupSize.x - outsidePadding
            // The left group ends outsidePadding before the marker's left edge and is centered on
            // the scaled marker height. For height 600, scale 1 and group height 100, y = 250.
            markerSpace.y = (markerSize.y * scale) * 0.5f - (groupSize.y * 0.5f)

        } else if(location == LOCATION_TOP){

            markerSpace.x = (markerSize.x * scale) * 0.5f - (groupSize.x * 0.5f)
            // The top group ends outsidePadding above the marker and is centered horizontally.
            markerSpace.y = -groupSize.y - outsidePadding

        } else if(location == LOCATION_RIGHT){

            // The right group starts outsidePadding past the scaled marker's right edge.
            markerSpace.x = (markerSize.x * scale) + outsidePadding
            markerSpace.y = (markerSize.y * scale) * 0.5f - (groupSize.y * 0.5f)

        } else if(location == LOCATION_BOTTOM){

            markerSpace.x = (markerSize.x * scale) * 0.5f - (groupSize.x * 0.5f)
            markerSpace.y = (markerSize.y * scale) + outsidePadding

        } else if(location == LOCATION_CENTER){

            markerSpace.x = (markerSize.x * scale) * 0.5f - (groupSize.x * 0.5f)
            markerSpace.y = (markerSize.y * scale) * 0.5f - (groupSize.y * 0.5f)
        }

        // Return base marker space
        return markerSpace
    }
}
