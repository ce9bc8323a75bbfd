/*
 * Holds an unlabeled location's coordinates, elevation, date, weather, notes and count, and on a
 * dialog button press forwards them with the dialog and button index to
 * MainActivity.onLocationDialogClick.
 */
package is_app.rjupuvaktin

import android.content.DialogInterface

class LocationDialogClickListener(val activity: MainActivity, val latitude: Double, val longitude: Double, val elevation: Double, val dateStr: String, val weather: String, val notes: String, val count: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.onLocationDialogClick(this.activity, this.latitude, this.longitude, this.elevation, this.dateStr, this.weather, this.notes, this.count, dialog, which)
    }
}
