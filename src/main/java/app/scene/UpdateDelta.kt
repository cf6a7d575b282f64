package app.scene

/**
 * What changed for a scene: visible when whether it is seen changed or it is shown afresh (its
 * whole context), colorChanged when the light changed; disabled when it stopped being driven.
 */
class UpdateDelta(
    val visible: Boolean = false,
    val disabled: Boolean = false,
    val colorChanged: Boolean = false,
)
