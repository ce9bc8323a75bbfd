/*
 * Runnable that replaces the activity status text with a prefixed copy of the throwable's message.
 */
package is_app.rjupuvaktin

/**
 * Shows a verification error on the status text.
 */
class VerificationErrorUpdate(private val activity: MainActivity, private val t: Throwable) : Runnable {
    override fun run() {
        activity.statusText.text = "Villa: ${t.message}"
    }
}
