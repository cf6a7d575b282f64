package yo.lib.mp.model.ui

import yo.app.R

/**
 * The app's images by name.
 */
object AndroidImages {
    /**
     * The drawable resource of that name.
     */
    fun get(name: String): Int = R.drawable::class.java.getField(name).getInt(null)
}
