// Stand-in for the renderer's interaction (tap) event (rs.lib.mp.pixi): only passed to tap handlers.
package rs.lib.mp.pixi;

public class InteractionEvent {
}
