/*
 * Keeps a list of creator functions for each type key. create tries them in registration order,
 * returns the first result that is a Transition and tags it with the key, and throws when the key
 * is unknown or every creator fails.
 */
package animation.transition

import kotlin.reflect.KClass

/**
 * Creates transitions by type key from the registered creator functions.
 */
class TransitionFactory {
    private val statesByType = mutableMapOf<KClass<*>, MutableList<(Array<out Any?>) -> Any?>>()

    fun register(id: KClass<*>, creatorFunc: (Array<out Any?>) -> Any?) {
        statesByType.getOrPut(id, { mutableListOf() }).add(creatorFunc)
    }

    fun create(id: KClass<*>, vararg args: Any?): Transition {
        val list = statesByType[id] ?: throw NoSuchElementException("Unregistered type: $id")
        list.forEach {
            try {
                // A creator that throws, or returns null or a non-Transition, is skipped and the
                // next one is tried.
                val s = it.invoke(args) as Transition
                s.typeKey = id
                return s
            } catch (e: Throwable) {

            }
        }
        throw NoSuchElementException("Unregistered constructor for $id")
    }
}
