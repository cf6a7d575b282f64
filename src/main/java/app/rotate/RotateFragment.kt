/*
 * Shows the new landscape's photo fitted inside an ImageView and lets the user turn it 90 degrees
 * left or right. Each turn is written into the manifest's default view, then redrawn by
 * applyRotation from a rotated copy of the photo bitmap. That copy is recycled when replaced or
 * when the view is destroyed. Next and the menu either finish this step or open the rotation step,
 * and onLeave completes or cancels the controller depending on whether anything changed.
 */
package app.rotate

import i18n.Strings
import photo.PhotoData
import steps.Action
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.ui.MenuIds
import yo.app.R

class RotateFragment : BaseFragment("RotateFragment") {
    /**
     * Last seen configuration orientation, -1 until onCreate reads it; onConfigurationChanged
     * compares against it, so onOrientationChanged runs only on a real change.
     */
    private var orientation = -1
    /**
     * Rotated copy made by applyRotation and owned by this fragment; it is null when the rotation
     * is 0 and the photo bitmap is shown directly.
     */
    private var rotatedBitmap: Bitmap? = null
    private var rotated = false

    override fun getTitle(): String {
        return Strings.translate("New landscape")
    }

    private fun getImageView(): ImageView? {
        return view?.findViewById(R.id.image)
    }

    override fun isOptionsAvailable() = false

    /**
     * Records that the user accepted the rotation; onLeave treats this like changes and completes
     * instead of cancelling.
     */
    private fun finishWithRotation() {
        leave(true)
        rotated = true
    }

    private fun onOrientationChanged() {

    }

    private fun rotateDefaultView(direction: Int) {
        val degrees = when (direction) {
            0 -> -90
            1 -> 90
            else -> 0
        }
        // Edits a copy and assigns it back, so the landscape gets a whole new manifest. The
        // horizon level and display mode settings are reset after the view turns. Left passes -90
        // and right passes 90.
        val manifest = landscapeInfo.manifest.copy()
        manifest.defaultView.rotate(degrees)
        manifest.defaultView.resetHorizonLevel()
        manifest.resetDisplayModeParams()
        landscapeInfo.manifest = manifest
        applyRotation()
    }

    private fun handleBack(): Boolean {
        // Leaving on back is allowed only on the entry step when canFinish agrees; false lets the
        // caller fall back to other handling.
        if (isEntryStep() && canFinish()) {
            leave(true)
            return true
        }
        return false
    }

    private fun showDiscardDialog() {
        val context = requireActivity()
        val builder = AlertDialog.Builder(context)
        builder.setTitle(Strings.translate("Warning"))
        builder.setMessage(Strings.translate("Your changes will be lost"))
        // OK first tries a normal back, and if that is not allowed the whole flow is cancelled.
        // Because the dialog cannot be cancelled, the user must choose a button.
        builder.setPositiveButton("OK") { dialog, which ->
            if (!handleBack()) {
                controller.cancel()
            }
        }
        builder.setNegativeButton(Strings.translate("Cancel")) { dialog, which ->

        }
        builder.setCancelable(false)
        builder.create().show()
    }


    private fun applyRotation() {
        val manifest = landscapeInfo.manifest
        val defaultView = manifest.defaultView
        val view = getImageView() ?: return
        var bitmap = checkNotNull(photoData.bitmap)
        view.scaleType = ImageView.ScaleType.MATRIX
        val rotation = defaultView.rotation
        val matrix = Matrix()
        // The previous copy is recycled before a new one is made, unless it is the photo bitmap
        // itself.
        val oldBitmap = rotatedBitmap
        if (oldBitmap != null && bitmap != oldBitmap) {
            oldBitmap.recycle()
        }
        rotatedBitmap = null
        if (rotation != 0) {
            val rotationMatrix = Matrix()
            rotationMatrix.setRotate(rotation.toFloat())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotationMatrix, false)
            rotatedBitmap = bitmap
            view.setImageBitmap(bitmap)
        } else {
            view.setImageBitmap(bitmap)
        }
        val bw = bitmap.width
        val bh = bitmap.height

        var x = 0f
        // Default fit: scale to the view width and centre vertically. Example: a 1000x800 view and
        // a 2000x1000 bitmap give factor 0.5 and y = (800 - 500) / 2 = 150.
        var factor = view.width / bw.toFloat()
        var y = (view.height - factor * bh) / 2f
        // An image taller than the view in proportion (bh / bw above view.height / view.width)
        // fits the height instead and is centred horizontally, so neither side is cropped.
        if (bh * view.width > bw * view.height) {
            factor = view.height / bh.toFloat()
            x = (view.width - factor * bw) / 2f
            y = 0f
        }
        matrix.setScale(factor, factor)
        matrix.postTranslate(x, y)
        view.imageMatrix = matrix
    }

    override fun onPhotoDataChanged(photoData: PhotoData) {
        applyRotation()
        super.onPhotoDataChanged(photoData)
    }

    private fun onNextClick(v: View) {
        // A photo that is not new only needs its rotation confirmed; a new one goes on to the
        // rotation step.
        if (!photoData.isNew()) {
            finishWithRotation()
            return
        }
        openRotation()
    }

    private fun openRotation() {
        controller.openStep(Action.ROTATE)
    }

    override fun onLeave() {
        if (hasChanges() || rotated) {
            controller.complete()
        } else {
            controller.cancel()
        }
        super.onLeave()
    }


    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) return true
        // The base class gets the first chance to consume back. A new camera photo would be lost,
        // so the user is asked before leaving.
        if (photoData.isNew() && extras.getBoolean("extra_is_camera_photo", false)) {
            showDiscardDialog()
            return true
        }
        return handleBack()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newOrientation = newConfig.orientation
        if (newOrientation != orientation) {
            orientation = newOrientation
            onOrientationChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registers for the options menu before the base onCreate runs, and takes the starting
        // orientation as the baseline for comparison.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.rotate_fragment, container, false)
        rootView.findViewById<View>(R.id.rotate_left)!!.setOnClickListener { v -> onRotateLeftClick(v) }
        rootView.findViewById<View>(R.id.rotate_right)!!.setOnClickListener { v -> onRotateRightClick(v) }
        val button = rootView.findViewById<Button>(R.id.button)!!
        button.setOnClickListener { v -> onNextClick(v) }
        button.text = Strings.translate("Next")
        return rootView
    }

    private fun onRotateLeftClick(v: View) {
        rotateDefaultView(0)
    }

    private fun onRotateRightClick(v: View) {
        rotateDefaultView(1)
    }

    override fun onDestroyView() {
        val oldBitmap = rotatedBitmap
        // Same ownership rule as applyRotation: a copy is recycled only if it is distinct from the
        // photo bitmap.
        if (oldBitmap != null && oldBitmap != photoData.bitmap) {
            oldBitmap.recycle()
        }
        rotatedBitmap = null
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.forward) {
            openRotation()
            return true
        } else if (menuItem.itemId == MenuIds.finish) {
            finishWithRotation()
            return true
        }
        return false
    }
}
