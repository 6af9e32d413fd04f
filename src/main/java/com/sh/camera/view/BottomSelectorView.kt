/*
 * Rebuilds one TextView row per item each time setItems is called, each labelled by the item's
 * toString. Each row's click passes that row's position and item to the listener.
 */
package com.sh.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.silence.hidden.camera.R

/** A vertical list of choices; tapping one tells the listener its position and item. */
class BottomSelectorView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnSelectListener<T> {
        fun onSelect(position: Int, item: T?)
    }

    init {
        orientation = VERTICAL
    }

    fun <T> setItems(items: List<T>, listener: OnSelectListener<T>) {
        // Clearing first makes a second call replace the rows instead of appending to them.
        removeAllViews()
        items.forEachIndexed { position, item ->
            val row = TextView(context)
            row.text = item.toString()
            row.textSize = 16f
            row.setTextColor(context.getColor(R.color.text_primary))
            // These padding values are raw pixels, not dp.
            row.setPadding(48, 36, 48, 36)
            row.setOnClickListener { listener.onSelect(position, item) }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }
}
