/*
 * osmdroid polygon subclass that only changes the single-tap handler, so the shape still draws but
 * taps go on to other handlers and the map.
 */
package is_app.rjupuvaktin

import android.view.MotionEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polygon

/**
 * Custom Polygon that does NOT consume single tap confirmations.
 * This lets taps "fall through" to the MapView.
 */
class CustomTargetPolygon : Polygon() {
    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        return false // Return false so the event falls through to the map
    }
}
