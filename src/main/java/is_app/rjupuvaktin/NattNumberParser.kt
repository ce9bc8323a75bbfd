/*
 * Turns a regex match's text into a Double, or null if it is not numeric.
 */
package is_app.rjupuvaktin

object NattNumberParser : Function1<MatchResult, Double?> {
    override fun invoke(it: MatchResult) = it.value.toDoubleOrNull()
}
