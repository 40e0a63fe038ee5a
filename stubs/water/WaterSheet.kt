// Stand-in for the engine's water sheet (water.WaterSheet): one layer of animated water lines drawn from a texture,
// between a near and a far distance, with its wave settings, amplitude and alpha. Nothing is drawn.
package water

import rs.lib.mp.pixi.Texture

class WaterSheet(val texture: Texture?) {
    @JvmField var cycleDuration = 0L
    @JvmField var waveLength = 0f
    @JvmField var lineSpacing = 0f
    @JvmField var speed = 0f
    @JvmField var centerY = 0f
    @JvmField var x = 0f
    @JvmField var sheetWidth = 0f
    @JvmField var nearDistance = 0f
    @JvmField var farDistance = 0f
    @JvmField var waveAmplitude = 0f
    @JvmField var sheetAlpha = 1f

    fun setLineSpacing(value: Float) {
        lineSpacing = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setCenterY(value: Float) {
        centerY = value
    }

    fun setX(value: Float) {
        x = value
    }

    fun setSheetWidth(value: Float) {
        sheetWidth = value
    }

    fun setNearDistance(value: Float) {
        nearDistance = value
    }

    fun setFarDistance(value: Float) {
        farDistance = value
    }

    fun setWaveAmplitude(value: Float) {
        waveAmplitude = value
    }

    fun setSheetAlpha(value: Float) {
        sheetAlpha = value
    }

    /** A sheet with this one's texture and settings. */
    fun copy(): WaterSheet = WaterSheet(texture).also {
        it.cycleDuration = cycleDuration
        it.waveLength = waveLength
        it.lineSpacing = lineSpacing
        it.speed = speed
        it.centerY = centerY
        it.x = x
        it.sheetWidth = sheetWidth
        it.nearDistance = nearDistance
        it.farDistance = farDistance
        it.waveAmplitude = waveAmplitude
        it.sheetAlpha = sheetAlpha
    }
}
