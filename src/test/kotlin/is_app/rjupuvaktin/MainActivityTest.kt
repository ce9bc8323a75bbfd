/*
 * One short test per feature, through MainActivity as the app starts it, with the rules and
 * error paths that each feature rests on grouped beside it.
 */
package is_app.rjupuvaktin

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test fun loginWithEmailCodeBringsTheRecordsDown() {
        // The server holds one record for anna. The test passes only when a marker titled with its
        // date appears, which shows that logging in pulls the records down.
        stub.records["anna@example.is"] = mutableListOf(serverRecord("anna@example.is", "1. nóvember 2026 10:00", 64.5, 3))
        val a = launch()
        val login = dialog()
        // The first two EditTexts in view order are taken as name, then e-mail.
        val (name, email) = views(login.window!!.decorView).filterIsInstance<EditText>()
        // Sending with both fields empty must be refused with a toast asking for the e-mail.
        login.click("Senda kóða")
        assertEquals("Sláðu inn netfang", ShadowToast.getTextOfLatestToast())
        name.setText("Anna"); email.setText("anna@example.is")
        login.click("Senda kóða")
        waitFor("the code dialog") { dialog() !== login }
        val codeDialog = dialog()
        val code = views(codeDialog.window!!.decorView).filterIsInstance<EditText>().single()
        // A code the stub did not send must give the Rangur kóði toast and leave the code dialog
        // open for a second try.
        code.setText("000000")
        codeDialog.click("Staðfesta")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Rangur kóði" }
        // The stub keeps the code it drew for each e-mail, so the test can type the right one.
        code.setText(stub.codes["anna@example.is"])
        codeDialog.click("Staðfesta")
        waitFor("the record on the map") { a.mapView.overlays.any { it is Marker && it.title == "1. nóvember 2026 10:00" } }
        // After success the e-mail is kept in VeidiPrefs and the server's count of 3 is in the
        // local record file.
        assertEquals("anna@example.is", a.getSharedPreferences("VeidiPrefs", 0).getString("user_email", null))
        assertEquals(3, a.getSavedRecords().getJSONObject(0).getInt("count"))
    }

    @Test fun syncDownMergeRules() {
        val a = launch("anna@example.is")
        // Local records key their time as date, while server records from serverRecord use
        // date_str.
        fun local(date: String, lat: Double, photo: String) = JSONObject().put("date", date).put("lat", lat).put("count", 1).put("image_path", photo)
        val before = JSONArray().put(local("D1", 64.1, "/myndir/1.jpg")).put(local("D2", 64.2, "")).put(local("D3", 64.3, "")).toString()
        fun sync(): String {
            // Each sync starts from the same local file, so both runs are checked against one
            // baseline.
            a.openFileOutput("hunt_records.json", 0).use { it.write(before.toByteArray()) }
            var done = false
            // The leading space and capitals check that the request still reaches anna's list,
            // which the stub looks up trimmed and lowercased. It runs on Dispatchers.IO, and done
            // is set from the callback.
            a.lifecycleScope.launch(Dispatchers.IO) { a.syncDownRecordsFromServer(" Anna@Example.is") { done = true } }
            waitFor("the sync") { done }
            return a.openFileInput("hunt_records.json").bufferedReader().readText()
        }
        stub.records["anna@example.is"] = mutableListOf(serverRecord("anna@example.is", "D1", 64.1, 5), serverRecord("other@example.is", "D2", 64.2, 2))
        val merged = JSONArray(sync())
        // The asserts require D1 to take the server's count 5 but keep its local photo path. D2
        // must be gone, and only D3 may follow D1.
        assertEquals(listOf("D1", 5, "/myndir/1.jpg"), merged.getJSONObject(0).let { listOf(it.getString("date"), it.getInt("count"), it.getString("image_path")) })
        assertEquals(listOf("D3"), (1 until merged.length()).map { merged.getJSONObject(it).getString("date") })
        // With the records path answering 503, the file must come back byte for byte as written,
        // so a failed sync leaves local records untouched.
        stub.failing += "/api/records"
        assertEquals(before, sync())
    }

    @Test fun locationUpdatesSetOwnPosition() {
        val a = launch("anna@example.is")
        // The simulated fix reaches the app's location listener. Fine-location permission was
        // granted in launch.
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = 64.3; longitude = -20.1; altitude = 250.0 })
        waitFor("the location marker") { a.myLocationMarker != null }
        assertEquals(listOf(64.3, 250.0), listOf(a.myCurrentLocation!!.latitude, a.myCurrentAltitude))
        assertEquals(-20.1, a.myLocationMarker!!.position.longitude, 1e-9)
    }

    private fun stats(a: MainActivity) = a.findViewById<TextView>(R.id.homeStats)!!.text.toString()

    @Test fun harvestLoggedFromAMapTap() {
        val a = launch("anna@example.is")
        // The first round types nothing and must be refused with no record saved. The second logs
        // 2 birds.
        for (typed in listOf("", "2")) {
            tapMap(a, 64.6, -19.2).click("Skrá rjúpu hér")
            dialog().findViewById<EditText>(android.R.id.edit)!!.setText(typed)
            dialog().click("Skrá")
            if (typed.isEmpty()) assertEquals(listOf("Sláðu inn fjölda rjúpna", 0), listOf(ShadowToast.getTextOfLatestToast(), a.getSavedRecords().length()))
        }
        // The upload runs in the background, so the test waits until the stub holds one record for
        // anna.
        waitFor("the record on the server") { stub.records["anna@example.is"]?.size == 1 }
        val rec = a.getSavedRecords().getJSONObject(0)
        // The saved altitude must equal the stub's made-up elevation rounded to whole metres, as
        // /v1/elevation answers it.
        assertEquals(Math.round(stub.elevation(rec.getDouble("lat"), rec.getDouble("lon"))).toDouble(), rec.getDouble("altitude"), 0.0)
        // The local date string must be sent as date_str, with the typed count.
        assertEquals(listOf(rec.getString("date"), 2), stub.records["anna@example.is"]!![0].let { listOf(it.getString("date_str"), it.getInt("count")) })
        // Exactly one marker per record: the refresh after saving must not add a duplicate.
        assertEquals(1, a.mapView.overlays.count { it is Marker && it.title == rec.getString("date") })
        assertEquals("📊 1 skráningar • 2 rjúpur veiddar", stats(a))
    }

    @Test fun recordDeletedFromItsMarker() {
        val date = "2. nóvember 2026 09:00"
        stub.records["anna@example.is"] = mutableListOf(serverRecord("anna@example.is", date, 64.7, 4))
        val a = launch("anna@example.is")
        waitFor("the record marker") { a.mapView.overlays.any { it is Marker && it.title == date } }
        val marker = a.mapView.overlays.filterIsInstance<Marker>().first { it.title == date }
        // The first round runs with delete answering 503: the record must stay locally and the
        // Ekki tókst að eyða toast must show. The second round clears the failures, so the delete
        // goes through.
        for (down in listOf(true, false)) {
            if (down) stub.failing += "/api/records/delete" else stub.failing.clear()
            (Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }.get(marker) as Marker.OnMarkerClickListener).onMarkerClick(marker, a.mapView)
            dialog().click("Eyða")
            if (down) waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Ekki tókst að eyða" && a.getSavedRecords().length() == 1 }
        }
        waitFor("the record gone") { a.mapView.overlays.none { it is Marker && it.title == date } }
        // Both the local file and the stub's list for anna must end empty.
        assertEquals(listOf(0, 0), listOf(a.getSavedRecords().length(), stub.records["anna@example.is"]!!.size))
        assertEquals("📊 0 skráningar • 0 rjúpur veiddar", stats(a))
    }

    /**
     * time is 150 s ago, which the snippet must show as fyrir 2 mín, so 2.5 minutes is rounded
     * down.
     */
    private fun member(name: String, lat: Double, heading: Int) = JSONObject().put("hunter_name", name).put("lat", lat).put("lon", -19.0)
        .put("alt", 310).put("battery", 80).put("heading", heading).put("time", System.currentTimeMillis() - 150_000)

    @Test fun groupMembersShowAsMarkers() {
        stub.group["Gunna"] = member("Gunna", 64.1, 90)
        stub.group["Siggi"] = member("Siggi", 64.2, -1)
        val a = launch("jon@example.is")
        waitFor("two members") { a.groupMemberMarkers.size == 2 }
        val gunna = a.groupMemberMarkers["Gunna"]!!
        assertEquals("👤 Gunna", gunna.title)
        // The heading of 90° must show as sector A, with the altitude, battery and age of the
        // signal on their own lines.
        assertEquals("🧭 Síðasta stefna: A (90°)\n⛰️ Hæð: 310 m.y.s.\n🔋 Rafhlaða: 80%\n🕒 Merki: fyrir 2 mín", gunna.snippet)

        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = 64.4; longitude = -19.5 })
        waitFor("own position") { a.myCurrentLocation != null }
        stub.group["Gunna"] = member("Gunna", 64.15, 180)
        // After the own fix, one loop pass must post the own position and move Gunna. The stub
        // stores the own position under hunter_name Jón, the display name that launch saved.
        a.startGroupSyncLoop()
        waitFor("Gunna moved") { gunna.position.latitude == 64.15 }
        assertEquals(64.4, stub.group["Jón"]!!.getDouble("lat"), 1e-9)
        // The move must reuse the existing marker: still two keys, and Gunna's marker is in the
        // overlays once.
        assertEquals(setOf("Gunna", "Siggi"), a.groupMemberMarkers.keys)
        assertEquals(1, a.mapView.overlays.count { it === gunna })
        // Sectors are 22.5° wide, so N covers 348.75° to 11.25°. 355 and 5 give N, 12 gives NNA
        // and 348 gives NNV.
        assertEquals(listOf("N", "N", "NNA", "NNV"), listOf(355, 5, 12, 348).map { a.getCompassDirection16(it) })
    }

    /**
     * Clicks the button, checks that it started an activity for result with the expected action,
     * and hands back the photo as a file Uri with RESULT_OK, as the picker would.
     */
    private fun handBack(a: MainActivity, button: Int, action: String, photo: File) {
        a.findViewById<Button>(button)!!.performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    /**
     * Waits until n records exist, then returns the nth, the last one.
     */
    private fun saved(a: MainActivity, n: Int) = waitFor("record $n") { a.getSavedRecords().length() == n }.let { a.getSavedRecords().getJSONObject(n - 1) }

    @Test fun cameraPhotoCountedByGemini() {
        val a = launch("anna@example.is")
        // Three white circles count as three bright blobs in the stub's Gemini, so the saved count
        // must be 3.
        handBack(a, R.id.cameraButton, MediaStore.ACTION_IMAGE_CAPTURE, photo(a, 0.2f to 0.3f, 0.5f to 0.5f, 0.8f to 0.7f))
        waitFor("Gemini's count") { a.statusText.text.startsWith("🤖 Gemini taldi") }
        dialog().click("Skrá")
        val rec = saved(a, 1)
        assertEquals(3, rec.getInt("count"))
        // The photo must be copied under hunt_photos, and the stored path must point to a file
        // that exists.
        assertTrue(rec.getString("image_path").contains("/hunt_photos/") && File(rec.getString("image_path")).exists())

        // ':generateContent' matches the Gemini request path, so this photo gets a 503. The status
        // must show the image-processing error, and no second record may be saved.
        stub.failing += ":generateContent"
        handBack(a, R.id.cameraButton, MediaStore.ACTION_IMAGE_CAPTURE, photo(a, 0.5f to 0.5f))
        waitFor("the error") { a.statusText.text.startsWith("Villa í myndvinnslu") }
        assertEquals(1, a.getSavedRecords().length())
    }

    @Test fun galleryPhotoSearchedByYolo() {
        val a = launch("anna@example.is")
        // The gallery pick waits until the status text starts with ⚡.
        waitFor("the model") { a.statusText.text.startsWith("⚡") }
        val withGps = photo(a, 0.2f to 0.3f, 0.8f to 0.7f)
        ExifInterface(withGps.path).apply {
            // These EXIF rationals are 64°15′ N and 20°45′ W, that is 64.25 and -20.75, and the
            // saved record must carry exactly that position.
            mapOf(ExifInterface.TAG_GPS_LATITUDE to "64/1,15/1,0/1", ExifInterface.TAG_GPS_LATITUDE_REF to "N",
                ExifInterface.TAG_GPS_LONGITUDE to "20/1,45/1,0/1", ExifInterface.TAG_GPS_LONGITUDE_REF to "W").forEach { (k, v) -> setAttribute(k, v) }
            saveAttributes()
        }
        handBack(a, R.id.galleryButton, Intent.ACTION_GET_CONTENT, withGps)
        // Two circles must give two detections.
        waitFor("the breakdown") { a.statusText.text == "\uD83C\uDFAF 2 rjúpur greindar!" }
        // Choosing Aðeins séð must save the record with status SAST.
        dialog().click("Aðeins séð")
        val seen = saved(a, 1)
        assertEquals(listOf("SAST", 2, 64.25, -20.75), listOf(seen.getString("status"), seen.getInt("count"), seen.getDouble("lat"), seen.getDouble("lon")))

        // A photo with no birds leads to the absence dialog, and saving there stores status ENGIN
        // with count 0.
        handBack(a, R.id.galleryButton, Intent.ACTION_GET_CONTENT, photo(a))
        waitFor("the absence dialog") { a.statusText.text.startsWith("⚪") }
        dialog().click("Skrá")
        assertEquals(listOf("ENGIN", 0), saved(a, 2).let { listOf(it.getString("status"), it.getInt("count")) })

        // The first two boxes overlap with IoU 81/119, about 0.68, so the weaker 0.5 box must be
        // dropped. The far box at 50..60 overlaps nothing and stays.
        val kept = a.nonMaxSuppression(listOf(MainActivity.Detection(0f, 0f, 10f, 10f, 0.5f), MainActivity.Detection(1f, 1f, 11f, 11f, 0.9f),
            MainActivity.Detection(50f, 50f, 60f, 60f, 0.3f)))
        assertEquals(listOf(0.9f, 0.3f), kept.map { it.confidence })
    }

    @Test fun forecastPinWithHourHeatmap() {
        val a = launch("anna@example.is")
        // Picking the pin option from the tap dialog starts the forecast for the tapped point.
        tapMap(a, 64.6, -19.2).click("🎯 Setja spá-pinna hér")
        waitFor("the forecast") { a.tacticalState != null }
        val pin = a.customTargetMarker!!.position
        val text = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The forecast text must show the stub's elevation at the pin, rounded to whole metres, in
        // brackets.
        assertTrue(text, text.contains("(${Math.round(stub.elevation(pin.latitude, pin.longitude))}m)"))
        // The text must name the model and at least one stub habitat followed by " (".
        assertTrue(text, text.contains("LÍKAN: gemini-3.8-pro") && StubServer.HABITATS.any { text.contains("$it (") })

        val state = a.tacticalState!!
        // litAt sets the hour slider and returns the set of first points of the heat cells.
        // Progress is counted from dawnHour, so mornEnd - dawnHour is the slider position of
        // mornEnd, and the cells lit there must differ from those at dawn.
        fun litAt(progress: Int) = a.seekBarHour.let { it.progress = progress; state.heatCells.map { c -> c.actualPoints[0].toString() }.toSet() }
        assertNotEquals(litAt(0), litAt(state.mornEnd - state.dawnHour))

        // With the forecast answering 503, moving the pin must end in the Villa í spálíkani
        // status.
        stub.failing += "/v1/forecast"
        a.setCustomTargetPinAndRadius(64.7, -19.3)
        waitFor("the error") { a.statusText.text.startsWith("Villa í spálíkani") }
        // The expected box is the north-west quarter of the Web Mercator world, given as
        // minX,minY,maxX,maxY and checked to within 1 m.
        val bbox = a.tileToMercatorBBox(1, 0, 0).split(",").map { it.toDouble() }
        listOf(-20037508.34, 0.0, 0.0, 20037508.34).zip(bbox).forEach { (want, got) -> assertEquals(want, got, 1.0) }
    }
}
