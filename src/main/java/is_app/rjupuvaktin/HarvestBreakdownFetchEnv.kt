/*
 * Gathers ground elevation and weather for a GPS fix, then asks the user for a harvest count on
 * the main thread.
 */
package is_app.rjupuvaktin

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.harvestBreakdownFetchEnv(
    gpsLat: Double,
    gpsLon: Double,
    gpsAlt: Double,
    foundCount: Int,
    dateStr: String,
    summary: String,
) {
    val trueElev = fetchTrueGroundElevation(gpsLat, gpsLon, gpsAlt)
    // Stores the fetched elevation in shared activity state.
    myCurrentAltitude = trueElev
    val curH = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val isoNow = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    // Weather is looked up for today and the current hour (0–23), not for dateStr.
    val w = fetchHistoricalOrCurrentWeather(gpsLat, gpsLon, isoNow, curH)
    // The prompt touches the UI, so it must run on the main dispatcher.
    withContext(Dispatchers.Main) {
        promptSpecificHarvestCount(foundCount, gpsLat, gpsLon, trueElev, dateStr, w, summary)
    }
}
