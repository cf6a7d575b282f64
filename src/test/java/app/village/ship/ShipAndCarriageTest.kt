/*
 * Runs the sinking ship and the baby carriage on the main screen's landscape view and follows
 * their paths by idling the main looper in whole seconds. The ship test covers one 12-second
 * lifetime: sailing, then sinking with a splash, then standing still, then removal and disposal.
 * The carriage test waits up to 60 seconds for the carriage to leave the view and reads its cycle
 * count.
 */
package app.village.ship

import carriage.CarriageSymbol
import effect.Lifetime
import effect.SplashGroup
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import street.StreetLife
import yo.activity.MainActivity

/**
 * The sinking ship and the street life's baby carriage, which no landscape holds: each is hosted in
 * the seaside landscape's view, started by MainActivity, by the host's part the README shows.
 */
@RunWith(RobolectricTestRunner::class)
class ShipAndCarriageTest {
    private fun idle(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    @Test
    fun theShipSailsSinksAndIsRemovedAtItsLifetimesEnd() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = controller.get().landscape.view!!
        // A lifetime of 12 000 ms; the idles below add up to 1 + 3 + 3 + 2 + 4 = 13 seconds, one
        // past its end.
        val ship = SinkingShip(Lifetime(view, 12_000), "ship_mc", ShipDefinition.Info.Data(40f, 4f))
        // A new ship starts hidden, so it is sized, placed and added before being shown.
        assertTrue(ship.hide)
        ship.height = 80f
        ship.setWorldPosition(0f, 0f, 1000f)
        view.addChild(ship)
        ship.hide = false

        idle(1)
        assertFalse(ship.isSinking())
        assertTrue(ship.worldX > 0f)
        idle(3)
        val splash = ship.children.filterIsInstance<SplashGroup>().single()
        // By 4 seconds the ship has begun to sink, and its one splash group has started.
        assertTrue(ship.isSinking() && splash.isStarted())
        assertTrue(ship.content.y > 0f)
        idle(3)
        val x = ship.worldX
        val y = ship.content.y
        idle(2)
        // Between 7 and 9 seconds neither the ship's x nor its content's y moves: the sinking is
        // over, yet the ship is still on the view.
        assertEquals(x, ship.worldX, 0.01f)
        assertEquals(y, ship.content.y, 0.01f)
        assertTrue(ship.parent === view)
        idle(4)
        // At 13 seconds, past its lifetime, the ship has left its parent and been disposed.
        assertNull(ship.parent)
        assertTrue(ship.isDisposed)
        controller.pause().stop().destroy()
    }

    @Test
    fun theCarriageRollsAcrossTheStreet() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = controller.get().landscape.view!!
        val street = StreetLife(view, 500f, 100f)
        val carriage = CarriageSymbol(street)
        street.add(carriage)
        // The carriage's text must name one of ten sprites, baby-01 to baby-10.
        assertTrue(carriage.text!!.matches(Regex("baby-(0[1-9]|10)")))
        val start = carriage.worldX
        // It starts before the side given by getViewportSideWorldX(1), and the check at 2 seconds
        // expects its x to have grown.
        assertTrue(start < carriage.getViewportSideWorldX(1))

        idle(2)
        assertTrue(carriage.worldX > start && carriage.parent === view && carriage.cycle == 0)
        var seconds = 0
        // The 60-second cap ends the wait if the carriage never leaves; the asserts below then
        // fail.
        while (carriage.parent != null && seconds < 60) {
            idle(1)
            seconds++
        }
        assertNull(carriage.parent)
        // Leaving the view ends its first crossing, so cycle has gone from 0 to 1.
        assertEquals(1, carriage.cycle)
        assertTrue(carriage.worldX >= carriage.getOffViewportWorldX(2))
        controller.pause().stop().destroy()
    }
}
