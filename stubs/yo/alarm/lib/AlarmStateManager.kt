// Stand-in for the alarm clock's state manager (yo.alarm.lib): the intent that, broadcast, asks the
// alarm clock to move an alarm instance to a new state (4 snoozed, 7 dismissed), with its tag as
// category. Nothing here receives it.
package yo.alarm.lib

import android.content.Context
import android.content.Intent
import app.provider.AlarmInstance

object AlarmStateManager {
    const val CHANGE_STATE_ACTION = "change_state"
    const val ALARM_STATE_EXTRA = "intent.extra.alarm.state"

    @JvmStatic
    fun createStateChangeIntent(context: Context, tag: String, instance: AlarmInstance, state: Int): Intent =
        Intent(CHANGE_STATE_ACTION)
            .addCategory(tag)
            .putExtra("_id", instance.id)
            .putExtra(ALARM_STATE_EXTRA, state)
}
