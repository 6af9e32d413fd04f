/*
 * Builds a one-row page from the subclass's title, options and stored index. A tap opens the
 * bottom select dialog with the same options. The pick is stored through setSelectedIndex, and the
 * shown value is replaced by the picked item's text.
 */
package com.sh.camera.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sh.camera.view.BottomSelectorView
import com.sh.camera.view.BottomSheetDialogManager
import com.silence.hidden.camera.R

/**
 * A settings page with one row: it shows the chosen option and changes it through the select
 * dialog. Subclasses give the title, the options and where the chosen index is stored.
 */
abstract class SelectSettingsFragment : Fragment() {
    /**
     * A string resource id, used both as the page title and as the dialog title.
     */
    abstract val titleRes: Int
    abstract fun getOptions(): List<String>
    abstract fun getSelectedIndex(): Int
    abstract fun setSelectedIndex(index: Int)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.select_settings_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.select_settings_title).setText(titleRes)
        // getSelectedIndex must fall within getOptions(), or the list lookup throws
        // IndexOutOfBoundsException.
        view.findViewById<TextView>(R.id.select_settings_value).text = getOptions()[getSelectedIndex()]
        view.findViewById<RelativeLayout>(R.id.select_settings_layout).setOnClickListener {
            BottomSheetDialogManager.createSelectDialog(
                requireActivity(),
                getString(titleRes),
                object : BottomSelectorView.OnSelectListener<String> {
                    // position indexes the same getOptions() list that the page shows, so it can
                    // be stored as it is.
                    override fun onSelect(position: Int, item: String?) {
                        setSelectedIndex(position)
                        // The row is found again through requireView, which throws if the
                        // fragment's view is gone when the pick arrives.
                        requireView().findViewById<TextView>(R.id.select_settings_value).text = item
                    }
                }, getOptions()
            ).show()
        }
    }
}
