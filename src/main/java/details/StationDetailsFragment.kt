package details

import androidx.fragment.app.Fragment

/**
 * The station's details under the bottom sheet's title, address and button; it shows nothing more
 * yet (no caller gives it more than the station screen's arguments).
 */
class StationDetailsFragment : Fragment()
