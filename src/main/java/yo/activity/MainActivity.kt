package yo.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.gl.LandscapeGlView
import app.landscape.MainLandscape
import app.location.LocationHost
import app.location.LocationScreen
import app.main.AndroidAppBase
import app.purge.SettingsHolder
import app.script.VillageLandscape
import app.script.startAction
import app.ui.control.OverflowMenu
import app.ui.control.HostFragment
import app.ui2.hideWhenLocked
import app.ui2.showWhenLocked
import app.ui2.turnScreenOff
import app.ui2.turnScreenOn
import context.LandscapeHolder
import oriental.OrientalLandscape
import scene.LandscapeContainer
import sound.SoundPoolHolder
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.app.R
import yo.lib.mp.model.landscape.NativeLandscapeInfos

/**
 * The app's start: creates the app, loads the landscape list, and shows the selected landscape in
 * the landscape view, playing while the activity is resumed. Its main fragment (HostFragment) holds
 * the main screen's controllers.
 */
class MainActivity : FragmentActivity() {
    lateinit var app: AndroidAppBase
        private set
    lateinit var glView: LandscapeGlView
        private set
    lateinit var landscape: LandscapeContainer
        private set
    private lateinit var locationHost: LocationHost
    val landscapeContext = LandscapeHolder(SoundPoolHolder())

    /**
     * Whether an alarm intent brought the screen up: it lasts until the ringing alarm is done with.
     * Meanwhile the screen is on and shows over the lock screen.
     */
    var isAlarmMode = false
        private set(value) {
            // An unchanged value returns early, so the screen is not turned on or off again.
            if (field == value) return
            field = value
            if (value) {
                showWhenLocked()
                turnScreenOn()
            } else {
                // Leaving reverses the entering steps: the screen goes off first, then stops
                // showing over the lock screen.
                turnScreenOff()
                hideWhenLocked()
            }
        }

    /**
     * When the user last touched the screen or pressed a key (System.currentTimeMillis), 0 before.
     */
    var lastUserActivityTime = 0L
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        app = AndroidAppBase(this, root, "app")
        glView = LandscapeGlView(app)
        root.addView(glView)
        setContentView(root)
        app.glView = glView
        isAlarmMode = intent.hasExtra(EXTRA_ALARM_ID)
        // Only on a fresh start: after recreation the fragment manager restores HostFragment, and
        // adding it again would make a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, HostFragment(), HostFragment.TAG).commit()
        }

        // The list must be loaded before findByShortId below looks the name up in it.
        NativeLandscapeInfos.load()
        SettingsHolder.isHostLoaded = true
        val name = intent.getStringExtra(EXTRA_LANDSCAPE) ?: DEFAULT_LANDSCAPE
        // An unknown name fails here with IllegalStateException, before any landscape is made.
        val info = checkNotNull(LandscapeInfoCollection.findByShortId(name)) { "No landscape $name" }
        landscapeContext.eggHunt.isEnabled = intent.getBooleanExtra(EXTRA_EGG_HUNT, false)
        // A name with info but no class here throws IllegalArgumentException from createLandscape.
        landscape = createLandscape(name)
        landscape.setInfo(info)
        // This needs the renderer, so it must come after glView is made.
        landscape.init(glView.renderer, landscapeContext)
        // The main screen's UI over the landscape: the location's name.
        glView.renderer.stage.style = app.style
        locationHost = LocationHost(SettingsHolder.locationController).also { glView.renderer.stage.addChild(it) }
        locationHost.addChild(LocationScreen(locationHost))
        rs.core.log("MainActivity", "landscape ${info.name} (${info.id})")
    }

    override fun onResume() {
        super.onResume()
        glView.onResume()
        // Playing starts only after the GL view resumes; onPause undoes this in reverse order.
        landscape.setPlay(true)
        // The action is handed on once, the first time the landscape plays.
        intent.getStringExtra(EXTRA_ACTION)?.let { action ->
            intent.removeExtra(EXTRA_ACTION)
            (landscape as? VillageLandscape)?.arena?.startAction(action)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the next onResume read this intent's extras, EXTRA_ACTION included.
        setIntent(intent)
        // Alarm mode is only ever switched on here; only exitAlarmMode switches it off.
        isAlarmMode = isAlarmMode || intent.hasExtra(EXTRA_ALARM_ID)
        intent.getStringExtra(EXTRA_LOCATION)?.let { app.selectLocation(it) }
    }

    override fun onBackPressed() {
        // The back stack takes back presses until it is at its root.
        if (app.backStack.isBackStackEmpty) super.onBackPressed() else app.onBackPressed.dispatch()
    }

    override fun onUserInteraction() {
        // Epoch milliseconds; onUserInteraction runs for every touch and key before dispatch.
        lastUserActivityTime = System.currentTimeMillis()
    }

    fun exitAlarmMode() {
        isAlarmMode = false
    }

    override fun onPause() {
        // Playing stops before the GL view pauses, the reverse of onResume.
        landscape.setPlay(false)
        glView.onPause()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the overflow item is handled here; every other item goes to the framework.
        if (item.itemId != R.id.overflow) return super.onOptionsItemSelected(item)
        OverflowMenu(this).show()
        return true
    }

    override fun onDestroy() {
        // The landscape and the location UI are disposed before the app that holds them.
        landscape.dispose()
        locationHost.dispose()
        app.dispose()
        super.onDestroy()
    }

    /**
     * The names must match the landscape short ids used for EXTRA_LANDSCAPE.
     */
    private fun createLandscape(name: String): LandscapeContainer = when (name) {
        SEASIDE -> MainLandscape()
        VILLAGE -> VillageLandscape()
        ORIENTAL -> OrientalLandscape()
        else -> throw IllegalArgumentException("No landscape class for $name")
    }

    companion object {
        /**
         * The selected landscape, by the last part of its id.
         */
        const val EXTRA_LANDSCAPE = "landscape"

        /**
         * Whether the egg hunt setting is on.
         */
        const val EXTRA_EGG_HUNT = "eggHunt"

        /**
         * An action of the landscape (an id of its info's "actions"): the scene it names starts once
         * the landscape plays.
         */
        const val EXTRA_ACTION = "action"

        /**
         * A location the user chose, by its id: the app switches to it.
         */
        const val EXTRA_LOCATION = "location"

        /**
         * The alarm clock's intent: the id of the alarm instance that rings.
         */
        const val EXTRA_ALARM_ID = "_id"
        const val SEASIDE = "seaside"
        /**
         * The same string is both the short id looked up in the landscape list and the key for
         * VillageLandscape.
         */
        const val VILLAGE = "village2"
        const val ORIENTAL = "oriental"
        const val DEFAULT_LANDSCAPE = SEASIDE
    }
}
