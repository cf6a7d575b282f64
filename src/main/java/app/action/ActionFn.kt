package app.action

/**
 * A callback handed one value: the actor, spine object or script it concerns.
 */
typealias ActionFn = (Any?) -> Unit
