/*
 * Orders detections by confidence, highest first.
 */
package is_app.rjupuvaktin

class DetectionConfidenceDescendingComparator : Comparator<MainActivity.Detection> {
    override fun compare(a: MainActivity.Detection, b: MainActivity.Detection): Int {
        // The swapped arguments reverse the order.
        return compareValues(b.confidence, a.confidence)
    }
}
