/*
 * Checks a one-time code by posting the email, code and display name. On success it stores the
 * identity and the returned token in private preferences, closes the dialog and pulls the server
 * records. The home view and the group sync loop start only in that pull's callback. Any failure
 * re-enables the button, and a rejected code also shows a short toast.
 */
package is_app.rjupuvaktin

import android.content.Context
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun verifyOtpCode(activity: MainActivity, email: String, code: String, displayName: String, dialog: AlertDialog, btn: Button) {
    try {
        val body = JSONObject().put("email", email).put("code", code).put("display_name", displayName)
        val req = Request.Builder()
            .url("https://api.hunting-club.example/api/auth/verify-code")
            .addHeader("X-App-Key", "YOUR_APP_KEY")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val res = activity.http.newCall(req).execute()
        // A null body becomes an empty string. On a successful status, JSONObject("") then throws,
        // so the catch re-enables the button instead.
        val text = res.body?.string() ?: ""
        if (res.isSuccessful) {
            val respJson = JSONObject(text)
            activity.userEmail = email
            activity.userDisplayName = displayName
            activity.getSharedPreferences("VeidiPrefs", Context.MODE_PRIVATE).edit()
                .putString("user_email", activity.userEmail)
                .putString("user_display_name", activity.userDisplayName)
                .putString("auth_token", respJson.optString("token"))
                .apply()
            withContext(Dispatchers.Main) { dialog.dismiss() }
            // The pull blocks on the network, so it runs here on the background dispatcher.
            activity.syncDownRecordsFromServer(email) {
                activity.showHomeView()
                activity.startGroupSyncLoop()
            }
        } else withContext(Dispatchers.Main) { btn.isEnabled = true; Toast.makeText(activity, "Rangur kóði", Toast.LENGTH_SHORT).show() }
    } catch (e: Exception) { withContext(Dispatchers.Main) { btn.isEnabled = true } }
}
