/*
 * Posts the email to the send-code endpoint, then hands the response to a Main-thread handler. The
 * name is not sent here; it only passes through to that handler.
 */
package is_app.rjupuvaktin

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun sendLoginCode(activity: MainActivity, email: String, name: String, dialog: AlertDialog, btn: Button) {
    try {
        val req = Request.Builder()
            .url("https://api.hunting-club.example/api/auth/send-code")
            .addHeader("X-App-Key", "YOUR_APP_KEY")
            .post(JSONObject().put("email", email).toString().toRequestBody("application/json".toMediaType()))
            .build()
        // execute() blocks the calling thread until a response arrives.
        val res = activity.http.newCall(req).execute()
        withContext(Dispatchers.Main) { res.use { activity.loginOtpResult(it, dialog, email, name, btn) } }
    } catch (e: Exception) {
        // Both network errors and exceptions thrown by the response handler end up here.
        withContext(Dispatchers.Main) { loginButtonReenable(btn) }
    }
}
