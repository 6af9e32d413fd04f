// Stand-in for androidx.appcompat's AppCompatActivity (not served here): a platform Activity
// with the support accessors that the app calls.
package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity
import androidx.fragment.app.FragmentManager

open class AppCompatActivity : Activity() {
    val supportActionBar: ActionBar?
        get() = actionBar

    val supportFragmentManager: FragmentManager
        get() = FragmentManager(fragmentManager)
}
