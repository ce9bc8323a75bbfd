/*
 * Orders count entries by value, largest first, ignoring keys.
 */
package is_app.rjupuvaktin

class DescendingCountComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int = compareValues(b.value, a.value)
}
