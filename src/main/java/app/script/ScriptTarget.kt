package app.script

/**
 * The plain target (a spot, or none: the actor stays where it is), under the names some scenes
 * give it.
 */
typealias ScriptTarget = Target

/**
 * The same type as ScriptTarget; values pass between the aliases unchanged.
 */
typealias PlainTarget = Target

typealias DefaultTarget = Target
