/*
 * Rings MainActivity with an intent that carries alarm id 5. It checks the sound, the alarm
 * prompt, alarm mode and the lock screen flags, then what snooze, dismiss and a
 * deskclock.ALARM_DONE broadcast each change. Sound is observed through Robolectric's
 * ShadowMediaPlayer: setUp registers the default alarm ringtone as a 30 000 ms clip with no
 * preparation delay and collects every player created. State changes are read from broadcasts
 * carrying AlarmStateManager's change-state action.
 */
package app.ui.control

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import android.provider.Settings
import app.provider.AlarmInstance
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import yo.activity.MainActivity
import yo.alarm.lib.AlarmStateManager

@RunWith(RobolectricTestRunner::class)
class MainAlarmControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the create listener, in the order players are made.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        // The alarm clock holds instance 5; the system's alarm ringtone plays for 30 s.
        AlarmInstance.add(AlarmInstance(5))
        val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarmUri), ShadowMediaPlayer.MediaInfo(30_000, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    private fun ring(): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ALARM_ID, 5L)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)  // the prompt opens on the GL view's next frame
        return activity
    }

    private fun prompt(activity: MainActivity) = activity.app.mainScreen.ui.alarmPrompt

    /**
     * single() fails unless exactly one player was created, so a second player also fails this
     * check.
     */
    private fun soundPlaying() = players.single().state == ShadowMediaPlayer.State.STARTED

    /**
     * Fails if no state broadcast was sent, or if more than one was.
     */
    private fun stateBroadcast(): Intent =
        shadowOf(app).broadcastIntents.single { it.action == AlarmStateManager.CHANGE_STATE_ACTION }

    @Test
    fun alarmIntentRingsWithSoundAndPrompt() {
        val activity = ring()
        assertTrue(soundPlaying())
        assertTrue(prompt(activity).isOpen)
        assertTrue(activity.isAlarmMode)
        // The ringing screen is on over the lock screen.
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    }

    @Test
    fun snoozeSendsState4AndFinishes() {
        val activity = ring()
        // Snooze, as the asserts show: state 4 is broadcast with id 5 under "_id" and the
        // SNOOZE_MAIN_DIALOG category. The sound stops, alarm mode ends, both lock screen flags
        // clear and the activity finishes.
        prompt(activity).finish(1)
        val intent = stateBroadcast()
        assertEquals(4, intent.getIntExtra(AlarmStateManager.ALARM_STATE_EXTRA, 0))
        assertEquals(5L, intent.getLongExtra("_id", 0))
        assertTrue(intent.hasCategory("SNOOZE_MAIN_DIALOG"))
        assertFalse(soundPlaying())
        assertFalse(activity.isAlarmMode)
        assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dismissSendsState7AndLeavesAlarmModeAfterTheScreenOffTimeout() {
        // With a 5 000 ms screen-off timeout, dismissal broadcasts state 7 and keeps the activity.
        // Alarm mode holds at 4 900 ms and is gone by 5 100 ms.
        Settings.System.putLong(app.contentResolver, "screen_off_timeout", 5_000)
        val activity = ring()
        prompt(activity).finish(2)
        assertEquals(7, stateBroadcast().getIntExtra(AlarmStateManager.ALARM_STATE_EXTRA, 0))
        assertFalse(soundPlaying())
        assertFalse(activity.isFinishing)
        ShadowLooper.idleMainLooper(4_900, TimeUnit.MILLISECONDS)
        assertTrue(activity.isAlarmMode)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertFalse(activity.isAlarmMode)
    }

    @Test
    fun theAlarmDoneReceiverIsNotExported() {
        ring()
        // Ringing registers this receiver; its flags must be RECEIVER_NOT_EXPORTED.
        val receiver = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction("deskclock.ALARM_DONE") }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags)
    }

    @Test
    fun alarmDoneBroadcastStopsEverything() {
        val activity = ring()
        // Once the looper idles, the sound and alarm mode stop. The prompt closes on a later
        // frame, hence the 100 ms idle, and no state-change broadcast is sent.
        app.sendBroadcast(Intent("deskclock.ALARM_DONE").putExtra("reason", "dismissed in the notification"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(soundPlaying())
        assertFalse(activity.isAlarmMode)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertFalse(prompt(activity).isOpen)
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == AlarmStateManager.CHANGE_STATE_ACTION })
    }
}
