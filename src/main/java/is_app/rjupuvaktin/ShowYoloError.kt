/*
 * Shows the throwable's message in the status line after a TFLite prefix.
 */
package is_app.rjupuvaktin

suspend fun MainActivity.showYoloError(t: Throwable) {
    statusText.text = "⚠️ TFLite: ${t.message}"
}
