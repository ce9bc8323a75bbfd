/*
 * Reports a finished detection pass on the activity's views, so it must run on the thread that
 * owns them; whether the filtered list is empty decides which dialog receives the photo's position
 * and date.
 */
package is_app.rjupuvaktin

import android.graphics.Bitmap

/**
 * Shows the verification result: puts the annotated bitmap on the overlay,
 * updates the status text and opens the harvest or absence dialog.
 */
class VerificationResultUpdate(
    private val annotatedBmp: Bitmap?,
    private val globalCount: Int,
    private val tileDetsCount: Int,
    private val filtered: List<MainActivity.Detection>,
    private val activity: MainActivity,
    private val photoLat: Double,
    private val photoLon: Double,
    private val photoAlt: Double,
    private val photoDateStr: String
) : Runnable {
    override fun run() {
        // A null bitmap leaves the overlay's current image in place.
        if (annotatedBmp != null) activity.overlayCanvas.setImageBitmap(annotatedBmp)
        val msgDetails = "Heildarmynd: $globalCount | Flísar: $tileDetsCount | Eftir NMS: ${filtered.size}"
        if (filtered.isNotEmpty()) {
            activity.statusText.text = "\uD83C\uDFAF ${filtered.size} rjúpur greindar!"
            activity.promptHarvestBreakdownDialog(filtered.size, msgDetails, photoLat, photoLon, photoAlt, photoDateStr)
        } else {
            activity.statusText.text = "⚪ Engin rjúpa fannst."
            activity.showAbsenceDialog(photoLat, photoLon, photoAlt, photoDateStr)
        }
    }
}
