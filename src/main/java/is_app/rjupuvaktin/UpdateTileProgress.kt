/*
 * Shows stage two as the tile counter's current value out of totalTiles.
 */
package is_app.rjupuvaktin

import kotlin.jvm.internal.Ref

fun updateTileProgress(activity: MainActivity, tileIndex: Ref.IntRef, totalTiles: Int) {
    activity.statusText.text = "2/2 Greini flís ${tileIndex.element} af $totalTiles..."
}
