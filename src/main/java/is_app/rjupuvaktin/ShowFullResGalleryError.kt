/*
 * Shows a throwable's message in a long toast; a null message appears as "null".
 */
package is_app.rjupuvaktin

import android.widget.Toast

fun MainActivity.showFullResGalleryError(e: Throwable) {
    Toast.makeText(this, "Villa: ${e.message}", Toast.LENGTH_LONG).show()
}
