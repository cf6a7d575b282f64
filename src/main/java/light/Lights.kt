package light

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The lights of a picture (lit windows, lamps), shown over it.
 */
class Lights : DisplayObjectContainer()
