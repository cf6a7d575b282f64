/*
 * Drives a wind sock clip from a wind oscillator. The constructor puts the clip into the container
 * in place of the child named "sock_mc", wraps it in a SockMc and runs the oscillator at 25 frames
 * per second. setWindSpeed retunes the oscillator's amplitude and period range. Each oscillator
 * tick updates the sock's rotation, frame rate and playing state. dispose detaches the tick
 * listener before disposing the oscillator and the visual.
 */
package app.smoke

import common.AppConfig
import common.MathUtil
import text.IndexedNames
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.SockMc
import rs.lib.mp.pixi.SpriteMc
import wind.WindOscillator
import kotlin.math.abs
import kotlin.math.min

class Smoke(container: Container, sockMc: SpriteMc) {
    private val tickListener = TickListener()

    private var windSpeed = 0f
    private val sock: SpriteMc
    private val oscillator: WindOscillator
    private val sockVisual: SockMc

    fun dispose() {
        oscillator.onTick.remove(tickListener)
        oscillator.dispose()
        sockVisual.dispose()
    }

    fun setEnabled(enabled: Boolean) {
        oscillator.setEnabled(enabled)
        updateSockVisibility()
    }

    fun setWindSpeed(speed: Float) {
        // A NaN speed is logged and ignored, and an unchanged speed skips the update.
        if (speed.isNaN()) {
            severe("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }

        if (windSpeed == speed) return

        windSpeed = speed
        updateWind()
        updateRotation()
    }

    private fun updateRotation() {
        val swing = oscillator.getValue()
        // Angle grows with the square of the oscillator value and is capped at 90 degrees; swing = 5
        // gives 42.5.
        var angle = min(90f, swing * swing * 1.7f)

        // flip to the other way
        if (swing < 0) angle = -angle
        // Zero swing gives 90 degrees, and because the angle is capped at ±90, the rotation stays
        // between 0 and 180 degrees, passed in radians.
        sock.setRotation(((90 - angle) * Math.PI / 180f).toFloat())

        // The absolute wind speed is mapped from 2..12 onto 0..100 and truncated. A result of 0
        // leaves the previous frame rate in place.
        val scale = MathUtil.map(abs(windSpeed), 2f, 12f, 0f, 100f).toInt()
        if (scale != 0) sockVisual.setFps((scale / AppConfig.timeScale).toInt())

        updateSockVisibility()
    }

    private fun updateWind() {
        val speed = abs(windSpeed)

        oscillator.setWindSpeed(windSpeed)

        // Amplitude is speed / 5, so a wind speed of 10 gives 2.
        oscillator.setAmplitude(speed / 5f)
        
        // For speed 5 this gives 1, so the period range is 0.25 to 1.
        val value = abs((5 + speed) / 10)
        oscillator.setPeriodRange(WindOscillator.Range(value / 4, value))
    }

    private fun updateSockVisibility() {
        // The sock animates only while the oscillator runs. This runs after enabling changes and
        // after each rotation update.
        sockVisual.setPlaying(oscillator.isRunning())
    }

    private inner class TickListener: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateRotation()
        }
    }

    init {
        sock = sockMc

        oscillator = WindOscillator()
        oscillator.setFrameRate(25f)
        oscillator.onTick.add(tickListener)

        val hash = IndexedNames.hash("sock_mc")

        // the sock clip takes the place of the child named "sock_mc"
        val index = container.children.indexOfFirst { hash == it.nameHash }
        val child = if (index != -1) container.children[index] else null
        if (child != null) {
            val index = container.children.indexOf(child)
            container.removeChild(child)
            container.addChildAt(sock, index)
            sock.setName("sock_mc")
        }
        // The clip is stopped before wrapping, and playback is then switched through sockVisual.
        sock.stop()

        sockVisual = SockMc(sock)
        sockVisual.setLoop(true)
        // Starts at 20 fps scaled by timeScale, until the wind sets its own rate.
        sockVisual.setFps((20 / AppConfig.timeScale).toInt())
        // Applies the initial zero wind so the sock's pose and playback are set before the first
        // tick.
        updateWind()
        updateRotation()
        updateSockVisibility()
    }
}
