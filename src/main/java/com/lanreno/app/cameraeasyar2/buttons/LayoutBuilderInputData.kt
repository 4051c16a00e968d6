/*
 * Collects, for one AR map entry, the marker image's pixel size, the directory that holds the
 * content and the marker's button list, as input for the button layout. The constructor fills
 * these at once. If the map entry, the application context or the media item is missing, the
 * affected fields keep their defaults: an empty path, a zero Point and an empty button array.
 */
package com.lanreno.app.cameraeasyar2.buttons

import android.graphics.Point
import com.lanreno.app.MyApp
import com.lanreno.app.api.ButtonModelBase
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaTableItem
import com.lanreno.app.getIDDirectoryURL
import com.lanreno.app.getIntPartOfQR
import com.lanreno.app.imageSize
import java.io.File

class LayoutBuilderInputData(val indexModel: IndexModel, val arMapIndex: Int) {

	// common properties

	var buttons: Array<ButtonModelBase> = arrayOf()
	var idDirectoryPath: String = ""
	var markerSize: Point = Point()

	init {
		initializeCommonProperties()
	}

	fun initializeCommonProperties() {
		val markerImageIndex: Int =
			indexModel.arMap?.get(arMapIndex)?.marker_i ?: return
		MyApp.self?.applicationContext?.let { _context ->
			idDirectoryPath = getIDDirectoryURL(_context, getIntPartOfQR(indexModel.meta.id))
			// A missing media item returns from the whole function, so idDirectoryPath is already
			// set while markerSize and buttons stay at their defaults.
			val mediaItem: MediaTableItem = indexModel.mediaTable?.get(markerImageIndex) ?: return
			val markerImgPath = mediaItem.relativePath
			markerSize = imageSize(File(idDirectoryPath, markerImgPath))
			buttons = mediaItem.buttons ?: arrayOf()
		}
	}

}
