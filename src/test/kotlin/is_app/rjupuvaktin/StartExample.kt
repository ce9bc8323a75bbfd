/*
 * The start example (see README): MainActivity started under Robolectric against the stub server.
 * It prints what the screen shows and saves it as a PNG in target/, logs in with the code that the
 * stub prints, and shows the records that come down for that e-mail.
 */
package is_app.rjupuvaktin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartExample : AppTest() {
    private fun show(a: MainActivity, name: String) {
        val screen = a.window.decorView
        val shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        println("--- $name")
        listOfNotNull(screen, shown).flatMap { views(it) }.filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.forEach { println(it.text) }
        val png = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        Canvas(png).apply { screen.draw(this); shown?.let { translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f); it.draw(this) } }
        File("target/$name.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun start() {
        val email = "veidimadur@example.is"
        stub.records[email] = mutableListOf(serverRecord(email, "1. nóvember 2026 10:00", 64.9, 3), serverRecord(email, "8. nóvember 2026 11:30", 64.95, 2))
        val a = launch()
        show(a, "1-login")
        val login = dialog()
        views(login.window!!.decorView).filterIsInstance<EditText>().zip(listOf("Veiðimaður", email)).forEach { (field, text) -> field.setText(text) }
        login.click("Senda kóða")
        waitFor("the code dialog") { dialog() !== login }
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(stub.codes[email])
        dialog().click("Staðfesta")
        waitFor("the records") { a.mapView.overlays.count { it is Marker && it.title.contains("nóvember") } == 2 }
        show(a, "2-home")
        a.mapView.overlays.filterIsInstance<Marker>().forEach { println("Merki á korti: ${it.title}") }
    }
}
