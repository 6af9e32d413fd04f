package app.util.text.helpers

import android.app.Activity
import android.widget.Toast
import androidx.fragment.app.Fragment

object TextBuilder {
    /** Shows the string resId as a toast of the given length. */
    fun showMessage(fragment: Fragment, resId: Int, activity: Activity, length: Int) {
        Toast.makeText(activity, fragment.getString(resId), length).show()
    }

    /** Joins the parts, a null part as empty. */
    fun join(vararg parts: String?): String = parts.joinToString("") { it ?: "" }
}
