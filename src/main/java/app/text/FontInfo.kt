package app.text

/**
 * A font by its family name, at a size (in pixels).
 */
class FontInfo(val name: String, val size: Float)
