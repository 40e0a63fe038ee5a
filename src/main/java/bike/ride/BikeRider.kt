/*
 * Moves a Man's actor along on a bike by vx times dt each tick, spinning the bike's shatun sprite
 * while pedaling and toggling pedaling on a random timer. doStart fetches that sprite, so it must
 * run before doTick. Once a target x is set, the ride snaps to it and finishes when passed.
 */
package bike.ride

import rs.lib.mp.pixi.DisplayObject
import town.Man
import town.ManBody
import town.ManScript
import util.RandomUtil

class BikeRider(man: Man, private val bike: Bike) : ManScript(man) {
    private lateinit var shatunSprite: DisplayObject
    /**
     * NaN means no target; doTick then never finishes the ride.
     */
    private var targetX = Float.NaN
    /**
     * -1 disables toggling; only resetTimer arms it.
     */
    private var switchTimer = -1f
    private var pedalsOn = true

    // Delay in milliseconds until pedaling is switched on or off again
    private fun resetTimer() {
        if (this.pedalsOn) {
            // Both branches draw from the same 2 to 8 second range, e.g. RandomUtil.range 3.5 gives
            // 3500 ms.
            this.switchTimer = 1000 * RandomUtil.range(2.0F, 8.0F)
        } else {
            this.switchTimer = 1000 * RandomUtil.range(2.0F, 8.0F)
        }
    }

    private fun updatePedalState() {
        this.actor.getAnimation().setPlaying(this.isPlay() && this.pedalsOn)
    }

    fun setTargetX(x: Float) {
        this.targetX = x
    }

    /**
     * A cancelled ride returns early, leaving the riding flag and exit untouched.
     */
    override fun doFinish() {
        if (this.isCancelled) {
            return
        }
        this.man.setRiding(false)
        this.man.exited()
    }

    override fun doPlay(isPlaying: Boolean) {
        if (this.actor.isDisposed()) {
            return
        }
        this.updatePedalState()
    }

    override fun doStart() {
        this.man.setRiding(true)
        // Throws if the bike container has no child named shatun.
        this.shatunSprite = this.bike.getContainer().getChildByName("shatun")!!
        val person = this.man.getBody() as ManBody
        person.setBikePose()
        this.updatePedalState()
        if (kotlin.random.Random.nextDouble() < 0.8) {
            val speedNowPerSec = this.man.getSpeed()
            // The 0 factor makes this threshold 0, so the timer is armed in about 80% of starts,
            // and then only when the speed is positive.
            val defaultSpeedPerSec = 0 * this.man.baseSpeed * this.man.getScale()
            if (speedNowPerSec > defaultSpeedPerSec) {
                this.resetTimer()
            }
        }
    }

    override fun doTick(dt: Long) {
        this.actor.setWorldX(this.actor.getWorldX() + dt * this.actor.vx)
        // The crank only turns while pedaling
        if (this.pedalsOn) {
            this.shatunSprite.setRotation(this.shatunSprite.getRotation() + dt * this.bike.pedalSpeed)
        }
        if (this.switchTimer != -1f) {
            // Counts down by dt each tick. For example, 3500 with dt 16 flips pedaling on the
            // 219th tick.
            this.switchTimer -= dt
            if (this.switchTimer < 0.0f) {
                this.pedalsOn = !this.pedalsOn
                this.updatePedalState()
                this.resetTimer()
            }
        }
        if (this.targetX.isNaN()) {
            return
        }
        // Stop once the target position has been passed
        if (this.actor.getDirection() == 1) {
            if (this.actor.getWorldX() < this.targetX) {
                this.actor.setWorldX(this.targetX)
                this.finish()
            }
        } else if (this.actor.getWorldX() > this.targetX) {
            this.actor.setWorldX(this.targetX)
            this.finish()
        }
    }
}
