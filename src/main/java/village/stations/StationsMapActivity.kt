package village.stations

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Hosts the station map (its intent's extras are the map's arguments; "extra_lat" and "extra_long"
 * centre it) and carries its result, the chosen station.
 */
class StationsMapActivity : FragmentActivity() {
    private lateinit var fragment: StationsMapFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragment = StationsMapFragment()
        // An intent without extras still gives the fragment a Bundle, so its arguments are never
        // null.
        fragment.arguments = intent.extras ?: Bundle()
        // commitNow attaches the fragment before onCreate returns, so it is there for the first
        // back press.
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The fragment takes the back press first; the activity closes only when it declines.
        if (!fragment.onBackPressed()) {
            super.onBackPressed()
        }
    }
}
