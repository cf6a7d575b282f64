package app.landscape

import landscape.LandscapePart
import parts.SpritePart

class MountainsLayer : LandscapePart("mountains_mc") {
    companion object {
        private var distances = floatArrayOf(1000f, 2000f, 5000f, 7000f, 10000f)
    }

    init {
        // Parts are named mountain1_mc, mountain2_mc, ... in the order of the distances
        var partIndex = 0
        for (d in distances) {
            // Names follow the distance order: 1000 gives mountain1_mc, 10000 gives mountain5_mc.
            val part = SpritePart("mountain" + ++partIndex + "_mc", d)
            part.distance = d
            addPart(part)
        }
    }
}
