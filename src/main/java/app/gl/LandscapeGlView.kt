/*
 * A GlView built on the app's GL context that adds no work when its surface is created.
 */
package app.gl

import app.main.AndroidAppBase
import yo.lib.gl.GlView

class LandscapeGlView(app: AndroidAppBase) : GlView(app.glContext()) {
    override fun doGlSurfaceCreated() {
    }
}
