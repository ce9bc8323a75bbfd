/*
 * Shows stage two as the tile number out of totalTiles.
 */
package is_app.rjupuvaktin

fun updateTileProgress(activity: MainActivity, tileIndex: Int, totalTiles: Int) {
    activity.statusText.text = "2/2 Greini flís $tileIndex af $totalTiles..."
}
