/*
 * Hides previewView, shows overlayCanvas, and marks stage one of two in the status text.
 */
package is_app.rjupuvaktin

import android.graphics.Bitmap
import android.view.View

fun showFullImageStatus(activity: MainActivity, displayBitmap: Bitmap?) {
    activity.previewView.visibility = View.INVISIBLE
    activity.overlayCanvas.visibility = View.VISIBLE
    // A null bitmap leaves the overlay's current image in place.
    if (displayBitmap != null) { activity.overlayCanvas.setImageBitmap(displayBitmap) }
    activity.statusText.text = "1/2 Greini heildarmynd..."
}
