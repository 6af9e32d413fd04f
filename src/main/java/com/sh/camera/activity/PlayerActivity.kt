/*
 * Plays one audio file whose path arrives in the "File_Path" intent extra, and closes at once if
 * that extra is missing or empty. onCreate passes the path to playAudioFile, which prepares and
 * starts a MediaPlayer, sizes the seek bar in whole seconds and starts a handler loop that
 * refreshes the elapsed time and seek bar once a second. The play/pause button, the skip buttons
 * and seek bar drags all share currentProgress, a position in seconds, and move playback through
 * seekTo, which takes milliseconds. The control listeners are attached only after preparation
 * succeeds, so if prepare throws, the controls get no handlers. onDestroy releases the player and
 * removes the pending refresh message.
 */
package com.sh.camera.activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.sh.camera.utils.Commons
import com.silence.hidden.camera.R
import androidx.appcompat.app.AppCompatActivity

class PlayerActivity : AppCompatActivity() {
    /**
     * Created in playAudioFile and left null if the path check in onCreate fails.
     */
    var mediaPlayer: MediaPlayer? = null
    var audioPath: String? = null
    /**
     * Track length in milliseconds, read after prepare; the seek bar works in whole seconds, so
     * 125400 ms gives a bar maximum of 125.
     */
    var maxDuration = 0
    /**
     * Playback position in whole seconds, set by onProgressChanged for both user drags and the
     * loop's own setProgress calls, and moved by the skip buttons.
     */
    var currentProgress = 0
    val Message_Seek = 1000
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * activity, so handleMessage runs on that thread and can touch views.
     */
    private var handler: Handler = object : Handler() {
        public override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == Message_Seek) {
                // While playing, shows the position and moves the bar to position/1000; in both
                // branches the message reposts itself a second later, so the loop runs until
                // removeMessages stops it.
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    findViewById<TextView>(R.id.play_time).setText(Commons.formatTime(mediaPlayer!!.currentPosition))
                    findViewById<SeekBar>(R.id.play_seekbar).setProgress(mediaPlayer!!.currentPosition / 1000)
                    sendMessageDelayed(obtainMessage(Message_Seek), 1000)
                } else {
                    sendMessageDelayed(obtainMessage(Message_Seek), 1000)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.voice_player)
        setupActionBar()
        // The key must match the one startPlayer writes.
        audioPath = getIntent()?.getExtras()?.getString("File_Path")
        if (audioPath == null || audioPath!!.length == 0) {
            finish()
            return
        }
        playAudioFile(audioPath!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mediaPlayer != null) {
            try {
                // Any RuntimeException from release is swallowed so that the refresh message below
                // is still removed.
                if (mediaPlayer != null) mediaPlayer!!.release()
            } catch (e: RuntimeException) {
            }
            handler.removeMessages(Message_Seek)
        }
    }

    private fun playAudioFile(filepath: String) {
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setLooping(false)
            mediaPlayer!!.setDataSource(filepath)
            // prepare blocks until the source is ready; if it throws, the catch shows a toast and
            // nothing below it runs.
            mediaPlayer!!.prepare()
            mediaPlayer!!.start()
            mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                public override fun onCompletion(mp: MediaPlayer?) {
                    // On completion the bar and time snap to the full length, the icon switches to
                    // voice_pause and the loop stops.
                    findViewById<SeekBar>(R.id.play_seekbar).progress = maxDuration / 1000
                    findViewById<TextView>(R.id.play_time).setText(Commons.formatTime(maxDuration))
                    findViewById<ImageView>(R.id.play_view).setImageResource(R.drawable.voice_pause)
                    handler.removeMessages(Message_Seek)
                }
            })
            // Returning true marks the error as handled, so MediaPlayer does not then call the
            // completion listener.
            mediaPlayer!!.setOnErrorListener(MediaPlayer.OnErrorListener({ mp, what, extra -> true }))
            maxDuration = mediaPlayer!!.duration
            findViewById<SeekBar>(R.id.play_seekbar).max = maxDuration / 1000
            findViewById<TextView>(R.id.max_time).setText(Commons.formatTime(maxDuration))
            // Starts the refresh loop with an immediate first tick.
            handler.sendMessage(handler.obtainMessage(Message_Seek))
            setSeekbar()
            findViewById<ImageView>(R.id.play_view).setImageResource(R.drawable.voice_play)
            setClick()
        } catch (e: Exception) {
            Toast.makeText(this, "play error", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows the up button in the support action bar.
     */
    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun setClick() {
        findViewById<ImageView>(R.id.play_view).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                // mediaPlayer is non-null here because setClick runs only after playAudioFile has
                // created it.
                if (mediaPlayer!!.isPlaying()) {
                    mediaPlayer!!.pause()
                    findViewById<ImageView>(R.id.play_view).setImageResource(R.drawable.voice_pause)
                    // Pausing stops the loop; resuming restarts it with an immediate message.
                    handler.removeMessages(Message_Seek)
                } else {
                    mediaPlayer!!.start()
                    findViewById<ImageView>(R.id.play_view).setImageResource(R.drawable.voice_play)
                    handler.sendMessage(handler.obtainMessage(Message_Seek))
                }
            }
        })
        findViewById<ImageView>(R.id.play_slow).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                // Step is 5% of the length in seconds (ms * 5 / 100000), with a floor of 5; 300000
                // ms gives 15 s, and 60000 ms gives 3, which is raised to 5 s.
                var step: Int = maxDuration * 5 / 100000
                step = if (step > 5) step else 5
                currentProgress = currentProgress - step
                if (currentProgress < 0) {
                    currentProgress = 0
                }
                findViewById<TextView>(R.id.play_time).setText(Commons.formatTime(currentProgress * 1000))
                // The seek bar is not moved here; while playing, the loop moves it on its next
                // tick.
                mediaPlayer!!.seekTo(currentProgress * 1000)
            }
        })
        findViewById<ImageView>(R.id.play_fast).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                var step: Int = maxDuration * 5 / 100000
                step = if (step > 5) step else 5
                currentProgress = currentProgress + step
                // progress is in seconds, the duration in milliseconds
                if (currentProgress >= maxDuration / 1000) {
                    // Clamps to the last whole second, so 125400 ms stops at 125 s.
                    currentProgress = maxDuration / 1000
                }
                findViewById<TextView>(R.id.play_time).setText(Commons.formatTime(currentProgress * 1000))
                mediaPlayer!!.seekTo(currentProgress * 1000)
            }
        })
    }

    fun setSeekbar() {
        findViewById<SeekBar>(R.id.play_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            public override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            public override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Because the loop's programmatic updates also land here, the skip buttons start
                // from the position last shown.
                currentProgress = progress
                // Only user drags seek; the loop's own progress updates must not trigger a seek.
                if (mediaPlayer != null && fromUser) {
                    findViewById<TextView>(R.id.play_time).setText(Commons.formatTime(currentProgress * 1000))
                    mediaPlayer!!.seekTo(currentProgress * 1000)
                }
            }

            public override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    companion object {
        /**
         * Puts the path under the same extra key that onCreate reads.
         */
        fun startPlayer(context: Context, filepath: String) {
            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtra("File_Path", filepath)
            context.startActivity(intent)
        }
    }
}
