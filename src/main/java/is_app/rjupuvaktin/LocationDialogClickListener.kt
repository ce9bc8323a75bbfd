/*
 * Holds an unlabeled location's coordinates, elevation, three notes and count, and on a dialog
 * button press forwards them with the dialog and button index to
 * MainActivity.onLocationDialogClick.
 */
package is_app.rjupuvaktin

import android.content.DialogInterface

class LocationDialogClickListener(val activity: MainActivity, val latitude: Double, val longitude: Double, val elevation: Double, val firstNote: String, val secondNote: String, val thirdNote: String, val count: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.onLocationDialogClick(this.activity, this.latitude, this.longitude, this.elevation, this.firstNote, this.secondNote, this.thirdNote, this.count, dialog, which)
    }
}
