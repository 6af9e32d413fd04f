package com.sh.camera.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.silence.hidden.camera.R

// Guide for the desktop icon camera: a title bar with back, and the guide text.
class IconGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.icon_guide_activity)
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).setText(getString(R.string.home_icon_camera))
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, IconGuideActivity::class.java))
        }
    }
}
