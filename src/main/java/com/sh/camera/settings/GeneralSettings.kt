/*
 * Shows and edits the general settings page: camera face, notification and vibration switches,
 * hiding of saved media, and the output folder path. onViewCreated fills the widgets from
 * UIConfigManager before any listener is attached, so setting the switches' checked state there
 * does not rewrite stored values or touch the .nomedia marker. Each listener then writes user
 * changes back to UIConfigManager. A camera-face change also starts FloatService with action_type
 * 3, and the hide switch creates or deletes a .nomedia file in the output directory. A background
 * count of saved files decides whether the rate row appears, and the pro row is shown when
 * Commons.isPro() is false.
 */
package com.sh.camera.settings

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.sh.camera.activity.FloatService
import com.sh.camera.core.CameraUtils
import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.BackgroundThread
import com.sh.camera.utils.Commons
import com.sh.camera.utils.InfoSelectUtil
import com.sh.camera.view.BottomSelectorView
import com.sh.camera.view.BottomSheetDialogManager
import com.silence.hidden.camera.R
import java.io.File

class GeneralSettings : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.general_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setDefaultValue()
        setListener()
        setPro()
        setRate()
    }

    /**
     * Returns true only when the directory is non-null, its listing is non-null and it holds more
     * than limit entries. With limit 10, eleven entries show the rate row and exactly ten do not.
     * A detached fragment (null activity) also gives false.
     */
    private fun isRateShow(limit: Int): Boolean {
        val files = CameraUtils.getOutputDirDontCreate(activity ?: return false)?.listFiles()
        if (files != null && files.size > limit) {
            //根据条件显示
            return true
        }
        return false
    }

    private fun setRate() {
        // The directory listing runs on BackgroundThread, off the main thread, and the view change
        // is posted back with runOnUiThread.
        BackgroundThread.post(Runnable {
            if (isRateShow(10)) {
                activity?.runOnUiThread {
                    // The fragment's view may be destroyed before the background check finishes,
                    // and requireView would then throw, so the update is skipped.
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<RelativeLayout>(R.id.rateus_layout)
                        .visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rateus_layout)
                        .setOnClickListener {
                            jumpToGp()
                            // The rated flag is stored as soon as the row is clicked, whether or
                            // not a store app actually opened.
                            UIConfigManager.setRated(true)
                        }
                }
            }
        })
    }

    internal fun jumpToGp() {
        val uri = Uri.parse("market://details?id=" + context?.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // When no app handles the market URI, startActivity throws ActivityNotFoundException,
        // which is only printed, so the click has no visible effect.
        try {
            activity?.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun setPro() {
        // The row is made visible only for non-pro users; otherwise it keeps the visibility set in
        // the layout, while the click listener is attached in both cases.
        if (!Commons.isPro()) {
            requireView().findViewById<RelativeLayout>(R.id.pro_layout).visibility =
                View.VISIBLE
        }
        requireView().findViewById<RelativeLayout>(R.id.pro_layout).setOnClickListener {
            Commons.openProVersion(requireActivity())
        }
    }

    private fun setListener() {
        requireView().findViewById<RelativeLayout>(R.id.file_path_layout).setOnClickListener {
            showPathInputDialog()
        }

        requireView().findViewById<RelativeLayout>(R.id.camera_face_layout).setOnClickListener {
            BottomSheetDialogManager.createSelectDialog(
                requireActivity(),
                getString(R.string.select_camera_face),
                object : BottomSelectorView.OnSelectListener<String> {
                    override fun onSelect(position: Int, it: String?) {
                        // Picker positions start at 0 while the stored camera face starts at 1, so
                        // position 0 stores 1. Re-picking the current face changes nothing and
                        // does not notify FloatService.
                        if (position + 1 != UIConfigManager.getCameraFace()) {
                            UIConfigManager.setCameraFace(position + 1)
                            requireView().findViewById<TextView>(R.id.camera_face).text = it
                            val intent = Intent()
                            // action_type 3 tells FloatService that the camera face changed; the
                            // service is only started when the choice differs from the stored one.
                            intent.putExtra("action_type", 3)
                            intent.setClass(requireActivity(), FloatService::class.java)
                            requireActivity().startService(intent)
                        }
                    }
                }, InfoSelectUtil.getCameraFaceList()
            ).show()
        }

        // Each switch stores its new state directly, and fires only on changes made after
        // setDefaultValue has set the starting state.
        requireView().findViewById<Switch>(R.id.notification_switch).setOnCheckedChangeListener { _, b ->
            if (b) {
                UIConfigManager.setNotificationOn(true)
            } else {
                UIConfigManager.setNotificationOn(false)
            }
        }

        requireView().findViewById<Switch>(R.id.vibrate_switch).setOnCheckedChangeListener { _, b ->
            if (b) {
                UIConfigManager.setVibrateOn(true)
            } else {
                UIConfigManager.setVibrateOn(false)
            }
        }

        // Besides storing the flag, the hide switch adds or removes the marker file at once, so
        // the effect does not wait for a restart.
        requireView().findViewById<Switch>(R.id.hide_switch).setOnCheckedChangeListener { _, b ->
            if (b) {
                UIConfigManager.setHideFiles(true)
                hiddenFiles(true)
            } else {
                UIConfigManager.setHideFiles(false)
                hiddenFiles(false)
            }
        }
    }

    /**
     * Under the Android .nomedia convention, media scanners skip a folder holding that file, so
     * creating it hides the folder's photos and videos from gallery apps and deleting it shows
     * them again. The file is created only if absent and deleted only if present, and exceptions
     * are printed and otherwise ignored.
     */
    fun hiddenFiles(isHidden: Boolean) {
        val path = CameraUtils.getOutputDirectory(requireActivity()).path
        val noMediaFile: File = File("$path/.nomedia")
        if (isHidden) {
            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } else {
            if (noMediaFile.exists()) {
                try {
                    noMediaFile.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The path label written at the end is also the value showPathInputDialog prefills and
     * compares against. A camera face of 1 shows camera_face_01, and any other value shows
     * camera_face_02.
     */
    private fun setDefaultValue() {
        if (UIConfigManager.getCameraFace() == 1) {
            requireView().findViewById<TextView>(R.id.camera_face).text =
                getString(R.string.camera_face_01)
        } else {
            requireView().findViewById<TextView>(R.id.camera_face).text =
                getString(R.string.camera_face_02)
        }

        if (UIConfigManager.isNotificationOn()) {
            requireView().findViewById<Switch>(R.id.notification_switch).isChecked = true
        } else {
            requireView().findViewById<Switch>(R.id.notification_switch).isChecked = false
        }

        if (UIConfigManager.isVibrateOn()) {
            requireView().findViewById<Switch>(R.id.vibrate_switch).isChecked = true
        } else {
            requireView().findViewById<Switch>(R.id.vibrate_switch).isChecked = false
        }

        if (UIConfigManager.isHideFiles()) {
            requireView().findViewById<Switch>(R.id.hide_switch).isChecked = true
        } else {
            requireView().findViewById<Switch>(R.id.hide_switch).isChecked = false
        }

        requireView().findViewById<TextView>(R.id.file_path_tv).text =
            CameraUtils.getOutputDirectory(requireActivity()).path
    }

    fun showPathInputDialog() {
        val alertDialog = AlertDialog.Builder(requireActivity())
        val view = LayoutInflater.from(requireActivity())
            .inflate(R.layout.path_input_layout, null)
        val pathCancel = view.findViewById<TextView>(R.id.path_cancel)
        val pathConfirm = view.findViewById<TextView>(R.id.path_confirm)
        val pathEditText = view.findViewById<EditText>(R.id.path_edittext)
        // The edit box starts with the path currently shown on the page, not a value read again
        // from storage.
        pathEditText.setText(requireView().findViewById<TextView>(R.id.file_path_tv).text)
        val dialog = alertDialog.create()
        // The custom view is set on the window after show(), replacing the default AlertDialog
        // content.
        dialog.show()
        dialog.window?.setContentView(view)
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in the replaced content bring up the
        // soft keyboard.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        pathCancel.setOnClickListener { dialog.dismiss() }
        pathConfirm.setOnClickListener {
            val dirPath = pathEditText.text
            // Empty or blank input is ignored and the dialog stays open.
            if (dirPath.isNullOrBlank()) {
                return@setOnClickListener
            } else {
                val path = dirPath.toString().trim()
                // When the trimmed input equals the label text, the dialog closes without a toast
                // or a save.
                if (requireView().findViewById<TextView>(R.id.file_path_tv).text == path) {
                    dialog.dismiss()
                    return@setOnClickListener
                }
                val newDir = File(path)
                // The path is accepted when it already exists or mkdirs creates it along with
                // missing parents. Otherwise a failure toast appears and the dialog stays open for
                // another try.
                if (!newDir.exists() && !newDir.mkdirs()) {
                    Toast.makeText(requireActivity(), getString(R.string.common_failed), Toast.LENGTH_LONG)
                        .show()
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.success), Toast.LENGTH_LONG)
                        .show()
                    requireView().findViewById<TextView>(R.id.file_path_tv).text = path
                    // The label and the stored path are updated together, and only after the
                    // directory check passed.
                    UIConfigManager.setDirPath(path)
                    dialog.dismiss()
                }
            }
        }
    }
}
