/*
 * Formats a longitude with five decimals and a dot separator by using Locale.US.
 */
package is_app.rjupuvaktin

internal object LongitudeFormatter : Function1<Double, CharSequence> {
    override fun invoke(dLon: Double): CharSequence {
        return String.format(java.util.Locale.US, "%.5f", dLon)
    }
}
