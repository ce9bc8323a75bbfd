/*
 * Turns capture group 1 into a Double, or null when it doesn't parse.
 */
package is_app.rjupuvaktin

    /** Extract the numeric speed group from a regex match. */
    internal object SpdMatchesMapper : (MatchResult) -> Double? {
        override fun invoke(match: MatchResult): Double? = match.groupValues[1].toDoubleOrNull()
    }
