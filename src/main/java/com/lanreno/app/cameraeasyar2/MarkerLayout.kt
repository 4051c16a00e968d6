/*
 * Abstract base for markers, holding the arMap index, controller and model, plus layout renderer,
 * marker item, name and path prefix that subclasses use in setup.
 */
package com.lanreno.app.cameraeasyar2

import cn.garretix.sdk.IGarreTixController
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaTableItem
import java.io.IOException

abstract class MarkerLayout(val arMapIndex: Int, val arController: IGarreTixController, val model: IndexModel) {
    var layoutRenderer: LayoutRenderer? = null
    var markerMediaTableItem: MediaTableItem? = null
    var markerName: String? = ""
    var absolutePrefixPath: String? = ""

    @Throws(IOException::class)
    abstract fun setup()

}
