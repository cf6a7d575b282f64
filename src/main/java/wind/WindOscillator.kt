package wind

import app.time.CountDownTimer
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * The wind with its gusts: its value swings about the wind's speed by the amplitude, each swing
 * taking a period drawn from the period range. It runs, at its frame rate, while enabled and with
 * an amplitude, telling onTick each frame.
 */
class WindOscillator {
    val onTick = rs.core.event.Signal<Any?>()
    private var windSpeed = 0f
    private var amplitude = 0f
    private var periodRange = Range(1f, 1f)
    private var period = 1f
    private var time = 0f
    private var value = 0f
    private var enabled = true
    private var frameMs = 40L
    private val timer = CountDownTimer(frameMs).also { it.onTick.add { tick() } }

    fun setFrameRate(fps: Float) {
        // For example, 30 fps gives 1000 / 30 = 33.3, truncated to 33 ms.
        frameMs = (1000 / fps).toLong()
        timer.setDelay(frameMs)
    }

    fun setWindSpeed(speed: Float) {
        windSpeed = speed
    }

    fun setAmplitude(amplitude: Float) {
        this.amplitude = amplitude
        update()
    }

    fun setPeriodRange(range: Range) {
        periodRange = range
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        update()
    }

    fun isRunning(): Boolean = timer.isRunning

    fun getValue(): Float = value

    fun dispose() {
        timer.stop()
    }

    private fun update() {
        // With no swing the timer stops and the value rests at the wind speed.
        if (!enabled || amplitude == 0f) {
            timer.stop()
            value = windSpeed
        } else if (!timer.isRunning) {
            timer.start()
        }
    }

    private fun tick() {
        // Time advances by the nominal frame length, not by the time that really passed.
        time += frameMs / 1000f
        if (time >= period) {
            time -= period
            // A new period is drawn only when a swing ends, between min and max.
            period = periodRange.min + Random.nextFloat() * (periodRange.max - periodRange.min)
        }
        // For example, with speed 5, amplitude 2 and time 0.25 of a 1 s period, the value is 5 + 2
        // * sin(pi / 2) = 7.
        value = windSpeed + amplitude * sin(2 * PI * time / period).toFloat()
        onTick.dispatch(this)
    }

    class Range(val min: Float, val max: Float)
}
