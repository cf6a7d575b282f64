package app.grandpa

/**
 * Grandpa, as some scenes name his actor.
 */
typealias Grandpa = GrandpaActor
