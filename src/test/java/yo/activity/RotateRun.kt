/*
 * Drives the landscape wizard under Robolectric with a real PNG written first, so the intent's
 * file URI has a picture to load. After each click, a local show function reads two things: the
 * wizard's image view and the rotation in the activity's landscape manifest. Printing them side by
 * side lets the manifest value be compared with the drawn bitmap and its matrix. The main looper
 * is idled after setup, after Next and after each back press, so work posted to the main thread
 * has run before the next print.
 */
package yo.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import steps.LandscapeWizardActivity
import yo.app.R

/**
 * Starts the landscape wizard with a new photo (a 300x200 picture saved to the app's files), taps
 * rotate left and rotate right twice, then Next, and prints the rotation, the picture shown and what
 * the controller got; then presses back twice; asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RotateRun {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, "photo.png")
        // Width and height differ, so the printed picture size shows whether a quarter turn
        // swapped them, for example 300x200 becoming 200x300.
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(context, LandscapeWizardActivity::class.java).setData(Uri.fromFile(file))
        // setup() runs create, start, postCreate, resume and visible in that order.
        val controller = Robolectric.buildActivity(LandscapeWizardActivity::class.java, intent).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        fun show(what: String) {
            val image = activity.findViewById<ImageView>(R.id.image)!!
            // Null when the view holds no drawable or one that is not a BitmapDrawable, and the
            // print then shows nullxnull.
            val bitmap = (image.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
            println("$what: rotation ${activity.landscapeInfo.manifest.defaultView.rotation}, picture ${bitmap?.width}x${bitmap?.height} in ${image.width}x${image.height}, matrix ${image.imageMatrix}")
        }
        println("wizard \"${activity.title}\", photo ${activity.photoData.uri} (new ${activity.photoData.isNew()})")
        show("loaded")
        // Left once, then right twice, so the last print follows one net step to the right from
        // the loaded state.
        for ((name, id) in listOf("left" to R.id.rotate_left, "right" to R.id.rotate_right, "right" to R.id.rotate_right)) {
            activity.findViewById<android.view.View>(id)!!.performClick()
            show("rotate $name")
        }
        activity.findViewById<android.view.View>(R.id.button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("Next: steps opened ${activity.steps}, back stack ${activity.supportFragmentManager.backStackEntryCount}")
        // The back-stack count and isFinishing printed after each press show what each press
        // undid: the step opened by Next, then the wizard itself.
        for (i in 1..2) {
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            println("back: back stack ${activity.supportFragmentManager.backStackEntryCount}, finishing ${activity.isFinishing}")
        }
        // Any result code other than RESULT_OK, including none being set, prints as CANCELED.
        println("result ${if (shadowOf(activity).resultCode == android.app.Activity.RESULT_OK) "OK (completed)" else "CANCELED"}, rotation ${activity.landscapeInfo.manifest.defaultView.rotation}")
        controller.pause().stop().destroy()
    }
}
