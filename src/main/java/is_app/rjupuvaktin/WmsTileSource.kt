/*
 * Serves map tiles from a WMS server by turning each osmdroid tile index into a GetMap request for
 * the same Web Mercator square.
 */
package is_app.rjupuvaktin

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * Zoom is limited to 5–17, and tiles are 256-pixel PNGs, which matches the size of the requested
 * image.
 */
class WmsTileSource(name: String, private val activity: MainActivity, private val baseUrl: String, private val layerName: String, baseUrls: Array<String>) : OnlineTileSourceBase(name, 5, 17, 256, ".png", baseUrls) {

    override fun getTileURLString(pMapTileIndex: Long): String {
        val zoom = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        val bbox: String = activity.tileToMercatorBBox(zoom, x, y)
        // Using EPSG:3857 and transparent=true lines each image up with its tile and lets it lie
        // over the base map.
        return baseUrl + "?service=WMS&version=1.1.1&request=GetMap&layers=" + layerName + "&styles=&bbox=" + bbox + "&width=256&height=256&srs=EPSG:3857&format=image/png&transparent=true"
    }
}
