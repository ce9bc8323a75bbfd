/*
 * Downloads hunt records for one email, merges them with the records saved on the device and
 * rewrites the local file with the result. Server records come first, keep any photo path stored
 * locally under the same key, and replace the local copy. Local records the server lacks are
 * appended unless another user's server record has their key. Every path ends by calling onDone on
 * the main thread, directly on failure or through finishSync on success.
 */
package is_app.rjupuvaktin

import android.content.Context

import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

// Sync routine: down (server → local), merged with the locally saved records.

suspend fun MainActivity.syncDownRecordsFromServer(email: String, onDone: () -> Unit) {
    try {
        // The email is trimmed and lowercased so it matches the server emails, which are
        // normalised the same way below.
        val cleanEmail = email.trim().lowercase()
        val request = Request.Builder()
            .url("https://api.huntapp.example/api/records?email=" + URLEncoder.encode(cleanEmail, "UTF-8"))
            .addHeader("X-App-Key", "YOUR_APP_KEY")
            .get()
            .build()

        // execute blocks until the response arrives, so this must run on a background dispatcher,
        // and the callbacks switch to Main explicitly.
        val response = http.newCall(request).execute()
        // On an HTTP error nothing is written, so the local records stay untouched.
        if (!response.isSuccessful) {
            response.close()
            withContext(Dispatchers.Main) { onDone() }
            return
        }
        // A missing body is read as an empty array, which leaves only the local records in the
        // merge.
        val jsonString = response.body?.string() ?: "[]"
        val serverRecords = org.json.JSONArray(jsonString)

        // Map existing local photos by record date and latitude to preserve them
        val localRecords = getSavedRecords()
        val localPhotoMap = mutableMapOf<String, String>()
        for (i in 0 until localRecords.length()) {
            val r = localRecords.getJSONObject(i)
            val date = r.optString("date")
            // Records match by date plus latitude rounded to four places with a dot: date D and
            // latitude 64.13567 give "D_64.1357", and a missing latitude becomes "0.0000".
            val lat = String.format(Locale.US, "%.4f", r.optDouble("lat", 0.0))
            val key = "${date}_${lat}"
            val img = r.optString("image_path", "")
            if (img.isNotEmpty()) localPhotoMap[key] = img
        }

        val finalArray = org.json.JSONArray()
        val localKeys = mutableSetOf<String>()
        val otherUserKeys = mutableSetOf<String>()

        // Parse server records (which get priority)
        for (i in 0 until serverRecords.length()) {
            val obj = serverRecords.getJSONObject(i)
            val recordEmail = obj.optString("email", "").trim().lowercase()
            val dateStr = obj.optString("date_str", "Sögulegt")
            val lat = obj.optDouble("lat", 0.0)
            val formattedLat = String.format(Locale.US, "%.4f", lat)
            val key = "${dateStr}_${formattedLat}"

            // If record belongs to another user, skip saving locally but track key
            if (recordEmail.isNotEmpty() && recordEmail != cleanEmail) {
                otherUserKeys.add(key)
                continue
            }

            // Only the first server record for each key is kept.
            if (!localKeys.contains(key)) {
                val formatted = JSONObject().apply {
                    put("lat", lat)
                    put("lon", obj.optDouble("lon", 0.0))
                    put("altitude", obj.optDouble("alt", 0.0))
                    put("date", dateStr)
                    put("status", obj.optString("status", "VEIDD"))
                    put("weather", obj.optString("weather", ""))
                    put("ai", obj.optString("notes", ""))
                    put("count", obj.optInt("count", 1))
                    // Preserve local photo if it exists
                    put("image_path", localPhotoMap[key] ?: "")
                }
                finalArray.put(formatted)
                localKeys.add(key)
            }
        }

        // Add remaining local records that are neither on the server nor another user's
        for (i in 0 until localRecords.length()) {
            val obj = localRecords.getJSONObject(i)
            val date = obj.optString("date")
            val lat = String.format(Locale.US, "%.4f", obj.optDouble("lat", 0.0))
            val key = "${date}_${lat}"
            // Local records that share a key with another user's server record are dropped.
            if (!localKeys.contains(key) && !otherUserKeys.contains(key)) {
                finalArray.put(obj)
                localKeys.add(key)
            }
        }

        // Save merged list
        openFileOutput("hunt_records.json", Context.MODE_PRIVATE).use {
            it.write(finalArray.toString().toByteArray())
        }
        withContext(Dispatchers.Main) { finishSync(onDone) }
    } catch (e: Exception) {
        // Any failure, including malformed JSON, skips the save and still calls onDone.
        withContext(Dispatchers.Main) { onDone() }
    }
}
