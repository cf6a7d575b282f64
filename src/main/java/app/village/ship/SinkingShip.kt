/*
 * Sets up a ship actor that starts hidden and plays a one-shot sinking animation. Once it is
 * added, a renderer post creates the splash effect. Adding it to the stage loads a non-looping
 * sinking sound at 0.4 volume, and removing it disposes that sound. Each frame, SinkingBehavior
 * accumulates elapsed time and lifts the hull by a fading offset. Once elapsed passes half the
 * sink limit, the behavior calls startSinking. After that it tilts, bobs and slows the ship along
 * a time curve until it finishes.
 */
package app.village.ship

import effect.Lifetime
import effect.SplashGroup
import math.Geometry
import geom.Vector2
import time.Clock
import sound.SoundHandle
import audio.SoundLoader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SinkingShip: ShipActor {

    private var sinkSound: SoundHandle? = null

    private lateinit var splash: SplashGroup

    constructor(life: Lifetime, symbolName: String, info: ShipDefinition.Info.Data) : super(
        life,
        symbolName,
        info
    ) {
        hide = true
    }

    override fun doAdded() {
        super.doAdded()
        // splash is lateinit and is only assigned inside this posted task, so updateFrame and
        // tiltShip expect the task to have run before they read it.
        context.renderer.post {
            setUpSplash()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val holder = checkNotNull(landscapeView.getLandscapeHolder())
        val source = checkNotNull(holder.soundSource)
        val sound = SoundLoader.load(source, "sound/ocean/ys_sinking.ogg")
        sound.setLooping(false)
        sound.setVolume(0.4f)
        sound.prepare()
        sinkSound = sound
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        sinkSound?.dispose()
        sinkSound = null
    }

    override fun createBehavior(): ShipDefinition.Behavior = SinkingBehavior(this)

    override fun startSinking(reason: Int) {
        // Sails stop and the sound starts only on the change into sinking, while super is still
        // called on every call.
        if (!isSinking()) {
            setSailing(false)
            sinkSound?.setPlaying(true)
        }
        super.startSinking(reason)
    }

    private fun setUpSplash() {
        splash = SplashGroup(context.renderer, this)
        addChild(splash)
        splash.setSpread(200f)
        splash.getEmitter().setSize(1f)
        splash.setDensity(1f)
        splash.getEmitter().setAngleRange(0f, 45f)
        splash.getEmitter().setAlpha(0.7f)
    }

    class SinkingBehavior(private val vessel: SinkingShip) : ShipDefinition.Behavior(vessel) {

        private var sinkLimit = 1f
        private var elapsed = 0f

        override fun tiltShip(time: Long, shipHeight: Float) {
            // Follow the sound position while it plays, otherwise the time since sinking began
            val sinkTime = vessel.sinkSound?.let {
                if (it.isPlaying()) {
                    it.getPosition()
                } else {
                    ((time - vessel.getSinkStartTime()) * 0.001f)
                }
            } ?: ((time - vessel.getSinkStartTime()) * 0.001f)
            // The splash starts once sink time passes 0.8, and later frames find it already
            // started.
            if (sinkTime > 0.8f) {
                val splash = vessel.splash
                if (!splash.isStarted()) {
                    splash.start()
                }
            }
            // Sink time is divided by 1.5, so k reaches 1 at sink time 1.5 and finish runs after
            // 3. At sink time 0.375, t is 0.25 and s is 0.5. The angle is then 1.25π, and the bob
            // is sin(1.25π)·0.25·1.8, about -0.32 ship heights. The drift cuts horizontal speed
            // linearly to zero as k reaches 1.
            val t = sinkTime / 1.5f
            if (t > 2f) {
                finish()
            } else {
                val k = min(t, 1f)
                val s = sqrt(k)
                val angle = s * (5 * PI) / 2
                val sway = cos(angle) * (5 * PI) * s / 4 + sin(angle)
                val bob = sin(PI.toFloat() * s * 2.5f) * k * 1.8f
                val drift = vessel.getSpeed() * (1f - k)
                getShipActor().content.y += bob * shipHeight
                getShipActor().content.rotation += sway.toFloat() * 0.5f * s
                getShipActor().vx = drift
            }
        }

        override fun readLimit() {
            super.readLimit()
            // Until readLimit runs, sinkLimit stays at 1, so sinking would trigger once elapsed
            // exceeds 0.5.
            sinkLimit = vessel.getSinkLimit()
        }

        override fun updateFrame(time: Long) {
            elapsed += 0.001f * time
            val now = Clock.now()
            val shipHeight = getShipActor().height / getShipActor().scale
            val splash = vessel.splash
            splash.update(elapsed)
            updateMotion(time, now, shipHeight)
            // z rises from 0 to 1 as elapsed goes from 0 to 3, and u = (1 - z)². At elapsed 1.5, z
            // is 0.5 and the hull is offset by a quarter of its height. The offset is gone from 3
            // onward.
            val z = Geometry.clamp(elapsed / 3f, 0f, 1f)
            val u =
                (1f - z).toDouble().pow(2.0).toFloat()
            getShipActor().content.y += u * shipHeight
            if (vessel.isSinking()) {
                tiltShip(now, shipHeight)
            } else {
                if (elapsed > sinkLimit * 0.5f) vessel.startSinking(1)
            }
            if (vessel.isTracked()) {
                // The screen position is divided by the renderer's width and height before it is
                // passed to the tracker.
                val screenPos = Vector2(getShipActor().screenX, getShipActor().screenY)
                screenPos.getData()[0] =
                    screenPos.getData()[0] / vessel.getView().getStage().getRenderer().getWidth()
                screenPos.getData()[1] =
                    screenPos.getData()[1] / vessel.getView().getStage().getRenderer().getHeight()
                getScreenTracker().track(vessel.getView().getStage(), screenPos, getTrackId())
            }
        }
    }

    companion object {
    }
}
