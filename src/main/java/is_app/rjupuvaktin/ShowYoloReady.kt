/*
 * Sets the status line to a fixed message reporting the detector as ready.
 */
package is_app.rjupuvaktin

// ------------------------------------------------------------------------
// Myndgreining (TensorFlow Lite YOLO26m)
// ------------------------------------------------------------------------
suspend fun MainActivity.showYoloReady() {
    statusText.text = "⚡ YOLO26m virkt á Tensor G4 (12% þröskuldur)"
}
