/*
 * Records a harvest with status VEIDD locally, sends the same record to the server, shows a toast
 * with the count and truncated elevation, then returns to the home view.
 */
package is_app.rjupuvaktin

import android.widget.Toast

suspend fun MainActivity.saveHarvestAndNotify(
    lat: Double, lon: Double, trueElev: Double, dateStr: String,
    w: String, aiNotes: String, c: Int, photoFileName: String?
) {
    saveHuntRecord(lat, lon, trueElev, dateStr, "VEIDD", w, aiNotes, c, photoFileName)
    syncHuntRecordToServer(lat, lon, trueElev, dateStr, "VEIDD", w, c, aiNotes)
    Toast.makeText(this, "✅ $c rjúpur skráðar í ${trueElev.toInt()} m.y.s.!", Toast.LENGTH_LONG).show()
    showHomeView()
}
