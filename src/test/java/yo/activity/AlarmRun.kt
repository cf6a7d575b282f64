/*
 * Rings alarm instance 1 in the main screen and prints how the sound, the prompt and the alarm
 * mode change once the prompt is answered. Media info is registered for the default alarm
 * ringtone, so the shadow media player can play it, and a create listener keeps the shadow of the
 * last player made. The activity then gets one second of main-looper time to start ringing.
 */
package yo.activity

import android.content.Intent
import android.media.RingtoneManager
import app.provider.AlarmInstance
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Starts the main screen with the alarm clock's intent for alarm instance 1, answers the prompt
 * (-Drun.answer=snooze or dismiss) and prints what happens; asserts nothing. The README says how to
 * start it.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        AlarmInstance.add(AlarmInstance(1))
        val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // MediaInfo takes a duration of 30,000 ms and a preparation delay of 0; without it the
        // shadow player has no info for the ringtone's source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarmUri), ShadowMediaPlayer.MediaInfo(30_000, 0))
        var player: ShadowMediaPlayer? = null
        // Only the last player created is kept, so the printed state is that player's.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }

        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ALARM_ID, 1L)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val prompt = activity.app.mainScreen.ui.alarmPrompt
        println("ringing: sound ${player?.state}, prompt open ${prompt.isOpen}, alarm mode ${activity.isAlarmMode}")

        val answer = System.getProperty("run.answer", "snooze")
        println("answer: $answer")
        // 2 answers dismiss; any value but "dismiss", a mistyped one included, passes 1 and
        // snoozes.
        prompt.finish(if (answer == "dismiss") 2 else 1)
        shadowOf(app).broadcastIntents.forEach { println("broadcast: $it ${it.extras}") }
        println("sound ${player?.state}, alarm mode ${activity.isAlarmMode}, finishing ${activity.isFinishing}")
        if (activity.isAlarmMode) {
            // Only while the activity is still in alarm mode does it get another 61 seconds of
            // main-looper time, after which the mode is printed again.
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
            println("after 61 s idle: alarm mode ${activity.isAlarmMode}")
        }
        controller.pause().stop().destroy()
    }
}
