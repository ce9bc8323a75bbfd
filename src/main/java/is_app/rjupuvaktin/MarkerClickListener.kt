/*
 * Binds a marker's title, description and coordinates to its click; MainActivity.handleMarkerClick
 * does the work, and its Boolean goes back to osmdroid unchanged.
 */
package is_app.rjupuvaktin

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MarkerClickListener(val activity: MainActivity, val title: String, val description: String, val latitude: Double, val longitude: Double) : Marker.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker?, mapView: MapView?): Boolean {
        return MainActivity.handleMarkerClick(this.activity, this.title, this.description, this.latitude, this.longitude, marker, mapView)
    }
}
