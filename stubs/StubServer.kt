/*
 * Stand-in for the servers the app calls: one in-process HTTP server on 127.0.0.1, routed by path:
 * the club server, Open-Meteo over a made-up terrain and climate, the habitat and protected-area
 * WMS look-ups, and Gemini. client() sends every request here; paths in `failing` answer 503.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan
import kotlin.random.Random
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class StubServer : AutoCloseable {
    val codes = ConcurrentHashMap<String, String>()
    val records = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val group = ConcurrentHashMap<String, JSONObject>()
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val (status, body) = try {
                // Any exception while routing, such as a missing query parameter, gives 400 with
                // the exception text under "error". The real services answer such requests in
                // their own formats.
                if (failing.any { it in path }) 503 to "{}" else route(ex.requestMethod, path, query, ex.requestBody.readBytes().decodeToString())
            } catch (e: Exception) { 400 to JSONObject().put("error", e.toString()).toString() }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun client(): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    override fun close() = server.stop(0)

    private fun route(method: String, path: String, q: Map<String, String>, body: String): Pair<Int, String> {
        val json = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        val email = json.optString("email").trim().lowercase()
        return when {
            path == "/api/auth/send-code" -> {
                val code = String.format("%06d", Random.nextInt(1_000_000))
                codes[email] = code
                println("Innskráningarkóði fyrir $email: $code")
                200 to "{}"
            }
            path == "/api/auth/verify-code" ->
                if (codes[email] == json.optString("code")) { codes.remove(email); 200 to JSONObject().put("token", UUID.randomUUID().toString()).toString() }
                else 401 to "{\"error\":\"rangur kóði\"}"
            path == "/api/records" && method == "GET" -> 200 to JSONArray(records[q["email"]!!.trim().lowercase()] ?: listOf<JSONObject>()).toString()
            path == "/api/records" -> { records.getOrPut(email) { mutableListOf() }.add(json.put("email", email)); 200 to "{}" }
            path == "/api/records/delete" -> { records[email]?.removeAll { it.optString("date_str") == json.optString("date") }; 200 to "{}" }
            path == "/api/group/location" -> { group[json.getString("hunter_name")] = json; 200 to "{}" }
            path == "/api/group/locations" -> 200 to JSONArray(group.values).toString()
            path == "/v1/elevation" -> 200 to JSONObject().put("elevation", JSONArray(
                q["latitude"]!!.split(",").zip(q["longitude"]!!.split(",")) { a, b -> Math.round(elevation(a.toDouble(), b.toDouble())).toDouble() })).toString()
            path == "/v1/forecast" || path == "/v1/archive" -> 200 to weather(q)
            path.endsWith("/wms") && q["request"] == "GetFeatureInfo" -> 200 to featureInfo(q)
            // Any model name and any key or none are accepted here, whereas the Gemini API rejects
            // a request without a valid key.
            path.endsWith(":generateContent") -> 200 to gemini(json)
            else -> 404 to "{}"
        }
    }

    /** Made-up terrain: hills and valleys from 0 to about 770 m. */
    fun elevation(lat: Double, lon: Double) = max(0.0, 350 + 300 * sin(lat * 47) * cos(lon * 23) + 120 * sin(lon * 61 + lat * 13))

    /** Made-up climate: colder north and in winter, a daily swing, and a three-day weather wave. */
    private fun temperature(lat: Double, days: Double) =
        3 - (lat - 63) * 1.5 - 6 * cos(2 * PI * (days - 20) / 365.25) + 3 * sin(2 * PI * (days % 1 - 0.375)) + 4 * sin(2 * PI * days / 3.1)

    /**
     * Open-Meteo also sends hourly and daily "time" arrays; this stub omits them. It ignores any
     * timezone parameter and always gives GMT times. An unknown hourly variable gets 0 here, where
     * Open-Meteo answers with an error.
     */
    private fun weather(q: Map<String, String>): String {
        val lat = q["latitude"]!!.toDouble(); val lon = q["longitude"]!!.toDouble()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        val hourFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        val start = day.parse(q["start_date"]!!)!!.time; val end = day.parse(q["end_date"]!!)!!.time + DAY_MS
        val vars = q["hourly"]!!.split(",")
        val hourly = JSONObject()
        vars.forEach { hourly.put(it, JSONArray()) }
        for (t in start until end step HOUR_MS) {
            val days = t / DAY_MS.toDouble(); val hours = t / HOUR_MS.toDouble()
            val temp = temperature(lat, days)
            for (v in vars) hourly.getJSONArray(v).put(when (v) {
                "temperature_2m" -> Math.round(temp * 10) / 10.0
                "wind_speed_10m" -> Math.round((7 + 5 * sin(hours / 9 + lon)) * 10) / 10.0
                "wind_direction_10m" -> Math.floorMod((hours * 11 + lat * 50).toLong(), 360L)
                "snow_depth" -> Math.round(max(0.0, 0.25 - temp * 0.04) * 100) / 100.0
                "freezing_level_height" -> Math.round(max(0.0, temp / 0.0065)).toDouble()
                else -> 0
            })
        }
        // Sunrise and sunset from the sun's declination and the hour angle at the latitude (GMT).
        val sunrise = JSONArray(); val sunset = JSONArray()
        for (t in start until end step DAY_MS) {
            val decl = Math.toRadians(-23.44 * cos(2 * PI * ((t / DAY_MS) % 365.2422 + 10) / 365.2422))
            val halfDay = Math.toDegrees(acos((-tan(Math.toRadians(lat)) * tan(decl)).coerceIn(-1.0, 1.0))) / 15
            val noon = 12 - lon / 15
            sunrise.put(hourFmt.format(t + ((noon - halfDay) * HOUR_MS).toLong()))
            sunset.put(hourFmt.format(t + ((noon + halfDay) * HOUR_MS).toLong()))
        }
        return JSONObject().put("hourly", hourly).put("daily", JSONObject().put("sunrise", sunrise).put("sunset", sunset)).toString()
    }

    /** Habitat types of 0.01° x 0.02° cells, or protected areas (boxes), that overlap the asked box. */
    private fun featureInfo(q: Map<String, String>): String {
        // A WMS GetFeatureInfo reports the features at the queried pixel of the map image. This
        // stub ignores the pixel and returns every feature that overlaps the whole bbox.
        val (x1, y1, x2, y2) = q["bbox"]!!.split(",").map { it.toDouble() }
        val features = JSONArray()
        fun feature(name: String) = features.put(JSONObject().put("type", "Feature").put("properties", JSONObject().put("name", name)))
        if (q["layers"] == "vistgerdir") {
            for (i in floor(y1 / 0.01).toInt()..floor(y2 / 0.01).toInt()) for (j in floor(x1 / 0.02).toInt()..floor(x2 / 0.02).toInt())
                feature(HABITATS[Math.floorMod(i * 7 + j * 3, HABITATS.size)])
        } else for ((name, box) in PROTECTED) if (box[0] < x2 && box[2] > x1 && box[1] < y2 && box[3] > y1) feature(name)
        return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }

    private fun gemini(req: JSONObject): String {
        val parts = req.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        val image = (0 until parts.length()).map { parts.getJSONObject(it) }.firstOrNull { it.has("inline_data") }
        val answer = if (image != null) {
            val img = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(image.getJSONObject("inline_data").getString("data"))))
            val n = brightBlobs(img.width, img.height) { x, y -> img.getRGB(x, y).let { (it shr 16 and 255) + (it shr 8 and 255) + (it and 255) } > 600 }.size
            JSONObject().put("count", n).put("notes", "$n ljósir fuglar")
        } else {
            val facts = parts.getJSONObject(0).getString("text").lines().drop(1).filter { ':' in it }
            JSONObject().put("behavior_notes", "Mat á ${facts.size} forsendum.").put("scientific_reasoning", facts.joinToString("; "))
        }
        return JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
            JSONObject().put("parts", JSONArray().put(JSONObject().put("text", answer.toString())))))).toString()
    }

    companion object {
        const val HOUR_MS = 3_600_000L
        const val DAY_MS = 86_400_000L
        val HABITATS = listOf("Mosamóavist", "Lyngmóavist", "Hraunavist", "Melavist", "Kjarrlendi")
        val PROTECTED = mapOf("Þingvellir" to listOf(-21.25, 64.2, -20.95, 64.32))
    }
}

/** Groups of 4-connected bright pixels, at least minSize of them: each as minX, minY, maxX, maxY, size. */
fun brightBlobs(w: Int, h: Int, minSize: Int = 6, bright: (Int, Int) -> Boolean): List<IntArray> {
    val seen = BooleanArray(w * h)
    val blobs = mutableListOf<IntArray>()
    for (start in 0 until w * h) {
        if (seen[start] || !bright(start % w, start / w)) continue
        val b = intArrayOf(w, h, -1, -1, 0)
        val stack = ArrayDeque(listOf(start)).also { seen[start] = true }
        while (stack.isNotEmpty()) {
            val p = stack.removeLast(); val x = p % w; val y = p / w
            b[0] = min(b[0], x); b[1] = min(b[1], y); b[2] = max(b[2], x); b[3] = max(b[3], y); b[4]++
            for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                if (nx in 0 until w && ny in 0 until h && !seen[ny * w + nx] && bright(nx, ny)) { seen[ny * w + nx] = true; stack.add(ny * w + nx) }
            }
        }
        if (b[4] >= minSize) blobs += b
    }
    return blobs
}
