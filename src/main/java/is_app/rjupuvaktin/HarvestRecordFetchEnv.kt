/*
 * Fetches ground elevation and weather for a GPS fix, then saves a hunt record locally and syncs
 * it to the server on the main thread.
 */
package is_app.rjupuvaktin

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.harvestRecordFetchEnv(
    gpsLat: Double,
    gpsLon: Double,
    gpsAlt: Double,
    dateStr: String,
    summary: String,
    foundCount: Int,
) {
    val trueElev = fetchTrueGroundElevation(gpsLat, gpsLon, gpsAlt)
    myCurrentAltitude = trueElev
    val curH = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val isoNow = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    // Weather uses today's date and the current hour (0–23), not dateStr.
    val w = fetchHistoricalOrCurrentWeather(gpsLat, gpsLon, isoNow, curH)
    withContext(Dispatchers.Main) {
        // Both calls get the same values and the fixed "SAST" label, and the local save runs
        // before the sync.
        saveHuntRecord(gpsLat, gpsLon, trueElev, dateStr, "SAST", w, summary, foundCount)
        syncHuntRecordToServer(gpsLat, gpsLon, trueElev, dateStr, "SAST", w, foundCount, summary)
    }
}
