package app.script

/**
 * The village's human characters.
 */
enum class CharacterId {
    GRANDPA,
    GRANDMA
}
