package app.donate

import android.content.Intent
import app.resources.R
import com.bravolor.mainmodel.MainActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Does nothing if the fragment is no longer attached to a context.
 */
internal fun DonateDialog.showExitDialog() {
    val context = this.context ?: return
    MaterialAlertDialogBuilder(context).apply {
        setMessage(R.string.restart_app_message)
        setPositiveButton(android.R.string.ok) { _, _ ->
            val goHome = Intent(context, MainActivity::class.java)
            // Relaunches MainActivity in a fresh task (clear-task works only with new-task) so the
            // app restarts from its main screen.
            goHome.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(goHome)
        }
        create().show()
    }
}
