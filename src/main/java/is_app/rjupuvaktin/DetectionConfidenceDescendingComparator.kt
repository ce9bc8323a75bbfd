/*
 * Sorts generic elements by casting each one to MainActivity.Detection.
 */
package is_app.rjupuvaktin

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders detections by confidence, highest first.
class DetectionConfidenceDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // The swapped arguments reverse the order, and an element that is not a Detection throws
        // ClassCastException.
        return compareValues((b as MainActivity.Detection).confidence, (a as MainActivity.Detection).confidence)
    }
}
