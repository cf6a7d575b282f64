package view

import rs.lib.mp.pixi.Container

/**
 * A screen of the app's UI on the GL stage.
 */
abstract class ScreenBase : Container()
