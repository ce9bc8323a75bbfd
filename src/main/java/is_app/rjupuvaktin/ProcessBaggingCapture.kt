/*
 * Turns a camera capture into an upright JPEG saved under hunt_photos in filesDir, collects date,
 * hour and position, shows the image, and then calls runBaggingCountGemini. UI updates run on
 * Dispatchers.Main. Any throwable ends in a status message and a toast.
 */
package is_app.rjupuvaktin

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun MainActivity.processBaggingCapture(rawBytes: ByteArray?, fallbackBmp: Bitmap?, rot: Int) {
        try {
            // Raw bytes take priority, and the fallback bitmap is used only when rawBytes is null.
            val decoded = if (rawBytes != null) {
                decodeSampledBitmap(rawBytes, 1600)
            } else {
                fallbackBmp
            }
            // Neither source gave a bitmap, so nothing is saved or sent.
            if (decoded == null) {
                withContext(Dispatchers.Main) {
                    statusText.text = "⚠️ Gat ekki lesið mynd úr myndavél"
                }
                return
            }

            // A rot of 0 reuses the decoded bitmap, and any other value makes a filtered, rotated
            // copy.
            val rotatedBmp = if (rot != 0) {
                val matrix = Matrix()
                matrix.postRotate(rot.toFloat())
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            } else decoded

            // Compress JPEG bytes
            val baos = java.io.ByteArrayOutputStream()
            rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 82, baos)
            val compressedBytes = baos.toByteArray()

            // mkdirs does no harm if the folder already exists, and the millisecond timestamp
            // gives each photo its own name.
            val photoDir = File(filesDir, "hunt_photos").apply { mkdirs() }
            val photoFile = File(photoDir, "hunt_${System.currentTimeMillis()}.jpg")
            photoFile.writeBytes(compressedBytes)

            // One Date feeds both the Icelandic display string and the ISO date, so the two always
            // match.
            val now = java.util.Date()
            val nowStr = java.text.SimpleDateFormat("dd. MMMM yyyy HH:mm", java.util.Locale("is")).format(now)
            val isoDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(now)
            val curHour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
            // Fixed fallback coordinates are used when there is no current location.
            val lat = myCurrentLocation?.latitude ?: 64.9
            val lon = myCurrentLocation?.longitude ?: -18.5

            withContext(Dispatchers.Main) {
                previewView.visibility = android.view.View.INVISIBLE
                overlayCanvas.visibility = android.view.View.VISIBLE
                overlayCanvas.setImageBitmap(rotatedBmp)
                statusText.text = "🤖 Gemini 3.8 Flash telur rjúpur á myndinni..."
            }

            // The counter gets the compressed JPEG bytes along with the saved file's path.
            runBaggingCountGemini(
                compressedBytes,
                photoFile.absolutePath,
                lat,
                lon,
                myCurrentAltitude,
                nowStr,
                false,
                isoDate,
                curHour
            )

        } catch (t: Throwable) {
            withContext(Dispatchers.Main) {
                statusText.text = "Villa í myndvinnslu: ${t.message}"
                android.widget.Toast.makeText(this@processBaggingCapture, "Villa: ${t.message}", android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }
