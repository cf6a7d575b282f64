/*
 * Builds a station caption: the translated "Weather station: " prefix, then the station label in
 * bold when present and different from the name, then the name.
 */
package app.ui2

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import i18n.Strings
import weather.StationInfo

fun buildStationLabel(stationInfo: StationInfo): CharSequence {
    val text = SpannableStringBuilder()

    text.append(stationInfo.name)

    // Both inserts go at index 0 and the bold span shifts with the label. Example: label "North",
    // name "N1" gives "Weather station: North N1" with only "North" bold.
    val stationName = stationInfo.label()
    if (stationName != null && stationInfo.name != stationName) {
        text.insert(0, "$stationName ")
        text.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            stationName.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    text.insert(0, Strings.translate("Weather station") + ": ")
    return text
}
