/*
 * Sets up a pond water part. doCreateSheets builds a main wave sheet, plus a reflection sheet when
 * reflections are enabled, sizing them by partScale. The update hooks set both sheets' wave
 * amplitude and alpha from the environment's wind speed. doInit looks for a sibling whose name
 * hash matches "topReflection" and, when one is found, uses it as the reflection source.
 */
package app.landscape.script

import application.App
import interpolation.InterpolationPoint
import interpolation.Interpolator
import hashing.NameHasher
import rs.lib.mp.pixi.Rectangle
import math.MathUtil
import water.BaseWaterPart
import water.WaterKind
import water.WaterSheet
import kotlin.math.abs

class PondWaterPart : BaseWaterPart("pond_water/water_part", null) {

    /**
     * Maps absolute wind speed to a base wave factor: 0.002 at calm, a peak of 0.004 at 10 and
     * 0.001 at 15, before the 0.03 scaling applied in calcWaveAmplitude.
     */
    private val waterWave = Interpolator(
        arrayOf(
            InterpolationPoint(0.0F, 0.002F),
            InterpolationPoint(10.0F, 0.004F),
            InterpolationPoint(15.0F, 0.001F),
        ),
    )

init {
        this.setKind(WaterKind.POND)
    }

    /**
     * Wind speeds from 0 to 20, of either sign, map linearly to alpha 0.4 to 0.7; for example,
     * wind 10 or -10 gives alpha 0.55.
     */
    private fun calcAlpha(): Float = MathUtil.map(abs(environment.windSpeed), 0.0F, 20.0F, 0.4F, 0.7F)

    private fun calcWaveAmplitude(): Float {
        val windSpeed = environment.windSpeed
        // With wind 10 or -10 this gives 0.004 * 0.03 = 0.00012; when waves are disabled, the
        // amplitude is 0 whatever the wind.
        return if (this.isWaveDisabled()) 0.0F else waterWave.interpolate(abs(windSpeed)) * 0.03F
    }

    override fun doCreateSheets() {
        val factor = this.partScale

        // Scales the 330 by 40 default box; with factor 2 it becomes 660 by 80.
        val scaledBounds = Rectangle(
            defaultBounds.x * factor,
            defaultBounds.y * factor,
            defaultBounds.width * factor,
            defaultBounds.height * factor
        )
        val parent = water

        parent.setBounds(scaledBounds)
        this.setDistanceRange(1040.0f, 1140.0f)

        val sheet = WaterSheet(App.instance.engine.assets.waterTexture)
        parent.setSheet(sheet)
        // Only spacing, centre, x and width scale with the factor; duration, wave length, speed
        // and distances stay fixed.
        sheet.setLineSpacing(5.0f * factor)
        sheet.cycleDuration = 1800L
        sheet.waveLength = 120.0f
        sheet.setSpeed(120.0f)
        sheet.setCenterY(210.0f * factor)
        sheet.setX(165.0f * factor)
        sheet.setSheetWidth(330.0f * factor)
        sheet.setNearDistance(300.0f)
        sheet.setFarDistance(920.0f)
        // The reflection sheet is derived from the main sheet, then narrowed to 40 * factor with a
        // shorter wave length.
        if (this.isReflectionEnabled) {
            val reflectionSheet = createReflectionSheet(sheet)
            reflectionSheet.setSheetWidth(factor * 40.0f)
            reflectionSheet.setFarDistance(920.0f)
            reflectionSheet.waveLength = 20.0f
            parent.addReflectionSheet(reflectionSheet)
        }
    }

    override fun updateReflectionSheet(sheet: WaterSheet) {
        // Reflection waves are 2.5 times the main amplitude but share its alpha.
        sheet.setWaveAmplitude(this.calcWaveAmplitude() * 2.5f)
        sheet.setSheetAlpha(this.calcAlpha())
    }

    override fun updateSheet() {
        val parent = water
        // Assumes doCreateSheets has already set the sheet; otherwise this throws
        // IllegalStateException.
        val sheet = checkNotNull(parent.sheet)
        sheet.setWaveAmplitude(this.calcWaveAmplitude())
        sheet.setSheetAlpha(this.calcAlpha())
    }

    override fun doInit() {
        super.doInit()
        val part = checkNotNull(container)
        val parent = part.requireParent()
        val hash = NameHasher.hash("topReflection")
        // Matches on the name hash rather than the name, and takes the first match.
        val reflectionRoot = parent.getChildren().firstOrNull { it.nameHash == hash }
        if (reflectionRoot != null) {
            water.setReflectionSource(reflectionRoot)
            // Equals the upper end of the distance range set in doCreateSheets.
            setReflectionDistance(1140.0f)
        }
    }

    companion object {
        private val defaultBounds = Rectangle(0.0F, 0.0F, 330.0F, 40.0F)
    }
}
