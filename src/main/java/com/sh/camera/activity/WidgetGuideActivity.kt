/*
 * Shows a static help screen for the camera widget. It sets its title from the widget_camera
 * string and closes when the back icon is tapped. start opens it from any Context without extra
 * intent flags.
 */
package com.sh.camera.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.silence.hidden.camera.R

class WidgetGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_guide_activity)
        initView()
    }

    fun initView() {
        // The back icon only finishes this screen, which returns to whatever screen launched it.
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).setText(getString(R.string.widget_camera))
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WidgetGuideActivity::class.java))
        }
    }
}
