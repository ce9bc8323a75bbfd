/*
 * Formats a latitude with five decimals and a dot separator by using Locale.US.
 */
package is_app.rjupuvaktin

internal object LatitudeFormatter : Function1<Double, CharSequence> {
    override fun invoke(dLat: Double): CharSequence {
        return String.format(java.util.Locale.US, "%.5f", dLat)
    }
}
