package app.ui.control

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.main.AndroidAppBase
import app.swipe.HudScreen
import yo.activity.MainActivity

/**
 * MainActivity's main fragment: holds the main screen's controllers, the ringing alarm's among
 * them, and its HUD on the GL stage over the landscape, for as long as the screen lives.
 */
class HostFragment : Fragment() {
    private lateinit var alarmController: MainAlarmController
    private lateinit var hudScreen: HudScreen

    var isDisposed = false
        private set

    fun getAppBase(): AndroidAppBase = mainActivity.app

    fun getLastUserActivityTime(): Long = mainActivity.lastUserActivityTime

    private val mainActivity: MainActivity
        get() = requireActivity() as MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alarmController = MainAlarmController(this)
        hudScreen = HudScreen(getAppBase().mainScreen).also { mainActivity.glView.renderer.stage.addChild(it) }
        hudScreen.start()
    }

    override fun onResume() {
        super.onResume()
        // An alarm intent (the alarm instance's id) is handed on once, the first time it is shown.
        val intent = mainActivity.intent
        if (intent.hasExtra(MainActivity.EXTRA_ALARM_ID)) {
            alarmController.handleAlarmIntent2(intent)
            intent.removeExtra(MainActivity.EXTRA_ALARM_ID)
        }
    }

    override fun onPause() {
        alarmController.pause()
        super.onPause()
    }

    override fun onDestroy() {
        alarmController.dispose()
        hudScreen.dispose()
        isDisposed = true
        super.onDestroy()
    }

    companion object {
        const val TAG = "host"
    }
}
