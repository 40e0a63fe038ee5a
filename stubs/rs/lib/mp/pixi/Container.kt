// Stand-in for the engine's display container (rs.lib.mp.pixi): keeps its children in order, finds them by name,
// tells them when they join or leave a stage, and disposes them with itself.
package rs.lib.mp.pixi

open class Container : DisplayObject() {
    private val childList = ArrayList<DisplayObject>()

    @get:JvmName("children_")
    val children: List<DisplayObject>
        get() = childList

    fun getChildren(): List<DisplayObject> = childList

    /** Adds [child] on top, taking it from its previous parent first. */
    open fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        childList.add(child)
        child.parent = this
        if (stage != null) child.stageAdded()
    }

    open fun removeChild(child: DisplayObject) {
        if (!childList.remove(child)) return
        val onStage = stage != null
        child.parent = null
        if (onStage) child.stageRemoved()
    }

    fun getChildByName(name: String): DisplayObject? {
        val hash = hashName(name)
        return childList.firstOrNull { it.nameHash == hash && it.name == name }
    }

    /** Searches the whole subtree, depth first. */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        getChildByName(name)?.let { return it }
        for (child in childList) {
            if (child is Container) child.getChildByNameOrNullRecursive(name)?.let { return it }
        }
        return null
    }

    fun disposeChildren() {
        for (child in childList.toList()) child.dispose()
    }

    override fun dispose() {
        if (isDisposed) return
        disposeChildren()
        super.dispose()
    }

    override fun stageAdded() {
        super.stageAdded()
        for (child in childList.toList()) child.stageAdded()
    }

    override fun stageRemoved() {
        for (child in childList.toList()) child.stageRemoved()
        super.stageRemoved()
    }
}
