/*
 * Holds a widget's minimum and maximum width and height, either given directly or read from an
 * options Bundle, along with the list of sizes reported on Android 12 and later. copy gives the
 * new object the same sizes list reference as the original.
 */
package app.widget2

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

class WidgetOptions {
    var minWidth: Int = 0

    var minHeight: Int = 0

    var maxWidth: Int = 0

    var maxHeight: Int = 0

    private var sizes: List<Parcelable>? = null

    /**
     * Private, so it is used only by copy, which then sets every field itself.
     */
    private constructor()

    constructor(minWidth: Int, minHeight: Int, maxWidth: Int, maxHeight: Int) {
        this.minWidth = minWidth
        this.minHeight = minHeight
        this.maxHeight = maxHeight
        this.maxWidth = maxWidth
    }

    fun copy(): WidgetOptions {
        val result = WidgetOptions()
        result.minWidth = minWidth
        result.minHeight = minHeight
        result.maxHeight = maxHeight
        result.maxWidth = maxWidth
        result.sizes = sizes

        return result
    }

    fun getSizes(): List<Parcelable>? {
        return sizes
    }

    /**
     * A zero width counts as unset, and the Bundle constructor stores 0 when the key is missing.
     */
    fun hasMinWidth(): Boolean {
        return minWidth != 0
    }

    override fun toString(): String {
        val hasSizes = sizes != null && sizes!!.isNotEmpty()
        return java.lang.String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d, hasSizes=%b", maxWidth, maxHeight, minWidth, minHeight, hasSizes)
    }

    constructor(options: Bundle) {
        // Each dimension falls back to 0 when the Bundle lacks its key.
        maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)

        // Below Android 12 this step is skipped, so sizes stays null and getSizes returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES)
        }
    }
}
