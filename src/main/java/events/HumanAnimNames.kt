package events

import app.landscape.script.HumanType

/** The action a human posts on the world's action queue while sitting on the bench. */
object HumanAnimNames {
    /**
     * The when has no else, so a new HumanType needs its own name here.
     */
    fun nameFor(human: HumanType): String = when (human) {
        HumanType.GRANDPA -> "grandpa_bench"
        HumanType.GRANDMA -> "grandma_bench"
    }
}
