/*
 * Works in a fixed order on the map's live overlay list: it strips record markers with
 * SyncDownOverlayFilter, reloads the records and stats, and calls onDone last.
 */
package is_app.rjupuvaktin

/**
 * Sync-down refresh: removes record markers from the map (keeping the
 * user-location, custom-target and group-member markers), reloads the saved
 * hunt records and home stats, then invokes the completion callback.
 */
class SyncDownRefreshStep(private val activity: MainActivity, private val onDone: () -> Unit) {
    fun execute() {
        val overlays = activity.mapView.overlays
        overlays.removeAll(SyncDownOverlayFilter(activity))
        activity.loadSavedHuntRecords()
        activity.updateHomeStats()
        onDone()
    }
}
