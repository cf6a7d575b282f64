/*
 * Shows a landscape organizer on TV: it may switch the window to immersive mode, inflates a
 * container layout, then places a new LandscapeOrganizerFragment into it with this fragment's
 * arguments.
 */
package app.tv.landscape

import device.DeviceUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.storage.BaseFragment
import yo.app.R

class TvLandscapeOrganizerFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DeviceUtils.needsImmersiveMode()) {
            val decorView: View = requireActivity().window.decorView
            // ORing keeps the decor view's existing flags, and the change applies to the whole
            // activity window.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val fragment = LandscapeOrganizerFragment()
        // Hands over the same arguments Bundle, which may be null.
        fragment.arguments = arguments
        // Uses replace, so each new view swaps out whatever child the container already holds.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)
    }
}
