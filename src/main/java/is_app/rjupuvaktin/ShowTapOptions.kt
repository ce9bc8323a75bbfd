/*
 * Shows a dialog for a tapped map point, with elevation truncated to whole metres and coordinates
 * at four decimals, offering to set a target pin there or log a harvest.
 */
package is_app.rjupuvaktin

import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun MainActivity.showTapOptions(trueElev: Double, lat: Double, lon: Double, w: String) {
    AlertDialog.Builder(this).setTitle("Valinn staður (${trueElev.toInt()} m.y.s.)")
        .setMessage("GPS: ${String.format(Locale.US, "%.4f, %.4f", lat, lon)}\n$w")
        .setPositiveButton("🎯 Setja spá-pinna hér") { _, _ -> setCustomTargetPinAndRadius(lat, lon) }
        .setNeutralButton("Skrá rjúpu hér") { _, _ ->
            val dateStr = SimpleDateFormat("dd. MMMM yyyy HH:mm", Locale("is")).format(Date())
            // Logging starts the count prompt at one, stamped with the current time in Icelandic
            // date format and a note marking a manual entry.
            promptSpecificHarvestCount(1, lat, lon, trueElev, dateStr, w, "Handvirk skráning á korti")
        }.setNegativeButton("Loka", null).show()
}
