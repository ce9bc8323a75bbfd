/*
 * Turns the login button back on so the user can retry.
 */
package is_app.rjupuvaktin

import android.widget.Button

fun loginButtonReenable(loginButton: Button) {
    loginButton.isEnabled = true
}
