/*
 * Handles the reply to a login code request: success closes the loading dialog and opens code
 * entry, while failure re-enables the button and shows a toast.
 */
package is_app.rjupuvaktin

import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import okhttp3.Response

fun MainActivity.loginOtpResult(response: Response, loadingDialog: AlertDialog, email: String, name: String, loginButton: Button) {
    if (response.isSuccessful) {
        loadingDialog.dismiss()
        promptOtpVerificationDialog(email, name)
    } else {
        loginButton.isEnabled = true
        Toast.makeText(this, "Villa við sendingu", Toast.LENGTH_SHORT).show()
    }
}
