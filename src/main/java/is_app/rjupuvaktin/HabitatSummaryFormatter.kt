/*
 * Formats a count entry as its key followed by its value in parentheses.
 */
package is_app.rjupuvaktin

object HabitatSummaryFormatter : Function1<Map.Entry<String, Int>, CharSequence> {
    override fun invoke(it: Map.Entry<String, Int>) = "${it.key} (${it.value})"
}
