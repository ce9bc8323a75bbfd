/*
 * What the tests share: the stub server, MainActivity started as Android starts it with its http
 * client sent to the stub, dialogs, a map tap, made-up photos and waiting for background work.
 */
package is_app.rjupuvaktin

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

abstract class AppTest {
    val stub = StubServer()

    @After fun stopStub() = stub.close()

    fun launch(loggedInAs: String? = null): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // Writing user_email before the activity is built makes it start logged in; commit()
        // writes the preferences synchronously, so they are in place before setup() runs.
        if (loggedInAs != null) app.getSharedPreferences("VeidiPrefs", 0).edit().putString("user_email", loggedInAs).putString("user_display_name", "Jón").commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The client is set on the bare instance before setup(), because setup() runs onCreate and
        // so any start-up requests, which must already go through the stub.
        controller.get().http = stub.client()
        // With a logged-in user, launch returns only once hunt_records.json exists, taken as the
        // sign that the start-up sync has written the records down.
        return controller.setup().get().also { a -> if (loggedInAs != null) waitFor("the start-up sync") { "hunt_records.json" in a.fileList() } }
    }

    fun serverRecord(email: String, date: String, lat: Double, count: Int) =
        JSONObject().put("email", email).put("date_str", date).put("lat", lat).put("lon", -19.0).put("count", count)

    /**
     * Polls at most 1000 times, so about 10 s plus the time spent idling. Each round runs the work
     * posted to the main looper, so callbacks from background threads land before done() is
     * checked.
     */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first list of a view and all its descendants, the view itself first.
     */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    fun AlertDialog.click(text: String) {
        // Matches the button by its exact text; first() throws when no button has it. Idling
        // afterwards lets the click's handlers run.
        views(window!!.decorView).filterIsInstance<Button>().first { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the middle of the map centred on the point, and waits for the tap's dialog. */
    fun tapMap(a: MainActivity, lat: Double, lon: Double): AlertDialog {
        a.mapView.controller.setCenter(GeoPoint(lat, lon))
        // Kept so the wait below compares by identity: any newer dialog counts as the tap's
        // answer.
        val before = ShadowDialog.getLatestDialog()
        // The tap goes to the view's centre, which after setCenter is the given point, and is sent
        // to the first MapEventsOverlay only.
        a.mapView.overlays.filterIsInstance<MapEventsOverlay>().first()
            .onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, a.mapView.width / 2f, a.mapView.height / 2f, 0), a.mapView)
        waitFor("the tap options") { ShadowDialog.getLatestDialog() !== before }
        return dialog()
    }

    /** A made-up 1000x750 JPEG: dark ground with a white bird at each share of width and height. */
    fun photo(a: MainActivity, vararg birds: Pair<Float, Float>): File {
        val bmp = Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp).apply { drawColor(Color.rgb(60, 50, 40)) }
        // Shares scale to pixels: 0.2f to 0.3f puts a circle of radius 30 px at (200, 225).
        birds.forEach { (x, y) -> canvas.drawCircle(x * 1000, y * 750, 30f, Paint().apply { color = Color.WHITE }) }
        // A name from nanoTime keeps several photos in one test from overwriting each other.
        return File(a.cacheDir, "${System.nanoTime()}.jpg").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }
}
