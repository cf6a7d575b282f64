package context

/**
 * What changed in the landscape's context, as a landscape part is told it (all, light …).
 */
typealias FrameDelta = LandscapeContextDelta
