package com.sh.camera.fragments.gallery

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of spacing px around and between the cells of a grid with spanCount columns: each
 * column takes its share of the left and right gaps, so all columns stay equally wide.
 */
class RecycleItemDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        val column = itemPosition % spanCount
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        if (itemPosition < spanCount) {
            outRect.top = spacing
        }
        outRect.bottom = spacing
    }
}
