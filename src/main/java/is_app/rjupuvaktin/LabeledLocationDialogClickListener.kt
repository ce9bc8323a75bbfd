/*
 * Keeps a labeled location's coordinates, elevation, date, weather, notes and count until a
 * dialog button is pressed, then passes them, the dialog and the button index to
 * MainActivity.onLabeledLocationDialogClick.
 */
package is_app.rjupuvaktin

import android.content.DialogInterface

class LabeledLocationDialogClickListener(val activity: MainActivity, val label: String, val latitude: Double, val longitude: Double, val elevation: Double, val dateStr: String, val weather: String, val notes: String, val count: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.onLabeledLocationDialogClick(this.activity, this.label, this.latitude, this.longitude, this.elevation, this.dateStr, this.weather, this.notes, this.count, dialog, which)
    }
}
