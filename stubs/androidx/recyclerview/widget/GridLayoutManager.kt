// Stand-in for androidx.recyclerview.widget.GridLayoutManager: tells RecyclerView how many columns to
// draw; the stand-in draws vertical, top-down grids only.
package androidx.recyclerview.widget

import android.content.Context

open class GridLayoutManager(
    context: Context?,
    val spanCount: Int,
    orientation: Int,
    reverseLayout: Boolean
) : RecyclerView.LayoutManager() {
    companion object {
        const val VERTICAL = 1
    }
}
