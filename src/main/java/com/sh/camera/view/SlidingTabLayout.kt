package com.sh.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.silence.hidden.camera.R

/**
 * A row of tabs titled by the pager adapter's page titles. Tapping a tab shows its page, and the
 * tab of the shown page is selected, also when the page changes by a swipe or setCurrentItem.
 */
class SlidingTabLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var distributeEvenly = false

    fun setDistributeEvenly(distributeEvenly: Boolean) {
        this.distributeEvenly = distributeEvenly
    }

    fun setViewPager(viewPager: ViewPager?) {
        removeAllViews()
        val adapter = viewPager?.adapter ?: return
        for (i in 0 until adapter.getCount()) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            tab.setPadding(24, 0, 24, 0)
            tab.setTextColor(context.getColorStateList(R.color.settings_tab_text))
            tab.setBackgroundResource(R.drawable.settings_tab_bg)
            tab.setOnClickListener { viewPager.currentItem = i }
            addView(
                tab,
                if (distributeEvenly) LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                else LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            )
        }
        markTab(viewPager.currentItem)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                markTab(position)
            }
        })
    }

    private fun markTab(position: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == position
        }
    }
}
