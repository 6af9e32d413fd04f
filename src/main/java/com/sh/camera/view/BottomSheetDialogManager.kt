package com.sh.camera.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.silence.hidden.camera.R

object BottomSheetDialogManager {

    /**
     * A dialog at the bottom of the screen listing [items] under [title]. A tap on an item is
     * passed to [listener] and closes the dialog.
     */
    fun <T> createSelectDialog(
        activity: Activity,
        title: String,
        listener: BottomSelectorView.OnSelectListener<T>,
        items: List<T>
    ): Dialog {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.bottom_select_dialog)
        dialog.findViewById<TextView>(R.id.select_dialog_title).text = title
        dialog.findViewById<BottomSelectorView>(R.id.select_dialog_list).setItems(items,
            object : BottomSelectorView.OnSelectListener<T> {
                override fun onSelect(position: Int, item: T?) {
                    listener.onSelect(position, item)
                    dialog.dismiss()
                }
            })
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }
}
