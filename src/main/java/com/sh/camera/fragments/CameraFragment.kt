/*
 * Shows a camera preview with photo and video modes and passes capture work to a shared
 * CompoundCamera. onViewCreated caches the views and posts updateCameraUi, which inflates the
 * controls and routes most buttons through the debounced setClick; onResume posts a forced
 * initCamera, and onPause stops any recording and destroys the camera. The fields isPhoto,
 * recording and lensFacing are shared by every path: mode switches re-init the camera, and
 * starting a video sets recording and starts the chronometer and blink loop. When the video is
 * saved or fails, the code stops the timer and goes back to photo mode. Background work such as
 * thumbnail decoding runs in coroutines on Dispatchers.Default, which are cancelled together in
 * onDestroy.
 */
package com.sh.camera.fragments

import android.annotation.SuppressLint
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraX
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.sh.camera.activity.GalleryActivity
import com.sh.camera.core.AutoFitTextureView
import com.sh.camera.core.CameraUtils
import com.sh.camera.core.CompoundCamera
import com.sh.camera.core.OnCameraImageListener
import com.sh.camera.core.OnCameraVideoListener
import com.sh.camera.utils.ImageUtils
import com.sh.camera.utils.Logger
import com.silence.hidden.camera.R
import com.svr.camera.backgroundvideorecorder.R as SvrR
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileFilter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * Implements CoroutineScope so that launch inside the fragment uses coroutineContext, which ties
 * every coroutine to job.
 */
class CameraFragment : Fragment(), CoroutineScope {

    private lateinit var container: ConstraintLayout
    private lateinit var viewFinder: AutoFitTextureView

    /**
     * Toggled by the switch button and passed to every initCamera call.
     */
    private var lensFacing: CameraX.LensFacing = CameraX.LensFacing.BACK

    /**
     * isPhoto selects which capture mode initCamera prepares and which control bar photoOrVideo
     * shows.
     */
    private var isPhoto = true
    /**
     * True from the start of takeVideo until a video callback, onPause or onback clears it.
     */
    private var recording = false
    /**
     * Time of the last accepted click, used by the 500 ms debounce in setClick.
     */
    var lastClickTime: Long = 0
    private lateinit var outputDirectory: File

    /**
     * With force true the camera is built whatever its state; with false it is built only if
     * compoundCamera.needInit reports so for the current mode. onResume and the lens switch pass
     * true, mode changes pass false. activity!! throws if the fragment is detached.
     */
    private fun initCamera(force: Boolean) {
        Logger.log("CameraXBasic","initCamera $force ")
        if(isPhoto) {
            if(force || compoundCamera.needInit(true) ){
                compoundCamera.initCamera(viewFinder, lensFacing, this, activity!!, true)
                Logger.log("CameraXBasic","initCamera image")
            }
        } else {
            if(force || compoundCamera.needInit(false)){
                compoundCamera.initCamera(viewFinder, lensFacing, this, activity!!, false)
                Logger.log("CameraXBasic","initCamera video")
            }
        }
    }
    /**
     * Highlights the chosen mode label and shows exactly one of the two control bars.
     */
    private fun photoOrVideo( isPhoto:Boolean){
        if(isPhoto){
            requireView().findViewById<TextView>(R.id.video_switch).apply {
                setTextSelected(this, false)
            }
            requireView().findViewById<TextView>(R.id.photo_switch).apply {
                setTextSelected(this, true)
            }
            requireView().findViewById<LinearLayout>(R.id.camera_photo_control).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<RelativeLayout>(R.id.camera_video_control).apply {
                visibility = View.GONE
            }
        }else{
            requireView().findViewById<TextView>(R.id.video_switch).apply {
                setTextSelected(this, true)
            }
            requireView().findViewById<TextView>(R.id.photo_switch).apply {
                setTextSelected(this, false)
            }
            requireView().findViewById<LinearLayout>(R.id.camera_photo_control).apply {
                visibility = View.GONE
            }
            requireView().findViewById<RelativeLayout>(R.id.camera_video_control).apply {
                visibility = View.VISIBLE
            }
            // Resetting the base makes the chronometer read zero before a recording starts.
            requireView().findViewById<Chronometer>(R.id.videoing_time).base = SystemClock.elapsedRealtime()
        }
    }
    /**
     * Rejects a click that comes less than 500 ms after the last accepted one. Only accepted
     * clicks move lastClickTime, so clicks at 1000, 1300 and 1600 ms run the first and third and
     * drop the second.
     */
    private fun setClick(id : Int) {
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        when(id){
            R.id.camera_capture_button -> {
                Logger.log( "CameraXBasic", "click camera_capture_button" )
                takePic()
            }
            R.id.camera_switch_button -> {
                Logger.log(
                    "CameraXBasic",
                    "click camera_switch_button $lensFacing"
                )
                // FRONT becomes BACK; any other value becomes FRONT.
                lensFacing =
                    if (CameraX.LensFacing.FRONT == lensFacing) {
                        CameraX.LensFacing.BACK
                    } else {
                        CameraX.LensFacing.FRONT
                    }

                // The camera is torn down and rebuilt with force true, so the new lensFacing is
                // applied without asking needInit.
                compoundCamera.destroy()
                initCamera(true)
            }
            R.id.camera_video_button -> {
                Logger.log("CameraXBasic", "click camera_video_button")
                takeVideo()
            }
            SvrR.id.photo_switch -> {
                Logger.log("CameraXBasic", "click photo_switch $isPhoto  $recording")

                // While recording, a switch to photo shows a toast and is refused when an activity
                // is attached.
                if (recording){
                    if(activity != null){
                        Toast.makeText(activity!!, getString(R.string.video_recording), Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                // Already in photo mode, so nothing changes; the video branch below works the same
                // way.
                if (isPhoto)
                    return
                isPhoto = true
                photoOrVideo( isPhoto)
                initCamera(false)
            }
            SvrR.id.video_switch -> {
                Logger.log("CameraXBasic", "click video_switch $isPhoto ")
                if (!isPhoto)
                    return
                isPhoto = false
                photoOrVideo( isPhoto)
                initCamera(false)
            }
        }

    }
    /**
     * Looks up the button on the calling thread and decodes and scales the image to 128 on
     * Dispatchers.Default. It then sets the button on the main thread, as a foreground on API 23+
     * and through Glide on older versions. If the decode fails or memory runs out, the old
     * thumbnail stays.
     */
    private fun setGalleryThumbnail(file: File){
        val photoViewButton = container.findViewById<ImageButton>(R.id.photo_view_button)
        launch {
            try {
                val bitmap = ImageUtils.decode(file) ?: run {
                    Logger.log("CameraXBasic", "setGalleryThumbnail is null")
                    return@launch
                }
                val thumbnail = ImageUtils.scale(bitmap, 128)

                withContext(Dispatchers.Main) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        photoViewButton.foreground =
                            BitmapDrawable(resources, thumbnail)
                    } else {
                        // Older devices have no View foreground, so load the thumbnail with Glide
                        Glide.with(requireContext())
                            .load(thumbnail)
                            .into(photoViewButton)
                    }

                }
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }
    }
    /**
     * The selected label gets color_selected at 14f; the other gets color_no_selected at 12f.
     */
    @SuppressLint("NewApi")
    private fun setTextSelected(view:TextView, photoOrVideo:Boolean){
        if(photoOrVideo){
            view.setTextColor(this.resources.getColor(R.color.color_selected))
            view.setTextSize(14f)
        }else{
            view.setTextColor(this.resources.getColor(R.color.color_no_selected))
            view.setTextSize(12f)
        }
    }
    /**
     * Restarts the chronometer from zero and queues the first blink message 500 ms later; the tick
     * listener does nothing.
     */
    private fun startTimerCount(){
        requireView().findViewById<Chronometer>(R.id.videoing_time).base = SystemClock.elapsedRealtime()
        requireView().findViewById<Chronometer>(R.id.videoing_time).setOnChronometerTickListener {

        }
        requireView().findViewById<Chronometer>(R.id.videoing_time).start()
        handler.sendEmptyMessageDelayed(0,500)
    }
    /**
     * Runs on the UI thread from the video callbacks. It stops the chronometer and removes pending
     * blink messages, leaves the icon visible, and returns the UI and camera to photo mode.
     */
    private fun stopTimerCount(){
        requireView().findViewById<Chronometer>(R.id.videoing_time).stop()
        handler.removeMessages(0)
        requireView().findViewById<View>(R.id.videoing_icon).apply {
            this.visibility = View.VISIBLE
        }
        isPhoto = true
        photoOrVideo(isPhoto)
        initCamera(false)
    }
    /** Blinks the recording indicator every 500 ms while a video is being recorded */
    var handler : Handler = object : Handler() {
        // Each message flips the indicator between VISIBLE and INVISIBLE. A new message is queued
        // only while recording is true, so the loop ends on the first message after recording is
        // cleared.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if(requireView().findViewById<View>(R.id.videoing_icon).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.videoing_icon).apply {
                    this.visibility = View.INVISIBLE
                }
            }else{
                requireView().findViewById<View>(R.id.videoing_icon).apply {
                    this.visibility = View.VISIBLE
                }
            }
            if(recording){
                sendEmptyMessageDelayed(0,500)
            }
        }
    }
    /**
     * One instance serves photos and videos; takePic and takeVideo replace its listener before
     * each capture.
     */
    var compoundCamera = CompoundCamera()


    /** Method used to re-draw the camera UI */
    @SuppressLint("RestrictedApi")
    private fun updateCameraUi() {
        // Remove previous UI if any
        container.findViewById<ConstraintLayout>(R.id.camera_ui_container)?.let {
            // Removing the old controls first keeps repeated calls from stacking duplicate control
            // layouts in the container.
            container.removeView(it)
        }

        // Inflate a new view containing all UI for controlling the camera
        val controls = View.inflate(requireContext(), R.layout.camera_ui_container, container)

        // Brings the new controls in line with the current isPhoto value, since the layout is
        // inflated in its default state.
        photoOrVideo( isPhoto)

        // Listener for button used to capture photo
        controls.findViewById<ImageButton>(R.id.camera_capture_button).setOnClickListener {
            setClick(R.id.camera_capture_button)
        }
        controls.findViewById<ImageButton>(R.id.camera_video_button).setOnClickListener {
            setClick(R.id.camera_video_button)
        }
        // Listener for button used to switch cameras
        controls.findViewById<ImageButton>(R.id.camera_switch_button).setOnClickListener {
            setClick(R.id.camera_switch_button)
        }

        // The gallery button skips setClick, so it is not debounced.
        controls.findViewById<ImageButton>(R.id.photo_view_button).setOnClickListener {
            GalleryActivity.start( activity!!)
        }
        controls.findViewById<TextView>(SvrR.id.video_switch).setOnClickListener {
            setClick(SvrR.id.video_switch)
        }
        controls.findViewById<TextView>(SvrR.id.photo_switch).setOnClickListener {
            setClick(SvrR.id.photo_switch)
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_camera, container, false)
    /**
     * launch runs on Dispatchers.Default by default, and cancelling job cancels every child
     * coroutine.
     */
    override val coroutineContext: CoroutineContext
            get() = Dispatchers.Default + job

    private val job: Job = Job()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mark this as a retain fragment, so the lifecycle does not get restarted on config change
        retainInstance = true
    }
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
    /**
     * Any running video is stopped and the flag cleared before the camera is destroyed. When
     * isCamerax is true, the calling thread blocks for 500 ms between those two steps.
     */
    override fun onPause() {
        if( recording ){
            compoundCamera.stopVideo()
            recording = false
        }
        if(compoundCamera.isCamerax){
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        compoundCamera.destroy()
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
            // Wait for the views to be properly laid out
            viewFinder.post {
                initCamera(true)
            }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The root of fragment_camera must be a ConstraintLayout, or this cast throws.
        container = view as ConstraintLayout
        viewFinder = container.findViewById(R.id.view_finder)

        val filter = IntentFilter()
        filter.addAction("key_event_action")

        // The thumbnail search below and GalleryActivity rely on this directory.
        outputDirectory = CameraUtils.getOutputDirectory( requireContext() )
        viewFinder.post {

            // Build UI controls
            updateCameraUi()
            // In the background, load latest photo taken (if any) for gallery thumbnail
            launch {
                // File.listFiles returns null when the directory is missing or cannot be read, so
                // then no thumbnail is loaded.
                if (outputDirectory.listFiles() == null) return@launch
                // Keeps files whose upper-cased extension is in imageExtensions(), so "a.jpg" and
                // "a.JPG" are matched the same way.
                val fs = outputDirectory.listFiles(FileFilter {
                    imageExtensions().contains( it.extension.toUpperCase() )
                })
                // Files are compared by pathname, so after reversing, the first entry is the file
                // with the greatest name: "b.jpg" comes before "a.jpg". If the list is empty, f is
                // null and the thumbnail is left as it is.
                val f = fs.sorted().reversed().firstOrNull()
                f?.let {
                    setGalleryThumbnail(it)
                }
            }
        }
    }
    /**
     * The listener is set before takePicture so that this capture's result reaches this fragment.
     * On success on API 23+, the new file becomes the gallery thumbnail.
     */
    private fun takePic(){
        compoundCamera.setOnImageListener(object :OnCameraImageListener{
            override fun onError(
                    cameraId: Int,
                    message: String,
                    cause: Throwable?,
                    imageCaptureError: Int) {
                Log.e("CameraXBasic", "Photo capture failed: $message")
                cause?.printStackTrace()
            }

            override fun onImageSaved(cameraId: Int, file: File) {
                Log.d("CameraXBasic", "Photo capture succeeded: ${file.absolutePath}")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setGalleryThumbnail(file)
                }
            }

        })
        compoundCamera.takePicture()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Flash the screen white to show that a photo was taken
            container.postDelayed( {
                container.foreground = ColorDrawable(Color.WHITE)
                container.postDelayed(
                    { container.foreground = null }, 50L
                )
            }, 100L )
        }
    }
    /**
     * While recording, back stops the recording and the screen stays open; otherwise it finishes
     * the activity.
     */
    fun onback(){
        if(recording) {
            compoundCamera.stopVideo()
            recording = false
        }else{
            this.activity!!.finish()
        }
    }
    private fun takeVideo(){
        // A second press stops the recording. recording stays true until onVideoSaved or onError
        // clears it and calls stopTimerCount.
        if(recording ){
            compoundCamera.stopVideo()

            Logger.log("CameraXBasic", "stop video" )
            return
        }

        compoundCamera.setOnVideoListener(object : OnCameraVideoListener{
            override fun onVideoSaved( cameraId: Int, file: File) {
                recording = false
                // Callbacks may come off the main thread, so the UI reset is posted with
                // runOnUiThread and skipped once the activity is gone or finishing.
                if( getActivity() != null && !getActivity()!!.isFinishing()) {
                    getActivity()!!.runOnUiThread(Runnable {
                        stopTimerCount()
                    })

                    Logger.log("CameraXBasic", "video success:" + file.absoluteFile)
                }
            }
            override fun onError( cameraId: Int, message: String, cause: Throwable?, videoCaptureError: Int ){
                recording = false
                if( getActivity() != null && !getActivity()!!.isFinishing()) {
                    getActivity()!!.runOnUiThread(Runnable {
                        stopTimerCount()
                    })
                    Logger.log("CameraXBasic", "video onError:" + message)

                }
            }
            override fun onStartVideo( cameraId: Int ) {
            }
        })
        // Set before the timer starts, so the blink messages keep re-queueing themselves from the
        // first one on.
        recording = true

        compoundCamera.takeVideo()
        startTimerCount()
        Logger.log("CameraXBasic", "start video faceing:$lensFacing" )
    }
}
