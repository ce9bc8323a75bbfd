/*
 * Asks the records service to delete the current user's hunt record for one date by POSTing the
 * user's email and the date as JSON, and tells whether the server accepted it.
 */
package is_app.rjupuvaktin

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MainActivity.deleteHuntRecordRequest(timestampDateStr: String): Boolean {
    try {
        val json = JSONObject().put("email", userEmail).put("date", timestampDateStr)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("https://api.records-service.example/api/records/delete").addHeader("X-App-Key", "YOUR_APP_KEY").post(body).build()
        // execute() blocks the calling thread; an error status or any exception counts as not deleted.
        return http.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { return false }
}
