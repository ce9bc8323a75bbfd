/*
 * Places one map marker per group member from a JSON array of reported positions, skipping the
 * entry whose hunter_name matches the user's display name, ignoring case. Markers are kept in
 * groupMemberMarkers, keyed by name, so repeated calls move and restyle existing markers instead
 * of adding new ones. Tapping a marker opens a dialog with its title and snippet. After the loop,
 * all markers are brought to the front and the map is redrawn.
 */
package is_app.rjupuvaktin

import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

// ------------------------------------------------------------------------
// Hópur (staðsetningar félaga á korti)
// ------------------------------------------------------------------------
suspend fun MainActivity.showGroupLocations(arr: JSONArray, now: Long) {
    for (i in 0 until arr.length()) {
        val m = arr.getJSONObject(i)
        val hName = m.optString("hunter_name", "Félagi")
        if (hName.equals(userDisplayName, ignoreCase = true)) continue
        val lat = m.optDouble("lat", 0.0); val lon = m.optDouble("lon", 0.0)
        val alt = m.optDouble("alt", 0.0).toInt(); val bat = m.optInt("battery", 100)
        val head = m.optInt("heading", -1); val timeMs = m.optLong("time", now)
        // Age in whole minutes, rounded down and clamped at zero so a future timestamp reads as
        // now; for example, 150000 ms ago gives 2.
        val diffMin = ((now - timeMs) / 60000).toInt().coerceAtLeast(0)
        val timeStr = if (diffMin < 1) "Núna" else "fyrir $diffMin mín"
        val dirStr = if (head >= 0 && head < 361) "${getCompassDirection16(head)} ($head°)" else "Kyrr / Óþekkt"
        // One marker per group member, created and added to the map on first sighting
        val memberMarker = groupMemberMarkers.getOrPut(hName) {
            Marker(mapView).apply {
                setAnchor(0.5f, 0.5f)
                mapView.overlays.add(this)
            }
        }
        memberMarker.setIcon(createDirectionalIcon(Color.parseColor("#FF6D00"), head))
        memberMarker.position = GeoPoint(lat, lon); memberMarker.title = "👤 $hName"
        memberMarker.snippet = "🧭 Síðasta stefna: $dirStr\n⛰️ Hæð: ${alt} m.y.s.\n🔋 Rafhlaða: $bat%\n🕒 Merki: $timeStr"
        memberMarker.setOnMarkerClickListener { mk, _ ->
            AlertDialog.Builder(this@showGroupLocations).setTitle(mk.title).setMessage(mk.snippet).setPositiveButton("Loka", null).show(); true
        }
    }
    bringAllMarkersToFront()
    mapView.invalidate()
}
