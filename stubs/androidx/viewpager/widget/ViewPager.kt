// Stand-in for androidx.viewpager's ViewPager (not served here): shows the adapter's page for
// currentItem, moves a page on a sideways swipe and tells page-change listeners.
package androidx.viewpager.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.fragment.app.FragmentPagerAdapter
import kotlin.math.abs

class ViewPager(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface OnPageChangeListener {
        fun onPageSelected(position: Int)
    }

    private val listeners = mutableListOf<OnPageChangeListener>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var shownItem = -1

    var adapter: FragmentPagerAdapter? = null
        set(value) {
            field = value
            shownItem = -1
            requestLayout()
        }

    var currentItem = 0
        set(value) {
            val item = value.coerceIn(0, maxOf(0, (adapter?.getCount() ?: 1) - 1))
            if (item != field) {
                field = item
                listeners.forEach { it.onPageSelected(item) }
                requestLayout()
            }
        }

    fun addOnPageChangeListener(listener: OnPageChangeListener) {
        listeners.add(listener)
    }

    // Pages are asked for here, not when the adapter is set, as the adapter may not be ready then.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val adapter = adapter
        // Only the current page is made; ViewPager by default also keeps one page each side ready.
        if (adapter != null && shownItem != currentItem && adapter.getCount() > 0) {
            shownItem = currentItem
            adapter.showItem(this, currentItem)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) downX = ev.x
        return ev.action == MotionEvent.ACTION_MOVE && abs(ev.x - downX) > touchSlop
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> downX = ev.x
            MotionEvent.ACTION_UP -> if (abs(ev.x - downX) > touchSlop) {
                // One page per swipe past the touch slop, with no fling speed or scroll animation,
                // unlike ViewPager.
                currentItem += if (ev.x < downX) 1 else -1
            }
        }
        return true
    }
}
