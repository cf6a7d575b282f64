/*
 * Swaps the attachment in one spine slot of the stage's actor, then finishes within start.
 */
package animation.transition

class SetAttachmentCommand(private val slot: String, private val attachment: String) : Transition() {
    override fun describe(): String = "SetAttachment"

    override fun start() {
        stage.actor.getSpine().setAttachment(slot, attachment)
        finish()
    }
}
