/*
 * Carries one location's label, amount, coordinates, elevation, three notes and count into a
 * dialog, then forwards them with the dialog and pressed-button index to
 * MainActivity.onDetailedLocationDialogClick.
 */
package is_app.rjupuvaktin

import android.content.DialogInterface

class DetailedLocationDialogClickListener(val activity: MainActivity, val label: String, val amount: Int, val latitude: Double, val longitude: Double, val elevation: Double, val firstNote: String, val secondNote: String, val thirdNote: String, val count: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.onDetailedLocationDialogClick(this.activity, this.label, this.amount, this.latitude, this.longitude, this.elevation, this.firstNote, this.secondNote, this.thirdNote, this.count, dialog, which)
    }
}
