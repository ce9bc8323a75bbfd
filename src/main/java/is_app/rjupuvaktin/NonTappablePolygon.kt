/*
 * This polygon declines single taps by returning false, so osmdroid offers each tap to other
 * overlays and the map.
 */
package is_app.rjupuvaktin

import android.view.MotionEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polygon

// Polygon that never consumes single taps, so they reach the map below.
class NonTappablePolygon : Polygon() {
    override fun onSingleTapConfirmed(event: MotionEvent?, mapView: MapView?): Boolean { return false }
}
