// Stand-in for the alarm clock's provider of alarm instances (app.provider): an instance is looked up
// by its id among those added here, as the alarm clock's content provider would answer the query.
package app.provider

import android.content.ContentResolver

class AlarmInstance(@JvmField val id: Long) {
    override fun toString(): String = "AlarmInstance(id=$id)"

    companion object {
        private val instances = HashMap<Long, AlarmInstance>()

        /**
         * Puts the instance in the provider, as the alarm clock does when an alarm is set.
         */
        @JvmStatic
        fun add(instance: AlarmInstance) {
            instances[instance.id] = instance
        }

        @JvmStatic
        fun getInstance(contentResolver: ContentResolver, id: Long): AlarmInstance? = instances[id]
    }
}
