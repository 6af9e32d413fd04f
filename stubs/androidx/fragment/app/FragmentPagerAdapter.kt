// Stand-in for androidx.fragment's FragmentPagerAdapter (not served here): gives the ViewPager one
// fragment per page and shows it through the wrapped platform FragmentManager.
package androidx.fragment.app

import android.view.ViewGroup

abstract class FragmentPagerAdapter(private val fm: FragmentManager) {
    private val added = HashMap<Int, Fragment>()

    abstract fun getItem(position: Int): Fragment

    abstract fun getCount(): Int

    open fun getPageTitle(position: Int): CharSequence? = null

    /** Adds the page's fragment to [container] the first time, shows it and hides the others. */
    internal fun showItem(container: ViewGroup, position: Int) {
        val transaction = fm.beginTransaction()
        added.forEach { (page, fragment) -> if (page != position) transaction.hide(fragment) }
        val fragment = added[position]
        if (fragment == null) {
            transaction.add(container.id, getItem(position).also { added[position] = it })
        } else {
            transaction.show(fragment)
        }
        transaction.commitNowAllowingStateLoss()
    }
}
