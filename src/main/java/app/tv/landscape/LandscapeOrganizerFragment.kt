package app.tv.landscape

import androidx.fragment.app.Fragment

/**
 * The landscape organizer, which TvLandscapeOrganizerFragment hosts with its own arguments.
 */
class LandscapeOrganizerFragment : Fragment()
