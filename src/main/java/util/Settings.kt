package util

/**
 * The app's settings as the landscape reads them: flags, all off by default, and the actor
 * scale and speed, 1 by default. The host sets them before the landscape starts.
 */
object Settings {
    // Debug flags (debug overlays and extra checks).
    @get:JvmName("isDebugFlag") @set:JvmName("setDebugFlag")
    var isDebug = false
    /**
     * A separate flag from isDebug; isDebug() reads only isDebug.
     */
    var debug = false
    var DEBUG_LOGGING = false
    var debugLogging = false
    var debugReset = false
    var logEnabled = false
    var logScripts = false

    // Behaviour flags.
    var testMode = false
    var forceSnowman = false
    var disableAnimals = false
    var quickMode = false
    var isFrozen = false
    var isPaused = false
    var scriptsPaused = false
    var isSimpleMode = false
    var isLite = false
    var lowQuality = false

    /** Scale of the actors on screen. */
    @get:JvmName("uiScaleValue")
    var uiScale = 1f

    /**
     * The JvmName on isDebug renames its getter, so it does not clash with this function.
     */
    fun isDebug(): Boolean = isDebug
    /**
     * Always false.
     */
    fun isMobile(): Boolean = false
    /**
     * Same reason as isDebug: the renamed getter keeps this name free.
     */
    fun getUiScale(): Float = uiScale

    /** Speed factor of the scenes' animations. */
    fun getSpeed(): Float = 1f
}
