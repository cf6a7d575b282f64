/*
 * Builds the main activity's intent from system properties and prints the landscape's part tree
 * before its clock runs. After the given seconds of main-looper time, it prints the tree of
 * display objects. When run.eggHunt is unset, its null becomes false through toBoolean. When
 * run.action is unset, the action extra is put as null. Both printers recurse depth first, adding
 * two spaces of indent at each level.
 */
package yo.activity

import android.content.Intent
import landscape.LandscapePart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import spine.actor.SpineActor

/**
 * Runs the program under Robolectric and prints what happens; asserts nothing. The README says how
 * to start it: -Drun.landscape picks the landscape, -Drun.seconds how long its clock runs,
 * -Drun.eggHunt turns the egg hunt on, -Drun.action starts a scene of the landscape.
 */
@RunWith(RobolectricTestRunner::class)
class MainRun {
    @Test
    fun run() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_LANDSCAPE, System.getProperty("run.landscape", MainActivity.DEFAULT_LANDSCAPE))
            .putExtra(MainActivity.EXTRA_EGG_HUNT, System.getProperty("run.eggHunt").toBoolean())
            .putExtra(MainActivity.EXTRA_ACTION, System.getProperty("run.action"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        println("parts:")
        printPart(activity.landscape.view!!.root, "  ")
        // Ten seconds unless set; a value that is not a whole number throws NumberFormatException
        // here.
        val seconds = System.getProperty("run.seconds", "10").toLong()
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)
        println("after $seconds s:")
        printDisplay(activity.landscape.view!!, "  ")
        controller.pause().stop().destroy()
    }

    private fun printPart(part: LandscapePart, indent: String) {
        // The class name, then the part's mcName only when it has one.
        println("$indent${part::class.simpleName}${part.mcName?.let { " $it" } ?: ""}")
        part.children.forEach { printPart(it, "$indent  ") }
    }

    private fun printDisplay(dob: DisplayObject, indent: String) {
        // Only a SpineActor shows the clip on its first track, and its visibility; other objects
        // print neither.
        val playing = (dob as? SpineActor)?.trackAnims?.get(0)?.let { ", playing \"$it\"" } ?: ""
        val shown = (dob as? SpineActor)?.let { if (it.isVisible) ", shown" else ", hidden" } ?: ""
        // An object's name is printed when set, else its class name. Only containers are recursed
        // into.
        println("$indent${dob.name ?: dob::class.simpleName} at (${dob.x}, ${dob.y})$playing$shown")
        (dob as? DisplayObjectContainer)?.children?.forEach { printDisplay(it, "$indent  ") }
    }
}
