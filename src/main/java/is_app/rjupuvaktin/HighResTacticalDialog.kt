/*
 * Shows the tactical forecast for one date. It first reveals the hour slider, sets its range to
 * the daylight hours and draws the heatmap for a default hour. It then builds an AlertDialog whose
 * message joins the caller's precomputed weather, snow, wind, light-period and log values with the
 * notes from the model's JSON, and returns the dialog already shown.
 */
package is_app.rjupuvaktin

import android.view.View
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import org.json.JSONObject

suspend fun MainActivity.showHighResTacticalDialog(duskHour: Int, dawnHour: Int, state: MainActivity.TacticalModelState, hasRestriction: Boolean, effWindDir: Int, activeModelName: String, centerElev: Double, temp: Double, freezeLevelM: Double, snjoCm: Int, wind: Double, windDir: Int, effWindSpd: Double, svellText: String, srClock: String, ssClock: String, nattSummary: String, logContext: String, mornEnd: Int, feedMin: Double, feedMax: Double, aftStart: Int, roostMin: Double, roostMax: Double, gJson: JSONObject, dateStr: String): AlertDialog {
    timeSliderContainer.visibility = View.VISIBLE
    // Progress counts hours after dawn, and the floor of 1 keeps the bar usable when dusk equals
    // dawn; dawn 9 and dusk 17 give max 8.
    seekBarHour.max = (duskHour - dawnHour).coerceAtLeast(1)
    // One hour after dawn, clamped to dusk: with dawn 9 and dusk 17 this is 10, so progress is 1,
    // and the heatmap is drawn for that hour before the dialog opens.
    val defaultHour = (dawnHour + 1).coerceIn(dawnHour, duskHour)
    seekBarHour.progress = defaultHour - dawnHour
    renderDynamicHeatmapForHour(state, defaultHour)

    // The warning line about overlap with protected or no-hunting areas is only added when a
    // restriction was found.
    val banWarning = if (hasRestriction) "\n⚠️ ATHUGIÐ: Hluti svæðisins skarast við friðlýst svæði eða veiðibannsvæði (UST)!\n" else ""
    // The shelter faces away from the effective wind, so 30° becomes 210° and 350° wraps to 170°.
    val aspectName = getAspectCompassName((effWindDir + 180) % 360)

    // Numbers use Locale.US so decimals print with a dot; the positive button has no listener, so
    // pressing it only closes the dialog.
    return AlertDialog.Builder(this)
        .setTitle("🔥 Taktísk Spá v37.0 ($dateStr)")
        .setMessage("""
                        🤖 LÍKAN: $activeModelName
                        $banWarning
                        💨 VEÐUR, SNJÓDÝPT (${centerElev.toInt()}m) & ÁHRIFAVINDUR (48h v²):
                        • Hiti kl. 12: ${"%.1f".format(Locale.US, temp)}°C | Frostmark í ${freezeLevelM.toInt()}m hæð
                        • Snjódýpt á jörðu: $snjoCm cm | Vindur: ${wind.toInt()} m/s (${getCompassDirection16(windDir)})
                        • Virkur áhrifavindur: ${effWindSpd.toInt()} m/s úr ${getCompassDirection16(effWindDir)} ($effWindDir°)
                        • Aðalskjól / Hlé: $aspectName (${(effWindDir + 180) % 360}°)
                        • Svell/Gaddur: $svellText
                        ----------------------------------------
                        ☀️ BIRTULOTA ($srClock – $ssClock), VISTGERÐIR & DAGBÓK:
                        • $nattSummary
                        • $logContext
                        • Morgunbeit (${String.format(Locale.US, "%02d:00–%02d:00", dawnHour, mornEnd)}): ${feedMin.toInt()}–${feedMax.toInt()}m
                        • Miðdegiskúr (${String.format(Locale.US, "%02d:00–%02d:00", mornEnd, aftStart)}): ${roostMin.toInt()}–${roostMax.toInt()}m (Kvosir/Hraun/Melar)
                        • Síðdegisbeit (${String.format(Locale.US, "%02d:00–%02d:00", aftStart, duskHour)}): ${feedMin.toInt()}–${feedMax.toInt()}m
                        ----------------------------------------
                        🔬 RÖKSTUÐNINGUR:
                        ${gJson.optString("behavior_notes")}
                        ${gJson.optString("scientific_reasoning")}
                    """.trimIndent())
        .setPositiveButton("Skoða kort & Tímasleða", null)
        .show()
}
