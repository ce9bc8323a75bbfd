/*
 * Decides which map overlays count as hunt records: any Marker that is not the activity's location
 * marker, not its target marker, and not one of its group member markers.
 */
package is_app.rjupuvaktin

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

    /** Predicate to pick out only hunt-record markers (no user location, no target, no group members). */
    internal class DeleteHuntRecordFilter(private val activity: MainActivity) : (Overlay) -> Boolean {
        override fun invoke(overlay: Overlay): Boolean {
            return overlay is Marker &&
                overlay != activity.myLocationMarker &&
                overlay != activity.customTargetMarker &&
                !activity.groupMemberMarkers.containsValue(overlay)
        }
    }
