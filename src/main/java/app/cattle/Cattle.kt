package app.cattle

import app.animal.Animal
import landscape.LandscapeView
import kotlin.random.Random

abstract class Cattle(view: LandscapeView) : Animal(view) {
    
    var grazing: Boolean = false
        set(value) {
            field = value
        }
    
    var behavior: CattleTail? = null
        set(value) {
            // Only a different instance is bound, so assigning the same script again does not
            // rebind it or reset its ticker.
            if (field != value) {
                field = value
                value?.bindActor(this)
                value?.setTicker(ticker)
            }
        }
    
    @get:JvmName("readyNow")
    val isReady: Boolean
        get() = checkReady()

    fun isReady(): Boolean = checkReady()

    /**
     * Whether the cattle is done for the day: at night it rests out of view and its scripts wait.
     */
    fun checkReady(): Boolean = contextState.isDark()
    
    override fun dispose() {
        behavior?.cancel()
        behavior = null
        super.dispose()
    }
    
    companion object {
        /**
         * A new value is drawn on every read, uniformly from 0 to 60000 inclusive.
         */
        val defaultTimeout: Long
            get() = (0L..60000L).random(Random)
    }
}
