/*
 * Converts a regex match's text to a Double, or null when it cannot be parsed.
 */
package is_app.rjupuvaktin

object ContourNumberParser : Function1<MatchResult, Double?> {
    override fun invoke(it: MatchResult) = it.value.toDoubleOrNull()
}
