/*
 * Runs the app's home screen. onViewCreated wires a click handler to each tile. onActivityCreated
 * then posts a startup task that checks runtime and overlay permissions, binds FloatService,
 * creates shortcuts and starts the ad loads. Once the service connects, setServiceListener
 * registers callbacks that report recording time and photo, video and voice outcomes. Those
 * callbacks update the status text, the record label and the recording flags that the click
 * handlers read. Request codes 10 (runtime permissions) and 11 (overlay settings page) tie the
 * request sites to onRequestPermissionsResult and onActivityResult, and onResume may show a rate
 * or pro dialog after a tile has armed showGpDialog.
 */
package com.sh.camera.fragments

import app.util.text.helpers.TextBuilder
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.silence.hidden.camera.R
import com.sh.camera.activity.CameraActivity
import com.sh.camera.activity.FloatService
import com.sh.camera.activity.GalleryActivity
import com.sh.camera.activity.IconGuideActivity
import com.sh.camera.activity.MoreActivity
import com.sh.camera.core.CameraUtils
import com.sh.camera.newad.BannerAdCenter
import com.sh.camera.newad.BigBannerAdCenter
import com.sh.camera.newad.FullScreenAd
import com.sh.camera.newad.NativeAdCenter
import com.sh.camera.settings.SettingsActivity
import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.BackgroundThread
import com.sh.camera.utils.Commons
import com.sh.camera.utils.Contants
import com.sh.camera.utils.InfoSelectUtil
import com.sh.camera.utils.Logger
import com.sh.camera.utils.ShortcutUtils

// Runtime permissions requested by this screen, chosen in onCreate by SDK level
private var permissionsToRequest: Array<String> = emptyArray()

class MainFragment : Fragment() {

    // Assigned in onViewCreated. onActivityCreated, showInterstitialDelay and bindCamera post
    // through it, so they depend on onViewCreated having run first, or the lateinit access throws.
    lateinit var rootView: View
    // Set in conn.onServiceConnected and null until the first connection completes. Every use here
    // goes through a null check or a safe call.
    private var service: FloatService? = null
    // Set to true by the gallery, settings, schedule and shortcut tiles. showGPRateAndPro reads it
    // on the next onResume and resets it, so the dialogs are tied to coming back from those
    // screens.
    var showGpDialog: Boolean = false

    // Becomes true when the service reports video state 3. It becomes false on state 1 or 2 and on
    // every connect or disconnect. While it is true, the silent-camera tile shows a message
    // instead of opening CameraActivity.
    var videoRecording = false
    var voiceRecording = false
    var TAG: String = "MainFragment"
    var showInterstitial = true
    // True once a bindService call has returned true. onDestroy unbinds only when this is set, so
    // a bind that failed never leads to unbindService.
    private var bound = false

        val navOptions = NavOptions.Builder()
        .setPopUpTo(R.id.MainFragment, false)
        .build()

    // Both callbacks clear the recording flags, because no recording state is carried over a new
    // or lost connection.
    var conn: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Logger.d(TAG, "onServiceConnected:$binder")
            // The binder is cast to FloatService.MsgBinder. That holds because the only service
            // bound here is FloatService; any other binder type would throw ClassCastException.
            service = (binder as FloatService.MsgBinder).service
            videoRecording = false
            voiceRecording = false
            // Callbacks are registered here and not in onViewCreated, because they are set on the
            // service instance, which exists only after the connection.
            setServiceListener()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.d(TAG, "onServiceDisconnected")
            videoRecording = false
            voiceRecording = false
        }
    }

    // Each ad slot has a native loader and a banner fallback. nativeAdCenter/bigBannerCenter share
    // native_ad_frame and minNative/bannerAdCenter share banner_container_main, and a banner is
    // loaded when its native load reports failure.
    var fullScreenCenter = FullScreenAd()
    var nativeAdCenter = NativeAdCenter()
    var bigBannerCenter = BigBannerAdCenter()
    var minNative = NativeAdCenter()
    var bannerAdCenter = BannerAdCenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list is a top-level var, shared by every instance and reassigned on each onCreate.
        // Below Android 10 (Q) it also asks for WRITE_EXTERNAL_STORAGE; from Q on, that entry is
        // left out. CAMERA stays first in both arrays, which onRequestPermissionsResult depends
        // on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionsToRequest =
                    arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    )

        } else {
            permissionsToRequest =
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                )
         }
        showInterstitial = true
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    @SuppressLint("NewApi")
    private fun bindService() {
        // BIND_AUTO_CREATE starts the service if it is not already running. A repeat call reuses
        // the same conn. The activity!! call throws if the fragment is detached.
        val intent = Intent(activity!!, FloatService::class.java)
        if (activity!!.bindService(intent, conn, Context.BIND_AUTO_CREATE)) bound = true
    }

    override fun onDestroy() {
        // The unbind sits in onDestroy rather than onDestroyView, so the connection lasts as long
        // as the fragment instance. It uses the same activity context that made the bind.
        if (bound) activity?.unbindService(conn)
        super.onDestroy()
    }

    private fun bindCamera() {
        rootView.post(Runnable {
        })
    }


    private fun googleRate(activity: Activity) {
        // Runs the two-step in-app review flow. The first request obtains a ReviewInfo, and only
        // on success is the review flow launched with it. A failed step shows its exception
        // message in a toast when one exists, and nothing otherwise.
        val reviewManager: ReviewManager = ReviewManagerFactory.create(activity)
        val requestReviewFlow = reviewManager.requestReviewFlow()
        requestReviewFlow.addOnCompleteListener(object : OnCompleteListener<ReviewInfo> {
            override fun onComplete(task: Task<ReviewInfo>) {
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener(object : OnCompleteListener<Void?> {
                        override fun onComplete(task: Task<Void?>) {
                            if (task.isSuccessful) {
                                Toast.makeText(activity, "Success", Toast.LENGTH_LONG).show()
                            } else {
                                if (task.exception != null) {
                                    Toast.makeText(
                                            activity,
                                            task.exception!!.message,
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    })
                } else {
                    if (task.exception != null) {
                        Toast.makeText(activity, task.exception!!.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }



    private fun isRateShow(count: Int): Boolean {
        // Counts the entries of the output directory without creating it. It returns false when
        // the activity is gone, the directory is missing or listFiles returns null. With count 20,
        // 19 files gives false and 20 gives true. This is file I/O, so both callers run it on
        // BackgroundThread.
        val outputDir = CameraUtils.getOutputDirDontCreate(activity ?: return false)
        return outputDir != null && outputDir.listFiles() != null && outputDir.listFiles().size >= count
    }






    private fun loadNativeAd() {
        // Does nothing when the activity is missing, finishing or destroyed, because the ad loader
        // needs a live activity.
        if (activity == null || activity!!.isFinishing || activity!!.isDestroyed) {
            return
        }
        nativeAdCenter.setContainer(requireView().findViewById(R.id.native_ad_frame))
        // The result callback is set before load() so that a failed load (false) falls back to
        // loadBigBanner in the same native_ad_frame.
        nativeAdCenter.setLoadResult {
            if (!it){
                loadBigBanner()
            }
        }
        nativeAdCenter.load(activity!!,requireView().findViewById(R.id.native_ad_frame),"YOUR_NATIVE_AD_UNIT_ID",0L)
    }


    private fun ready() {
        // The runtime-permission request does not block. Its result arrives later in
        // onRequestPermissionsResult under code 10, while the overlay check below runs at once.
        if (!CameraUtils.hasPermissions(activity!!)) {
            requestPermissions(permissionsToRequest, 10)
        }
        Logger.d(TAG,"ready")
// check floating permission
        var hasFloatPermission = true
        // From Android M the overlay permission has to be granted by the user. Without it this
        // opens the system settings page with code 11 and leaves the bind to onActivityResult.
        // Below M, hasFloatPermission stays true and the service is bound at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            try {
                // The package: URI opens the overlay settings page for this app only.
                val uri: Uri = Uri.parse("package:" + activity!!.packageName)
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)
                startActivityForResult(intent, 11)
                Toast.makeText(activity!!, getString(R.string.floating_permission), Toast.LENGTH_LONG)
                    .show()
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity!!, getString(R.string.floating_permission), Toast.LENGTH_LONG)
                    .show()
            }
            hasFloatPermission = false
        }
        if(hasFloatPermission){
            bindService()
        }
    }

    private fun setUi() {
        // Called once from onViewCreated. Every lookup uses requireView(), so this must not run
        // before the view exists.
        requireView().findViewById<LinearLayout>(R.id.slience_open_btn)
             .setOnClickListener {
                // check permission
                if (!CameraUtils.hasPermissions(activity!!)) {
                    requestPermissions(
                        permissionsToRequest,
                        10
                    )
                } else {
                    // A running video recording blocks the silent camera, so the two cannot run
                    // together from this screen.
                    if (videoRecording) {
                        TextBuilder.showMessage(
                            this,
                            R.string.video_recording_desc,
                            activity!!,
                            1
                        )
                        return@setOnClickListener
                    }
                    CameraActivity.start(activity!!)

                }
            }
        requireView().findViewById<LinearLayout>(R.id.voice_record_open)
             .setOnClickListener {
                // Before the first connection the service is still null. The tap starts a bind,
                // and the user must tap again after onServiceConnected has set service. The next
                // two tiles follow the same pattern and differ only in the first argument passed
                // to showFloatingWindow.
                if (service == null) {
                    bindService()
                    Toast.makeText(context, "service is null, tap again.", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    service?.showFloatingWindow(5, 5)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.back_pic_btn)
             .setOnClickListener {
                if (service == null) {
                    bindService()
                    Toast.makeText(context, "service is null, tap again.", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    service?.showFloatingWindow(1, 5)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.back_vido_btn)
             .setOnClickListener {
                if (service == null) {
                    bindService()
                    Toast.makeText(context, "service is null, tap again.", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    service?.showFloatingWindow(2, 5)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.gallery_open)
             .setOnClickListener {
                // Opening the gallery also sets showGpDialog for the next onResume and schedules
                // the delayed interstitial.
                GalleryActivity.start(activity!!)
                showGpDialog = true
                showInterstitialDelay()


            }
        requireView().findViewById<LinearLayout>(R.id.more_open_btn)
             .setOnClickListener {
                MoreActivity.start(activity!!)
                showInterstitialDelay()
            }
        requireView().findViewById<ImageView>(R.id.main_settings)
             .setOnClickListener {
                // Settings needs the runtime permissions. Without them the handler requests them
                // and returns, so settings does not open and showGpDialog stays unset.
                if (!CameraUtils.hasPermissions(activity!!)) {
                    requestPermissions(
                        permissionsToRequest,
                        10
                    )
                    return@setOnClickListener
                }
                // The settings tile opens SettingsActivity at position 0, while the schedule and
                // shortcut tiles below, and the auto-stop hint, open it at position 1.
                startSettingsWithAd(0)

                showGpDialog = true
            }

        requireView().findViewById<RelativeLayout>(R.id.icon_camera_layout)
             .setOnClickListener {
                IconGuideActivity.start(activity!!)
                showInterstitialDelay()

            }

        requireView().findViewById<RelativeLayout>(R.id.schedule_recording_layout)
             .setOnClickListener {
                startSettingsWithAd(1)

                showGpDialog = true
            }
        requireView().findViewById<RelativeLayout>(R.id.shortcut_layout)
                .setOnClickListener {
                    startSettingsWithAd(1)
                    showGpDialog = true
                }
        requireView().findViewById<TextView>(R.id.pro_widget_title).text = getString(R.string.pro_svr)

        // The pro tile is made visible only for non-pro users. Its click handler below is attached
        // either way.
        if(!Commons.isPro()){
            requireView().findViewById<RelativeLayout>(R.id.pro_camera_layout).apply {
                visibility = View.VISIBLE
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.pro_camera_layout).setOnClickListener {
            Commons.openProVersion(activity!!)
        }
        // File counting runs off the UI thread. The view is touched only inside runOnUiThread, and
        // not at all if it is gone by then. The rate widget shows once 20 or more files exist.
        BackgroundThread.execute {
            if (isRateShow(20)){
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<RelativeLayout>(R.id.widget_rateus_layout).apply {
                        visibility = View.VISIBLE
                    }
                    requireView().findViewById<RelativeLayout>(R.id.widget_rateus_layout).apply {
                        setOnClickListener {
                            jumpToGp()
                            UIConfigManager.setRated(true)
                        }
                    }
                }

            }
        }

    }

     // The flag is cleared before the background work starts, so repeated resumes do not queue
     // duplicate checks. At most one dialog is scheduled per call, because each dialog branch
     // returns.
     private fun showGPRateAndPro(){
        if (!showGpDialog) {
            return
        }
        showGpDialog = false
         BackgroundThread.execute {
             // This runs on a background thread, so the activity is checked again here and all UI
             // is posted back through runOnUiThread.
             if (activity == null || activity!!.isFinishing) {
                 return@execute
             }
             val outputDir = CameraUtils.getOutputDirDontCreate(activity ?: return@execute)
             if (outputDir == null || outputDir.listFiles() == null){
                 return@execute
             }
             // The rate dialog comes first. It shows while the app has not been marked rated and
             // at least one file exists, and it takes priority over the pro offer.
             if (!UIConfigManager.isRated() && isRateShow(1)){
                 activity?.runOnUiThread {
                     showRateUsDialog()
                 }
                 return@execute
             }

             val proCount = UIConfigManager.getProDialogCount()
             // Together with the inner check, the pro dialog appears only while the counter is 0
             // and the user is not pro. A count of 1 passes the outer test and still shows
             // nothing.
             if (proCount < 2 && !Commons.isPro()){
                 if (proCount == 0){
                     activity?.runOnUiThread {
                         showProVersionDialog()
                     }

                     return@execute
                 }
             }

         }
    }



    private fun showProVersionDialog(){

        // setCancelable(false) means the dialog can only be closed with one of its two buttons.
        val builder =  AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.update_pro))
        builder.setMessage(getString(R.string.pro_version_dialog))
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.confirm)) { dialogInterface, i ->
            Commons.openProVersion(activity!!)
            dialogInterface?.dismiss()
        }

        builder.setNegativeButton(getString(R.string.not_now)) { dialogInterface, i ->
            dialogInterface?.dismiss()
        }
        builder.create().show()
        // The counter goes up when the dialog is shown, whatever the user picks. After the first
        // display it is 1, so showGPRateAndPro does not offer it again.
        UIConfigManager.setProDialogCount(UIConfigManager.getProDialogCount() + 1)

    }



    // Each shortcut is tried until one call completes without IllegalStateException. Its flag is
    // saved only after success, so a failed attempt is retried on the next startup. Any other
    // exception type is not caught here.
    fun createShortcut(){

            if (!UIConfigManager.isDesktopShortcutCreated()) {
                    try {
                        ShortcutUtils.createDesktopShortcut(activity!!)
                        UIConfigManager.setDesktopShortcutCreated(true)
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
            }

        // The widget shortcut is skipped when Contants.appVariant is 1.
        if(!UIConfigManager.isWidgetShortcutCreated() && 1 != Contants.appVariant) {
            try {
                ShortcutUtils.createWidgetShortcut(activity!!)
                UIConfigManager.setWidgetShortcutCreated(true)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }


    }

    @SuppressLint("NewApi")
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The startup work is posted to the view's queue, so it runs after the current lifecycle
        // callback returns. The permission and service setup in ready() is queued ahead of the
        // shortcuts and ad loads.
        rootView.post{
            ready()
            createShortcut()
            loadMinNative()
            loadNativeAd()
            loadFullScreenAd()
        }

    }


    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Only code 10 is handled, and only grantResults[0], the CAMERA entry, decides which toast
        // is shown. An empty result array, as from an interrupted request, shows nothing.
        if (requestCode == 10) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Permission request granted", Toast.LENGTH_LONG).show()
                    bindCamera()
                } else {
                    Toast.makeText(context, "Permission request denied", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The resultCode is ignored. The overlay grant is read again through floatPermGranted, and
        // the service is bound only if the permission is now present.
        if (requestCode == 11) {
            if (!CameraUtils.floatPermGranted(activity!!)) {
                Toast.makeText(
                    activity,
                    resources.getString(R.string.floating_permission_fail),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                bindService()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs each time the fragment resumes. The flag check inside showGPRateAndPro keeps most
        // resumes from doing any work.
        showGPRateAndPro()
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // rootView has to be assigned before anything posts through it. That includes the
        // onActivityCreated task that follows this callback.
        rootView = view


        setUi()
    }

    internal fun jumpToGp() {
        // The market: scheme URI points at this app's package. When no installed app can handle
        // it, the ActivityNotFoundException is caught and only its stack trace is printed.
        val marketUri = "market://details?id=${context?.packageName}"

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri))
        activity?.let {
            try {
                it.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }


    fun setServiceListener() {
        // The service may invoke these callbacks off the main thread, so every view update is
        // posted with runOnUiThread and skipped if the view is gone.
        service?.apply {

            // The elapsed-time string replaces the counter text. The second callback argument is
            // ignored.
            setVideoTimeCallback { time, _ ->
                activity?.let {
                    it.runOnUiThread {
                        // From onDestroyView on there is no view, though the activity may still be attached.
                        if (view == null) return@runOnUiThread
                        if (view!!.findViewById<TextView>(R.id.videoing_time_tv) != null) {
                            view!!.findViewById<TextView>(R.id.videoing_time_tv).text = time
                        }
                    }
                }
            }

        }
        // type selects photo (1), video (2) or voice (4). For each, state 1 shows the success
        // text, state 2 the failure text and, for video and voice, state 3 the in-progress text.
        service?.setActionCallbackFun { type, state, count ->
            if (type == 1) {
                //photo
                activity?.let {
                    it.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        if (state == 1) {
                            requireView().findViewById<TextView>(R.id.main_tv_desc).text =
                                context?.getString(R.string.widget_photo_success)
                            Toast.makeText(
                                activity!!,  context?.getString(R.string.widget_photo_success), Toast.LENGTH_SHORT
                            ).show()
                        }
                        if (state == 2) {
                            requireView().findViewById<TextView>(R.id.main_tv_desc).text =
                                context?.getString(R.string.widget_photo_failed)
                            Toast.makeText(
                                activity!!,  context?.getString(R.string.widget_photo_failed), Toast.LENGTH_SHORT
                            ).show()
                        }
                        // With more than one capture per action, the counter shows the remaining
                        // count. For example, maxCount 5 and count 2 give "3/5".
                        val maxCount = UIConfigManager.getMaxRecordCount()
                        if (maxCount > 1 && view!!.findViewById<TextView>(R.id.videoing_time_tv) != null) {
                            requireView().findViewById<TextView>(R.id.videoing_time_tv).text =
                                "${maxCount - count}/${maxCount}"
                        }

                    }

                }
            } else if (type == 2) {
                //video
                activity?.let {
                    it.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        // Clears any tap handler left over from an earlier auto-stop hint, so the
                        // status text is clickable only when the hint below sets it again.
                        view!!.findViewById<TextView>(R.id.main_tv_desc).setOnClickListener(null)

                        if (state == 1) {
                            videoRecording = false
                            requireView().findViewById<TextView>(R.id.record_tv).text = context?.getString(R.string.main_action_video)
                            val durationIndex = UIConfigManager.getDurationIndex()
                            var text = context?.getString(R.string.widget_video_success)
                            val selectedDuration = InfoSelectUtil.getSelectedDuration()
                            Logger.d(TAG, "$durationIndex  $selectedDuration  $count")
                            // The hint applies when an auto-stop duration is chosen (index > 0)
                            // and the reported count is within 3 of it. With selectedDuration 60,
                            // count 58 gives 2 < 3 and shows the hint, while 56 gives 4 and does
                            // not. Tapping the hint opens settings at position 1.
                            if (durationIndex > 0 && Math.abs(selectedDuration - count) < 3) {
                                    text = TextBuilder.join(
                                    text,
                                    "\n",
                                        context?.getString(R.string.auto_stop_duration)
                                        .toString() +":"+ InfoSelectUtil.getDurationOptions()[durationIndex] + ", " +
                                                context?.getString(R.string.change_default_duration)
                                )
                                view!!.findViewById<TextView>(R.id.main_tv_desc).setOnClickListener {
                                    startSettingsWithAd(1)
                                }
                            }

                            requireView().findViewById<TextView>(R.id.main_tv_desc).text =
                                text

                            Toast.makeText(
                                activity!!,  context?.getString(R.string.widget_video_success), Toast.LENGTH_SHORT
                            ).show()

                        }
                        if (state == 2) {
                            videoRecording = false
                            requireView().findViewById<TextView>(R.id.record_tv).text = context?.getString(R.string.main_action_video)
                            requireView().findViewById<TextView>(R.id.main_tv_desc).text =
                                context?.getString(R.string.widget_video_failed)
                            Toast.makeText(
                                activity!!,  context?.getString(R.string.widget_video_failed), Toast.LENGTH_SHORT
                            ).show()
                        }
                        if (state == 3) {
                            videoRecording = true
                            requireView().findViewById<TextView>(R.id.record_tv).text = context?.getString(R.string.main_stop_recording)
                            requireView().findViewById<TextView>(R.id.main_tv_desc).text =
                                context?.getString(R.string.widget_video_recording)
                            Toast.makeText(
                                activity!!,  context?.getString(R.string.widget_video_recording), Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            } else if (type == 4) {
                //voice
                activity?.let {
                    it.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        view!!.findViewById<TextView>(R.id.main_tv_desc).setOnClickListener(null)
                        if (state == 1) {
                            voiceRecording = false
                            requireView().findViewById<TextView>(R.id.main_tv_desc).text =
                                context?.getString(R.string.widget_voice_success)
                            Toast.makeText(
                                activity!!,  context?.getString(R.string.widget_voice_success), Toast.LENGTH_SHORT
                            ).show()
                        }
                        if (state == 2) {
                            voiceRecording = false
                            requireView().findViewById<TextView>(R.id.main_tv_desc).text =
                                context?.getString(R.string.widget_voice_failed)
                            Toast.makeText(
                                activity!!,  context?.getString(R.string.widget_voice_failed), Toast.LENGTH_SHORT
                            ).show()
                        }
                        if (state == 3) {
                            voiceRecording = true
                            requireView().findViewById<TextView>(R.id.main_tv_desc).text =
                                context?.getString(R.string.widget_voice_recording)
                            Toast.makeText(
                                activity!!,  context?.getString(R.string.widget_voice_recording), Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                }
            }
        }
    }



    fun loadBigBanner(){
        // This is the fallback for a failed native load in native_ad_frame, and it uses the same
        // live-activity guard as the other loaders.
        if (activity == null || activity!!.isFinishing || activity!!.isDestroyed) {
            return
        }

        bigBannerCenter.load(activity!!,requireView().findViewById(R.id.native_ad_frame),
                "","YOUR_BIG_BANNER_AD_UNIT_ID")
    }

    fun loadFullScreenAd(){
        if (activity == null || activity!!.isFinishing || activity!!.isDestroyed) {
            return
        }
        // Only loads the full-screen ad. showInterstitial calls it again after each tile action.
        fullScreenCenter.load(activity!!,"YOUR_INTERSTITIAL_AD_UNIT_ID")
    }

    fun loadMinNative() {
        if (activity == null || activity!!.isFinishing || activity!!.isDestroyed) {
            return
        }
        minNative.setContainer(requireView().findViewById(R.id.banner_container_main))
        // If the small native load fails, loadSmallBanner fills the same banner_container_main.
        minNative.setLoadResult {
            if (!it){
                loadSmallBanner()
            }
        }
        minNative.load(activity!!,requireView().findViewById(R.id.banner_container_main),
                "YOUR_MIN_NATIVE_AD_UNIT_ID",0L)

    }

    fun loadSmallBanner(){
        if (activity == null || activity!!.isFinishing || activity!!.isDestroyed) {
            return
        }
        bannerAdCenter.init(activity!!,requireView().findViewById(R.id.banner_container_main),
                "",
                "YOUR_SMALL_BANNER_AD_UNIT_ID"
        )
    }

    fun showInterstitial() : Boolean{


        // Both branches call loadFullScreenAd and return true.
        return if (fullScreenCenter.isLoaded() && fullScreenCenter.isShowing()) {
            loadFullScreenAd()

            true
        } else {
            loadFullScreenAd()
            true
        }

    }


    fun showInterstitialDelay(){
        // The 30 ms delay on the view's queue lets the click handler that started an activity
        // return before this runs.
        rootView.postDelayed({
            showInterstitial()
        },30)

    }

    fun showRateUsDialog(){
        val builder = AlertDialog.Builder(
                activity!!)
        // The custom layout is inflated without a parent because it becomes the window's whole
        // content below.
        val rateForm = LayoutInflater.from(activity!!).inflate(R.layout.gp_rate_layout,null)
        val rateUs = rateForm.findViewById<TextView>(R.id.rate_us)
        val alertDialog = builder.create()
        alertDialog.show()
        // The content is replaced after show(), because AlertDialog installs its default layout in
        // onCreate, which runs during the first show(). Setting the content earlier would be
        // overwritten.
        alertDialog.window?.setContentView(rateForm)
        // Clearing FLAG_ALT_FOCUSABLE_IM lets views in the custom content take input-method focus,
        // which an AlertDialog window otherwise sets by default.
        alertDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        rateUs.setOnClickListener {
            googleRate(activity!!)
            // Marking the app rated stops showGPRateAndPro from offering this dialog again. The
            // shown flag below is recorded even when the user never taps.
            UIConfigManager.setRated(true)
            alertDialog.dismiss()
        }
        UIConfigManager.setRateDialogShown(true)
    }

    fun startSettingsWithAd(position: Int) {
        // Shared by the settings, schedule and shortcut tiles and by the auto-stop hint. It opens
        // settings at the given position, then schedules the delayed interstitial.
        SettingsActivity.start(activity!!,position)
        showInterstitialDelay()
    }
}
