/*
 * Base for horse scripts: it exposes the script's animal as a Horse and sets blend durations
 * between horse animations. Any pair it does not list falls back to CattleBase.
 */
package app.hero

import app.cattle.CattleBase

abstract class HorseBase : CattleBase("horse") {
    protected val horse: Horse
        get() = animal as Horse

    override fun getBlendDuration(cur: String, next: String): Float {
        // Checks run in order and the first match wins. So walk/default to walk/turn gets 0.2, not
        // the later 0.35 for any walk/turn. Any blend to or from the grass-pinching animation gets
        // 0.8.
        if (cur == "walk/default" && next == "walk/turn") return 0.2f
        if (cur == "walk/default" && next == "walk/end") return 0.1f
        if (cur == Horse.getPastureAnimationList()[2]
            || next == Horse.getPastureAnimationList()[2]
        ) return 0.8f
        if (cur == "walk/default" && next.startsWith("tracks/")) return 0.25f
        if (cur == "run/default" && next == "run/turn") return 0.5f
        if (cur == "run/default" && next == "run/end") return 0.25f
        if (cur == "run/end" && next == Horse.getPastureAnimationList()[0]) return 0.4f
        if (next == Horse.getPastureAnimationList()[0]) return 0.2f
        if (next == Horse.getPastureAnimationList()[3]) return 0.2f
        if (next == "walk/turn") return 0.35f

        return super.getBlendDuration(cur, next)
    }

    companion object
}
