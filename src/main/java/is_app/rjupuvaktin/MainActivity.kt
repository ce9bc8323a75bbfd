/*
 * The app's one screen: the map with the hunt records, own position, group members and the
 * forecast pin, the status line and home stats, the login dialogs, and the camera and gallery
 * photo counting. The pieces in the other files call the members here.
 */
package is_app.rjupuvaktin

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.os.BatteryManager
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.TilesOverlay
import org.tensorflow.lite.Interpreter

class MainActivity : AppCompatActivity() {

    /** One YOLO box in photo pixels. */
    data class Detection(val left: Float, val top: Float, val right: Float, val bottom: Float, val confidence: Float) {
        fun iou(o: Detection): Float {
            val inter = max(0f, min(right, o.right) - max(left, o.left)) * max(0f, min(bottom, o.bottom) - max(top, o.top))
            return inter / ((right - left) * (bottom - top) + (o.right - o.left) * (o.bottom - o.top) - inter)
        }
    }

    /** What the hour heatmap needs: the grid cells (lat, lon, elevation) and the elevation bands. */
    class TacticalModelState(val cells: List<DoubleArray>, val halfLat: Double, val halfLon: Double, val dawnHour: Int, val mornEnd: Int, val aftStart: Int,
                             val feedMin: Double, val feedMax: Double, val roostMin: Double, val roostMax: Double) {
        val heatCells = mutableListOf<Polygon>()
    }

    lateinit var statusText: TextView
    lateinit var previewView: View
    lateinit var overlayCanvas: ImageView
    lateinit var mapView: MapView
    lateinit var timeSliderContainer: View
    lateinit var seekBarHour: SeekBar
    private lateinit var homeStats: TextView
    var myLocationMarker: Marker? = null
    var customTargetMarker: Marker? = null
    private var targetCircle: Polygon? = null
    val groupMemberMarkers = mutableMapOf<String, Marker>()
    var userEmail = ""
    var userDisplayName = ""
    var http = OkHttpClient()
    var myCurrentAltitude = 0.0
    var myCurrentLocation: Location? = null
    var tacticalState: TacticalModelState? = null
    private var groupJob: Job? = null
    private var yolo: Interpreter? = null

    /**
     * Runs once per activity instance. The map, its tap handler, the contour overlay, the hour
     * slider and the photo buttons are wired first. Then the saved login decides between the login
     * dialog and the home view. Location updates start if permission is already held. The YOLO
     * model loads in the background.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid sends this value as the HTTP user agent for tile downloads, so it is set before
        // setContentView inflates the MapView.
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)!!
        homeStats = findViewById(R.id.homeStats)!!
        previewView = findViewById(R.id.previewView)!!
        overlayCanvas = findViewById(R.id.overlayCanvas)!!
        mapView = findViewById(R.id.mapView)!!
        timeSliderContainer = findViewById(R.id.timeSliderContainer)!!
        seekBarHour = findViewById(R.id.seekBarHour)!!

        mapView.setMultiTouchControls(true)
        mapView.controller.setZoom(7.0)
        mapView.controller.setCenter(GeoPoint(64.9, -18.5))
        // A confirmed single tap on bare map goes to onMapTap. Long presses return false, so they
        // are left to other overlays.
        mapView.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean { onMapTap(p.latitude, p.longitude); return true }
            override fun longPressHelper(p: GeoPoint) = false
        }))
        // The WMS contour layer is drawn over the base map. Its loading colours are transparent so
        // that tiles still loading do not paint a grid over the map.
        mapView.overlays.add(TilesOverlay(MapTileProviderBasic(applicationContext, WmsTileSource("LMI-haedarlinur", this, WMS_URL, "IS_50V:haedarlinur", arrayOf(WMS_URL))), applicationContext).apply {
            loadingBackgroundColor = Color.TRANSPARENT
            loadingLineColor = Color.TRANSPARENT
        })
        seekBarHour.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Slider progress counts hours from dawn: with dawnHour 8, progress 3 renders hour 11.
            // Before a forecast has finished, tacticalState is null and moving the slider does
            // nothing.
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) { tacticalState?.let { renderDynamicHeatmapForHour(it, it.dawnHour + progress) } }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        // Both results come back to onActivityResult, told apart by these request codes.
        findViewById<Button>(R.id.cameraButton)!!.setOnClickListener { startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA) }
        findViewById<Button>(R.id.galleryButton)!!.setOnClickListener { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY) }

        // An empty saved email means nobody is logged in. Otherwise the home view, the group loop
        // and a download of the records start straight away.
        val prefs = getSharedPreferences("VeidiPrefs", MODE_PRIVATE)
        userEmail = prefs.getString("user_email", "") ?: ""
        userDisplayName = prefs.getString("user_display_name", "") ?: ""
        if (userEmail.isEmpty()) showLoginDialog() else {
            showHomeView()
            startGroupSyncLoop()
            lifecycleScope.launch(Dispatchers.IO) { syncDownRecordsFromServer(userEmail, SyncDownNoopCallback) }
        }
        // Without permission, updates start later, from onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startLocationUpdates()
        else requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val model = assets.open(YOLO_MODEL).use { it.readBytes() }
                // The Interpreter is given a direct buffer in native byte order. rewind() resets
                // the position to 0 after put(), so the interpreter reads the model from its
                // start.
                yolo = Interpreter(ByteBuffer.allocateDirect(model.size).order(ByteOrder.nativeOrder()).put(model).apply { rewind() })
                withContext(Dispatchers.Main) { showYoloReady() }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) { showYoloError(t) }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, because onCreate requests one permission.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startLocationUpdates()
    }

    /**
     * Asks for GPS fixes at most every 5 s and 5 m. Each fix updates myCurrentLocation and
     * myCurrentAltitude and redraws the own-position marker. The arrow follows the bearing; a fix
     * without a bearing passes -1, which draws no arrow.
     */
    private fun startLocationUpdates() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5f, LocationListener { loc ->
            myCurrentLocation = loc
            myCurrentAltitude = loc.altitude
            // The marker is created and added on the first fix only, then reused, so the map holds
            // a single own-position marker.
            val marker = myLocationMarker ?: Marker(mapView).also { it.title = "📍 Þú"; mapView.overlays.add(it); myLocationMarker = it }
            marker.icon = createDirectionalIcon(Color.parseColor("#1565C0"), if (loc.hasBearing()) loc.bearing.toInt() else -1)
            marker.position = GeoPoint(loc.latitude, loc.longitude, loc.altitude)
            mapView.invalidate()
        })
    }

    /** A dialog that stays until the code closes it: the fields above one button. */
    private fun formDialog(title: String, button: String, vararg fields: EditText): Pair<AlertDialog, Button> {
        // The button is a plain view inside the layout, not a dialog button, so tapping it does
        // not close the dialog. setCancelable(false) blocks the back key too. The dialog is
        // returned so the button's handler can close it when its work is done.
        val btn = Button(this).apply { text = button }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; fields.forEach { addView(it) }; addView(btn) }
        return AlertDialog.Builder(this).setTitle(title).setView(box).setCancelable(false).show() to btn
    }

    private fun showLoginDialog() {
        val name = EditText(this).apply { hint = "Nafn" }
        val email = EditText(this).apply { hint = "Netfang"; inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        val (dialog, btn) = formDialog("Innskráning", "Senda kóða", name, email)
        // An empty email shows a toast and keeps the dialog open. The name may be empty. The
        // button stays disabled while sendLoginCode runs, and that call receives the dialog and
        // the button.
        btn.setOnClickListener {
            val e = email.text.toString().trim()
            if (e.isEmpty()) { Toast.makeText(this, "Sláðu inn netfang", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            btn.isEnabled = false
            lifecycleScope.launch(Dispatchers.IO) { sendLoginCode(this@MainActivity, e, name.text.toString().trim(), dialog, btn) }
        }
    }

    fun promptOtpVerificationDialog(email: String, name: String) {
        val code = EditText(this).apply { hint = "Kóði úr tölvupósti"; inputType = InputType.TYPE_CLASS_NUMBER }
        val (dialog, btn) = formDialog("Kóði sendur á $email", "Staðfesta", code)
        // The button is disabled during verification. The code is passed on trimmed, and an empty
        // code is not checked here.
        btn.setOnClickListener {
            btn.isEnabled = false
            lifecycleScope.launch(Dispatchers.IO) { verifyOtpCode(this@MainActivity, email, code.text.toString().trim(), name, dialog, btn) }
        }
    }

    fun showHomeView() {
        overlayCanvas.visibility = View.GONE
        previewView.visibility = View.VISIBLE
        statusText.text = "👋 Velkomin(n), $userDisplayName"
        updateHomeStats()
    }

    /**
     * A missing or unparsable file yields an empty array, so a first run and a corrupt file both
     * start with no records.
     */
    fun getSavedRecords(): JSONArray = try {
        JSONArray(openFileInput("hunt_records.json").bufferedReader().use { it.readText() })
    } catch (e: Exception) { JSONArray() }

    /**
     * Replaces the whole file with the given array, so callers must pass every record they want
     * kept.
     */
    private fun writeRecords(arr: JSONArray) = openFileOutput("hunt_records.json", MODE_PRIVATE).use { it.write(arr.toString().toByteArray()) }

    /**
     * The whole array is read, one record is appended and the whole array is written back. A null
     * photo path is stored as an empty string. finishSync then runs with the no-op callback.
     */
    fun saveHuntRecord(lat: Double, lon: Double, elev: Double, dateStr: String, status: String, w: String, notes: String, count: Int, photoPath: String? = null) {
        writeRecords(getSavedRecords().put(JSONObject().put("lat", lat).put("lon", lon).put("altitude", elev).put("date", dateStr).put("status", status)
            .put("weather", w).put("ai", notes).put("count", count).put("image_path", photoPath ?: "")))
        finishSync(SyncDownNoopCallback)
    }

    /**
     * Sent without waiting for the result. Any failure is swallowed, and the local record written
     * by saveHuntRecord stays as it is.
     */
    fun syncHuntRecordToServer(lat: Double, lon: Double, elev: Double, dateStr: String, status: String, w: String, count: Int, notes: String) {
        val body = JSONObject().put("email", userEmail).put("date_str", dateStr).put("lat", lat).put("lon", lon).put("alt", elev)
            .put("status", status).put("weather", w).put("notes", notes).put("count", count)
        lifecycleScope.launch(Dispatchers.IO) {
            try { postJson("https://api.huntapp.example/api/records", body) } catch (e: Exception) {}
        }
    }

    fun finishSync(onDone: () -> Unit) = SyncDownRefreshStep(this, onDone).execute()

    /**
     * Adds one marker per saved record without removing markers already on the map. Missing
     * coordinates default to 0.0. Each marker's click goes through MarkerClickListener with the
     * record's date as title.
     */
    fun loadSavedHuntRecords() {
        val arr = getSavedRecords()
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            val lat = r.optDouble("lat", 0.0); val lon = r.optDouble("lon", 0.0); val date = r.optString("date")
            // Shows altitude truncated to whole metres. Status, count, weather and the notes
            // stored under "ai" are each on their own line.
            val desc = "${r.optString("status")}: ${r.optInt("count")} rjúpur • ${r.optDouble("altitude", 0.0).toInt()} m.y.s.\n${r.optString("weather")}\n${r.optString("ai")}"
            mapView.overlays.add(Marker(mapView).apply {
                position = GeoPoint(lat, lon); title = date; snippet = desc
                setOnMarkerClickListener(MarkerClickListener(this@MainActivity, date, desc, lat, lon))
            })
        }
        bringAllMarkersToFront()
        mapView.invalidate()
    }

    /**
     * The record total counts every status. The bird total sums "count" only over records whose
     * status is "VEIDD", with a missing count adding 0.
     */
    fun updateHomeStats() {
        val arr = getSavedRecords()
        val birds = (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.optString("status") == "VEIDD" }.sumOf { it.optInt("count") }
        homeStats.text = "📊 ${arr.length()} skráningar • $birds rjúpur veiddar"
    }

    fun promptSpecificHarvestCount(count: Int, lat: Double, lon: Double, trueElev: Double, dateStr: String, w: String, summary: String) {
        // The field gets the id android.R.id.edit so that onLocationDialogClick can find it inside
        // the dialog. It is prefilled with the detected count.
        val input = EditText(this).apply { id = android.R.id.edit; inputType = InputType.TYPE_CLASS_NUMBER; setText(count.toString()) }
        AlertDialog.Builder(this).setTitle("Hversu margar rjúpur? (${trueElev.toInt()} m.y.s.)").setMessage("$dateStr\n$w").setView(input)
            .setPositiveButton("Skrá", LocationDialogClickListener(this, lat, lon, trueElev, dateStr, w, summary, count))
            .setNegativeButton("Hætta", null).show()
    }

    /**
     * Non-2xx responses throw an IOException carrying the status code and URL. A response without
     * a body yields an empty string.
     */
    private fun httpGet(url: String): String = http.newCall(Request.Builder().url(url).build()).execute().use {
        if (!it.isSuccessful) throw IOException("HTTP ${it.code}: $url")
        it.body?.string() ?: ""
    }

    /**
     * The response is closed without its status being checked, so a rejected POST passes silently.
     * Only network errors throw.
     */
    private fun postJson(url: String, body: JSONObject) = http.newCall(Request.Builder().url(url).addHeader("X-App-Key", "YOUR_APP_KEY")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()

    /**
     * Takes the first value of the "elevation" array. Any network, HTTP or parse failure falls
     * back to the GPS altitude passed in.
     */
    fun fetchTrueGroundElevation(lat: Double, lon: Double, gpsAlt: Double): Double = try {
        JSONObject(httpGet("https://api.open-meteo.com/v1/elevation?latitude=$lat&longitude=$lon")).getJSONArray("elevation").getDouble(0)
    } catch (e: Exception) { gpsAlt }

    fun fetchHistoricalOrCurrentWeather(lat: Double, lon: Double, isoDate: String, hour: Int): String = try {
        // Past days come from the archive, today and later from the forecast.
        val base = if (isoDate < SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())) "https://archive-api.open-meteo.com/v1/archive" else "https://api.open-meteo.com/v1/forecast"
        // Requests exactly one day of hourly values in GMT, so hour indexes that day's 24-entry
        // arrays directly. The ISO date strings compare lexically in date order, which is what the
        // choice of base URL above relies on.
        val h = JSONObject(httpGet("$base?latitude=$lat&longitude=$lon&hourly=temperature_2m,wind_speed_10m,wind_direction_10m,snow_depth&wind_speed_unit=ms&timezone=GMT&start_date=$isoDate&end_date=$isoDate"))
            .getJSONObject("hourly")
        val dir = h.getJSONArray("wind_direction_10m").getInt(hour)
        // Snow depth is multiplied by 100 and truncated, so 0.237 becomes 23. Any failure,
        // including an hour past the end of the array, returns the unavailable text.
        String.format(Locale.US, "🌡️ %.1f°C | 💨 %.1f m/s úr %s (%d°) | ❄️ Snjór: %d cm", h.getJSONArray("temperature_2m").getDouble(hour),
            h.getJSONArray("wind_speed_10m").getDouble(hour), getCompassDirection16(dir), dir, (h.getJSONArray("snow_depth").getDouble(hour) * 100).toInt())
    } catch (e: Exception) { "Veður ekki tiltækt" }

    private fun onMapTap(lat: Double, lon: Double) {
        // A tap is judged at today's date and the current hour of the day. The current GPS
        // altitude is the fallback elevation.
        lifecycleScope.launch(Dispatchers.IO) {
            val trueElev = fetchTrueGroundElevation(lat, lon, myCurrentAltitude)
            val w = fetchHistoricalOrCurrentWeather(lat, lon, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
            withContext(Dispatchers.Main) { showTapOptions(trueElev, lat, lon, w) }
        }
    }

    fun startGroupSyncLoop() {
        // Cancelling first keeps only one loop running. Each round posts the own position if one
        // is known, then fetches the group. A failure in either step skips the rest of that round,
        // and the 30 s delay always follows.
        groupJob?.cancel()
        groupJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    myCurrentLocation?.let { loc ->
                        postJson("https://api.hunting-club.example/api/group/location", JSONObject().put("hunter_name", userDisplayName)
                            .put("lat", loc.latitude).put("lon", loc.longitude).put("alt", myCurrentAltitude)
                            .put("battery", (getSystemService(BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                            .put("heading", if (loc.hasBearing()) loc.bearing.toInt() else -1).put("time", System.currentTimeMillis()))
                    }
                    val arr = JSONArray(httpGet("https://api.hunting-club.example/api/group/locations"))
                    withContext(Dispatchers.Main) { showGroupLocations(arr, System.currentTimeMillis()) }
                } catch (e: Exception) {}
                delay(30_000)
            }
        }
    }

    /**
     * Splits the circle into 16 sectors of 22.5° using tenths of a degree. The angle is normalised
     * to 0–359, multiplied by 10, shifted by 112 so sectors centre on their points, then divided
     * by 225. Examples: 350 → 3612/225 = 16, 16 % 16 = 0 → "N"; −90 → 270 → 2812/225 = 12 → "V";
     * 11 → "N" but 12 → "NNA".
     */
    fun getCompassDirection16(deg: Int): String =
        listOf("N", "NNA", "NA", "ANA", "A", "ASA", "SA", "SSA", "S", "SSV", "SV", "VSV", "V", "VNV", "NV", "NNV")[((deg % 360 + 360) % 360 * 10 + 112) / 225 % 16]

    /**
     * Does the same with 8 sectors of 45° in half-degree units: ×2, +45, ÷90. Examples: 22 → 89/90
     * = 0, the first name; 23 → 1; 340 → 725/90 = 8, and 8 % 8 = 0. The slope suffix is then
     * appended.
     */
    fun getAspectCompassName(deg: Int): String =
        listOf("Norður", "Norðaustur", "Austur", "Suðaustur", "Suður", "Suðvestur", "Vestur", "Norðvestur")[((deg % 360 + 360) % 360 * 2 + 45) / 90 % 8] + "hlíðar"

    /** A round marker icon in the given colour with an arrow towards the heading; no arrow for -1. */
    fun createDirectionalIcon(color: Int, heading: Int): Drawable {
        val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        // Canvas.rotate turns clockwise about the icon centre. The triangle is drawn with its tip
        // at the top (y = 2), so heading 0 points up and 90 points right. The rotation is undone
        // before the circle is drawn.
        if (heading >= 0) {
            canvas.rotate(heading.toFloat(), 32f, 32f)
            canvas.drawPath(Path().apply { moveTo(32f, 2f); lineTo(44f, 22f); lineTo(20f, 22f); close() }, paint)
            canvas.rotate(-heading.toFloat(), 32f, 32f)
        }
        canvas.drawCircle(32f, 32f, 14f, paint)
        // The same Paint is switched to a white stroke only after the filled circle is drawn.
        // Reversing the two calls would fill the circle white.
        canvas.drawCircle(32f, 32f, 14f, paint.apply { style = Paint.Style.STROKE; strokeWidth = 3f; this.color = Color.WHITE })
        return BitmapDrawable(resources, bmp)
    }

    /** Moves every marker above the other overlays (tiles, heatmap cells, radius circle). */
    fun bringAllMarkersToFront() {
        // Overlays are drawn in list order. Moving the markers to the end draws them last, on top,
        // and their relative order is kept.
        val markers = mapView.overlays.filterIsInstance<Marker>()
        mapView.overlays.removeAll(markers)
        mapView.overlays.addAll(markers)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled captures and results without an Intent are ignored.
        if (resultCode != RESULT_OK || data == null) return
        lifecycleScope.launch(Dispatchers.IO) {
            // bytes is null when the result carries no URI or the stream cannot be opened.
            val bytes = data.data?.let { uri -> contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            // The camera path gets the bytes (possibly null), the "data" extra bitmap and the EXIF
            // rotation, which is 0 without bytes. The gallery path needs bytes, and any request
            // code other than REQUEST_CAMERA goes to it.
            @Suppress("DEPRECATION")
            if (requestCode == REQUEST_CAMERA) processBaggingCapture(bytes, data.extras?.get("data") as? Bitmap, exifRotation(bytes))
            else if (bytes != null) processGalleryPhoto(bytes)
        }
    }

    /**
     * Maps EXIF orientation 6, 3 and 8 to clockwise degrees. Every other value, including the
     * default 1, gives 0.
     */
    private fun exifRotation(bytes: ByteArray?): Int = if (bytes == null) 0 else
        when (ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) { 6 -> 90; 3 -> 180; 8 -> 270; else -> 0 }

    /**
     * The first decode reads only the size. The sample then doubles until the larger side divided
     * by it is at most maxSide. Example: 4000×3000 with maxSide 1000 goes 4000 → 2000 → 1000,
     * giving sample 4. If the size cannot be read, the sample stays 1.
     */
    fun decodeSampledBitmap(bytes: ByteArray, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /**
     * Sends the prompt, plus the JPEG as base64 inline data when one is given, to the Gemini
     * generateContent endpoint. responseMimeType asks for JSON text. The text of the first part of
     * the first candidate is returned, and a non-2xx status throws.
     */
    private fun geminiGenerate(model: String, prompt: String, jpeg: ByteArray?): String {
        val parts = JSONArray().put(JSONObject().put("text", prompt))
        if (jpeg != null) parts.put(JSONObject().put("inline_data", JSONObject().put("mime_type", "image/jpeg").put("data", Base64.encodeToString(jpeg, Base64.NO_WRAP))))
        val body = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", parts)))
            .put("generationConfig", JSONObject().put("responseMimeType", "application/json"))
        val req = Request.Builder().url("https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent").addHeader("x-goog-api-key", "YOUR_GEMINI_KEY")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IOException("Gemini $model: HTTP ${res.code}")
            JSONObject(res.body!!.string()).getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text")
        }
    }

    suspend fun runBaggingCountGemini(jpeg: ByteArray, photoFileName: String, lat: Double, lon: Double, gpsAlt: Double, nowStr: String, fromGallery: Boolean, isoDate: String, hour: Int) {
        // The reply is parsed as a JSON object, so non-JSON text throws out of this function. A
        // missing "count" becomes 0.
        val answer = JSONObject(geminiGenerate(GEMINI_FLASH, "Teldu rjúpurnar á myndinni. Svaraðu með JSON: {\"count\", \"notes\"}", jpeg))
        val count = answer.optInt("count")
        val notes = "Gemini: ${answer.optString("notes")}"
        val trueElev = fetchTrueGroundElevation(lat, lon, gpsAlt)
        val w = fetchHistoricalOrCurrentWeather(lat, lon, isoDate, hour)
        withContext(Dispatchers.Main) {
            statusText.text = "🤖 Gemini taldi $count rjúpur"
            // The register button passes the Gemini count on to
            // DetailedLocationDialogClickListener. Ground elevation and weather are those of the
            // photo's place and hour.
            AlertDialog.Builder(this@MainActivity).setTitle("🤖 $count rjúpur taldar").setMessage("$notes\n${trueElev.toInt()} m.y.s. • $nowStr\n$w")
                .setPositiveButton("Skrá", DetailedLocationDialogClickListener(this@MainActivity, photoFileName, count, lat, lon, trueElev, nowStr, w, notes, count))
                .setNegativeButton("Hætta", null).show()
        }
    }

    private suspend fun processGalleryPhoto(bytes: ByteArray) {
        try {
            val exif = ExifInterface(ByteArrayInputStream(bytes))
            val latLong = FloatArray(2)
            @Suppress("DEPRECATION") val hasGps = exif.getLatLong(latLong)
            // The position comes from EXIF GPS when present, otherwise from the current fix.
            // Without either, the fixed fallback coordinates are used.
            val lat = if (hasGps) latLong[0].toDouble() else myCurrentLocation?.latitude ?: 64.9
            val lon = if (hasGps) latLong[1].toDouble() else myCurrentLocation?.longitude ?: -18.5
            val alt = if (hasGps) exif.getAltitude(myCurrentAltitude) else myCurrentAltitude
            // The capture time comes from EXIF DateTimeOriginal, falling back to now. An
            // unparsable value makes parse throw, and the catch below shows it as an error.
            val taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it) } ?: Date()
            val dateStr = SimpleDateFormat("dd. MMMM yyyy HH:mm", Locale("is")).format(taken)
            // The photo is decoded at full resolution, not through decodeSampledBitmap.
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Gat ekki lesið myndina")
            val rot = exifRotation(bytes)
            // The photo is rotated upright with filtering so that detection and the status view
            // both see it the right way up.
            val upright = if (rot == 0) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(rot.toFloat()) }, true)
            withContext(Dispatchers.Main) { showFullResGalleryStatus(upright, hasGps, alt, dateStr) }
            detectPtarmigan(upright, lat, lon, alt, dateStr)
        } catch (t: Throwable) {
            withContext(Dispatchers.Main) { showFullResGalleryError(t) }
        }
    }

    /** Whole image, then 2x2 overlapping tiles, merged by NMS; ends in VerificationResultUpdate. */
    private fun detectPtarmigan(bmp: Bitmap, lat: Double, lon: Double, alt: Double, dateStr: String) {
        try {
            var tileDetsCount = 0; var tileIndex = 0
            runOnUiThread { showFullImageStatus(this, bmp) }
            // The whole image is checked first. globalCount is its raw hit count, taken before any
            // merging.
            val all = runYolo(bmp, 0, 0, bmp.width, bmp.height).toMutableList()
            val globalCount = all.size
            // Each tile is 3/5 of each side, placed at the four corners, so neighbouring tiles
            // overlap by 1/5. Example: width 1000 gives tw 600 at x 0 and 400, overlapping by 200
            // px. Five model runs are made in all.
            val tw = bmp.width * 3 / 5; val th = bmp.height * 3 / 5
            for (ty in listOf(0, bmp.height - th)) for (tx in listOf(0, bmp.width - tw)) {
                tileIndex++
                runOnUiThread { updateTileProgress(this, tileIndex, 4) }
                val found = runYolo(bmp, tx, ty, tw, th)
                tileDetsCount += found.size
                all += found
            }
            // Boxes that the whole image and the tiles found for the same bird are merged here.
            val filtered = nonMaxSuppression(all)
            // A mutable copy is drawn on, so the boxes never touch bmp.
            val annotated = bmp.copy(Bitmap.Config.ARGB_8888, true)
            val paint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.RED }
            Canvas(annotated).apply { filtered.forEach { drawRect(it.left, it.top, it.right, it.bottom, paint) } }
            runOnUiThread(VerificationResultUpdate(annotated, globalCount, tileDetsCount, filtered, this, lat, lon, alt, dateStr))
        } catch (t: Throwable) {
            runOnUiThread(VerificationErrorUpdate(this, t))
        }
    }

    /** Runs the model on one region scaled to its input; output rows are x1, y1, x2, y2 (0-1), score, class. */
    private fun runYolo(bmp: Bitmap, x: Int, y: Int, w: Int, h: Int): List<Detection> {
        val model = yolo ?: throw IllegalStateException("YOLO líkan ekki hlaðið")
        val px = IntArray(YOLO_SIZE * YOLO_SIZE)
        // The region is cropped and then stretched to 640×640 whatever its aspect ratio. The
        // mapping below undoes this with w and h.
        Bitmap.createScaledBitmap(Bitmap.createBitmap(bmp, x, y, w, h), YOLO_SIZE, YOLO_SIZE, true).getPixels(px, 0, YOLO_SIZE, 0, 0, YOLO_SIZE, YOLO_SIZE)
        // Three float channels of 4 bytes each make 12 bytes per pixel. Red, green and blue are
        // taken from the ARGB int and scaled to 0–1.
        val input = ByteBuffer.allocateDirect(px.size * 12).order(ByteOrder.nativeOrder())
        for (p in px) { input.putFloat((p shr 16 and 255) / 255f); input.putFloat((p shr 8 and 255) / 255f); input.putFloat((p and 255) / 255f) }
        input.rewind()
        // The output buffer has shape [1][300][6], so at most 300 boxes come back per run.
        val out = Array(1) { Array(300) { FloatArray(6) } }
        model.run(input, out)
        // Rows at or below YOLO_THRESHOLD are dropped. The 0–1 corners are mapped back through the
        // region offset and size: a tile at x=400 with w=600 and x1 of 0.5 gives 700.
        return out[0].filter { it[4] > YOLO_THRESHOLD }.map { Detection(x + it[0] * w, y + it[1] * h, x + it[2] * w, y + it[3] * h, it[4]) }
    }

    fun nonMaxSuppression(dets: List<Detection>): List<Detection> {
        val kept = mutableListOf<Detection>()
        // Greedy suppression: in the comparator's order, a box is kept only if its IoU with every
        // box already kept is at most 0.45. An empty input gives an empty result.
        for (d in dets.sortedWith(DetectionConfidenceDescendingComparator())) if (kept.none { it.iou(d) > 0.45f }) kept += d
        return kept
    }

    fun promptHarvestBreakdownDialog(count: Int, msgDetails: String, lat: Double, lon: Double, alt: Double, dateStr: String) {
        // Register sends the count through harvestBreakdownFetchEnv, and "seen only" sends it
        // through harvestRecordFetchEnv. Cancel saves nothing.
        AlertDialog.Builder(this).setTitle("🎯 $count rjúpur greindar").setMessage("$msgDetails\n$dateStr")
            .setPositiveButton("Skrá veiði") { _, _ -> lifecycleScope.launch(Dispatchers.IO) { harvestBreakdownFetchEnv(lat, lon, alt, count, dateStr, msgDetails) } }
            .setNeutralButton("Aðeins séð") { _, _ -> lifecycleScope.launch(Dispatchers.IO) { harvestRecordFetchEnv(lat, lon, alt, dateStr, msgDetails, count) } }
            .setNegativeButton("Hætta", null).show()
    }

    fun showAbsenceDialog(lat: Double, lon: Double, alt: Double, dateStr: String) {
        AlertDialog.Builder(this).setTitle("⚪ Engin rjúpa fannst").setMessage("Skrá að engin rjúpa sást hér?\n$dateStr")
            .setPositiveButton("Skrá", LabeledLocationDialogClickListener(this, "ENGIN", lat, lon, alt, dateStr, "", "YOLO: engin rjúpa á mynd", 0))
            .setNegativeButton("Hætta", null).show()
    }

    fun setCustomTargetPinAndRadius(lat: Double, lon: Double) {
        // The previous pin and circle are removed first, so at most one of each stays on the map.
        customTargetMarker?.let { mapView.overlays.remove(it) }
        targetCircle?.let { mapView.overlays.remove(it) }
        val center = GeoPoint(lat, lon)
        targetCircle = CustomTargetPolygon().apply {
            // Draws a 1500 m circle around the pin. Fill alpha 40 keeps the map visible through
            // it.
            points = Polygon.pointsAsCircle(center, 1500.0)
            fillPaint.color = Color.argb(40, 0, 120, 255); outlinePaint.color = Color.BLUE
        }
        mapView.overlays.add(targetCircle)
        customTargetMarker = Marker(mapView).apply { position = center; title = "🎯 Spá-pinni" }
        mapView.overlays.add(customTargetMarker)
        mapView.invalidate()
        statusText.text = "🎯 Reikna taktíska spá..."
        lifecycleScope.launch(Dispatchers.IO) {
            // Every exception from the forecast ends in showHighResTacticalError, and
            // tacticalState then keeps its earlier value.
            try { runTacticalForecast(lat, lon) } catch (e: Exception) { withContext(Dispatchers.Main) { showHighResTacticalError(e) } }
        }
    }

    private suspend fun runTacticalForecast(lat: Double, lon: Double) {
        val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val day = Calendar.getInstance()
        // dateStr is today in the device's time zone. The start date is two days before it.
        val dateStr = iso.format(day.time)
        day.add(Calendar.DAY_OF_MONTH, -2)
        // Three days of hours: the 48 before the day, then the day itself; index 60 is its noon.
        val wx = JSONObject(httpGet("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&hourly=temperature_2m,freezing_level_height,snow_depth,wind_speed_10m,wind_direction_10m" +
            "&daily=sunrise,sunset&wind_speed_unit=ms&timezone=GMT&start_date=${iso.format(day.time)}&end_date=$dateStr"))
        val hourly = wx.getJSONObject("hourly")
        // Missing or null entries become 0.0 rather than throwing.
        fun series(key: String) = hourly.getJSONArray(key).let { a -> DoubleArray(a.length()) { a.optDouble(it, 0.0) } }
        val temps = series("temperature_2m"); val speeds = series("wind_speed_10m"); val dirs = series("wind_direction_10m")
        val noon = 60
        val temp = temps[noon]; val freezeLevelM = series("freezing_level_height")[noon]
        val snjoCm = (series("snow_depth")[noon] * 100).toInt()
        // Effective wind of the 48 hours before noon: directions and speeds weighted by v².
        var east = 0.0; var north = 0.0; var v2Sum = 0.0; var v3Sum = 0.0
        // Indexes 12 to 59 are the 48 hours before today's noon.
        for (i in noon - 48 until noon) {
            val v2 = speeds[i] * speeds[i]
            // sin gives the east part and cos the north part of a compass direction in degrees.
            // Each hour is weighted by the square of its speed.
            east += v2 * sin(Math.toRadians(dirs[i])); north += v2 * cos(Math.toRadians(dirs[i])); v2Sum += v2; v3Sum += v2 * speeds[i]
        }
        // atan2(east, north) turns the sum back into compass degrees 0–359. Equal positive east
        // and north give 45.
        val effWindDir = ((Math.toDegrees(atan2(east, north)) + 360) % 360).toInt()
        // This is the mean speed weighted by v². Example: speeds 2 and 4 give (8 + 64)/(4 + 16) =
        // 3.6 m/s. With no wind at all it is 0.
        val effWindSpd = if (v2Sum > 0) v3Sum / v2Sum else 0.0
        // True when any hour above 0.5 °C is followed, up to and including noon, by an hour below
        // −1 °C.
        val thawThenFrost = (noon - 48 until noon).any { i -> temps[i] > 0.5 && (i..noon).any { temps[it] < -1.0 } }
        val svellText = if (thawThenFrost) "Líklegt svell – þíða og síðan frost síðustu 48 klst." else "Engin þíða og frost í röð síðustu 48 klst."
        val daily = wx.getJSONObject("daily")
        // Index 2 is the third requested day, today. Only the clock after 'T' is kept, such as
        // "09:41".
        val srClock = daily.getJSONArray("sunrise").getString(2).substringAfter('T')
        val ssClock = daily.getJSONArray("sunset").getString(2).substringAfter('T')
        val dawnHour = srClock.substringBefore(':').toInt()
        // Adding one to the sunset hour includes that hour. The result is capped at 23.
        val duskHour = (ssClock.substringBefore(':').toInt() + 1).coerceAtMost(23)
        // The daylight span is split in thirds. With dawn 9 and dusk 17 the span is 8 and 8/3 = 2,
        // so the morning ends at 11 and the afternoon starts at 15. The hours in between are the
        // midday rest.
        val mornEnd = dawnHour + (duskHour - dawnHour) / 3
        val aftStart = duskHour - (duskHour - dawnHour) / 3

        // The pin and a 5x5 grid of cells around it, elevations in one request.
        val halfLat = GRID_STEP / 2; val halfLon = halfLat / cos(Math.toRadians(lat))
        // There are 26 points: the pin first, then rows i = −2..2, each with columns j = −2..2.
        // Rows step GRID_STEP in latitude and columns step 2·halfLon in longitude, so adjacent
        // cells share edges.
        val points = listOf(doubleArrayOf(lat, lon)) + (-2..2).flatMap { i -> (-2..2).map { j -> doubleArrayOf(lat + i * GRID_STEP, lon + j * 2 * halfLon) } }
        val elevJson = JSONObject(httpGet("https://api.open-meteo.com/v1/elevation?latitude=${points.map { it[0] }.joinToString(",", transform = LatitudeFormatter)}" +
            "&longitude=${points.map { it[1] }.joinToString(",", transform = LongitudeFormatter)}"))
        // The numbers are pulled from the array's text with a regex and converted by
        // ContourNumberParser. Index 0 is the pin, and cell k is at index k+1.
        val elevs = Regex("-?\\d+(\\.\\d+)?").findAll(elevJson.getJSONArray("elevation").toString()).mapNotNull(ContourNumberParser).toList()
        val centerElev = elevs[0]
        // Each cell holds latitude, longitude and elevation. The pin is left out.
        val cells = points.drop(1).mapIndexed { k, p -> doubleArrayOf(p[0], p[1], elevs[k + 1]) }

        // Habitat types and protected areas that the area overlaps (WMS GetFeatureInfo over the area's box).
        val bbox = "${lon - 5 * halfLon},${lat - 5 * halfLat},${lon + 5 * halfLon},${lat + 5 * halfLat}"
        fun features(base: String, layer: String) = JSONObject(httpGet("$base?service=WMS&version=1.1.1&request=GetFeatureInfo&layers=$layer&query_layers=$layer" +
            "&srs=EPSG:4326&bbox=$bbox&width=101&height=101&x=50&y=50&buffer=50&feature_count=100&info_format=application/json")).getJSONArray("features")
        val habitats = features("https://gis.natt.is/geoserver/wms", "vistgerdir")
        val counts = mutableMapOf<String, Int>()
        // Counts features per habitat name. A feature without a name is counted under an empty
        // string.
        for (i in 0 until habitats.length()) counts.merge(habitats.getJSONObject(i).getJSONObject("properties").optString("name"), 1, Int::plus)
        val nattSummary = "Vistgerðir: " + counts.entries.sortedWith(DescendingCountComparator()).joinToString(", ", transform = HabitatSummaryFormatter)
        // Any protected-area feature inside the box sets the flag.
        val hasRestriction = features("https://gis.ust.is/geoserver/wms", "fridlyst_svaedi").length() > 0

        val records = getSavedRecords()
        val near = (0 until records.length()).map { records.getJSONObject(it) }.filter {
            // Keeps saved records within 5000 m of the pin, measured with
            // Location.distanceBetween.
            FloatArray(1).also { d -> Location.distanceBetween(lat, lon, it.optDouble("lat"), it.optDouble("lon"), d) }[0] < 5000f
        }
        val logContext = "Dagbók innan 5 km: ${near.size} skráningar, ${near.sumOf { it.optInt("count") }} rjúpur"

        // Feeding climbs the slopes in calm weather and keeps low in strong wind; the midday rest
        // lies in the lower hollows, higher up when the snow is deep enough to burrow in.
        val minE = cells.minOf { it[2] }; val span = (cells.maxOf { it[2] } - minE).coerceAtLeast(1.0)
        val windShift = (effWindSpd / 20).coerceIn(0.0, 1.0)
        // Example with elevations 200–600 m (span 400) and 10 m/s wind: windShift is 0.5, so
        // feeding covers 300–500 m. Calm weather gives 400–600 m, and 20 m/s or more gives 200–400
        // m.
        val feedMin = minE + span * 0.5 * (1 - windShift); val feedMax = feedMin + span * 0.5
        // With at least 20 cm of snow the rest band starts 20% up the span: 280–400 m in the
        // example above, otherwise 200–320 m.
        val roostMin = minE + span * (if (snjoCm >= 20) 0.2 else 0.0); val roostMax = roostMin + span * 0.3

        val prompt = "Þú ert sérfræðingur í atferli rjúpu. Svaraðu með JSON: {\"behavior_notes\", \"scientific_reasoning\"}\nDagur: $dateStr\nHæð: ${centerElev.toInt()} m\n" +
            "Hiti kl. 12: $temp °C\nFrostmark: ${freezeLevelM.toInt()} m\nSnjór: $snjoCm cm\nÁhrifavindur: ${effWindSpd.toInt()} m/s úr $effWindDir°\nSvell: $svellText\n" +
            "Birta: $srClock–$ssClock\n$nattSummary\nFriðlýst: $hasRestriction\n$logContext"
        var activeModelName = "Ekkert líkan svaraði"
        var gJson = JSONObject()
        // Models are tried in list order and the first reply that parses wins. If every model
        // fails, gJson stays empty and the model name keeps its "no model answered" text.
        for (model in GEMINI_MODELS) {
            try { gJson = JSONObject(geminiGenerate(model, prompt, null)); activeModelName = model; break } catch (e: Exception) {}
        }
        val state = TacticalModelState(cells, halfLat, halfLon, dawnHour, mornEnd, aftStart, feedMin, feedMax, roostMin, roostMax)
        withContext(Dispatchers.Main) {
            // State is set on the main thread before the dialog opens, so the slider's listener
            // reads the new grid.
            tacticalState = state
            showHighResTacticalDialog(duskHour, dawnHour, state, hasRestriction, effWindDir, activeModelName, centerElev, temp, freezeLevelM, snjoCm,
                speeds[noon], dirs[noon].toInt(), effWindSpd, svellText, srClock, ssClock, nattSummary, logContext, mornEnd, feedMin, feedMax,
                aftStart, roostMin, roostMax, gJson, dateStr)
        }
    }

    /** Lights the grid cells whose elevation fits the hour's band: feeding in the morning and afternoon, resting at midday. */
    fun renderDynamicHeatmapForHour(state: TacticalModelState, hour: Int) {
        // Removes exactly the previous hour's polygons so that hours never pile up on the map.
        mapView.overlays.removeAll(state.heatCells)
        state.heatCells.clear()
        // Feeding hours are those before mornEnd or from aftStart on. With 11 and 15, hour 10 is
        // feeding, 12 is rest and 15 is feeding again.
        val feeding = hour < state.mornEnd || hour >= state.aftStart
        val lo = if (feeding) state.feedMin else state.roostMin
        val hi = if (feeding) state.feedMax else state.roostMax
        for (c in state.cells) {
            // fit is 1 inside the band and drops 0.01 per metre outside it. A cell 50 m above hi
            // gets 0.5, and cells 100 m or more away are skipped.
            val fit = 1 - maxOf(lo - c[2], c[2] - hi, 0.0) / 100
            if (fit <= 0) continue
            state.heatCells += NonTappablePolygon().apply {
                points = listOf(GeoPoint(c[0] - state.halfLat, c[1] - state.halfLon), GeoPoint(c[0] - state.halfLat, c[1] + state.halfLon),
                    GeoPoint(c[0] + state.halfLat, c[1] + state.halfLon), GeoPoint(c[0] + state.halfLat, c[1] - state.halfLon))
                // Alpha is fit × 150, so a fit of 0.5 gives 75. Feeding cells are orange and rest
                // cells blue.
                fillPaint.color = if (feeding) Color.argb((fit * 150).toInt(), 255, 100, 0) else Color.argb((fit * 150).toInt(), 0, 90, 255)
                outlinePaint.strokeWidth = 0f
            }
        }
        mapView.overlays.addAll(state.heatCells)
        // Keeps the pins and group markers above the new cells.
        bringAllMarkersToFront()
        mapView.invalidate()
    }

    /** A tile's EPSG:3857 bounds, "minx,miny,maxx,maxy". */
    fun tileToMercatorBBox(zoom: Int, x: Int, y: Int): String {
        // The tile side in metres is 2·MERCATOR_MAX / 2^zoom. x counts from the west edge and y
        // from the north edge.
        val size = 2 * MERCATOR_MAX / (1 shl zoom)
        val minX = -MERCATOR_MAX + x * size; val maxY = MERCATOR_MAX - y * size
        // Example: zoom 1 with x=1, y=0 gives "0.00,0.00,M,M" for M = MERCATOR_MAX, the north-east
        // quadrant.
        return String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f", minX, maxY - size, minX + size, maxY)
    }

    companion object {
        const val REQUEST_CAMERA = 1
        const val REQUEST_GALLERY = 2
        const val YOLO_MODEL = "yolo26m.tflite"
        /**
         * runYolo scales every region to a square of this side.
         */
        const val YOLO_SIZE = 640
        /**
         * Only boxes scoring above this value are kept.
         */
        const val YOLO_THRESHOLD = 0.12f
        const val GEMINI_FLASH = "gemini-3.8-flash"
        /**
         * This order is the fallback order used in runTacticalForecast.
         */
        val GEMINI_MODELS = listOf("gemini-3.8-pro", GEMINI_FLASH)
        const val WMS_URL = "https://gis.lmi.is/geoserver/wms"
        const val MERCATOR_MAX = 20037508.342789244
        /**
         * Measured in degrees of latitude, about 667 m (0.006 × ~111 km).
         */
        const val GRID_STEP = 0.006

        fun handleMarkerClick(activity: MainActivity, title: String, description: String, latitude: Double, longitude: Double, marker: Marker?, mapView: MapView?): Boolean {
            // Returns true so the map treats the tap as handled. The server delete runs first, and
            // local records change only if it reports success.
            AlertDialog.Builder(activity).setTitle(title).setMessage("$description\nGPS: ${String.format(Locale.US, "%.4f, %.4f", latitude, longitude)}")
                .setPositiveButton("Eyða") { _, _ ->
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        val deleted = activity.deleteHuntRecordRequest(title)
                        withContext(Dispatchers.Main) {
                            if (!deleted) { Toast.makeText(activity, "Ekki tókst að eyða", Toast.LENGTH_SHORT).show(); return@withContext }
                            // Records are keyed by date and latitude at four places, as in the sync.
                            val key = "${title}_${String.format(Locale.US, "%.4f", latitude)}"
                            val old = activity.getSavedRecords(); val kept = JSONArray()
                            for (i in 0 until old.length()) old.getJSONObject(i).let {
                                if ("${it.optString("date")}_${String.format(Locale.US, "%.4f", it.optDouble("lat", 0.0))}" != key) kept.put(it)
                            }
                            activity.writeRecords(kept)
                            // Markers matched by DeleteHuntRecordFilter are removed, then the
                            // remaining records are drawn again and the stats recounted.
                            activity.mapView.overlays.removeAll(DeleteHuntRecordFilter(activity))
                            activity.loadSavedHuntRecords()
                            activity.updateHomeStats()
                        }
                    }
                }.setNegativeButton("Loka", null).show()
            return true
        }

        fun onLocationDialogClick(activity: MainActivity, latitude: Double, longitude: Double, elevation: Double, dateStr: String, weather: String, notes: String, count: Int, dialog: DialogInterface?, which: Int) {
            // Reads the field that promptSpecificHarvestCount tagged with android.R.id.edit. Text
            // that is not a number counts as 0.
            val typed = (dialog as AlertDialog).findViewById<EditText>(android.R.id.edit)!!.text.toString().trim().toIntOrNull() ?: 0
            // Zero or negative counts show a toast and save nothing.
            if (typed <= 0) { Toast.makeText(activity, "Sláðu inn fjölda rjúpna", Toast.LENGTH_SHORT).show(); return }
            // The typed number is saved, not the prefilled count parameter, and no photo is
            // attached.
            activity.lifecycleScope.launch { activity.saveHarvestAndNotify(latitude, longitude, elevation, dateStr, weather, notes, typed, null) }
        }

        fun onLabeledLocationDialogClick(activity: MainActivity, label: String, latitude: Double, longitude: Double, elevation: Double, dateStr: String, weather: String, notes: String, count: Int, dialog: DialogInterface?, which: Int) {
            // The record is saved locally first, then copied to the server. A server failure does
            // not undo the local record.
            activity.saveHuntRecord(latitude, longitude, elevation, dateStr, label, weather, notes, count)
            activity.syncHuntRecordToServer(latitude, longitude, elevation, dateStr, label, weather, count, notes)
        }

        fun onDetailedLocationDialogClick(activity: MainActivity, photoFileName: String, amount: Int, latitude: Double, longitude: Double, elevation: Double, dateStr: String, weather: String, notes: String, count: Int, dialog: DialogInterface?, which: Int) {
            // The count in amount is saved together with the photo file name.
            activity.lifecycleScope.launch { activity.saveHarvestAndNotify(latitude, longitude, elevation, dateStr, weather, notes, amount, photoFileName) }
        }
    }
}
