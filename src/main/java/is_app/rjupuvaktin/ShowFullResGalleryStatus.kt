/*
 * Replaces the camera preview with the given bitmap and writes a photo status line.
 */
package is_app.rjupuvaktin

import android.graphics.Bitmap
import android.view.View

fun MainActivity.showFullResGalleryStatus(uprightBmp: Bitmap, hasGps: Boolean, photoAlt: Double, photoDateStr: String) {
    previewView.visibility = View.INVISIBLE
    overlayCanvas.visibility = View.VISIBLE
    overlayCanvas.setImageBitmap(uprightBmp)
    // toInt truncates, so an altitude of 123.9 shows as 123.
    statusText.text = "📸 Tel bráð (" + (if (hasGps) "${photoAlt.toInt()} m.y.s." else "Engin GPS") + " • $photoDateStr)..."
}
