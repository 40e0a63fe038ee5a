package events

import app.landscape.script.HumanType

/** The action a human posts on the world's action queue while sitting on the bench. */
object HumanAnimNames {
    fun nameFor(h: HumanType): String = when (h) {
        HumanType.GRANDPA -> "grandpa_bench"
        HumanType.GRANDMA -> "grandma_bench"
    }
}
