/*
 * Predicate for removeAll: every non-marker overlay returns false and is kept, as do markers equal
 * to the two protected references or to any value in groupMemberMarkers.
 */
package is_app.rjupuvaktin

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

/**
 * Selects overlays to remove on a sync-down: every marker except the
 * user's own location, custom-target marker, and group-member markers.
 */
class SyncDownOverlayFilter(private val activity: MainActivity) : (Overlay) -> Boolean {
    override fun invoke(it: Overlay): Boolean {
        return it is Marker &&
            it != activity.myLocationMarker &&
            it != activity.customTargetMarker &&
            !activity.groupMemberMarkers.containsValue(it)
    }
}
