// Stand-in for androidx.recyclerview.widget.RecyclerView: a scrolling grid that makes a view for every
// adapter item (no recycling), in the grid layout manager's span columns, and remakes them on
// notifyDataSetChanged.
package androidx.recyclerview.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space

open class RecyclerView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private val rows = LinearLayout(context)
    private val decorations = mutableListOf<ItemDecoration>()

    var adapter: Adapter<*>? = null
        set(value) {
            field?.recyclerView = null
            field = value
            value?.recyclerView = this
            layoutItems()
        }

    var layoutManager: LayoutManager? = null
        set(value) {
            field = value
            layoutItems()
        }

    init {
        rows.orientation = LinearLayout.VERTICAL
        addView(rows)
    }

    fun addItemDecoration(decor: ItemDecoration) {
        decorations.add(decor)
        layoutItems()
    }

    internal fun layoutItems() {
        rows.removeAllViews()
        val adapter = adapter ?: return
        // A missing layout manager still gives one column here; RecyclerView lays out nothing
        // without one.
        val span = (layoutManager as? GridLayoutManager)?.spanCount ?: 1
        var row = LinearLayout(context)
        for (position in 0 until adapter.getItemCount()) {
            if (position % span == 0) {
                row = LinearLayout(context)
                rows.addView(row)
            }
            val view = adapter.createView(row, position)
            val offsets = Rect()
            for (decor in decorations) decor.getItemOffsets(offsets, position, this)
            val params = LinearLayout.LayoutParams(0, view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            params.setMargins(offsets.left, offsets.top, offsets.right, offsets.bottom)
            row.addView(view, params)
        }
        // Empty cells keep the columns of a short last row as wide as the others.
        while (row.childCount in 1 until span) row.addView(Space(context), LinearLayout.LayoutParams(0, 0, 1f))
    }

    abstract class Adapter<VH : ViewHolder> {
        internal var recyclerView: RecyclerView? = null

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH

        abstract fun onBindViewHolder(holder: VH, position: Int)

        abstract fun getItemCount(): Int

        /**
         * Rebuilds every item view at once here; RecyclerView only marks its items for a new
         * layout.
         */
        fun notifyDataSetChanged() {
            recyclerView?.layoutItems()
        }

        internal fun createView(parent: ViewGroup, position: Int): View {
            // Always view type 0: this stub has no getItemViewType to ask, unlike
            // RecyclerView.Adapter.
            val holder = onCreateViewHolder(parent, 0)
            onBindViewHolder(holder, position)
            return holder.itemView
        }
    }

    abstract class ViewHolder(val itemView: View)

    abstract class LayoutManager

    abstract class ItemDecoration {
        open fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {}
    }
}
