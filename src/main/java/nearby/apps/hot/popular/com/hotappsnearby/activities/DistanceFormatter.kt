/*
 * Turns a whole-number distance into a label with a unit, switching to miles only when the default
 * locale's country is US.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import nearby.apps.hot.popular.com.hotappsnearby.R
import java.util.Locale

class DistanceFormatter(private val activity: MainActivity) : (Int) -> String {
   override fun invoke(distance: Int): String {
      return formatDistance(distance)
   }

   fun formatDistance(distance: Int): String {
      val km = activity.resources.getString(R.string.km)
      val miles = activity.resources.getString(R.string.miles)
      val locale = Locale.getDefault()
      // For example, 10 becomes 6 plus the miles string, since toInt truncates 6.21; elsewhere it
      // stays 10 plus the km string.
      return if (locale.country == "US") ("${(distance * 0.6213712).toInt()} $miles") else ("$distance $km")
   }
}
