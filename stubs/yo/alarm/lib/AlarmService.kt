// Stand-in for the alarm clock's service (yo.alarm.lib): no alarm clock service runs here.
package yo.alarm.lib

object AlarmService {
    @JvmStatic
    fun isRunning(): Boolean = false
}
