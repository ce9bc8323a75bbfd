/*
 * Carries a counted photo's file name, amount, coordinates, elevation, date, weather, notes and
 * count into a dialog, then forwards them with the dialog and pressed-button index to
 * MainActivity.onDetailedLocationDialogClick.
 */
package is_app.rjupuvaktin

import android.content.DialogInterface

class DetailedLocationDialogClickListener(val activity: MainActivity, val photoFileName: String, val amount: Int, val latitude: Double, val longitude: Double, val elevation: Double, val dateStr: String, val weather: String, val notes: String, val count: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.onDetailedLocationDialogClick(this.activity, this.photoFileName, this.amount, this.latitude, this.longitude, this.elevation, this.dateStr, this.weather, this.notes, this.count, dialog, which)
    }
}
