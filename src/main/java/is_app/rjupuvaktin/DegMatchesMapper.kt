/*
 * Turns capture group 1 into an Int, or null when it isn't an integer.
 */
package is_app.rjupuvaktin

    /** Extract the numeric degrees group from a regex match. */
    internal object DegMatchesMapper : (MatchResult) -> Int? {
        override fun invoke(match: MatchResult): Int? = match.groupValues[1].toIntOrNull()
    }
