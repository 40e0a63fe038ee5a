package village

import actors.Actor
import app.cat.behavior.Cat
import app.grandma.CowActor
import app.grandpa.GrandpaActor
import dog.DogActor
import grandma.GrandmaVillageSprite
import horse.Horse
import pig.PigActor
import rs.core.task.Task
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.spine.SpineObject
import village.tractor.VillageTractor

/**
 * Loads the scenery spines of the village and builds every actor of the life part: the
 * characters, and the door, well, stump, tree, tree add-on and snowman props.
 */
class ActorFactory(private val model: WorldModel) {
    /**
     * Characters from the create functions wait here until finishActors adds them to the
     * container.
     */
    private val created = ArrayList<SpineActor>()

    /**
     * Each load task builds its spine and calls back as it starts, before it finishes.
     */
    fun loadDoorSpine(cb: (Any?) -> Unit): Task = SpineLoadTask("village/door", cb)

    fun loadWellSpine(cb: (Any?) -> Unit): Task = SpineLoadTask("village/well", cb)

    fun loadStumpSpine(cb: (Any?) -> Unit): Task = SpineLoadTask("village/stump", cb)

    fun loadTreeSpine(cb: (Any?) -> Unit): Task = SpineLoadTask("village/tree", cb)

    fun loadTreeAddSpine(cb: (Any?) -> Unit): Task = SpineLoadTask("village/tree_add", cb)

    fun loadSnowmanSpine(cb: (Any?) -> Unit): Task = SpineLoadTask("village/snowman", cb)

    fun createGrandpa(): GrandpaActor = keep(GrandpaActor(model.view))

    fun createDog(): DogActor = keep(DogActor(model.view))

    fun createHorse(): Horse = keep(Horse(model.view))

    fun createCow(): CowActor = keep(CowActor(model.view))

    fun createPig(): PigActor = keep(PigActor(model.view))

    fun createCat(): Cat = keep(Cat(model.view))

    fun createTractor(): VillageTractor = keep(VillageTractor(model.view))

    fun createGrandma(): GrandmaVillageSprite = keep(GrandmaVillageSprite(model.view))

    /** Puts the door and every created character into the life container, before any starts. */
    fun finishActors() {
        // The door goes in first, so it comes before the characters in the container's child
        // order.
        model.container.addChild(model.doorController.doorActor)
        for (actor in created) model.container.addChild(actor)
        // Cleared so a second call adds no character twice; actors created later wait for the next
        // call.
        created.clear()
    }

    fun attachWell(s: SpineObject) {
        // Props are added to the container at once and are never kept in created.
        prop("well_spn", s, -350f, 950f)
    }

    fun attachStump(s: SpineObject) {
        prop("stump_spn", s, 520f, 1100f)
    }

    /** The tree idles on track 0 and sways on track 1, whose alpha the wind sets; the tree add-on plays the storms. */
    fun createTree(s: SpineObject): Actor {
        // Added at once like the props, not through created.
        val tree = Actor(model.view, s)
        tree.name = "tree_spn"
        tree.worldX = TREE_X
        tree.worldZ = TREE_Z
        s.setAnimation(0, "idle", true)
        // Both tracks loop; track 1 runs on top of the idle on track 0.
        s.setAnimation(1, "wind", true)
        model.container.addChild(tree)
        return tree
    }

    fun attachTreeAdd(s: SpineObject) {
        // Same x as the tree, one unit less in z.
        prop("tree_add_spn", s, TREE_X, TREE_Z - 1f)
    }

    /** The snowman is optional: without a spine nothing is attached. */
    fun attachSnowman(s: SpineObject?) {
        // An already parented spine is skipped, so a second call does not attach it twice.
        if (s == null || s.parent != null) return
        val snowman = Actor(model.view, s)
        snowman.name = "snowman_spn"
        snowman.worldX = 300f
        snowman.worldZ = 1000f
        model.container.addChild(snowman)
    }

    /**
     * Another name for attachSnowman.
     */
    fun attach(s: SpineObject?) {
        attachSnowman(s)
    }

    private fun <T : SpineActor> keep(actor: T): T {
        created.add(actor)
        return actor
    }

    private fun prop(name: String, s: SpineObject, x: Float, z: Float) {
        val actor = SpineActor(model.view, s)
        actor.name = name
        actor.worldX = x
        actor.worldZ = z
        model.container.addChild(actor)
    }

    /** No skeleton files ship: the spine is made at once and handed to the callback. */
    private class SpineLoadTask(private val path: String, private val cb: (Any?) -> Unit) : Task() {
        override fun doStart() {
            val spine = SpineObject()
            spine.setSkeleton(path)
            // The callback runs before finish, so the spine exists by the time the task completes.
            cb(spine)
            finish()
        }
    }

    companion object {
        const val TREE_X = -700f
        const val TREE_Z = 1150f
    }
}
