/*
 * Checks the app's location back stack in MainActivity with London, Paris and Berlin known and
 * London as home. Locations are switched by new intents that carry EXTRA_LOCATION. The locations
 * are added before the activity is set up, and tearDown takes it through pause, stop and destroy.
 * The tests cover back presses, which selections get pushed and how changing the root location
 * clears the stack.
 */
package app.ui.control

import android.content.Intent
import app.locationinfo.LocationInfo
import app.purge.SettingsHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import yo.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class BackStackControllerTest {
    private val locations = SettingsHolder.locationController
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Getters, so each use reads the current activity and its app's back stack.
     */
    private val activity get() = controller.get()
    private val backStack get() = activity.app.backStack

    @Before
    fun setUp() {
        locations.locationManager.apply {
            add(LocationInfo(LONDON, "London"))
            add(LocationInfo(PARIS, "Paris"))
            add(LocationInfo(BERLIN, "Berlin"))
            homeId = LONDON
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun switchTo(id: String) {
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_LOCATION, id))
    }

    @Test
    fun backPressesReturnToTheFirstLocationThenHomeThenClose() {
        switchTo(PARIS)
        switchTo(BERLIN)
        activity.onBackPressed()
        assertEquals(PARIS, locations.locationRef.get().id)
        activity.onBackPressed()
        assertEquals("#home", locations.locationRef.get().id)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeIsNeverPushed() {
        // Pushing "#home" throws IllegalStateException and leaves the stack untouched.
        assertThrows(IllegalStateException::class.java) { backStack.onLocationSelect("#home", false) }
        assertTrue(backStack.isBackStackEmpty)
    }

    @Test
    fun ifNotEmptyPushesNothingOntoAnEmptyStack() {
        // With true as the second argument, a selection is not pushed while the stack is empty.
        backStack.onLocationSelect(PARIS, true)
        assertTrue(backStack.isBackStackEmpty)
    }

    @Test
    fun theTopLocationIsNotPushedAgain() {
        // Choosing Paris twice pushes it once, so a single back press empties the stack.
        switchTo(PARIS)
        switchTo(PARIS)
        activity.onBackPressed()
        assertTrue(backStack.isBackStackEmpty)
    }

    @Test
    fun changeRootLocationToTheTopLocationClearsTheStack() {
        switchTo(PARIS)
        switchTo(BERLIN)
        // A root that is not the top location keeps the entries; the top location, Berlin, clears
        // them all.
        backStack.changeRootLocation(LONDON)
        assertFalse(backStack.isBackStackEmpty)
        backStack.changeRootLocation(BERLIN)
        assertTrue(backStack.isBackStackEmpty)
    }

    private companion object {
        /**
         * The ids are paired with their names when setUp adds them.
         */
        const val LONDON = "2643743"
        const val PARIS = "2988507"
        const val BERLIN = "2950159"
    }
}
