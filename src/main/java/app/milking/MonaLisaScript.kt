/*
 * Queues the Mona Lisa scene for the artist grandpa and the bench grandma, with the start mode
 * supplied by the caller. The artist runs a start, six painting animations with random extra idle
 * ones, a closing idle, a finish and a move. Grandma plays start and idle, waits through a 3000
 * delay, then reacts twice.
 */
package app.milking

import animation.transition.ActorMove
import animation.transition.BarrierTransition
import animation.transition.DelayTask
import animation.transition.FinishTransition
import app.grandma.GrandmaBenchScript
import app.grandpa.GrandpaArtistScene
import app.script.ScriptSpineActor
import kotlin.random.Random

/** Grandpa (artist) and grandma on the bench: the Mona Lisa scene. Dual-actor scripted. */
class MonaLisaScript(a: ScriptSpineActor, b: ScriptSpineActor, startMode: DualActorScript.StartMode)
    : DualActorScript(a, b, startMode) {

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaArtistScene)
        val artist = s as GrandpaArtistScene
        s.add(artist.ArtistActionTask("artist/monalisa/start"))
        // Six main lines, each preceded by an extra one with a 1 in 3 chance, then a closing line
        for (i in 0 until 6) {
            // nextInt(3) gives 0, 1 or 2, so an idle plays with chance 1 in 3. Rolls 0,1,1,2,0,2
            // give idle0 paint0 paint1 paint2 paint3 idle4 paint4 paint5.
            if (Random.nextInt(3) == 0) s.add(artist.ArtistActionTask(GrandpaArtistScene.monaLisaIdleAnimations()[i]))
            s.add(artist.ArtistActionTask(GrandpaArtistScene.monaLisaPaintAnimations()[i]))
        }
        // Index 6 is read here, so the idle list needs at least seven entries and the paint list
        // at least six.
        s.add(artist.ArtistActionTask(GrandpaArtistScene.monaLisaIdleAnimations()[6]))
        s.add(BarrierTransition())
        s.add(artist.ArtistActionTask("artist/monalisa/finish"))
        s.add(ActorMove(9, ActorMove.MoveMode.MOVE))
        s.add(FinishTransition())
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaBenchScript) { "grandma on bench expected" }
        val bench = s as GrandmaBenchScript
        s.add(bench.Anim("monalisa/start"))
        s.add(bench.Anim("monalisa/idle"))
        s.add(BarrierTransition())
        s.add(DelayTask(3000))
        s.add(bench.Anim("monalisa/reaction"))
        s.add(bench.Anim("monalisa/reaction"))
        s.add(FinishTransition())
    }
}
