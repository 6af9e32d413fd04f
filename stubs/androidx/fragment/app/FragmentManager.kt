// Stand-in for androidx.fragment's FragmentManager (not served here): wraps the platform manager,
// since the stand-in Fragment is a platform Fragment.
package androidx.fragment.app

import android.app.FragmentTransaction

class FragmentManager(val platform: android.app.FragmentManager) {
    fun beginTransaction(): FragmentTransaction = platform.beginTransaction()
}
