// Stand-in for the engine's stage flags (settings.StageFlags): switches of the whole stage; shot mode is set while a
// still shot is posed.
package settings

object StageFlags {
    var isShotMode = false
}
