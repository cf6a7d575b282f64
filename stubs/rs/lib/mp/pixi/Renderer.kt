// Stand-in for the renderer (rs.lib.mp.pixi): draws nothing; its ticker carries each frame's time
// to whoever listens, as the GL view (yo.lib.gl.GlView) drives it.
package rs.lib.mp.pixi

import app.time.AnimationTimer

class Renderer {
    val ticker = AnimationTimer()
}
