/*
 * Reopens the given dialog whenever the listened dialog is cancelled, for example by a back press.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import android.app.Dialog
import android.content.DialogInterface

class ReshowOnCancelListener(private val dialog: Dialog) : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface) {
        dialog.show()
    }
}
