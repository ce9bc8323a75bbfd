/*
 * Reports a forecast failure by putting the exception message into statusText.
 */
package is_app.rjupuvaktin

suspend fun MainActivity.showHighResTacticalError(e: Exception) {
    statusText.text = "Villa í spálíkani: ${e.message}"
}
