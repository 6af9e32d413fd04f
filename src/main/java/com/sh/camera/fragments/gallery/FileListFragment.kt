/*
 * Lists the recorded media in the camera output directory as a three-column grid and lets the user
 * view, play, share or delete it. onCreateView inflates and caches the layout once, initView wires
 * the toolbar and bottom buttons, and initData attaches the adapter and runs setData on a
 * background thread before posting the sorted list back to the UI thread. Items report taps and
 * check changes through callbacks registered in setData, and checked items collect in checkedItem.
 * showDeleteMode and showNormalMode switch the toolbar and every item's selection state, and the
 * share and delete paths use checkedItem and then return to normal mode.
 */
package com.sh.camera.fragments.gallery

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.sh.camera.activity.PlayerActivity
import com.sh.camera.core.CameraUtils
import com.sh.camera.fragments.imageExtensions
import com.sh.camera.fragments.videoExtensions
import com.sh.camera.fragments.audioExtensions
import com.sh.camera.utils.BackgroundThread
import com.sh.camera.utils.Logger
import com.silence.hidden.camera.R

import java.io.File
import java.util.ArrayList
import java.util.Comparator

class FileListFragment : Fragment() {
    private var mAdapter: GridFragmentAdapter? = null
    protected lateinit var mRecyclerView: RecyclerView
    private var myGridLayoutManager: MyGridLayoutManager? = null
    var rootView: View? = null
    var time1: Long = 0
    var deleteImg: ImageView? = null
    /**
     * Holds every item shown in the grid; setData replaces the reference with a sorted copy, so
     * code must read the field each time rather than keep an older reference.
     */
    private var dataList: MutableList<BaseItem> = mutableListOf()
    /**
     * Filled and emptied by onFileChecked while in delete mode; the share, delete, cancel and back
     * paths each clear it when they leave delete mode.
     */
    private val checkedItem: MutableList<BaseItem> = mutableListOf()
    /**
     * showProgress replaces this on each call, so hideProgress and onStop dismiss only the most
     * recent dialog.
     */
    var loadingDialog: ProgressDialog? = null
    val ListTag = "FileListFragment"

    private fun initData() {
        //在子线程中遍历文件夹
        Logger.d(ListTag, "initData " + System.currentTimeMillis())
        // The adapter starts with whatever dataList already holds, which is empty on first
        // creation, so the grid is attached before the scan finishes.
        mAdapter = GridFragmentAdapter(activity)
        myGridLayoutManager = MyGridLayoutManager(3, GridLayoutManager.VERTICAL)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = myGridLayoutManager
        mAdapter?.putAll(dataList)
        showProgress()
        // setData fills dataList off the UI thread; the adapter update and the dialog dismissal
        // are posted back so the adapter is only touched on the main thread.
        BackgroundThread.execute(Runnable {
            // If the activity is gone or finishing, no scan runs and the progress dialog stays up
            // until onStop dismisses it.
            if (activity == null || activity!!.isFinishing) {
                return@Runnable
            }
            setData()
            activity?.runOnUiThread {
                mAdapter?.putAll(dataList)
                mAdapter?.notifyDataSetChanged()
                hideProgress()
            }
            Logger.d(ListTag, "initData2: " + System.currentTimeMillis())

        })
    }

    private fun initView(view: View) {
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView.addItemDecoration(
            RecycleItemDecoration(
                10, 3
            )
        )
        view.findViewById<TextView>(com.svr.camera.backgroundvideorecorder.R.id.flist_title).text =
            getString(R.string.main_action_gallery)
        val backBtn = view.findViewById<ImageView>(com.svr.camera.backgroundvideorecorder.R.id.flist_title_back)
        backBtn.setOnClickListener { onFinish() }
        deleteImg = view.findViewById<ImageView>(com.svr.camera.backgroundvideorecorder.R.id.delete_button)
        deleteImg?.setOnClickListener { showDeleteMode() }


        val cancel = view.findViewById<ImageView>(com.svr.camera.backgroundvideorecorder.R.id.cancel_delete)
        // The selection is dropped before showNormalMode resets the item flags, so nothing stays
        // checked after leaving delete mode.
        cancel.setOnClickListener { checkedItem.clear(); showNormalMode() }
        view.findViewById<ImageButton>(R.id.bottom_share).setOnClickListener {
            // One checked file goes through shareOne, which looks up an exact MIME type, and
            // several go through shareFiles; with nothing checked the button does nothing.
            if (checkedItem.size == 1){
                shareOne()
            }else if (checkedItem.size > 1){
                shareFiles()
            }
        }
        view.findViewById<ImageButton>(R.id.bottom_delete).setOnClickListener {
            // deleteFile returns early when nothing is checked and otherwise asks for confirmation
            // before delete runs.
            deleteFile()
        }


    }


    /**
     * Back steps out one layer at a time: an open photo viewer closes first, then delete mode ends
     * (detected by the cancel icon being visible), and only then does the activity finish.
     */
    private fun onFinish() {
        if (requireView().findViewById<RelativeLayout>(R.id.photo_view).visibility == View.VISIBLE) {
            requireView().findViewById<RelativeLayout>(R.id.photo_view).visibility = View.GONE
        } else {
            if (requireView().findViewById<ImageView>(R.id.cancel_delete).visibility == View.VISIBLE) {
                checkedItem.clear()
                showNormalMode()
            } else {
                activity!!.finish()
            }
        }
    }

    /**
     * Runs on the UI thread: it removes the checked files from disk, leaves delete mode, then
     * drops the same items from dataList; removeAll must come before checkedItem.clear or no item
     * would leave the list.
     */
    fun delete(){
        showProgress()

        for (item in checkedItem){
            item.getFile().delete()
        }
        // showNormalMode resets selectMode and checked on every item, including the ones about to
        // be removed.
        showNormalMode()
        dataList.removeAll(checkedItem)
        checkedItem.clear()
        mAdapter?.putAll(dataList)
        mAdapter?.notifyDataSetChanged()
        hideProgress()
    }
    fun deleteFile(){
        if (checkedItem.size <= 0) {
            return
        }
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(getString(R.string.delete_msg))
        builder.setPositiveButton(getString(R.string.confirm)) { di, i -> delete() }
        builder.setNegativeButton(getString(R.string.cancel)){di, i ->  }
        builder.show()
    }

    fun hidePhotoView() {
        requireView().findViewById<RelativeLayout>(R.id.photo_view).visibility = View.GONE
    }

    fun hideProgress() {
        loadingDialog?.dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.d(ListTag, "onCreateView " + System.currentTimeMillis())
        // rootView outlives view recreation, so initView and initData run only on the first call
        // and later calls reuse the same views, adapter and list.
        if (rootView == null) {
            rootView =
                inflater.inflate(R.layout.list_fragment, container, false)
            initView(rootView!!)
            initData()
        } else {
            //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
            if (rootView?.parent != null) {
                (rootView?.parent as ViewGroup).removeView(rootView)
            }
        }
        Logger.d(ListTag, "onCreateView1 " + System.currentTimeMillis())
        return rootView
    }



    /**
     * checkedItem is a list rather than a set: add appends even if the item is already there, and
     * remove drops only the first match.
     */
    fun onFileChecked(isChecked: Boolean, item: BaseItem) {
        if (isChecked) {
            checkedItem.add(item)
        } else {
            checkedItem.remove(item)
        }
    }

    override fun onStop() {
        super.onStop()
        // Dismissing here keeps a loading dialog from outliving the visible fragment, including
        // when the background scan returned without posting hideProgress.
        loadingDialog?.dismiss()
    }

    fun onback() {
        onFinish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    /**
     * A null result from listFiles, as for a missing or unreadable directory, returns before
     * sorting and leaves dataList unchanged.
     */
    fun setData() {
        if (activity == null) {
            return
        }
        // Root directory of the recorded media
        val rootDirectory: File = File(CameraUtils.getOutputDirectory(activity!!).absolutePath)

        // Walk through all files in the root directory
        // The list is sorted afterwards so that the newest files come first
        val mediaList = rootDirectory.listFiles()
        if (mediaList == null)
            return
        for (file in mediaList) {
            if (file != null && file.exists()) {
                // The extension is upper-cased before lookup, so "jpg" and "JPG" hit the same
                // entry; a file that matches none of the three lists gets no item.
                if (imageExtensions().contains(file.extension.toUpperCase())) {
                    val wallpaper: WallpaperItem = WallpaperItem(file)
                    wallpaper.setClickCallback(object : BaseItem.ClickCallback {

                        override fun onClick(isLongClick: Boolean, item: BaseItem) {
                            // A tap opens an image in the full-screen viewer and a voice recording
                            // in the player (below). Video items react to a long press alone.
                            if (!isLongClick) {
                                showPhotoView(item.getFile())
                            }
                            if (isLongClick) {
                                showDeleteMode()
                            }
                        }
                    })
                    dataList.add(wallpaper)
                    // Routing each check change to onFileChecked keeps checkedItem in step with
                    // the grid's check boxes.
                    wallpaper.setFileCheckInterface(object : BaseItem.FileCheckInterface {

                        override fun onChecked(isChecked: Boolean, item: BaseItem) {
                            onFileChecked(isChecked, item)
                        }
                    })
                }
                if (videoExtensions().contains(file.extension.toUpperCase())) {
                    var video = VideoItem(file)
                    dataList.add(video)
                    video.setFileCheckInterface(object : BaseItem.FileCheckInterface {
                        override fun onChecked(isChecked: Boolean, item: BaseItem) {
                            onFileChecked(isChecked, item)
                        }
                    })
                    video.setClickCallback(object : BaseItem.ClickCallback {
                        override fun onClick(isLongClick: Boolean, item: BaseItem) {
                            if (isLongClick) {
                                showDeleteMode()
                            }
                        }
                    })
                }
                if (audioExtensions().contains(file.extension.toUpperCase())) {
                    var audio = AudioItem(file)
                    dataList.add(audio)
                    audio.setFileCheckInterface(object : BaseItem.FileCheckInterface {
                        override fun onChecked(isChecked: Boolean, item: BaseItem) {
                            onFileChecked(isChecked, item)
                        }
                    })
                    audio.setClickCallback(object : BaseItem.ClickCallback {
                        override fun onClick(isLongClick: Boolean, item: BaseItem) {
                            if (!isLongClick) {
                                PlayerActivity.startPlayer(activity!!, item.getFile().path)
                            }
                            if (isLongClick) {
                                showDeleteMode()
                            }
                        }
                    })

                }
            }
        }
        // sortedWith is stable, so files with equal timestamps keep their listFiles order;
        // toMutableList yields a new list that replaces the field.
        dataList = dataList.sortedWith(FileComparator()).toMutableList()
    }

    fun shareFiles() {
        val shareIntent = Intent()
        val files = ArrayList<Uri?>()
        for (item in checkedItem) {
            files.add(
                FileProvider.getUriForFile(
                    context!!,
                    "com.svr.camera.backgroundvideorecorder.provider",
                    item.getFile()
                )
            )
        }
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.type = if (checkedItem.all { it is WallpaperItem }) "image/*" else "*/*"
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
        context!!.startActivity(Intent.createChooser(shareIntent, "Share"))
        checkedItem.clear()
        showNormalMode()
    }

    /**
     * The MIME type comes from MimeTypeMap by the file's extension and is null when the map has no
     * entry for it; FLAG_GRANT_READ_URI_PERMISSION lets the chosen app open the content URI.
     */
    fun shareOne() {
        val file = checkedItem.first().getFile()
        val intent = Intent()
        val mime = MimeTypeMap.getSingleton()
        val ext: String = file.extension
        val type = mime.getMimeTypeFromExtension(ext)

        intent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                context!!,
                "com.svr.camera.backgroundvideorecorder.provider",
                file
            )
        )
        intent.type = type
        intent.action = Intent.ACTION_SEND
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(intent, getString(R.string.share_hint)))
        checkedItem.clear()
        showNormalMode()
    }

    /**
     * Only selectMode is set and the checked flags are left alone, so calling it again while
     * already in delete mode keeps the current selection; requireView throws if the fragment has
     * no view.
     */
    fun showDeleteMode() {
        requireView().findViewById<ImageView>(R.id.cancel_delete).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bottom_oper_button).visibility =
            View.VISIBLE
        requireView().findViewById<ImageView>(R.id.delete_button).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.flist_title_back).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.flist_title).visibility =
            View.GONE
        for (item in dataList) {
            item.selectMode = true
        }
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Clears both selectMode and checked on every item, then rebinds the whole grid with
     * notifyDataSetChanged.
     */
    fun showNormalMode() {
        Logger.d(ListTag, "showNormalMode" + System.currentTimeMillis())
        requireView().findViewById<ImageView>(R.id.cancel_delete).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.bottom_oper_button).visibility =
            View.GONE
        requireView().findViewById<ImageView>(R.id.delete_button).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.flist_title_back).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.flist_title).visibility =
            View.VISIBLE
        for (item in dataList) {
            item.selectMode = false
            item.checked = false
        }
        mAdapter?.notifyDataSetChanged()
        Logger.d(ListTag, "showNormalMode2" + System.currentTimeMillis())
    }

    fun showPhotoView(file: File) {
        // Clearing the ImageView first means the viewer never shows the previously opened photo
        // while Glide loads the new file; the viewer itself becomes visible after a 100 ms delay.
        requireView().findViewById<ImageView>(R.id.imageFull).setImageBitmap(null)
        requireView().findViewById<ImageView>(R.id.imageFull).setImageDrawable(null)
        Glide.with(requireView().findViewById<ImageView>(R.id.imageFull).context)
            .load(file)
            .into(requireView().findViewById<ImageView>(R.id.imageFull))
        requireView().findViewById<RelativeLayout>(R.id.photo_view).postDelayed(
            {
                requireView().findViewById<RelativeLayout>(R.id.photo_view).visibility =
                    View.VISIBLE
            }, 100
        )
        // The listener is set again on every open and only hides the viewer, leaving the loaded
        // image in place.
        requireView().findViewById<ImageButton>(R.id.photo_back_button).setOnClickListener {
            hidePhotoView()
        }
    }

    /**
     * Each call builds a new cancelable dialog, so the user can dismiss it with back, and
     * overwrites loadingDialog.
     */
    fun showProgress() {
        loadingDialog = ProgressDialog(activity!!)
        loadingDialog!!.setMessage("loading...")
        loadingDialog!!.setCancelable(true)
        loadingDialog!!.show()
    }

    fun showInterstitial(): Boolean {
        return false
    }

    // Sorts items by modification time, newest first
    class FileComparator : Comparator<BaseItem> {
        /**
         * Returns -1 when file1 is newer, so times 2000 and 1000 give -1 and file1 sorts first,
         * while equal times give 0; lastModified is read from disk on every comparison and is 0
         * for a file that no longer exists, which sorts it last.
         */
        override fun compare(file1: BaseItem, file2: BaseItem): Int {
            if (file1.getFile().lastModified() > file2.getFile().lastModified()) {
                return -1
            }
            if (file1.getFile().lastModified() == file2.getFile().lastModified()) {
                return 0
            }
            return 1
        }
    }

    companion object
}
