/*
 * Asks the records service to delete the current user's hunt record for one date by POSTing the
 * user's email and the date as JSON.
 */
package is_app.rjupuvaktin

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MainActivity.deleteHuntRecordRequest(timestampDateStr: String) {
    try {
        val json = JSONObject().put("email", userEmail).put("date", timestampDateStr)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("https://api.records-service.example/api/records/delete").addHeader("X-App-Key", "YOUR_APP_KEY").post(body).build()
        // execute() blocks the calling thread, the response is not inspected, and any exception
        // ends silently in the catch.
        http.newCall(req).execute()
    } catch (e: Exception) {}
}
