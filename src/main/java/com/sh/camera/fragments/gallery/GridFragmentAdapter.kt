package com.sh.camera.fragments.gallery

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.silence.hidden.camera.R

/**
 * Grid cells for the gallery: a photo shows its picture, a video or voice file a coloured placeholder
 * with its name. In select mode each cell shows its check mark and a tap flips it; otherwise a tap and
 * a long press go to the item's ClickCallback.
 */
class GridFragmentAdapter(private val activity: Activity?) : RecyclerView.Adapter<GridFragmentAdapter.ItemHolder>() {
    private val items: MutableList<BaseItem> = mutableListOf()

    // Replaces the shown items with the given list.
    fun putAll(list: List<BaseItem>) {
        items.clear()
        items.addAll(list)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
        ItemHolder(LayoutInflater.from(activity).inflate(R.layout.grid_item, parent, false))

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        val image = view.findViewById<ImageView>(R.id.grid_image)
        val name = view.findViewById<TextView>(R.id.grid_name)
        if (item is WallpaperItem) {
            view.setBackgroundResource(R.color.gallery_photo)
            Glide.with(view.context).load(item.getFile()).into(image)
            name.text = item.getFile().name
        } else {
            val video = item is VideoItem
            view.setBackgroundResource(if (video) R.color.gallery_video else R.color.gallery_voice)
            image.setImageDrawable(null)
            name.text = view.context.getString(
                if (video) R.string.gallery_video else R.string.gallery_voice, item.getFile().name
            )
        }
        showCheck(holder, item)
        view.setOnClickListener {
            if (item.selectMode) {
                item.toggleChecked()
                showCheck(holder, item)
            } else {
                item.click(false)
            }
        }
        view.setOnLongClickListener {
            item.click(true)
            true
        }
    }

    private fun showCheck(holder: ItemHolder, item: BaseItem) {
        val check = holder.itemView.findViewById<ImageView>(R.id.grid_check)
        check.visibility = if (item.selectMode) View.VISIBLE else View.GONE
        check.setImageResource(if (item.checked) R.drawable.gallery_checked else R.drawable.gallery_unchecked)
    }

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view)
}
